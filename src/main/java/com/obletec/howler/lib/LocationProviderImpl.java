/*
 * Supplies device locations in two ways: a one-off best last-known fix across all enabled
 * providers, and periodic updates from a single best provider forwarded to one registered
 * listener. The instance registers itself with the LocationManager as the Android listener and
 * converts each Android location to the app's latitude/longitude Location type.
 * startUpdateLocation, stopUpdateLocation and onLocationChanged are synchronized on this object,
 * so the stored listener is not swapped in the middle of a delivery.
 */
package com.obletec.howler.lib;

import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.service.location.Location;
import com.obletec.howler.service.location.LocationProvider;

import java.util.List;

public class LocationProviderImpl implements LocationListener, LocationProvider {
    private static final String TAG = "LocationProviderImpl";
    /**
     * 15 × 60 × 1000 = 900,000 ms, so updates come at most every fifteen minutes.
     */
    private final static int LOCATION_UPDATES_MIN_TIME = 15 * 60 * 1000;  // in milliseconds
    /**
     * An update also needs the device to have moved at least 100 m.
     */
    private final static int LOCATION_UPDATES_MIN_DISTANCE = 100;  // in meter
    @Inject
    LocationManager locationManager;
    private LocationUpdateListener locationUpdateListener;

    @Override
    public Location getLastLocation() {
        List<String> providers = locationManager.getProviders(true);
        android.location.Location bestLocation = null;
        for (String provider : providers) {
            android.location.Location location = locationManager.getLastKnownLocation(provider);
            // Accuracy is a radius, so the lower value wins: a 20 m fix beats a 50 m one.
            if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                bestLocation = location;
            }
        }
        // The result is null when no enabled provider has a cached fix.
        return bestLocation == null ? null : new Location(bestLocation.getLatitude(), bestLocation.getLongitude());
    }

    @Override
    public synchronized void startUpdateLocation(LocationUpdateListener listener) {
        // This replaces any earlier listener, so only one listener receives updates.
        this.locationUpdateListener = listener;
        // An empty Criteria sets no requirement, and true limits the choice to enabled providers.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, LOCATION_UPDATES_MIN_TIME, LOCATION_UPDATES_MIN_DISTANCE, this);
        } else {
            Log.w(TAG, "Can't start update location due to no location provider can be found");
        }
    }

    @Override
    public synchronized void stopUpdateLocation(LocationUpdateListener listener) {
        // The argument is not checked: all updates to this object stop and the stored listener is
        // cleared, whichever listener is passed.
        locationManager.removeUpdates(this);
        locationUpdateListener = null;
    }

    @Override
    public synchronized void onLocationChanged(android.location.Location location) {
        // Updates that arrive after stop find no listener and are dropped.
        if (location != null && locationUpdateListener != null) {
            locationUpdateListener.didUpdateLocation(new Location(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // An unrecognised status leaves the string empty in the log line.
        String statusString = "";
        switch (status) {
            case android.location.LocationProvider.AVAILABLE:
                statusString = "Available";
                break;
            case android.location.LocationProvider.OUT_OF_SERVICE:
                statusString = "out of service";
                break;
            case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = "temporarily unavailable";
                break;
        }
        // The provider name serves as the log tag.
        Log.d(provider, "provider status change to" + statusString);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(provider, "provider enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(provider, "provider disabled");
    }
}
