/*
 * Sends the device's coordinates to the server as a PUT to /me with a body of the form
 * {"location": {"latitude": ..., "longitude": ...}}. The HttpClient must be set before
 * updateLocation is called, and failures are only logged.
 */
package com.obletec.howler.service.location;

import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload location change of device to server
 */
public class LocationManager {
    private HttpClient httpClient;

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Push location change to remote
     *
     * @param latitude
     * @param longitude
     */
    public void updateLocation(double latitude, double longitude) {
        JSONObject json = new JSONObject();
        JSONObject location = new JSONObject();

        try {
            location.put("latitude", latitude);
            location.put("longitude", longitude);
            json.put("location", location);
        } catch (JSONException e) {
            // JSONObject.put with a double fails only for NaN or infinite values, so such
            // coordinates surface here as an unchecked exception.
            throw new RuntimeException(e);
        }

        // No query parameters and no file are sent, and the handler ignores the response body.
        httpClient.put("/me", null, json, null, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject response) {
                if (error != null) {
                    // Don't retry right now
                    Log.severe(this, "Update Location failed" + error);
                }
            }
        });
    }
}
