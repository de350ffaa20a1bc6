/*
 * Callbacks for one ad video download: start, progress, success, and failure with a numeric code.
 */
package com.pelnotra.tgsdklib.download;

public interface TGADDownloadListener {
    void willDownload();

    void onDownloadSuccess();

    void onDownloadFailure(int errcode);

    void onDownloading(double percentage);
}
