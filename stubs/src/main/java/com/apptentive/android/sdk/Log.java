// Stand-in for the Apptentive SDK (com.apptentive.android.sdk), which is not served by any
// registry. Apptentive's logger; here it forwards to android.util.Log.
package com.apptentive.android.sdk;

public class Log {
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
