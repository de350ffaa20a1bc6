// Stand-in for the TGSDK ad aggregator's reward listener.
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGRewardVideoADListener {
    void onADAwardSuccess(String placementId);

    void onADAwardFailed(String placementId, String errorMsg);
}
