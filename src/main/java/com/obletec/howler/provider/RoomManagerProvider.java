/*
 * Resolves RoomManager injections by returning the injected HowlerService's getRoomManager result
 * on each get().
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.room.RoomManager;

public class RoomManagerProvider implements Provider<RoomManager> {
    @Inject
    private HowlerService howlerService;

    @Override
    public RoomManager get() {
        return this.howlerService.getRoomManager();
    }
}
