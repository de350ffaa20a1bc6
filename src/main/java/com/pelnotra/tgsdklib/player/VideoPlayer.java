package com.pelnotra.tgsdklib.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

/**
 * The ad's video view: plays a file and reports completion, errors and, while playing, progress
 * every PROGRESS_INTERVAL ms to its VideoPlayerListener.
 */
public class VideoPlayer extends VideoView {
    /**
     * 250 ms gives four progress updates a second.
     */
    private static final int PROGRESS_INTERVAL = 250;

    /**
     * Main-looper handler, so progress ticks and listener calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VideoPlayerListener listener;

    private boolean completed = false;

    /** Position saved by pausePlayback, where resumePlayback(0) goes on. */
    private int pausedPosition = 0;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null && isPlaying()) {
                listener.onProgress(getCurrentPosition(), getDuration());
            }
            // Reschedules itself every time; only stopProgress ends the loop, which completion,
            // error, pause and detach call.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoPlayer(Context context) {
        super(context);
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Set before the listener runs, so a resume called from inside onComplete is
                // ignored.
                completed = true;
                stopProgress();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        // Returning true keeps VideoView from showing its own error dialog.
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopProgress();
                if (listener != null) {
                    listener.onError("video playback error: what=" + what + " extra=" + extra);
                }
                return true;
            }
        });
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    public void load(String path) {
        // Reset for the new file so an earlier completion or pause position does not carry over.
        completed = false;
        pausedPosition = 0;
        setVideoPath(path);
        start();
        startProgress();
    }

    public void pausePlayback() {
        stopProgress();
        if (isPlaying()) {
            // Saved only while playing; pausing an already paused player keeps the earlier
            // position.
            pausedPosition = getCurrentPosition();
        }
        pause();
    }

    /** Seeks to seekPosition if above 0 (else to where the last pause stopped) and plays on; a finished video stays finished. */
    public void resumePlayback(int seekPosition) {
        // Only load clears completed.
        if (completed) {
            return;
        }
        // E.g. seekPosition 0 after a pause at 12000 ms seeks to 12000; seekPosition 5000 seeks to
        // 5000.
        int position = seekPosition > 0 ? seekPosition : pausedPosition;
        if (position > 0) {
            seekTo(position);
        }
        start();
        startProgress();
    }

    private void startProgress() {
        // Removing first keeps a single progress loop however often this is called.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, PROGRESS_INTERVAL);
    }

    private void stopProgress() {
        handler.removeCallbacks(progressTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the handler does not keep posting after the view leaves the window.
        stopProgress();
        super.onDetachedFromWindow();
    }
}
