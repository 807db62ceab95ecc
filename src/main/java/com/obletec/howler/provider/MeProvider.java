/*
 * Supplies the current Me object by delegating each get() to the injected HowlerService.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.user.Me;

public class MeProvider implements Provider<Me> {
    @Inject
    HowlerService service;

    @Override
    public Me get() {
        return service.getMe();
    }
}
