package com.dorrarex.SDK.download;

/** Hears a download's progress; called on the main thread. */
public interface DownloadListener {
    /**
     * Runs on the main thread, so implementations must not block.
     */
    void onDownloadStart(DownloadRequest request);

    void onDownloadSuccess(DownloadRequest request);

    void onDownloadFailed(DownloadRequest request);
}
