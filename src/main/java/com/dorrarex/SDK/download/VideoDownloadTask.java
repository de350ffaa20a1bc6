/*
 * Download task for ad videos. It starts with the retry count from SdkConfig and lets
 * DownloadQueue retry or abort it through the QueuedTask methods.
 */
package com.dorrarex.SDK.download;

import android.content.Context;

import com.dorrarex.SDK.SdkConfig;

class VideoDownloadTask extends DownloadTask implements DownloadQueue.QueuedTask
{

    public VideoDownloadTask(Context context, DownloadRequest downloadRequest, DownloadListener callback, boolean overwrite)
    {
        super(context, downloadRequest, callback,overwrite);
        setRetryCount(SdkConfig.getInstance().getDownloadRetryCount());
    }

    @Override
    public boolean canRetry()
    {
        return getRetryCount() > 0;
    }

    @Override
    public void abort()
    {
        // Cancel zeroes the count and notifies the listener of failure.
        this.cancel();
    }

    @Override
    public String toString()
    {
        return "DownloadVideo: Retry Count =" + getRetryCount();
    }

}
