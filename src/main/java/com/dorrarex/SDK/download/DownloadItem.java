package com.dorrarex.SDK.download;

import java.io.File;

/** One file to fetch, as the caller describes it; DownloadRequest.from reads it. */
public class DownloadItem {
    /**
     * Stored exactly as given; nothing here checks url, file or ids for null.
     */
    private final String url;
    private final File file;
    private final String downloadId;
    private final String checksum;
    private final String requestId;

    /** checksum: lowercase hex MD5 (null or "" skips the check after a download); requestId is sent as requestID. */
    public DownloadItem(String url, File file, String downloadId, String checksum, String requestId) {
        this.url = url;
        this.file = file;
        this.downloadId = downloadId;
        // FileChecksum.compute yields lowercase hex, so an uppercase checksum would not equal its
        // result.
        this.checksum = checksum;
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getRequestId() {
        return requestId;
    }
}
