/*
 * Builds a new AudioRecorderImpl on every get() from the injected Context and the int bound under
 * the name held in MAX_RECORDING_DURATION_MS, which the injector must have bound for this field to
 * be filled.
 */
package com.obletec.howler.provider;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.obletec.howler.lib.AudioRecorderImpl;
import com.obletec.howler.service.AudioRecorder;

public class AudioRecorderProvider implements Provider<AudioRecorder> {
    public static final String MAX_RECORDING_DURATION_MS = "MAX_RECORDING_DURATION_MS";

    @Inject
    private Context context;

    @Inject
    @Named(MAX_RECORDING_DURATION_MS)
    int maxDurationMs;

    @Override
    public AudioRecorder get() {
        return new AudioRecorderImpl(context, maxDurationMs);
    }
}
