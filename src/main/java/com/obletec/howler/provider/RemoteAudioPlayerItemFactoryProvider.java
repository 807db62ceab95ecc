/*
 * Obtains the RemoteAudioPlayerItemFactory from the injected HowlerService on every get(), so the
 * factory is never constructed by this provider.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;

public class RemoteAudioPlayerItemFactoryProvider implements Provider<RemoteAudioPlayerItemFactory> {
    @Inject
    HowlerService service;

    @Override
    public RemoteAudioPlayerItemFactory get() {
        return service.getRemoteAudioPlayerItemFactory();
    }
}
