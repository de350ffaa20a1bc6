package com.dorrarex.SDK.download;

import android.content.Context;

import com.dorrarex.SDK.SdkConfig;

/**
 * Download task for splash images; retry budget comes from SdkConfig at construction.
 */
class SplashImageDownloadTask extends DownloadTask implements DownloadQueue.QueuedTask
{

    public SplashImageDownloadTask(Context context, DownloadRequest request, DownloadListener callback,boolean overwrite)
    {
        super(context, request, callback,overwrite);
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
        this.cancel();
    }

    @Override
    public String toString()
    {
        // The label text is shared with EndCardDownloadTask, so log lines from the two cannot be
        // told apart.
        return "DownloadSplash: Retry Count =" + getRetryCount();
    }

}
