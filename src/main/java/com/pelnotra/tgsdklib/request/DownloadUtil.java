/*
 * Lazily created singleton that streams a URL into a file with one shared OkHttpClient, using
 * three-minute timeouts and TLS checked by the platform's default trust manager. download()
 * deletes any old file, queues the request, and in OkHttp's callback copies the body in 2 KB
 * chunks while reporting progress. On completion it posts success to the main thread after a
 * one-second delay; any failure deletes the partial file and reports an error on the network
 * thread. Callers therefore receive the callbacks on different threads.
 */
package com.pelnotra.tgsdklib.request;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载工具类
 */
public class DownloadUtil {
    /**
     * The single instance, built on the first call to get().
     */
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;
    /**
     * Main-looper handler used only for the delayed success callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private DownloadUtil() {
        // Connect, read and write timeouts are each three minutes, suited to large video files on
        // slow links.
        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .sslSocketFactory(createSSLSocketFactory(), new DownloadTrustManager())
                .writeTimeout(3, TimeUnit.MINUTES).build();
    }

    /**
     * Builds a TLS socket factory whose only trust manager is a DownloadTrustManager, so
     * certificate checks follow the system's rules; it returns null if the TLS setup throws.
     */
    private SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new DownloadTrustManager()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform's default CA set; the first
     * X509TrustManager found is returned, or null when there is none or the lookup throws.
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
     * Forwards every check to the system trust manager; when that lookup returned null, both
     * checks throw, so no certificate chain is accepted, and the accepted-issuer list is empty.
     */
    class DownloadTrustManager implements X509TrustManager {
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
     * 单例模式
     */
    public static DownloadUtil get() {
        // The first call creates the client; later calls return the same instance.
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    @NonNull
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Resolves saveDir under the external storage root; when mkdirs returns false (the path
     * already exists or cannot be made), createNewFile is tried on the same path, and the absolute
     * path is returned either way.
     */
    private String isExistDir(String saveDir) throws IOException {
        // 下载位置
        File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }

    public void download(final String url, final String path, final DownloadCallback callback) {
        Request request = new Request.Builder().url(url).build();
        File file = new File(path);
        // The old file is removed before the request starts; a new one is created only once a
        // successful reply body arrives.
        if (file.exists()) {
            file.delete();
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onDownloadError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status goes to the same catch as an I/O error, so the file is
                    // deleted and onDownloadError is called.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(path);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        sum += len;
                        fos.write(buf, 0, len);
                        // contentLength is -1 when unknown; then no progress is sent, as it would
                        // be negative. Progress goes to 1.0 when the length is exact.
                        float progress = sum * 1.0f / total;
                        if (callback != null && total > 0) {
                            callback.onDownloadProgress(progress);
                        }
                    }
                    fos.flush();
                    // 下载完成
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onDownloadSuccess();
                            }
                        }
                    }, 1000);
                } catch (Exception e) {
                    // Any exception, including one thrown by the progress callback, discards the
                    // partly written file.
                    new File(path).delete();
                    if (callback != null) {
                        callback.onDownloadError();
                    }
                } finally {
                    // Closing errors are ignored; the body, its stream and the file stream are
                    // each closed on every path.
                    try {
                        response.body().close();
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }

                }
            }
        });
    }

    /**
     * onDownloadProgress and onDownloadError run on OkHttp's thread; onDownloadSuccess runs on the
     * main thread.
     */
    public interface DownloadCallback {

        void onDownloadSuccess();

        void onDownloadProgress(float progress);

        void onDownloadError();
    }
}
