package com.dorrarex.SDK.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download tasks one after another on a background thread, each again while it can retry;
 * cancel() interrupts the running task and aborts the tasks not yet started.
 */
public class DownloadQueue {

    /** A task the queue runs again while canRetry() holds and aborts on cancel. */
    public interface QueuedTask {
        boolean canRetry();

        void abort();
    }

    /**
     * A single thread runs tasks strictly in the order they were added.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<QueuedTask> unfinished = new ArrayList<QueuedTask>();

    /** Takes a task from DownloadTaskFactory (every task class there is a QueuedTask). */
    public void add(final DownloadTask task) {
        // Throws ClassCastException here for a DownloadTask that is not a QueuedTask.
        final QueuedTask queued = (QueuedTask) task;
        synchronized (unfinished) {
            unfinished.add(queued);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Removed before it runs, so cancel() aborts only tasks not yet started; the
                // running one is reached by shutdownNow's interrupt.
                synchronized (unfinished) {
                    unfinished.remove(queued);
                }
                // canRetry() is checked before the first call too, so a task that cannot retry
                // from the start never runs.
                while (queued.canRetry()) {
                    task.call();
                }
            }
        });
    }

    /** Interrupts the running task and aborts every task not yet started (each reports failure once). */
    public void cancel() {
        // After this the executor accepts no more tasks, so the queue cannot be reused.
        executor.shutdownNow();
        synchronized (unfinished) {
            for (QueuedTask task : unfinished) {
                task.abort();
            }
            unfinished.clear();
        }
    }
}
