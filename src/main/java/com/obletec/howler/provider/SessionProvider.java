/*
 * Supplies the current Session by delegating each get() to the injected HowlerService's
 * getSession.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Session;

public class SessionProvider implements Provider<Session> {
    @Inject
    HowlerService howlerService;

    @Override
    public Session get() {
        return howlerService.getSession();
    }
}
