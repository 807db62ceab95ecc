/*
 * Audio output choices passed to AudioPlayer.setRoute: speaker or receiver.
 */
package com.obletec.howler.service.audio;

public enum Route
{
    SPEAKER,
    RECEIVER
}
