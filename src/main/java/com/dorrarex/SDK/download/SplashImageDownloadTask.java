/*
 * Download task for splash images. It takes its starting retry count from SdkConfig and lets
 * DownloadQueue test, abort and describe it through the QueuedTask methods.
 */
package com.dorrarex.SDK.download;

import android.content.Context;

import com.dorrarex.SDK.SdkConfig;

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
        // Stays true until failures, success or cancel bring the shared count to zero.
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
        return "DownloadSplash: Retry Count =" + getRetryCount();
    }

}
