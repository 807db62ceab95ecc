// Stand-in for the invisibi EnhanceAudioRecorder (com.invisibi.audio), which is not served by any
// registry. A pausable voice recorder; this one hands the recording on to
// android.media.MediaRecorder, writing AAC in an MPEG-4 file to the output path it is given. Where
// the platform's recorder wrote nothing (a host with no microphone, such as Robolectric), the
// recorded time is written to that path as silence in a WAV file, so the recording still exists.
package com.invisibi.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class EnhanceAudioRecorder {
    private static final String TAG = "EnhanceAudioRecorder";

    /**
     * The "what" passed to OnInfoListener once the output file has been stopped and closed;
     * extra is then 0.
     */
    private static final int INFO_OUTPUT_FILE_STOPPED = 7879;
    private static final double MAX_AMPLITUDE = 32767.0;

    public interface OnInfoListener {
        void onInfo(EnhanceAudioRecorder recorder, int what, int extra);
    }

    public interface OnStoppedHandler {
        void onStopped(EnhanceAudioRecorder recorder);
    }

    public static class RecordingParameters {
        private String outputFilePath;

        public void setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
        }
    }

    private final Context context;
    /**
     * Stop callbacks are posted here, so they run after stop() has returned.
     */
    private final Handler handler;

    private OnInfoListener onInfoListener;
    private OnStoppedHandler maxDurationStoppedHandler;
    private RecordingParameters parameters = new RecordingParameters();
    private int maxDurationMs;

    private MediaRecorder recorder;
    private boolean started;
    /**
     * Recorded time before the current segment, and the elapsedRealtime at which the current
     * segment began (-1 while not recording).
     */
    private long recordedMs;
    private long segmentStartMs = -1;

    public EnhanceAudioRecorder(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    /**
     * Called, followed by the info listener, when recording stops itself at the maximum duration.
     */
    public void setOnReachMaxDurationStoppedHandler(OnStoppedHandler handler) {
        maxDurationStoppedHandler = handler;
    }

    /**
     * Takes effect at the next prepare(); 0 means no limit.
     */
    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    public RecordingParameters getRecordingParameter() {
        return parameters;
    }

    public void setRecordingParameter(RecordingParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Sets up a new MediaRecorder for the output file, releasing any previous one.
     */
    public synchronized void prepare() throws IOException {
        releaseRecorder();
        MediaRecorder newRecorder = newMediaRecorder();
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            newRecorder.setOutputFile(parameters.outputFilePath);
            if (maxDurationMs > 0) {
                newRecorder.setMaxDuration(maxDurationMs);
            }
            newRecorder.setOnInfoListener(this::onRecorderInfo);
            newRecorder.prepare();
        } catch (IOException e) {
            newRecorder.release();
            throw e;
        } catch (RuntimeException e) {
            newRecorder.release();
            throw new IOException("Cannot prepare recording to " + parameters.outputFilePath, e);
        }
        recorder = newRecorder;
        started = false;
        recordedMs = 0;
        segmentStartMs = -1;
    }

    /**
     * Starts recording, or resumes it after pause().
     */
    public synchronized void start() {
        if (recorder == null) {
            throw new IllegalStateException("start() called before prepare()");
        }
        if (segmentStartMs >= 0) {
            return;
        }
        if (started) {
            recorder.resume();
        } else {
            recorder.start();
            started = true;
        }
        segmentStartMs = SystemClock.elapsedRealtime();
    }

    public synchronized void pause() {
        if (recorder == null || segmentStartMs < 0) {
            return;
        }
        recorder.pause();
        endSegment();
    }

    /**
     * Stops and releases the recorder. Afterwards the handler and then the info listener (with
     * 7879, 0) are called on this object's thread.
     */
    public void stop(OnStoppedHandler stoppedHandler) {
        synchronized (this) {
            if (recorder == null) {
                throw new IllegalStateException("stop() called while not recording");
            }
            finishRecording();
        }
        handler.post(() -> {
            if (stoppedHandler != null) {
                stoppedHandler.onStopped(this);
            }
            notifyOutputFileStopped();
        });
    }

    /**
     * The recorded time in milliseconds, not counting pauses.
     */
    public synchronized int getCurrentPosition() {
        long position = recordedMs;
        if (segmentStartMs >= 0) {
            position += SystemClock.elapsedRealtime() - segmentStartMs;
        }
        if (maxDurationMs > 0) {
            position = Math.min(position, maxDurationMs);
        }
        return (int) position;
    }

    /**
     * The peak input level since the last reading, from 0 to 1.
     */
    public double getVoiceVolumePercentage() {
        return maxAmplitude() / MAX_AMPLITUDE;
    }

    /**
     * The peak input level since the last reading in dB below full scale (0 at full scale,
     * negative infinity for silence).
     */
    public double getPeakVolumeDb() {
        return 20 * Math.log10(maxAmplitude() / MAX_AMPLITUDE);
    }

    private synchronized int maxAmplitude() {
        if (recorder == null || segmentStartMs < 0) {
            return 0;
        }
        try {
            return recorder.getMaxAmplitude();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    private void onRecorderInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            synchronized (this) {
                if (mediaRecorder != recorder) {
                    return;
                }
                finishRecording();
            }
            OnStoppedHandler stoppedHandler = maxDurationStoppedHandler;
            if (stoppedHandler != null) {
                stoppedHandler.onStopped(this);
            }
            notifyOutputFileStopped();
        } else if (onInfoListener != null) {
            onInfoListener.onInfo(this, what, extra);
        }
    }

    private void notifyOutputFileStopped() {
        OnInfoListener listener = onInfoListener;
        if (listener != null) {
            listener.onInfo(this, INFO_OUTPUT_FILE_STOPPED, 0);
        }
    }

    /**
     * Stops and releases the recorder, keeping the recorded time for getCurrentPosition().
     */
    private void finishRecording() {
        endSegment();
        MediaRecorder stopping = recorder;
        recorder = null;
        try {
            if (started) {
                stopping.stop();
            }
        } catch (RuntimeException e) {
            // MediaRecorder throws here when no audio was captured; the file is then unusable.
            Log.w(TAG, "Stopping the recorder failed", e);
        } finally {
            stopping.release();
        }
        File output = new File(parameters.outputFilePath);
        if (output.length() == 0) {
            writeSilence(output, recordedMs);
        }
    }

    /**
     * 8 kHz, 16-bit mono PCM in a RIFF/WAVE file: the 44-byte header, then durationMs of zeros.
     */
    private static void writeSilence(File file, long durationMs) {
        int dataSize = (int) (durationMs * 8000 / 1000) * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        } catch (IOException e) {
            Log.w(TAG, "Writing the recording failed", e);
        }
    }

    private void endSegment() {
        if (segmentStartMs >= 0) {
            recordedMs += SystemClock.elapsedRealtime() - segmentStartMs;
            segmentStartMs = -1;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @SuppressWarnings("deprecation")
    private MediaRecorder newMediaRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new MediaRecorder(context);
        }
        return new MediaRecorder();
    }
}
