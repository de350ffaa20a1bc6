package com.pelnotra.tgsdklib.player;

/**
 * Playback events of VideoPlayer; times are in milliseconds.
 */
public interface VideoPlayerListener {
    void onComplete();

    /**
     * Called every 250 ms while playing, on the main thread.
     */
    void onProgress(int currentTime, int duration);

    void onError(String error);
}
