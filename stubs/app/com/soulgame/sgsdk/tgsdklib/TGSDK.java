// Stand-in for the TGSDK ad aggregator: it serves every scene from the project's own video-ad SDK,
// TGADSDK, and forwards that SDK's callbacks to the app's listeners with the scene being shown.
// The ad server is a setting: the system property tgsdk.bestSite, else the SDK's own default.
package com.soulgame.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;

public final class TGSDK {
    private static final String TAG = "TGSDK";
    private static ITGPreloadListener preloadListener;
    private static ITGADListener adListener;
    private static ITGRewardVideoADListener rewardListener;
    private static String scene = "";

    private static final TGADSDKListener forwarder = new TGADSDKListener() {
        @Override
        public void preloadSuccess() {
            if (preloadListener != null) preloadListener.onPreloadSuccess(scene);
        }

        @Override
        public void dataError(String message) {
            if (preloadListener != null) preloadListener.onPreloadFailed(scene, message);
        }

        @Override
        public void adWillLoad() {
        }

        @Override
        public void adDidLoad() {
            if (preloadListener != null) preloadListener.onVideoADLoaded(scene);
        }

        @Override
        public void adWillShow() {
            if (adListener != null) adListener.onShowSuccess(scene);
        }

        @Override
        public void adError(String message) {
            if (adListener != null) adListener.onShowFailed(scene, message);
            if (rewardListener != null) rewardListener.onADAwardFailed(scene, message);
        }

        @Override
        public void videoDidClick() {
            if (adListener != null) adListener.onADClick(scene);
        }

        @Override
        public void webDidClick() {
            if (adListener != null) adListener.onADClick(scene);
        }

        @Override
        public void adVideoCompleted() {
            if (adListener != null) adListener.onADComplete(scene);
            if (rewardListener != null) rewardListener.onADAwardSuccess(scene);
        }

        @Override
        public void adDidClosed() {
            if (adListener != null) adListener.onADClose(scene);
        }
    };

    private TGSDK() {
    }

    public static void initialize(Activity activity, String appId, String tgid) {
        String bestSite = System.getProperty("tgsdk.bestSite");
        if (bestSite != null) {
            TGADSDK.initialize(activity, appId, bestSite, tgid, forwarder);
        } else {
            TGADSDK.initialize(activity, appId, tgid, forwarder);
        }
    }

    public static void preloadAd(ITGPreloadListener listener) {
        preloadListener = listener;
        TGADSDK.sharedInstance().preloadVideoAD();
    }

    public static void setADListener(ITGADListener listener) {
        adListener = listener;
    }

    public static void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        rewardListener = listener;
    }

    /**
     * sceneId is ignored here: the answer is whether TGADSDK's one video ad is ready, so every
     * scene gets the same answer, whereas TGSDK answers for the scene it is given.
     */
    public static boolean couldShowAd(String sceneId) {
        return TGADSDK.sharedInstance().couldShowVideoAD();
    }

    public static void showAd(Activity activity, String sceneId) {
        scene = sceneId;
        TGADSDK.sharedInstance().showVideoAD();
    }

    public static void showAdScene(String sceneId) {
        Log.d(TAG, "showAdScene " + sceneId);
    }

    public static void reportAdRejected(String sceneId) {
        Log.d(TAG, "reportAdRejected " + sceneId);
    }

    /**
     * This and the other lifecycle and result hooks below do nothing in this stub, whereas TGSDK
     * passes these events on to the ad networks it aggregates.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
