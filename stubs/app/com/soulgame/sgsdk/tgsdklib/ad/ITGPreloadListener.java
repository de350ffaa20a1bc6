// Stand-in for the TGSDK ad aggregator's preload listener.
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGPreloadListener {
    void onPreloadSuccess(String placementId);

    void onPreloadFailed(String placementId, String errorMsg);

    void onCPADLoaded(String placementId);

    void onVideoADLoaded(String placementId);
}
