/*
 * Stand-in for BetterVideoPlayer (not served): a video player view on Android's VideoView that
 * reports preparing, prepared, started, paused, completion and errors to its callback.
 */
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays through Android's VideoView with its stock MediaController, unlike the library's own
 * player and controls, and this stub never calls onBuffering or onToggleControls, which the
 * library reports as buffering and control visibility change.
 */
public class BetterVideoPlayer extends FrameLayout {

    private final VideoView videoView;
    private BetterVideoCallback callback;
    private boolean autoPlay = false;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        videoView.setMediaController(new MediaController(context));
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));

        videoView.setOnPreparedListener(mp -> {
            if (callback != null) callback.onPrepared(this);
            if (autoPlay) {
                videoView.start();
                if (callback != null) callback.onStarted(this);
            }
        });
        videoView.setOnCompletionListener(mp -> {
            if (callback != null) callback.onCompletion(this);
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (callback != null) callback.onError(this, new Exception("Video error " + what + " / " + extra));
            return true;
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        if (callback != null) callback.onPreparing(this);
        videoView.setVideoURI(source);
    }

    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (callback != null) callback.onPaused(this);
        }
    }
}
