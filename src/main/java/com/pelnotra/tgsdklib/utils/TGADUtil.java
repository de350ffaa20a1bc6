/*
 * Static helpers for the SDK. Log lines share one tag, with debug output behind a global switch.
 * The other helpers read the user agent, check whether a package is installed and read the
 * telephony device id. Each lookup catches its expected failure and returns a fallback value
 * instead.
 */
package com.pelnotra.tgsdklib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

public class TGADUtil {
    private static final String TAG = "TGSDK";
    /**
     * A process-wide switch, off by default. Only debug() checks it; warning() always logs.
     */
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        TGADUtil.debug = debug;
    }

    public static void debug(String message) {
        if (debug) {
            // String.valueOf logs a null message as the text null, because Log does not accept a
            // null message.
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    /**
     * The WebView's default user agent, else the http.agent property.
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // This fallback is null when the property is unset.
            return System.getProperty("http.agent");
        }
    }

    public static boolean isInstallApp(Context context, String packageName) {
        try {
            // Flags 0 ask for no extra package details. Only NameNotFoundException means not
            // installed; any other exception propagates.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The telephony device id; "" when it is refused or unknown.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Activity activity) {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing permission throws a SecurityException, which the catch turns into "".
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
