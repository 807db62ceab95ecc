/*
 * Immutable latitude and longitude pair, set once in the constructor and only read afterwards.
 */
package com.obletec.howler.service.location;

/**
 * Wrapper for location
 */
public class Location {
    private final double latitude;
    private final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
