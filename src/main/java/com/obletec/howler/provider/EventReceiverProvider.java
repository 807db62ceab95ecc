/*
 * Exposes the HowlerService's EventReceiver to injection; each get() returns whatever
 * getEventReceiver yields, without building a receiver here.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.event.EventReceiver;

public class EventReceiverProvider implements Provider<EventReceiver> {
    @Inject
    HowlerService howlerService;

    @Override
    public EventReceiver get() {
        return howlerService.getEventReceiver();
    }
}
