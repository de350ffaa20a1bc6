/*
 * Passes a download's start, success and failure to its DownloadListener by posting each call to a
 * Handler on the main looper, so the listener runs on the main thread whatever thread the task
 * reports from. Calls posted through one notifier run in the order they were posted.
 */
package com.dorrarex.SDK.download;

import android.content.Context;
import android.os.Handler;

/** Passes a task's start, success and failure to its listener on the context's main thread. */
class DownloadNotifier {
    private final Handler handler;
    private final DownloadRequest request;
    private final DownloadListener listener;

    DownloadNotifier(Context context, DownloadRequest request, DownloadListener listener) {
        // getMainLooper ties the handler to the main thread, so the notifier can be built on any
        // thread.
        this.handler = new Handler(context.getMainLooper());
        this.request = request;
        this.listener = listener;
    }

    void notifyStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadStart(request);
            }
        });
    }

    void notifySuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadSuccess(request);
            }
        });
    }

    void notifyFailure() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(request);
            }
        });
    }
}
