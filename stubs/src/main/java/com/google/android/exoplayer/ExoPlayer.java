// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// The player interface; Factory.newInstance returns a player that hands playback on to
// android.media.MediaPlayer (see MediaPlayerExoPlayer).
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /**
     * Returned by getDuration() while the duration is not known.
     */
    int UNKNOWN_TIME = -1;

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new MediaPlayerExoPlayer();
        }
    }

    /**
     * Receives state changes and errors; called on the thread that created the player (or the
     * main thread if it has no looper).
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    void sendMessage(TrackRenderer target, int messageType, Object message);

    void stop();

    void release();
}
