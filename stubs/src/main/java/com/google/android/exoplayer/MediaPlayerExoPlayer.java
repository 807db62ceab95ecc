// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// The player that ExoPlayer.Factory hands out: it plays the FrameworkSampleSource of the audio
// renderer with android.media.MediaPlayer and reports its state, position and end to listeners.
package com.google.android.exoplayer;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays one audio stream through android.media.MediaPlayer, unlike ExoPlayer's own player, which
 * drives each renderer it is given on its own playback thread; prepare takes the audio renderer's
 * source, MediaPlayer's callbacks move the state on, and listener calls are posted to the creating
 * thread's looper.
 */
final class MediaPlayerExoPlayer implements ExoPlayer {
    private static final String TAG = "ExoPlayer";

    /**
     * Listener calls are posted here, so none runs inside a call made by the app.
     */
    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float rate = 1f;
    private float volume = 1f;
    private long pendingSeekMs = -1;

    MediaPlayerExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the source of the first MediaCodecAudioTrackRenderer and prepares it asynchronously.
     */
    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        MediaCodecAudioTrackRenderer renderer = null;
        for (TrackRenderer candidate : renderers) {
            if (candidate instanceof MediaCodecAudioTrackRenderer) {
                renderer = (MediaCodecAudioTrackRenderer) candidate;
                break;
            }
        }
        // Throws unless a MediaCodecAudioTrackRenderer over a FrameworkSampleSource is passed, and
        // ignores every other renderer, whereas ExoPlayer accepts any renderers.
        if (renderer == null || !(renderer.source instanceof FrameworkSampleSource)) {
            throw new IllegalArgumentException("Needs a MediaCodecAudioTrackRenderer on a FrameworkSampleSource");
        }
        FrameworkSampleSource source = (FrameworkSampleSource) renderer.source;

        releasePlayer();
        rate = renderer.rate;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setLegacyStreamType(renderer.streamType)
                .build());
        player.setVolume(volume, volume);
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener(this::onError);
        setState(STATE_PREPARING);
        try {
            player.setDataSource(source.context, source.uri, source.headers);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            reportError(e);
        }
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                startPlayback();
            } else {
                mediaPlayer.pause();
            }
        }
        final int state = playbackState;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
                listener.onPlayWhenReadyCommitted();
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    @Override
    public synchronized long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public synchronized long getDuration() {
        return prepared ? mediaPlayer.getDuration() : UNKNOWN_TIME;
    }

    /**
     * Only MSG_SET_VOLUME is understood; it sets the MediaPlayer's volume.
     */
    @Override
    public synchronized void sendMessage(TrackRenderer target, int messageType, Object message) {
        // The target is ignored and any other message is dropped, whereas ExoPlayer hands each
        // message to the target renderer's handleMessage.
        if (messageType == MediaCodecAudioTrackRenderer.MSG_SET_VOLUME && message instanceof Number) {
            volume = ((Number) message).floatValue();
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    @Override
    public synchronized void stop() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        releasePlayer();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private synchronized void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        if (pendingSeekMs >= 0) {
            player.seekTo((int) pendingSeekMs);
            pendingSeekMs = -1;
        }
        if (playWhenReady) {
            startPlayback();
        }
        setState(STATE_READY);
    }

    private synchronized void onCompletion(MediaPlayer player) {
        if (player == mediaPlayer) {
            setState(STATE_ENDED);
        }
    }

    private synchronized boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            String message = "MediaPlayer error " + what + ", extra " + extra;
            // An unsupported format is a playback failure; anything else means the source could
            // not be loaded.
            reportError(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                    ? new Exception(message) : new IOException(message));
        }
        return true;
    }

    private void startPlayback() {
        if (rate != 1f) {
            try {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w(TAG, "Cannot play at rate " + rate, e);
            }
        }
        mediaPlayer.start();
    }

    private void reportError(Exception cause) {
        releasePlayer();
        final ExoPlaybackException error = new ExoPlaybackException(cause);
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        final boolean ready = playWhenReady;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(ready, state);
            }
        });
    }

    private void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }
        mediaPlayer = null;
        pendingSeekMs = -1;
        if (prepared) {
            prepared = false;
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Stopping the player failed", e);
            }
        }
        player.release();
    }
}
