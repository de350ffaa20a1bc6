// Stand-in for the TGSDK ad aggregator's show listener.
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGADListener {
    void onShowSuccess(String placementId);

    void onShowFailed(String placementId, String errorMsg);

    void onADComplete(String placementId);

    void onADClick(String placementId);

    void onADClose(String placementId);
}
