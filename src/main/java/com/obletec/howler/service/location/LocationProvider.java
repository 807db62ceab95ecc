/*
 * Source of location fixes: listeners are registered and unregistered for updates, and the last
 * known fix can be read.
 */
package com.obletec.howler.service.location;

public interface LocationProvider {
    void startUpdateLocation(LocationUpdateListener listener);

    void stopUpdateLocation(LocationUpdateListener listener);

    Location getLastLocation();

    interface LocationUpdateListener {
        void didUpdateLocation(Location location);
    }
}
