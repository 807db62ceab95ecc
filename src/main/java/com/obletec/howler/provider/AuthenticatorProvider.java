/*
 * Supplies the Authenticator by asking the injected HowlerService for it on each get(), rather
 * than constructing one here.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Authenticator;

public class AuthenticatorProvider implements Provider<Authenticator> {
    @Inject
    HowlerService service;

    @Override
    public Authenticator get() {
        return service.getAuthenticator();
    }
}
