// Stand-in for Crashlytics (com.crashlytics.android), the crash-report service, which is not
// served by any registry. Nothing is reported anywhere: log messages and logged exceptions are
// written to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics implements Kit {
    private static final String TAG = "Crashlytics";

    private final boolean disabled;

    private Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Writes the message to android.util.Log with the given priority and tag.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics" + (disabled ? " (disabled)" : "");
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
