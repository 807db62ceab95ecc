/*
 * Delegates each get() to HowlerService.getStickerManager; this provider implements
 * javax.inject.Provider rather than the Guice Provider interface.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.obletec.howler.HowlerService;
import com.obletec.howler.sticker.StickerManager;

import javax.inject.Provider;

public class StickerManagerProvider implements Provider<StickerManager> {
    @Inject
    private HowlerService service;

    @Override
    public StickerManager get() {
        return service.getStickerManager();
    }
}
