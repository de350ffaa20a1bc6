/*
 * A RequestSender built on OkHttp. dispatchRequest reads a JSON description (requestType, url,
 * headers, paramsType, params) and fires a GET or POST on the shared client, ignoring the result;
 * if parsing or building throws, the whole string is sent as a bare URL. postJson encrypts the
 * body with CryptoUtil keyed by TGADConfig.appId and sends it as text. It decrypts replies that do
 * not look like JSON before parsing and reports to the listener on OkHttp's callback thread.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;
import android.util.Log;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.utils.CryptoUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class OkHttpRequester implements RequestSender {

    /**
     * Sets the LogInterceptor debug flag on each client built, and decides whether decrypted
     * preload replies are logged.
     */
    private static boolean debugLogging = false;
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Used both for form-style bodies and for the encrypted preload body.
     */
    private static final MediaType textMediaType = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Shared by every dispatchRequest call; it retries on connection failure and checks
     * certificates through RequestTrustManager.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
            .sslSocketFactory(createSSLSocketFactory(), new RequestTrustManager())
            .addInterceptor(new LogInterceptor("TGSDK", true).setDebug(debugLogging)).build();

    /**
     * Joins entries as key=value pairs separated by "&" without URL-encoding, in the key
     * iterator's order; e.g. {"a":1,"b":"x y"} gives "a=1&b=x y", and a null or empty object gives
     * "".
     */
    private String toFormString(JSONObject object) {
        String param = "";
        if (object != null && object.length() > 0) {
            Iterator<String> iterator = object.keys();
            StringBuilder stringBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.optString(key);
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(key).append("=").append(value);
            }
            param = stringBuilder.toString();
        }
        return param;
    }

    /**
     * The builder already carries the headers and any body; the URL is set last.
     */
    private void executeRequest(Request.Builder builder, String url) {
        try {
            // A wholly percent-encoded URL is decoded first; a plain one is used as given, so the
            // escapes in its query stay. A bad escape throws and the request is dropped silently.
            Request request = builder.url(url.contains("://") ? url : URLDecoder.decode(url, "UTF-8")).build();
            // Replies (closed at once) and failures are ignored.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Builds a TLS socket factory whose only trust manager is a RequestTrustManager; it returns
     * null if the TLS setup throws.
     */
    private SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new RequestTrustManager()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    /**
     * A null KeyStore loads the platform's default CA set; the first X509TrustManager found is
     * returned, or null when there is none or the lookup throws.
     */
    private static X509TrustManager findSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Forwards each check to the system trust manager; without one, both checks throw, so no chain
     * is accepted.
     */
    class RequestTrustManager implements X509TrustManager {
        // 使用系统默认的证书校验
        private final X509TrustManager systemTrustManager = findSystemTrustManager();

        @Override
        public void checkClientTrusted(
                X509Certificate[] chain,
                String authType)
                throws CertificateException {
            if (systemTrustManager == null) {
                throw new CertificateException("No system trust manager");
            }
            systemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] chain,
                String authType)
                throws CertificateException {
            if (systemTrustManager == null) {
                throw new CertificateException("No system trust manager");
            }
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            if (systemTrustManager == null) {
                return new X509Certificate[0];
            }
            return systemTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Field values read with optString default to "", so a missing requestType or url leads to
     * nothing being sent rather than an exception.
     */
    @Override
    public void dispatchRequest(String request) {
        Request.Builder requestBuilder = new Request.Builder();
        String url;
        try {
            JSONObject requestObject = new JSONObject(request);
            String requestType = requestObject.optString("requestType");
            JSONObject headers = requestObject.optJSONObject("headers");
            // If the client is missing, it is rebuilt with retry and logging but without the
            // custom socket factory.
            if (httpClient == null) {
                httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                        .addInterceptor(new LogInterceptor("TGSDK", true).setDebug(debugLogging)).build();
            }
            // Headers with an empty name or value are skipped; a value OkHttp rejects throws,
            // which triggers the bare-URL fallback below.
            if (headers != null && headers.length() > 0) {
                Iterator<String> iterator = headers.keys();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    String value = headers.optString(key);
                    if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                        requestBuilder.addHeader(key, value);
                    }
                }
            }

            // Only these exact spellings are handled; e.g. "Get" or "PUT" falls to default and
            // nothing is sent.
            switch (requestType) {
                case "GET":
                case "get":
                    url = requestObject.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        executeRequest(requestBuilder, url);
                    }
                    break;
                case "post":
                case "POST":
                    url = requestObject.optString("url");
                    String paramsType = requestObject.optString("paramsType");
                    // A POST needs both a url and a paramsType, otherwise nothing is sent.
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(paramsType)) {
                        RequestBody requestBody;
                        switch (paramsType) {
                            case "json":
                            case "JSON":
                                String jsonStr = requestObject.optString("params");
                                // With empty params no body is attached, so the builder keeps
                                // OkHttp's default GET method.
                                if (!TextUtils.isEmpty(jsonStr)) {
                                    requestBody = RequestBody.create(jsonMediaType, jsonStr);
                                    requestBuilder.post(requestBody);
                                }
                                executeRequest(requestBuilder, url);
                                break;
                            case "text":
                            case "TEXT":
                                // Text params must be a JSON object, which becomes an unencoded
                                // form string.
                                JSONObject textObj = requestObject.optJSONObject("params");
                                String textStr = toFormString(textObj);
                                if (!TextUtils.isEmpty(textStr)) {
                                    requestBody = RequestBody.create(textMediaType, textStr);
                                    requestBuilder.post(requestBody);
                                }
                                executeRequest(requestBuilder, url);
                                break;
                            // Any other paramsType is sent with the headers only, as a GET.
                            default:
                                executeRequest(requestBuilder, url);
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A string that is not a JSON request description (or fails while being built) is
            // treated as the URL itself, reusing any headers already added.
            url = request;
            executeRequest(requestBuilder, url);
        }
    }

    @Override
    public void postJson(String url, JSONObject bodyParam, final TGADRequestListener listener) {
        try {
            // Each preload builds its own client with 20-second connect and read timeouts instead
            // of using httpClient.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(true)
                    .addInterceptor(new LogInterceptor("TGSDK", true).setDebug(debugLogging)).build();
            final String appId = TGADConfig.sharedInstance().appId;
            // The request body is encrypted with the app id as key, and the same id is sent in a
            // header for the server.
            String encryptedBody = CryptoUtil.encrypt(bodyParam.toString(), appId);
            RequestBody requestBody = RequestBody.create(textMediaType, encryptedBody);
            // The default User-Agent is replaced with the configured one, or an empty value when
            // none is set.
            Request request = new Request.Builder()
                    .url(url)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", TextUtils.isEmpty(TGADConfig.sharedInstance().userAgent) ? ""
                            : TGADConfig.sharedInstance().userAgent)
                    .addHeader("Content-Type", "text/plain")
                    .addHeader("Accept", "text/plain")
                    .addHeader("PelnoTra-App-ID", appId)
                    .post(requestBody)
                    .build();
            // Listener callbacks below run on OkHttp's background thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listener != null) {
                        listener.onPreloadFailure("Preload request failed, msg is " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (listener != null) {
                        String responseStr;
                        try {
                            responseStr = response.body().string();
                        } catch (IOException e) {
                            listener.onPreloadFailure("Preload request failed");
                            return;
                        }
                        // An empty reply is reported as a failure.
                        if (!TextUtils.isEmpty(responseStr)) {
                            // 确保responseStr是一个json字符串
                            if (!(responseStr.startsWith("{") && responseStr.endsWith("}"))) {
                                responseStr = CryptoUtil.decrypt(responseStr, appId);
                            }
                            if (debugLogging) {
                                Log.e("TGSDK", responseStr);
                            }
                            try {
                                JSONObject jsonObj = new JSONObject(responseStr);
                                // A non-empty "error" field turns an otherwise valid reply into a
                                // failure carrying that text.
                                if (!"".equals(jsonObj.optString("error"))) {
                                    listener.onPreloadFailure(jsonObj.optString("error"));
                                } else {
                                    listener.onPreloadSuccess(jsonObj);
                                }
                            } catch (Exception e) {
                                listener.onPreloadFailure("Preload request failed");
                            }
                        } else {
                            listener.onPreloadFailure("Preload request failed");
                        }
                    }
                    // Closes the response after the listener has been told, or unread when there
                    // is no listener.
                    response.close();
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onPreloadFailure("Preload request failed");
            }
        }
    }

}
