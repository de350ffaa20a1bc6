/*
 * Runs the video-ad lifecycle as a process-wide singleton. initialize stores the activity and the
 * TGADConfig settings, then builds the downloader and requester, each wired to one of the two
 * listener objects below. preloadVideoAD fetches the advertising id off the main thread and then
 * requests ads. A successful request stores the creatives in TGADConfig and starts a download, and
 * a finished download sets adReady. showVideoAD checks readiness, snapshots the current creative,
 * opens the video activity and advances to the next creative. State is shared through the static
 * instance, TGADConfig and AdVideoDownloader.creativeIndex, so initialize must run before preload
 * or show, because it sets activityRef and requester.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.download.AdVideoDownloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.request.AdRequester;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.DeviceInfoProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGADSDK {
  /**
   * Held weakly so the SDK does not keep the activity alive; get() can return null, which
   * showVideoAD and parseCreatives report as "Context get failed".
   */
  private WeakReference<Activity> activityRef;
  private TGADSDKListener listener;
  private AdVideoDownloader downloader;
  private AdRequester requester;
  private boolean initialized = false;
  /**
   * preloading and preloaded together gate preloadVideoAD; only onPreloadFailure clears preloaded
   * again.
   */
  private boolean preloading = false;
  private boolean preloaded = false;
  /**
   * The value couldShowVideoAD returns; only onDownloadSuccess sets it to true.
   */
  private boolean adReady = false;
  /**
   * True between willDownload and the download result, so couldShowVideoAD does not start a second
   * advanceCreative while a file is still downloading.
   */
  private boolean downloading = false;
  /**
   * Counts consecutive failures to pick the next retry delay; each counter is reset to zero by its
   * matching success callback.
   */
  private int preloadRetryCount = 0;
  private int downloadRetryCount = 0;
  /**
   * Created lazily on the main looper by the failure callbacks, so retries always run on the UI
   * thread.
   */
  private Handler handler;
  private static ClassLoader classLoader;
  /**
   * Volatile so the double-checked locking in sharedInstance publishes a fully built object.
   */
  private static volatile TGADSDK instance = null;

  /**
   * Callbacks from AdRequester; they reach state through the static instance rather than the
   * enclosing object.
   */
  private final TGADRequestListener requestListener = new TGADRequestListener() {
    @Override
    public void onPreloadFailure(String errorMessage) {
      try {
        // Clears creatives and the path, so couldShowVideoAD reports not ready and the retry below
        // has nothing to download.
        clearAdConfig();
        instance.preloaded = false;
        instance.preloading = false;
        if (instance.listener != null) {
          instance.listener.dataError(errorMessage);
        }

        // Retry delay grows with the number of failed attempts
        long time = 0;
        // Delay by failure count: 0 gives 1 minute, 1 gives 2 minutes, 2 gives 5 minutes, and 3 or
        // more gives 10 minutes.
        switch (preloadRetryCount) {
          case 0:
            time = 1 * 60 * 1000;
            break;
          case 1:
            time = 2 * 60 * 1000;
            break;
          case 2:
            time = 5 * 60 * 1000;
            break;
          default:
            time = 10 * 60 * 1000;
            break;
        }
        // Checked before the increment, so counts 0 to 5 each schedule a retry, six in a row at
        // most. A seventh consecutive failure schedules nothing until a success resets the count.
        if (preloadRetryCount <= 5) {
          preloadRetryCount++;

          if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
          }
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Because clearAdConfig set creatives to null, advanceCreative takes its reset
              // branch and issues a fresh requestAd.
              advanceCreative();
            }
          }, time);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onPreloadSuccess(JSONObject creatives) {
      try {
        preloadRetryCount = 0;
        instance.preloaded = true;
        instance.preloading = false;
        if (instance.listener != null) {
          instance.listener.preloadSuccess();
        }
        // Parsing happens after preloadSuccess is delivered, so the listener hears of success
        // before any creative is stored or downloaded.
        parseCreatives(creatives);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Callbacks from AdVideoDownloader for the creative currently being fetched.
   */
  private final TGADDownloadListener downloadListener = new TGADDownloadListener() {
    @Override
    public void onDownloadSuccess() {
      try {
        downloadRetryCount = 0;
        instance.downloading = false;
        instance.adReady = true;
        if (instance.listener != null) {
          instance.listener.adDidLoad();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onDownloadFailure(int responseID) {
      try {
        instance.downloading = false;
        // Retry delay grows with the number of failed attempts
        long time = 0;
        // Delay by failure count: 0 retries at once, 1 waits 1 minute, 2 waits 2 minutes, 3 waits
        // 5 minutes, and 4 or more waits 10 minutes.
        switch (downloadRetryCount) {
          case 0:
            time = 0;
            break;
          case 1:
            time = 1 * 60 * 1000;
            break;
          case 2:
            time = 2 * 60 * 1000;
            break;
          case 3:
            time = 5 * 60 * 1000;
            break;
          default:
            time = 10 * 60 * 1000;
            break;
        }
        // The count is not reset on this branch, so once it reaches 6 every further failure
        // reports an error and schedules no retry until a download succeeds.
        if (downloadRetryCount > 5) {
          if (instance.listener != null) {
            instance.listener.dataError("Download failed\uff1a");
          }
        } else {
          downloadRetryCount++;
          if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
          }
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Downloads again when currentAdTag still lies within creatives; otherwise
              // advanceCreative resets the indices and requests a new batch.
              advanceCreative();
            }
          }, time);
        }
      } catch (Exception e) {
      }
    }

    // Progress is ignored.
    @Override
    public void onDownloading(double progress) {

    }

    @Override
    public void willDownload() {
      try {
        // Clears readiness before the new file arrives, so a half-written file is never reported
        // as showable.
        instance.adReady = false;
        instance.downloading = true;
        if (instance.listener != null) {
          instance.listener.adWillLoad();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  public static synchronized void initialize(Activity context, String appId, String tgid, TGADSDKListener listener) {
    // Uses the built-in endpoint as bestSite.
    initialize(context, appId, "https://adxapi.videoads.example/adx/adsense/video" , tgid, listener);
  }


  /**
   * Only the first call sets up state. Later calls only replace the listener when a non-null one
   * is given and refresh userAgent, which runs on every call.
   */
  public static synchronized void initialize(Activity context, String appId, String bestSite, String tgid, TGADSDKListener listener) {
    if (!sharedInstance().initialized) {
      instance = sharedInstance();
      instance.activityRef = new WeakReference<Activity>(context);
      TGADConfig.sharedInstance().appId = appId;
      TGADConfig.sharedInstance().bestSite = bestSite;
      TGADConfig.sharedInstance().tgid = tgid;

      try {
        // If getting the activity's class loader throws, classLoader stays null.
        classLoader = instance.activityRef.get().getClassLoader();
      } catch (Exception e) {
        classLoader = null;
        e.printStackTrace();
      }
      instance.downloader = new AdVideoDownloader(context, instance.downloadListener);
      instance.requester = new AdRequester(context, instance.requestListener);
      instance.initialized = true;
    }
    if (listener != null) {
      instance.listener = listener;
    }

    TGADConfig.sharedInstance().userAgent = TGADUtil.getUserAgent(context);
  }

  public static void setDebug(boolean debug) {
    TGADUtil.setDebug(debug);
  }

  /**
   * Double-checked locking: the unsynchronized read avoids locking once the object exists, and the
   * second check stops two threads from both creating one.
   */
  public static TGADSDK sharedInstance() {
    if (instance == null) {
      synchronized (TGADSDK.class) {
        if (instance == null) {
          instance = new TGADSDK();
        }
      }
    }
    return instance;
  }

  /**
   * Package-private hooks that the SDK's own activities call to forward UI events to the listener.
   */
  void notifyVideoClick() {
    try {
      if (instance.listener != null) {
        instance.listener.videoDidClick();
      }
    } catch (Exception e) {
    }
  }

  /**
   * With a companion, the video activity is replaced by the web activity with no transition
   * animation. Without one, the video activity stays open and nothing is finished here.
   */
  void onVideoCompleted(TGVideoActivity videoActivity) {
    if (instance.listener != null) {
      instance.listener.adVideoCompleted();
    }

    if (TGADConfig.sharedInstance().currentCompanion != null) {
      Intent intent = new Intent(videoActivity, TGWebActivity.class);
      videoActivity.startActivity(intent);
      videoActivity.overridePendingTransition(0, 0);
      videoActivity.finish();
    }
  }

  void onWebClosed(TGWebActivity webActivity) {
    try {
      if (instance.listener != null) {
        instance.listener.adDidClosed();
      }
      webActivity.finish();
    } catch (Exception e) {
    }
  }

  void notifyDataError(String message) {
    try {
      if (instance.listener != null) {
        instance.listener.dataError(message);
      }
    } catch (Exception e) {
    }
  }

  void notifyWebClick() {
    try {
      if (instance.listener != null) {
        instance.listener.webDidClick();
      }
    } catch (Exception e) {
    }
  }

  void onVideoClosed(TGVideoActivity videoActivity) {
    try {
      if (instance.listener != null) {
        instance.listener.adDidClosed();
      }
      videoActivity.finish();
    } catch (Exception e) {

    }
  }

  /**
   * Ready means a stored path, stored creatives, an unexpired creative and an existing file for
   * currentAdTag. Each failed check clears adReady, and some also start recovery.
   */
  public boolean couldShowVideoAD() {
    if (TextUtils.isEmpty(TGADConfig.sharedInstance().currentADPath)) {
      instance.adReady = false;
    } else if (TGADConfig.sharedInstance().creatives == null) {
      instance.adReady = false;
    } else {
      String expTime = TGADConfig.sharedInstance().expirationTime;
      if (!TextUtils.isEmpty(expTime)) {
        try {
          long expirationTime = Long.parseLong(expTime);
          // expirationTime is in seconds, so the clock is divided by 1000 before comparing. Once
          // it has passed, the indices reset to 0 and a new request is issued. A value that does
          // not parse is treated as not expired.
          if ((System.currentTimeMillis() / 1000) > expirationTime) {
            AdVideoDownloader.creativeIndex = 0;
            TGADConfig.sharedInstance().currentAdTag = 0;
            instance.requester.requestAd();
            return false;
          }
        } catch (NumberFormatException e) {
        } catch (Exception e) {
        }
      }

      try {
        // currentADPath holds comma-separated file paths indexed by currentAdTag; for
        // "a.mp4,b.mp4" and tag 1 the path is "b.mp4". A tag past the end throws and lands in the
        // catch below.
        String path = TGADConfig.sharedInstance().currentADPath.split(",")[TGADConfig.sharedInstance().currentAdTag];
        File file = new File(path);
        // A missing file while no download is running realigns currentAdTag with the downloader's
        // index and fetches again.
        if (!file.exists() && !instance.downloading) {
          instance.adReady = false;
          TGADConfig.sharedInstance().currentAdTag = AdVideoDownloader.creativeIndex;
          advanceCreative();
        }
      } catch (Exception e) {
        // Also covers an index past the end of the path list; a download is only started when none
        // is running.
        instance.adReady = false;
        TGADConfig.sharedInstance().currentAdTag = AdVideoDownloader.creativeIndex;
        if (!instance.downloading) advanceCreative();
      }
    }
    // Stays true only if onDownloadSuccess set it and no check above cleared it.
    return instance.adReady;
  }

  /**
   * Allowed once per success: after onPreloadSuccess, preloaded stays true and later calls only
   * report "Is Already Preload" until a preload failure resets it.
   */
  public void preloadVideoAD() {
    if (preloaded || preloading) {
      if (instance.listener != null) {
        if (!preloaded) {
          instance.listener.dataError("Is Preloading, Please Wait");
        } else {
          instance.listener.dataError("Is Already Preload");
        }
      }
      return;
    }


    // Set before the async lookup starts, so a second call during the lookup is rejected.
    instance.preloading = true;
    fetchDeviceInfoAndRequest(instance.activityRef.get());
  }

  // Looks up the advertising id in the background, then starts the ad request
  private static void fetchDeviceInfoAndRequest(final Activity activity) {
    try {
      new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
          // Stays empty if the lookup throws, so the request still goes out without an id.
          String gadid = "";
          try {
            gadid = DeviceInfoProvider.getInstance(activity.getApplicationContext()).getAdvertisingId();
          } catch (Exception e) {
            TGADUtil.warning(e.getLocalizedMessage());
            gadid = "";
          }
          return gadid;
        }

        @Override
        protected void onPostExecute(String result) {
          // An empty result keeps any id stored earlier rather than blanking it.
          if (!TextUtils.isEmpty(result)) {
            AdRequestBuilder.advertisingId = result;
          }

          // onPostExecute runs on the main thread, so the request always starts from the UI
          // thread, with or without an id.
          instance.requester.requestAd();
        }
      }.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An "error" key is passed to the listener and nothing is downloaded. Otherwise the title, the
   * creatives array and the first creative's expirationTime are stored, then a download starts. A
   * response without "creatives" leaves the stored array as it was.
   */
  private void parseCreatives(JSONObject resp) {
    try {
      if (resp.has("error")) {
        if (instance.listener != null) {
          instance.listener.dataError(resp.get("error").toString());
        }
      } else {
        TGADConfig.sharedInstance().adTitle = resp.optString("adTitle");

        JSONArray creatives = resp.optJSONArray("creatives");

        if (creatives != null) {
          TGADConfig.sharedInstance().creatives = creatives;
          JSONObject currentCreative = TGADConfig.sharedInstance().creatives.optJSONObject(0);
          // Only creative 0's expiry is stored here; advanceCreative updates it as the index moves
          // on.
          TGADConfig.sharedInstance().expirationTime = currentCreative.optString("expirationTime");
        }


        Activity activity = instance.activityRef.get();
        if (activity != null) {
          // The downloader is rebuilt from the current activity if it is null.
          if (instance.downloader != null) {
            instance.downloader.download();
          } else {
            instance.downloader = new AdVideoDownloader(activity, instance.downloadListener);
            instance.downloader.download();
          }
        } else {
          if (instance.listener != null) {
            instance.listener.dataError("Context get failed");
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      instance.listener.dataError("data parse error");
    }
  }

  /**
   * Moves on to the next creative or starts over. With 3 creatives, tag 0 to 2 downloads that
   * creative, while tag 3, or null creatives, resets both indices to 0 and requests a new batch.
   */
  private void advanceCreative() {
    if (TGADConfig.sharedInstance().creatives == null ||
            TGADConfig.sharedInstance().currentAdTag >= (TGADConfig.sharedInstance().creatives.length())) {
      AdVideoDownloader.creativeIndex = 0;
      TGADConfig.sharedInstance().currentAdTag = 0;
      instance.requester.requestAd();
    } else {
      instance.downloader.download();

      try {
        // Runs after download is called, so expirationTime follows currentAdTag; a tag with no
        // object makes optJSONObject return null and the exception is ignored.
        TGADConfig.sharedInstance().expirationTime = TGADConfig.sharedInstance().creatives
                .optJSONObject(TGADConfig.sharedInstance().currentAdTag).optString("expirationTime");
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs the task at once when already on the main thread; otherwise it is posted to the main
   * looper. A null runnable does nothing.
   */
  public void runAtUIThread(Runnable runnable) {
    if (runnable != null) {
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        runnable.run();
      } else {
        new Handler(Looper.getMainLooper()).post(runnable);
      }
    }
  }

  private void clearAdConfig() {
    try {
      TGADConfig.sharedInstance().adTitle = "";
      TGADConfig.sharedInstance().creatives = null;
      TGADConfig.sharedInstance().currentADPath = null;
      TGADConfig.sharedInstance().currentAdTag = 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Snapshots the creative at currentAdTag into currentLinear and currentCompanion for the
   * activities, records it as the played path and tag, then sets currentAdTag to the downloader's
   * creativeIndex. The played tag must be saved before that overwrite.
   */
  private void prepareCurrentAd() {
    instance.adReady = false;
    if (TGADConfig.sharedInstance().creatives == null) {
      instance.listener.dataError("data parse error");
      return;
    }

    JSONObject creative = TGADConfig.sharedInstance().creatives
            .optJSONObject(TGADConfig.sharedInstance().currentAdTag);
    if (creative == null) {
      instance.listener.dataError("data parse error");
    } else {
      TGADConfig.sharedInstance().currentLinear = creative.optJSONObject("linear");
      TGADConfig.sharedInstance().currentCompanion = creative.optJSONObject("companion");
      TGADConfig.sharedInstance().playedADPath = TGADConfig.sharedInstance().currentADPath;
      TGADConfig.sharedInstance().playedAdTag = TGADConfig.sharedInstance().currentAdTag;
      TGADConfig.sharedInstance().currentAdTag = AdVideoDownloader.creativeIndex;
      // The install check only runs when the linear or the companion names a package.
      if ((TGADConfig.sharedInstance().currentLinear != null && !TextUtils.isEmpty(
              TGADConfig.sharedInstance().currentLinear.optString("appStorePackageName")))
              || (TGADConfig.sharedInstance().currentCompanion != null && !TextUtils.isEmpty(
              TGADConfig.sharedInstance().currentCompanion.optString("appStorePackageName")))) {
        String linear = "";
        if (TGADConfig.sharedInstance().currentLinear != null && !TextUtils.isEmpty(
                TGADConfig.sharedInstance().currentLinear.optString("appStorePackageName"))) {
          linear = TGADConfig.sharedInstance().currentLinear.optString("appStorePackageName");
        }
        String companion = "";
        if (TGADConfig.sharedInstance().currentCompanion != null && !TextUtils.isEmpty(
                TGADConfig.sharedInstance().currentCompanion.optString("appStorePackageName"))) {
          companion = TGADConfig.sharedInstance().currentCompanion.optString("appStorePackageName");
        }

        // The companion's package name wins over the linear one
        String packageName = linear;
        if (!TextUtils.isEmpty(companion)) {
          packageName = companion;
        }
        TGADConfig.sharedInstance().playedAppInstalled = TGADUtil.isInstallApp(instance.activityRef.get(), packageName);
      }
    }
  }

  /**
   * Picks the URL array for one event. Load events read the creative at creativeIndex, which is
   * the one downloading; playback events read currentLinear, which is the one showing; web events
   * read the companion. WEBCLICK uses the companion's clickTracking, or the linear one when there
   * is no companion.
   */
  public void sendTracking(TrackingEvent event) {
    JSONArray trackingEvent = null;
    JSONObject linear = TGADConfig.sharedInstance().currentLinear;
    JSONObject companion = TGADConfig.sharedInstance().currentCompanion;
    try {
      switch (event) {
        case LOADBEGIN: {
          // With no creatives stored, the load events fall back to currentLinear.
          if (TGADConfig.sharedInstance().creatives != null && TGADConfig.sharedInstance().creatives.length() > 0) {
            JSONObject in = TGADConfig.sharedInstance().creatives.optJSONObject(AdVideoDownloader.creativeIndex);
            linear = in.optJSONObject("linear");
          }

          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("loadBegin");
          }

          break;
        }
        case LOADFAIL: {
          if (TGADConfig.sharedInstance().creatives != null && TGADConfig.sharedInstance().creatives.length() > 0) {
            JSONObject in = TGADConfig.sharedInstance().creatives.optJSONObject(AdVideoDownloader.creativeIndex);
            linear = in.optJSONObject("linear");
          }

          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("loadFail");
          }

          break;
        }
        case LOADSUCCESS: {
          if (TGADConfig.sharedInstance().creatives != null && TGADConfig.sharedInstance().creatives.length() > 0) {
            JSONObject in = TGADConfig.sharedInstance().creatives.optJSONObject(AdVideoDownloader.creativeIndex);
            linear = in.optJSONObject("linear");
          }

          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("loadSuccess");
          }

          break;
        }
        // A null currentLinear throws here; the catch swallows it and nothing is sent.
        case START: {
          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("start");
          }
          break;
        }
        case MIDPOINT: {
          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("midpoint");
          }
          break;
        }
        case FAIL: {
          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("fail");
          }
          break;
        }
        case CANCEL: {
          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("cancel");
          }
          break;
        }
        case COMPLETE: {
          JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
          if (trackingEvents != null) {
            trackingEvent = trackingEvents.optJSONArray("complete");
          }
          break;
        }
        case WEBLOADBEGIN: {
          if (companion != null) {
            JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
              trackingEvent = trackingEvents.optJSONArray("loadBegin");
            }
          }
          break;
        }
        case WEBLOADFAIL: {
          if (companion != null) {
            JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
              trackingEvent = trackingEvents.optJSONArray("loadFail");
            }
          }
          break;
        }
        case WEBLOADSUCCESS: {
          if (companion != null) {
            JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
              trackingEvent = trackingEvents.optJSONArray("loadSuccess");
            }
          }
          break;
        }
        case WEBSTART: {
          if (companion != null) {
            JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
              trackingEvent = trackingEvents.optJSONArray("start");
            }
          }
          break;
        }
        case WEBCLOSE: {
          if (companion != null) {
            JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
              trackingEvent = trackingEvents.optJSONArray("close");
            }
          }
          break;
        }
        case WEBCLICK: {
          if (companion != null) {
            trackingEvent = companion.optJSONArray("clickTracking");
          } else if (linear != null) {
            trackingEvent = linear.optJSONArray("clickTracking");
          }
          break;
        }
      }
    } catch (Exception e) {

    }

    // Only non-empty arrays are sent, so events with no configured URLs cause no requests.
    if (trackingEvent != null && trackingEvent.length() > 0) {
      AdRequester.sendTrackingUrls(trackingEvent);
    }
  }

  /**
   * The order matters: check readiness, snapshot the creative, notify adWillShow, open the video
   * activity, then advance so the next creative starts downloading while this one plays.
   */
  public void showVideoAD() {
    Activity activity = instance.activityRef.get();
    if (activity != null) {
      if (couldShowVideoAD()) {
        prepareCurrentAd();
        if (instance.listener != null) {
          instance.listener.adWillShow();
        }
        Intent intent = new Intent(activity, TGVideoActivity.class);
        activity.startActivity(intent);
        // currentAdTag already points at the downloader's index after prepareCurrentAd, so this
        // fetches the following creative or requests a new batch.
        advanceCreative();
      } else if (instance.listener != null) {
        instance.listener.adError("AD Not Ready");
      }
    } else if (instance.listener != null) {
      instance.listener.dataError("Context get failed");
    }
  }

  /**
   * Forwards playback errors as adError, unlike the data problems sent through notifyDataError.
   */
  public void videoError(String message) {
    try {
      if (instance.listener != null) {
        instance.listener.adError(message);
      }
    } catch (Exception e) {
    }
  }

}
