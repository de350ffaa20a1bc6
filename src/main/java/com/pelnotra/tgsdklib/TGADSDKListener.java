package com.pelnotra.tgsdklib;

/**
 * Callbacks of the video-ad SDK; the caller of TGADSDK.initialize hands one in.
 */
public interface TGADSDKListener {
    void preloadSuccess();

    /**
     * Each error callback carries a text message, never a code.
     */
    void dataError(String message);

    void adWillLoad();

    void adDidLoad();

    void adWillShow();

    void adError(String message);

    void videoDidClick();

    void webDidClick();

    void adVideoCompleted();

    void adDidClosed();
}
