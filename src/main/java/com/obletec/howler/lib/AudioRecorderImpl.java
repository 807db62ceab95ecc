/*
 * Records audio to a file through EnhanceAudioRecorder and tracks its own recording state around
 * it. start, pause, resume and stop move that state and start or stop a 30 ms progress timer that
 * reports elapsed time as a fraction of maxDurationMs. stop only asks the recorder to stop and
 * moves to Stopping. The state returns to Initial when the recorder's onInfo callback reports the
 * stop. Reaching the maximum duration is handled by the recorder itself, which calls the handler
 * set through setOnMaxDurationReachedHandler.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.util.Log;

import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.audio.AudioRecorderOnProgressUpdateHandler;
import com.obletec.howler.service.audio.AudioRecorderOnStoppedHandler;
import com.invisibi.audio.EnhanceAudioRecorder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorderImpl implements AudioRecorder, EnhanceAudioRecorder.OnInfoListener {

    private static final String TAG = "AudioRecorder";
    public static final int UPDATE_PROGRESS_INTERVAL = 30; // (ms)

    /**
     * The same limit is given to the recorder and kept here as the denominator for progress.
     */
    private final int maxDurationMs;
    private final EnhanceAudioRecorder enhanceAudioRecorder;
    private AudioRecorderOnProgressUpdateHandler progressUpdateHandler;
    private String recordingFilePath;
    private Timer updateProgressTimer;
    /**
     * Only changeState writes this field. stop() does nothing while it is Initial.
     */
    private AudioRecorderState state = AudioRecorderState.Initial;

    public AudioRecorderImpl(Context context, int maxDurationMs) {
        enhanceAudioRecorder = new EnhanceAudioRecorder(context);
        enhanceAudioRecorder.setOnInfoListener(this);

        enhanceAudioRecorder.setMaxDuration(maxDurationMs);
        this.maxDurationMs = maxDurationMs;
    }

    @Override
    public void setOnMaxDurationReachedHandler(
            final AudioRecorderOnMaxDurationReachedHandler maxDurationReachedHandler) {
        // When the recorder stops at the limit, the progress timer is cancelled before the handler
        // runs. The state is not changed here.
        enhanceAudioRecorder.setOnReachMaxDurationStoppedHandler(recorder -> {
            tearDownProgressReportTimer();
            maxDurationReachedHandler.onMaxDurationReached(AudioRecorderImpl.this);
        });
    }

    @Override
    public void setOnProgressUpdateHandler(
            AudioRecorderOnProgressUpdateHandler progressUpdateHandler) {
        this.progressUpdateHandler = progressUpdateHandler;
    }


    public void prepare() {
        try {
            Log.d(TAG, "Prepare");
            enhanceAudioRecorder.prepare();
            changeState(AudioRecorderState.Prepared);
        } catch (IOException e) {
            Log.e(TAG, "Prepare failed", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    @Override
    public void start(String path) {
        recordingFilePath = path;

        EnhanceAudioRecorder.RecordingParameters parameters = enhanceAudioRecorder
                .getRecordingParameter();
        // The output path must be on the parameters before the recorder starts, since start()
        // copies it in here on every call.
        parameters.setOutputFilePath(recordingFilePath);
        enhanceAudioRecorder.setRecordingParameter(parameters);

        try {
            // Prepared and Paused skip prepare, so from Paused, start() continues without
            // preparing again. Any other state prepares first, and recording is attempted even if
            // that prepare failed. Failures here are logged, the progress timer stops, and the
            // state stays as it was.
            if (state != AudioRecorderState.Prepared && state != AudioRecorderState.Paused) {
                prepare();
            }
            setUpProgressReportTimer();
            enhanceAudioRecorder.start();
            changeState(AudioRecorderState.Recording);
            Log.d(TAG, "Start recording at " + path);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't record audio", e);
            ExceptionLogger.getInstance().log(e);
            tearDownProgressReportTimer();
        }
    }

    @Override
    public void pause() {
        // The timer stops first, so no progress reports arrive while paused.
        tearDownProgressReportTimer();
        enhanceAudioRecorder.pause();
        changeState(AudioRecorderState.Paused);
    }

    @Override
    public void resume() {
        // Restarts the recorder and the timer with no check of the current state.
        setUpProgressReportTimer();
        enhanceAudioRecorder.start();
        changeState(AudioRecorderState.Recording);
    }

    @Override
    public void stop(final AudioRecorderOnStoppedHandler audioRecorderOnStoppedHandler) {
        if (state != AudioRecorderState.Initial) {
            try {
                tearDownProgressReportTimer();
                // The handler runs from the recorder's stop callback, possibly after this method
                // returns, and only if non-null.
                enhanceAudioRecorder.stop(recorder -> {
                    if (audioRecorderOnStoppedHandler != null) {
                        audioRecorderOnStoppedHandler.onStopped(AudioRecorderImpl.this);
                    }
                });
                // Stopping persists until onInfo reports the stop. An exception from stop() skips
                // this line and leaves the state unchanged.
                changeState(AudioRecorderState.Stopping);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Illegal state when stopping recorder");
                ExceptionLogger.getInstance().log(e);
            }  catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException occurs, reason:" + e.getMessage());
            }
        }
    }

    @Override
    public int getMaxDurationMs() {
        return maxDurationMs;
    }

    @Override
    public void onInfo(EnhanceAudioRecorder recorder, int what, int extra) {
        // Only one info code is acted on, and only with extra 0. Every other code or extra is
        // ignored and leaves the state as it is.
        switch (what) {
            case 7879:
                // output file stopped normally
                if (extra == 0) {
                    changeState(AudioRecorderState.Initial);
                }
                break;
            default:
                break;
        }
    }

    private void changeState(AudioRecorderState state) {
        Log.d(TAG, "change state to " + state);
        this.state = state;
    }

    @Override
    public int getCurrentPositionMs() {
        return enhanceAudioRecorder.getCurrentPosition();
    }

    public String getRecordingFilePath() {
        return this.recordingFilePath;
    }

    @Override
    public AudioRecorderState getState() {
        return state;
    }

    @Override
    public double getVolumePercentage() {
        return enhanceAudioRecorder.getVoiceVolumePercentage();
    }

    @Override
    public double getAveragePower() {
        // Returns the recorder's peak volume in dB.
        return enhanceAudioRecorder.getPeakVolumeDb();
    }

    private void setUpProgressReportTimer() {
        // Any earlier timer is cancelled first, so repeated start or resume calls never leave two
        // timers reporting.
        tearDownProgressReportTimer();
        updateProgressTimer = new Timer();
        updateProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (progressUpdateHandler != null) {
                    // Elapsed time over the limit, e.g. 15000 ms of a 60000 ms limit gives 0.25.
                    // With maxDurationMs of 0 the float division gives Infinity, or NaN at
                    // position 0, rather than throwing.
                    float progress = (float) getCurrentPositionMs() / maxDurationMs;
                    progressUpdateHandler.onRecordProgressUpdate(progress);
                }
            }
        }, 0, UPDATE_PROGRESS_INTERVAL);
    }

    private void tearDownProgressReportTimer() {
        // The cancelled timer stays in the field; cancelling it again later has no further effect.
        if (updateProgressTimer != null) {
            updateProgressTimer.cancel();
        }
    }
}
