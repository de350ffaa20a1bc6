package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

/**
 * Sends tracking requests and ad requests to the ad server.
 */
interface RequestSender {
    /**
     * request is either a URL or the text of a JSON object describing the request.
     */
    void dispatchRequest(String request);

    void postJson(String url, JSONObject params, TGADRequestListener listener);
}
