/*
 * Assembles the JSON body of an ad request from app, device and user details and signs it with a
 * hashed token. buildRequest stores the activity and a location manager in static fields, then
 * calls getAppInfo, getDeviceInfo and getUserInfo in that order. It then joins seven string fields
 * from the app and device objects and passes them to CryptoUtil.hash. getUserInfo reads the static
 * activity, so it only works while buildRequest has set it, and both static fields are cleared
 * before the request is returned. Each part catches its own exceptions and returns whatever fields
 * it managed to fill, so callers can receive a partly filled object.
 */
package com.pelnotra.tgsdklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnotra.tgsdklib.utils.TGADUtil;
import com.pelnotra.tgsdklib.utils.CryptoUtil;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestBuilder {

    /**
     * Written into every device object as "aaid". It starts empty and is package-private, and
     * nothing in this class assigns it, so "aaid" stays empty unless other package code sets it
     * first.
     */
    static String advertisingId = "";
    /**
     * Holds the activity only for the span of buildRequest. getUserInfo reads it from here rather
     * than taking a parameter.
     */
    private static Activity activity;
    private static LocationManager locationManager;

    /**
     * Short standard-time name of the default zone; the false flag ignores daylight saving, so a
     * Los Angeles zone gives "PST" even in summer. Returns "" if the lookup throws.
     */
    private static String getTimeZoneName() {
        String timeZone = "";
        try {
            timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        } catch (Exception e) {
        }
        return timeZone;
    }

    /**
     * Strips every colon, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; null or empty input
     * yields "".
     */
    private static String removeColons(String mac) {
        if (TextUtils.isEmpty(mac)) {
            mac = "";
        } else {
            if (mac.contains(":")) {
                mac = mac.replace(":", "");
            }
        }
        return mac;
    }

    /**
     * Reads the package name, label and versionCode from the package manager, adds the configured
     * appId and a fixed channel id. If the package lookup throws, it happens before any put, so an
     * empty object comes back and buildRequest's token step then fails on getString("appid").
     */
    private static JSONObject getAppInfo(Activity activity) {
        JSONObject appInfo = new JSONObject();
        String bundle;
        try {
            bundle = activity.getPackageName();
            PackageManager pm = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(bundle, 0);
            PackageInfo info = activity.getPackageManager().getPackageInfo(bundle, 0);

            // With org.json, putting a null appId removes the key instead of storing it, which
            // likewise makes the later getString("appid") throw.
            appInfo.put("appid", TGADConfig.sharedInstance().appId);

            // 渠道号
            appInfo.put("channelid", "10009");

            appInfo.put("bundle", bundle);
            appInfo.put("name", pm.getApplicationLabel(applicationInfo));
            appInfo.put("appv", String.valueOf(info.versionCode));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * adType is passed through unchanged. "type" is "json" or "xml", taken from the config flag at
     * call time.
     */
    public static JSONObject buildRequest(Activity activity, String adType) {
        AdRequestBuilder.activity = activity;

        JSONObject request = new JSONObject();
        // Must be set before getUserInfo runs; it is nulled again at the end, along with the
        // activity.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            request.put("type", TGADConfig.sharedInstance().json ? "json" : "xml");
            request.put("adtype", adType);

            JSONObject appInfo = getAppInfo(activity);
            request.put("app", appInfo);

            JSONObject deviceInfo = getDeviceInfo(activity);
            request.put("device", deviceInfo);

            JSONObject userInfo = getUserInfo();
            request.put("user", userInfo);
            // source
            request.put("source", "PelnoTra");

            request.put("version", "1.0.4");

            // The seven values are concatenated with no separator in this fixed order before
            // hashing; starttime and time are stored as longs but getString returns their decimal
            // text. If any key is missing, for example because getDeviceInfo stopped early,
            // getString throws JSONException, the catch below runs and the request goes out
            // without a token.
            String token = appInfo.getString("appid")
                    + appInfo.getString("channelid")
                    + appInfo.getString("bundle")
                    + appInfo.getString("name")
                    + appInfo.getString("appv")
                    + deviceInfo.getString("starttime")
                    + deviceInfo.getString("time");

            token = CryptoUtil.hash(token);
            request.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only this request needs the activity: a static reference would outlive the screen
        AdRequestBuilder.activity = null;
        locationManager = null;
        return request;
    }

    /**
     * Pads two-part versions to three parts, so "8.1" becomes "8.1.0". One-part ("9") and
     * three-part ("7.1.2") versions are returned unchanged.
     */
    private static String getOsVersion() {
        String[] lengthSplit = Build.VERSION.RELEASE.split("\\.");

        if (lengthSplit.length == 2)
            return Build.VERSION.RELEASE + ".0";

        else {
            return Build.VERSION.RELEASE;
        }
    }

    /**
     * Returns the text inside surrounding double quotes, so "\"home\"" becomes "home". Any value
     * not wrapped in quotes, including null or empty, yields "" rather than the raw value.
     */
    private static String trimQuotes(String quoted) {
        if (!TextUtils.isEmpty(quoted)
                && quoted.startsWith("\"") && quoted.endsWith("\"")) {
            return quoted.substring(1, quoted.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Fills device fields in a fixed order. The outer catches mean an unexpected exception, such
     * as a null TelephonyManager at getPhoneType, stops filling and returns only what was
     * collected so far. That can leave out starttime and time, which buildRequest needs for the
     * token.
     */
    @SuppressLint("HardwareIds")
    private static JSONObject getDeviceInfo(Activity activity) {
        JSONObject deviceInfo = new JSONObject();

        try {

            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            int type;
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // 5 android设备
                type = 5;
            } else {
                // 4 android手机
                type = 4;
            }
            deviceInfo.put("type", String.valueOf(type));

            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceInfo.put("anid", androidId);

            deviceInfo.put("aaid", advertisingId);

            try {
                // IMEI, IMSI and SIM state are read only with READ_PHONE_STATE. Without the
                // permission, or on any exception, the three keys are still written as "", "" and
                // 0, so they are always present.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    deviceInfo.put("imei",TGADUtil.getImei(activity));
                    deviceInfo.put("imsi", tm.getSubscriberId());
                    // Only SIM_STATE_ABSENT maps to 0; every other state, including unknown or
                    // locked, counts as present.
                    switch (tm.getSimState()) {
                        case TelephonyManager.SIM_STATE_ABSENT:
                            // 0	未检测到SIM卡
                            deviceInfo.put("simstatus", 0);
                            break;
                        default:
                            // 1	检测到SIM卡
                            deviceInfo.put("simstatus", 1);
                            break;
                    }
                } else {
                    deviceInfo.put("imei", "");
                    deviceInfo.put("imsi", "");
                    deviceInfo.put("simstatus", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                deviceInfo.put("imei", "");
                deviceInfo.put("imsi", "");
                deviceInfo.put("simstatus", 0);
            }

            // Always sent empty; no address is looked up here.
            deviceInfo.put("ip", "");

            // 语言
            deviceInfo.put("language", Locale.getDefault().getLanguage());

            deviceInfo.put("maker", Build.MANUFACTURER);

            deviceInfo.put("brand", Build.BRAND);

            deviceInfo.put("model", getModel());
            deviceInfo.put("devicename", Build.DEVICE);

            // 1 android
            deviceInfo.put("os", "1");
            deviceInfo.put("osversion", getOsVersion());
            deviceInfo.put("apilevel", Build.VERSION.SDK_INT);

            deviceInfo.put("conntype", getNetworkType(activity));

            // Pixel size of the default display at call time, so width and height swap when the
            // screen rotates.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            deviceInfo.put("screenwidth", dm.widthPixels);
            deviceInfo.put("screenheight", dm.heightPixels);
            deviceInfo.put("density", dm.density);
            // Codes: 2 for landscape, 1 for portrait, 0 for any other value, such as undefined.
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 2	横屏
                deviceInfo.put("orientation", 2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 1	竖屏
                deviceInfo.put("orientation", 1);
            } else {
                // 0	未知
                deviceInfo.put("orientation", 0);
            }

            // Reports 1 if either su binary path exists, otherwise 0.
            if (!new File("/system/bin/su").exists() && !new File("/system/xbin/su").exists()) {
                deviceInfo.put("jailbreak", 0);
            } else {
                deviceInfo.put("jailbreak", 1);
            }

            // starttime is whole seconds since boot and time is Unix epoch seconds; both feed the
            // token in buildRequest.
            deviceInfo.put("starttime", getElapsedSeconds());
            deviceInfo.put("time", System.currentTimeMillis() / 1000);

            // Wi-Fi details are read only below Android M; from M on, all three keys are written
            // empty. Below M without ACCESS_WIFI_STATE, the keys are omitted entirely. Unlike
            // routemac, mac keeps its colons.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_WIFI_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifi.getConnectionInfo();


                        deviceInfo.put("mac", info.getMacAddress());
                        deviceInfo.put("routemac", removeColons(info.getBSSID()));
                        deviceInfo.put("routessid",trimQuotes(info.getSSID()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceInfo.put("mac", "");
                    deviceInfo.put("routemac", "");
                    deviceInfo.put("routessid", "");
                }
            } else {
                deviceInfo.put("mac", "");
                deviceInfo.put("routemac", "");
                deviceInfo.put("routessid", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Maps the active connection to a code: "1" Wi-Fi, "2" 2G, "3" 3G, "4" LTE and "6" for no
     * connection, other transport types, unlisted subtypes or any exception.
     */
    private static String getNetworkType(Activity activity) {

        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    // 1	WIFI
                    return "1";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    int networkType = info.getSubtype();
                    String typeName = info.getSubtypeName();
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            // 2	2G
                            return "2";
                        // These two cases have no return and fall through to the 3G group below,
                        // so both yield "3".
                        case TelephonyManager.NETWORK_TYPE_EVDO_0://电信的2.5G，3G（分为EvDo 0 和 A版本）
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:     //电信的准4G网络
                            // 3	3G
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            // 4	4G
                            return "4";
                        // Unlisted subtypes fall back to the subtype name. "TD-SCDMA", "WCDMA" or
                        // "CDMA2000" (any case) give "3", and anything else gives "6".
                        default:
                            if (typeName.equalsIgnoreCase("TD-SCDMA")
                                    || typeName.equalsIgnoreCase("WCDMA")
                                    || typeName.equalsIgnoreCase("CDMA2000")) {
                                // 3	3G
                                return "3";
                            } else {
                                return "6";
                            }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 6	未知网络
        return "6";
    }

    /**
     * Must run while buildRequest holds the static activity. Only tgid and timezone carry data;
     * lat, long, countrycode and city are always sent as empty strings.
     */
    private static JSONObject getUserInfo() {

        JSONObject userInfoObject = new JSONObject();
        JSONObject geographyObject = new JSONObject();

        String latString = "";
        String longString = "";


        // The country read from the locale is not stored, so countrycode below stays empty.
        activity.getResources().getConfiguration().locale.getCountry();
        String countryCodeString = "";


        String cityName = "";

        try {
            userInfoObject.put("tgid", TGADConfig.sharedInstance().tgid);
            geographyObject.put("lat", latString);
            geographyObject.put("long", longString);
            geographyObject.put("countrycode", countryCodeString);
            geographyObject.put("city", cityName);
            geographyObject.put("timezone", getTimeZoneName());
            userInfoObject.put("geography", geographyObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfoObject;
    }

    /**
     * Integer division truncates: 3,725,400 ms since boot gives 3725. The value is boxed into a
     * Long.
     */
    private static Long getElapsedSeconds() {
        Long seconds = 0L;
        try {
            seconds = SystemClock.elapsedRealtime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            seconds = 0L;
        }
        return seconds;
    }

    /**
     * Removes spaces, so "Pixel 4 XL" becomes "Pixel4XL". A fixed fallback string is returned if
     * reading or replacing throws.
     */
    private static String getModel() {
        String model = "";
        try {
            model = Build.MODEL;
            model = model.replace(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
            model = "unkonwn";
        }
        return model;

    }
}
