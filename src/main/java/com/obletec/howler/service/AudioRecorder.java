/*
 * Declares the contract for a recorder that writes to a file path: handlers for progress and for
 * reaching the maximum duration, start, pause, resume, a stop that reports through its own
 * handler, and queries for state, duration limit, level and position.
 */
package com.obletec.howler.service;

import com.obletec.howler.service.audio.AudioRecorderOnProgressUpdateHandler;
import com.obletec.howler.service.audio.AudioRecorderOnStoppedHandler;

public interface AudioRecorder {

    void setOnProgressUpdateHandler(AudioRecorderOnProgressUpdateHandler handler);

    void setOnMaxDurationReachedHandler(AudioRecorderOnMaxDurationReachedHandler handler);

    void start(String filePath);

    void pause();

    void resume();

    void stop(AudioRecorderOnStoppedHandler handler);

    AudioRecorderState getState();

    int getMaxDurationMs();

    double getVolumePercentage();

    double getAveragePower();

    int getCurrentPositionMs();

    interface AudioRecorderOnMaxDurationReachedHandler {
        void onMaxDurationReached(AudioRecorder audioRecorder);
    }
}
