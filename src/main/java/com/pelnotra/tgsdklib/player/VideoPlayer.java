package com.pelnotra.tgsdklib.player;

import android.content.Context;
import android.widget.VideoView;

// SKELETON: to be written for real (issue 4)
public class VideoPlayer extends VideoView {
    public VideoPlayer(Context context) {
        super(context);
    }

    public void setVideoplayerListener(VideoPlayerListener listener) {
    }

    public void load(String path) {
    }

    public void pausePlayback() {
    }

    public void resumePlayback(int seekPosition) {
    }
}
