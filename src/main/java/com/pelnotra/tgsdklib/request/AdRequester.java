package com.pelnotra.tgsdklib.request;

import android.app.Activity;

import com.pelnotra.tgsdklib.AdRequestBuilder;
import com.pelnotra.tgsdklib.TGADConfig;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the ad request to TGADConfig.bestSite (encrypted JSON through OkHttp, or plain JSON with an
 * XML reply through HttpPostClient) and the tracking requests.
 */
public class AdRequester {
    /** One sender, and so one OkHttp client, for ad requests and tracking. */
    private static final OkHttpRequester sender = new OkHttpRequester();
    /**
     * Weak, so a pending request does not keep the activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final TGADRequestListener listener;

    public AdRequester(Activity activity, TGADRequestListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    /** The listener hears the outcome on the sender's thread. */
    public void requestAd() {
        Activity activity = activityRef.get();
        if (activity == null) {
            // The activity has been collected; fails at once without sending anything.
            listener.onPreloadFailure("Context get failed");
            return;
        }
        final JSONObject request = AdRequestBuilder.buildRequest(activity, TGADConfig.ADTYPE_REWARD);
        // Read once, so either sender posts to the same site.
        final String bestSite = TGADConfig.sharedInstance().bestSite;
        if (TGADConfig.sharedInstance().json) {
            sender.postJson(bestSite, request, listener);
        } else {
            // HttpPostClient blocks until the reply is read.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The listener then hears on this new thread.
                    new HttpPostClient().postJson(bestSite, request, listener);
                }
            }).start();
        }
    }

    /** Each entry is a URL or a JSON object describing a GET/POST request. */
    public static void sendTrackingUrls(JSONArray urls) {
        // Non-string entries arrive as their JSON text; empty entries are skipped.
        for (int i = 0; i < urls.length(); i++) {
            String request = urls.optString(i);
            if (!request.isEmpty()) {
                sender.dispatchRequest(request);
            }
        }
    }
}
