package com.pelnotra.tgsdklib.request;

import android.app.Activity;

import org.json.JSONArray;

// SKELETON: to be written for real (issue 3)
public class AdRequester {
    public AdRequester(Activity activity, TGADRequestListener listener) {
    }

    public void requestAd() {
    }

    public static void sendTrackingUrls(JSONArray urls) {
    }
}
