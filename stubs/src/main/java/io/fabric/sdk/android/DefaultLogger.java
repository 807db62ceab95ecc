// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served by any registry.
// A Fabric logger that writes every message to android.util.Log.
package io.fabric.sdk.android;

import android.util.Log;

public class DefaultLogger implements Logger {
    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
