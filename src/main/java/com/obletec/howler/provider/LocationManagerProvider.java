/*
 * Resolves LocationManager injections by delegating each get() to the injected HowlerService's
 * getLocationManager, so no LocationManager is constructed here.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.location.LocationManager;

public class LocationManagerProvider implements Provider<LocationManager> {
    @Inject
    private HowlerService howlerService;

    @Override
    public LocationManager get() {
        return howlerService.getLocationManager();
    }
}
