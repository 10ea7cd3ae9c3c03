/* Stand-in for MediaPlayer-Extended (not served): the called members, played by Android's MediaPlayer. */
package net.protyposis.android.mediaplayer;

import java.io.IOException;

public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Playback runs through Android's own MediaPlayer, not the MediaCodec-based decoder that
     * MediaPlayer-Extended uses.
     */
    private final android.media.MediaPlayer player = new android.media.MediaPlayer();

    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setDataSource(UriSource source) throws IOException {
        player.setDataSource(source.context, source.uri);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void release() {
        player.release();
    }
}
