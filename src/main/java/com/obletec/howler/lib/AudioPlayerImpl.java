/*
 * Plays a single audio source through ExoPlayer and relays playback events to registered
 * listeners. play() builds a fresh player and audio renderer each time. ExoPlayer's state and
 * error callbacks drive a 30 ms progress timer and the ready, end and error notifications. stop()
 * detaches and releases the player and clears the field under the object's lock, which the timer
 * task also takes. Many calls (resume, setVolume, getDuration, getCurrentPosition, seekTo) use the
 * player directly, so they need a play() that has not been followed by stop().
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.inject.Inject;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.AudioPlayerError;
import com.obletec.howler.service.audio.AudioPlayerListener;
import com.obletec.howler.service.audio.Route;

import java.io.IOException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioPlayerImpl implements ExoPlayer.Listener, AudioPlayer {
    /**
     * Maps playback states to integer ids. UNKNOWN_TIME carries -1.
     */
    public static enum State {
        STATE_IDLE(1),
        STATE_PREPARING(2),
        STATE_BUFFERING(3),
        STATE_READY(4),
        STATE_ENDED(5),
        UNKNOWN_TIME(-1);

        private final int id;

        State(int id) {
            this.id = id;
        }

        public int getValue() {
            return this.id;
        }
    }

    private static final String TAG = "AudioPlayer";

    private final Set<AudioPlayerListener> listeners = new CopyOnWriteArraySet<>();

    /// Member Variables --------

    private ExoPlayer exoPlayer;
    private AudioTrack audioTrack;
    private TrackRenderer audioRender;

    private Timer progressTimer;

    /**
     * Read only when play() builds the renderer, so setStreamType takes effect on the next play.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;

    @Inject
    private Context context;

    @Inject
    private AudioManager audioManager;

    private void initExoPlayer() {
        // Each play gets an AudioTrack of its own: the old player, stopped below and released on
        // another thread, frees the track it played on.
        audioTrack = new AudioTrack();

        if (exoPlayer != null) {
            // Stops any previous player before the new one is created, which also cancels its
            // progress timer and detaches this listener from it.
            stop();
        }

        audioTrack.reset();

        // The new player has one renderer slot, filled by the single audio renderer that play()
        // passes to prepare.
        exoPlayer = ExoPlayer.Factory.newInstance(1);
        exoPlayer.addListener(this);
    }

    @Override
    public void play(String path, float rate) {
        Log.d(TAG, "Play path: " + path);
        initExoPlayer();

        SampleSource sampleSource = new FrameworkSampleSource(context,
                Uri.parse(path), null, 1);
        // The playback rate is fixed into the renderer here; changing it means calling play()
        // again.
        audioRender = new MediaCodecAudioTrackRenderer(audioTrack, sampleSource,
                streamType, rate);

        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare(audioRender);
        // Listeners hear onPlay as soon as preparation starts. onReady follows later from
        // onPlayerStateChanged.
        for (AudioPlayerListener listener : listeners) {
            listener.onPlay();
        }
    }


    @Override
    public void resume() {
        exoPlayer.setPlayWhenReady(true);
        // Seeks to the current position after re-enabling playWhenReady.
        exoPlayer.seekTo(exoPlayer.getCurrentPosition());
        for (AudioPlayerListener listener : listeners) {
            listener.onPlay();
        }
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            // Stops progress reports while paused; they restart when the player next reports
            // STATE_READY with playWhenReady set.
            tearDownProgressTimer();
            for (AudioPlayerListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        // Sent to the current renderer, so it needs a prior play().
        exoPlayer.sendMessage(audioRender,
                MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            tearDownProgressTimer();
            // Detached before stopping so the old player's state changes no longer reach this
            // object.
            exoPlayer.removeListener(this);
            exoPlayer.stop();
            // Release the player on a separate thread.
            ExoPlayer refPlayer = exoPlayer;
            // release() runs on its own thread so stop() does not block its caller on freeing the
            // player.
            Runnable runnable = refPlayer::release;
            Thread stoppingThread = new Thread(runnable);
            stoppingThread.start();
            synchronized (this) {
                exoPlayer = null;
            }
        }
    }

    @Override
    public long getDuration() {
        return exoPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    @Override
    public void addListener(AudioPlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isPlaying() {
        // Reflects playWhenReady rather than actual output, so it is true while buffering after
        // play() or resume().
        return exoPlayer == null ? false : exoPlayer.getPlayWhenReady();
    }

    @Override
    public void setRoute(Route route) {
        // With a wired headset plugged in, the speakerphone setting is left as it is for either
        // route.
        if (!audioManager.isWiredHeadsetOn()) {
            if (route == Route.SPEAKER) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    @Override
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public boolean isPausing() {
        // True only while a player exists but is not set to play; after stop() the field is null,
        // so this is false.
        return exoPlayer != null && !isPlaying();
    }

    @Override
    public void removeListener(AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    private void setUpProgressTimer() {
        progressTimer = new Timer();
        // Reports start immediately and repeat every 30 ms until tearDownProgressTimer cancels the
        // timer.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The player's lock, which stop() holds while it clears the field.
                synchronized (AudioPlayerImpl.this) {
                    if (exoPlayer != null) {
                        // report progress
                        float progress = (float) exoPlayer.getCurrentPosition() / exoPlayer.getDuration();
                        for (AudioPlayerListener listener : listeners) {
                            listener.onPlayProgressUpdate(progress);
                        }
                    }
                }
            }
        }, 0, 30);
    }

    private void tearDownProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "State changed: " + playbackState);
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                // Reaching READY with playWhenReady false, for example after pause, starts no
                // timer and sends no onReady.
                if (playWhenReady) {
                    setUpProgressTimer();
                    for (AudioPlayerListener listener : listeners) {
                        listener.onReady();
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                // Stops and releases the player first, then reports full progress (1) and the end,
                // in that order.
                stop();
                for (AudioPlayerListener listener : listeners) {
                    listener.onPlayProgressUpdate(1);
                }
                for (AudioPlayerListener listener : listeners) {
                    listener.onPlayEnd();
                }
            // STATE_ENDED also falls through to here after its notifications. Every state other
            // than READY cancels the progress timer.
            default:
                tearDownProgressTimer();
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.e(TAG, "Error: ", e);
        AudioPlayerError error = null;
        // An IOException cause is reported as an unloadable source; every other cause is reported
        // as CHANNEL_COUNT_UNSUPPORTED.
        if (e.getCause() instanceof IOException) {
            error = new AudioPlayerError(
                    AudioPlayerError.ErrorType.CANT_LOAD_SOURCE, e.getMessage());
        } else {
            error = new AudioPlayerError(
                    AudioPlayerError.ErrorType.CHANNEL_COUNT_UNSUPPORTED, e.getMessage());
        }
        for (AudioPlayerListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    /**
     * These setters fill the same fields as injection, for when the object is built by hand.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }
}
