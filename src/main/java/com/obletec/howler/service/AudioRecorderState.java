/*
 * Enumerates the eight states an AudioRecorder reports through getState.
 */
package com.obletec.howler.service;

public enum AudioRecorderState {
    Initial,
    Initialized,
    Prepared,
    Paused,
    Recording,
    Stopping,
    Released,
    Error
}
