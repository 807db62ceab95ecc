/*
 * Forwards only "enter match" and "play match" events to the backend as a JSON POST to /trackings,
 * and drops every other event name. The body holds the event name plus, when given, the properties
 * object. The reply is ignored and an error is only logged. Identification, timing, counters,
 * profile updates and push setup are accepted and do nothing.
 */
package com.obletec.howler.lib;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendEventTracker extends EventTracker {
    private static final String TAG = "BackendEventTracker";
    private final HttpClient httpClient;

    public BackendEventTracker(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void identify(String uid) {
    }

    @Override
    protected void track(String event, JSONObject properties) {
        // A null event fails here with an exception instead of being sent.
        Preconditions.checkNotNull(event);
        if (event.equals("enter match") || event.equals("play match")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event", event);
                if (properties != null) {
                    jsonObject.put("properties", properties);
                }
                // For example, track("play match", {"score":3}) posts {"event":"play
                // match","properties":{"score":3}}.
                httpClient.post("/trackings", jsonObject, null,
                        (HttpException error, JSONObject response) -> {
                            if (error != null) {
                                Log.d(TAG, "Error " + error);
                            }
                        },
                        null);
            } catch (JSONException e) {
                // Only put can raise JSONException here, so the failure reaches the caller
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void timeEvent(String event) {
    }

    @Override
    protected void increment(String key, double value) {
    }

    @Override
    public void updateProfile(JSONObject propertyMap) {
    }

    @Override
    public void initPushHandling(String deviceId) {
    }
}
