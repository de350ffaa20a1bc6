/*
 * Download task for end-card files. It behaves like the base DownloadTask, except that it starts
 * with the configured retry count and exposes that count to DownloadQueue through canRetry, abort
 * and toString.
 */
package com.dorrarex.SDK.download;

import android.content.Context;

import com.dorrarex.SDK.SdkConfig;

class EndCardDownloadTask extends DownloadTask implements DownloadQueue.QueuedTask
{

    public EndCardDownloadTask(Context context, DownloadRequest request, DownloadListener callback,
                               boolean overwrite)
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
        return "DownloadEndCard: Retry Count =" + getRetryCount();
    }

}
