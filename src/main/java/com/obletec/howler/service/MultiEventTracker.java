/*
 * Fans each EventTracker primitive out to every registered tracker, so setting it as the
 * EventTracker instance lets the inherited event methods reach several back ends. Each override
 * loops over the set and forwards the same arguments, including the same JSONObject.
 */
package com.obletec.howler.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MultiEventTracker extends EventTracker {
    /**
     * A HashSet, so adding the same tracker twice keeps one copy, and the call order across
     * trackers is unspecified.
     */
    private Set<EventTracker> eventTrackerSet = new HashSet<>();

    /**
     * Calling this with no trackers gives an empty set, which makes every call a no-op until
     * addEventTracker runs.
     */
    public MultiEventTracker(EventTracker... eventTrackers) {
        Collections.addAll(eventTrackerSet, eventTrackers);
    }

    public void addEventTracker(EventTracker eventTracker) {
        eventTrackerSet.add(eventTracker);
    }

    @Override
    public void identify(String uid) {
        for (EventTracker e : eventTrackerSet) {
            e.identify(uid);
        }
    }

    @Override
    protected void track(String event, JSONObject args) {
        for (EventTracker e : eventTrackerSet) {
            e.track(event, args);
        }
    }

    @Override
    protected void timeEvent(String event) {
        for (EventTracker e : eventTrackerSet) {
            e.timeEvent(event);
        }
    }

    @Override
    protected void increment(String property, double number) {
        for (EventTracker e : eventTrackerSet) {
            e.increment(property, number);
        }
    }

    @Override
    public void updateProfile(JSONObject args) {
        for (EventTracker e : eventTrackerSet) {
            e.updateProfile(args);
        }
    }

    @Override
    public void initPushHandling(String pushToken) {
        for (EventTracker e : eventTrackerSet) {
            e.initPushHandling(pushToken);
        }
    }
}
