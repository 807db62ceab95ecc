/*
 * Passes each tracker operation straight to a Mixpanel instance built from the context and the
 * project token. Identification sets the same id for events and for the People profile. Counters
 * and profile properties are written to that profile.
 */
package com.obletec.howler.lib;

import android.content.Context;

import com.obletec.howler.service.EventTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class MixpanelEventTracker extends EventTracker {
    /*
     * The token identifies your Mixpanel project.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private final MixpanelAPI mixpanel;

    public MixpanelEventTracker(Context context) {
        mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
    }

    @Override
    public void identify(String uid) {
        mixpanel.identify(uid);
        // The People profile keeps its own id, so it is set here as well.
        mixpanel.getPeople().identify(uid);
    }

    @Override
    protected void track(String event, JSONObject properties) {
        mixpanel.track(event, properties);
    }

    @Override
    protected void timeEvent(String event) {
        // Starts a timer so that a later track of the same event name records its duration.
        mixpanel.timeEvent(event);
    }

    @Override
    protected void increment(String key, double value) {
        // Adds value to the numeric profile property named key; for example, increment("matches",
        // 1) raises it by one.
        mixpanel.getPeople().increment(key, value);
    }

    @Override
    public void updateProfile(JSONObject propertyMap) {
        mixpanel.getPeople().set(propertyMap);
    }

    @Override
    public void initPushHandling(String deviceId) {
        mixpanel.getPeople().initPushHandling(deviceId);
    }
}
