/*
 * Delegates each get() to HowlerService.getMessageManager; this provider implements
 * javax.inject.Provider rather than the Guice Provider interface.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.obletec.howler.HowlerService;
import com.obletec.howler.message.MessageManager;

import javax.inject.Provider;

public class MessageManagerProvider implements Provider<MessageManager> {
    @Inject
    private HowlerService howlerService;

    @Override
    public MessageManager get() {
        return howlerService.getMessageManager();
    }
}
