/*
 * Resolves RemoteAudioPlayer injections by returning the injected HowlerService's
 * getRemoteAudioPlayer result on each get().
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.audio.RemoteAudioPlayer;

public class RemoteAudioPlayerProvider implements Provider<RemoteAudioPlayer> {
    @Inject
    HowlerService service;

    @Override
    public RemoteAudioPlayer get() {
        return service.getRemoteAudioPlayer();
    }
}
