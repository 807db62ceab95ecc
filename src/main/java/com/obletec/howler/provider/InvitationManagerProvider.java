/*
 * Hands out the InvitationManager returned by the injected HowlerService's getInvitationManager on
 * each get(), instead of creating its own.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.invitation.InvitationManager;

public class InvitationManagerProvider implements Provider<InvitationManager> {
    @Inject
    private HowlerService service;

    @Override
    public InvitationManager get() {
        return service.getInvitationManager();
    }
}
