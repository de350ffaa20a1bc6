/*
 * Downloads the media file of one ad creative from TGADConfig.creatives into one of two
 * alternating cache files, and reports load begin, success and failure through TGADSDK tracking.
 * download() takes the activity from a weak reference, builds the target path, and hands the URL
 * to DownloadUtil. On success it appends the path to the comma-separated TGADConfig.currentADPath,
 * advances the static creativeIndex and flips the file slot, then tells the listener after a
 * further 800 ms. Because the index and slot are static, successive downloaders walk the creatives
 * in order and never overwrite the file just finished.
 */
package com.pelnotra.tgsdklib.download;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.DownloadUtil;
import com.pelnotra.tgsdklib.request.TrackingEvent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;

public class AdVideoDownloader {
    /**
     * Index into TGADConfig.creatives of the next creative to fetch, shared by all instances; it
     * only moves forward on a successful download, and a value of 0 makes the next download clear
     * the collected path list.
     */
    public static int creativeIndex = 0;
    /**
     * Main-looper handler used only for the extra 800 ms delay before the success notice.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so a pending download does not keep the activity alive; once it is collected,
     * download() fails with code 3.
     */
    private final WeakReference<Activity> activityRef;
    private TGADDownloadListener listener;
    /**
     * Set at the start of each download() and read again by getDownloadPath inside the success
     * callback, so it must not change between the two or the recorded path will name the wrong
     * file.
     */
    private String fileName;
    // 在两个缓存文件之间交替（1 和 2）
    private static int fileSlot = 1;

    public AdVideoDownloader(Activity activity, TGADDownloadListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    /**
     * Prefers the app's external "TGSDKCACHE" directory when external storage is mounted or built
     * in, falling back to the external cache and then the internal cache if a lookup throws
     * (including a null directory); e.g. slot 1 gives ".../TGSDKCACHE/TGVideoAD_1.mp4".
     */
    private String getDownloadPath(Activity activity) {
        String path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                path = activity.getExternalFilesDir("TGSDKCACHE").getAbsolutePath();
            } catch (Exception e) {
                try {
                    path = activity.getExternalCacheDir().getAbsolutePath();
                } catch (Exception e2) {
                    path = activity.getCacheDir().getAbsolutePath();
                }
            }
        } else {
            path = activity.getCacheDir().getAbsolutePath();
        }
        return path + File.separator + fileName;
    }

    private void reportLoadFailure() {
        TGADSDK.sharedInstance().sendTracking(TrackingEvent.LOADFAIL);
    }

    public void download() {
        try {
            final Activity activity = activityRef.get();

            if (activity != null) {

                try {
                    // With fileSlot 1 this names TGVideoAD_1.mp4; after one success it is
                    // TGVideoAD_2.mp4, then back to 1.
                    fileName = "TGVideoAD_" + fileSlot + ".mp4";
                    File file = new File(getDownloadPath(activity));

                    if (file.exists()) {
                        file.delete();
                    }
                    // Index 0 means a new round of creatives starts, so paths from an earlier
                    // round are dropped.
                    if (creativeIndex == 0) {
                        TGADConfig.sharedInstance().currentADPath = "";
                    }

                    // Reads creatives[creativeIndex].linear.mediaFile and URL-decodes it; an index
                    // past the array end or a missing key throws JSONException and ends in failure
                    // code 2.
                    final String mediaFile = URLDecoder.decode(TGADConfig.sharedInstance().creatives.getJSONObject(creativeIndex).getJSONObject("linear").getString("mediaFile"), "UTF-8");

                    if (listener != null) {
                        listener.willDownload();
                    }

                    // DownloadUtil delivers progress and errors on its network thread, but success
                    // on the main thread after a one-second delay.
                    DownloadUtil.get().download(mediaFile, getDownloadPath(activity), new DownloadUtil.DownloadCallback() {
                        @Override
                        public void onDownloadSuccess() {
                            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                public void run() {
                                    // Appends rather than replaces, e.g. after two downloads the
                                    // value is ".../TGVideoAD_1.mp4,.../TGVideoAD_2.mp4".
                                    TGADConfig.sharedInstance().currentADPath = TextUtils.isEmpty(TGADConfig.sharedInstance().currentADPath) ? getDownloadPath(activity) : TGADConfig.sharedInstance().currentADPath + "," + getDownloadPath(activity);
                                    // Tagged with the index of the creative just finished, before
                                    // the increment below.
                                    TGADConfig.sharedInstance().currentAdTag = creativeIndex;
                                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.LOADSUCCESS);
                                    creativeIndex++;
                                    // Toggles between 1 and 2: 3 - 1 = 2 and 3 - 2 = 1.
                                    fileSlot = 3 - fileSlot;
                                    uiHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onDownloadSuccess();
                                                    }
                                                }
                                            });
                                        }
                                    }, 800);
                                }
                            });

                        }

                        @Override
                        public void onDownloadProgress(float progress) {
                            // Exceptions from the listener are caught here because DownloadUtil
                            // treats any exception in its read loop as a failed download and
                            // deletes the file.
                            try {
                                if (listener != null) {
                                    listener.onDownloading(progress);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDownloadError() {
                            // The listener hears of the error on the UI thread, while the tracking
                            // event is sent from the network thread.
                            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onDownloadFailure(2);
                                    }
                                }
                            });
                            reportLoadFailure();
                        }
                    });
                    // Sent after the request is queued, because enqueueing returns at once.
                    TGADSDK.sharedInstance().sendTracking(TrackingEvent.LOADBEGIN);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDownloadFailure(2);
                    }
                    reportLoadFailure();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDownloadFailure(2);
                    }
                    reportLoadFailure();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDownloadFailure(2);
                    }
                    reportLoadFailure();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDownloadFailure(2);
                    }
                    reportLoadFailure();
                }
            } else {
                if (listener != null) {
                    listener.onDownloadFailure(3);
                }
                reportLoadFailure();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onDownloadFailure(2);
            }
            reportLoadFailure();
        }
    }
}
