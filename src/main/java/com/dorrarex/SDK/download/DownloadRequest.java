/*
 * Carries the data for one download: the source URL, the destination file, the asset type, an
 * expected checksum and a request id, which DownloadTask appends to the URL as a query parameter.
 * The static from method builds one from a DownloadItem. The public priority field is the only
 * value that can change after construction.
 */
package com.dorrarex.SDK.download;

import com.dorrarex.SDK.AdFileType;

import java.io.File;

public class DownloadRequest
{
    private final File file;
    private final String url;
    private final AdFileType type;
    private final String downloadId;
    private final String checksum;
    /**
     * Copies each value from the DownloadItem, but the type comes from the caller rather than from
     * the item.
     */
    public static DownloadRequest from(AdFileType type, DownloadItem downloadItem)
    {
        return new DownloadRequest(downloadItem.getUrl(),downloadItem.getFile(),
            downloadItem.getDownloadId(),type,downloadItem.getChecksum(),downloadItem.getRequestId());
    }
    public int priority;
    private String requestId;
    public DownloadRequest(String url, File file, String downloadId,
                    AdFileType type, String checksum,String requestId)
    {
        this.type = type;
        this.file = file;
        this.url = url;
        this.downloadId = downloadId;
        this.checksum = checksum;
        this.requestId = requestId;
    }

    public String getUrl()
    {
        return url;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public File getFile()
    {
        return file;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public AdFileType getType()
    {
        return type;
    }
}
