/*
 * Counts the activities that are currently started, acting as an application lifecycle callback:
 * onActivityStarted adds one, onActivityStopped takes one away, and the other callbacks do
 * nothing. After each change the optional listener gets the new and previous counts, so it can
 * spot transitions such as 0 to 1 or 1 to 0.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Count the activity in the running state
 */
public class ActivityCounter implements Application.ActivityLifecycleCallbacks {

    private int runningActivityCount = 0;
    private ActivityCounterListener listener;

    /**
     * Only one listener is held; setting another replaces it, and setting null stops
     * notifications.
     */
    public void setListener(ActivityCounterListener listener) {
        this.listener = listener;
    }

    public int getRunningActivityCount() {
        return runningActivityCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The old value is saved before the increment so the listener sees both sides of the
        // change; the first start reports (1, 0).
        int oldRunningActivityCount = runningActivityCount;
        runningActivityCount++;

        if (listener != null) {
            listener.onActivityCountChanged(runningActivityCount, oldRunningActivityCount);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Mirrors onActivityStarted; the last stop reports (0, 1).
        int oldRunningActivityCount = runningActivityCount;
        runningActivityCount--;

        if (listener != null) {
            listener.onActivityCountChanged(runningActivityCount, oldRunningActivityCount);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    public interface ActivityCounterListener {

        void onActivityCountChanged(int runningActivityCount, int oldRunningActivityCount);
    }
}
