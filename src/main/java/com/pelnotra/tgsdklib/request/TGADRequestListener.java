package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

/**
 * Hears how an ad request ended: the server's creatives, or why it failed.
 */
public interface TGADRequestListener {
    void onPreloadSuccess(JSONObject creatives);

    /**
     * AdRequester also calls this when its activity has already been collected.
     */
    void onPreloadFailure(String errorMessage);
}
