package com.obletec.howler.service.audio;

import com.obletec.howler.service.AudioRecorder;

/**
 * Receives the stopped recorder, so one handler can serve several recorders.
 */
public interface AudioRecorderOnStoppedHandler
{

    /**
     * When audioRecorder has stopped, call this method.
     */
    void onStopped(AudioRecorder audioRecorder);

}
