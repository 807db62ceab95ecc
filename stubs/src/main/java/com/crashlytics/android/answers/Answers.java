// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), the event-tracking part of
// Crashlytics, which is not served by any registry. Events are written to android.util.Log
// instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the event's name and its attributes.
     */
    public void logCustom(CustomEvent event) {
        Log.d(TAG, "Custom event: " + event);
    }
}
