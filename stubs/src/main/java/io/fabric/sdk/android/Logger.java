// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served by any registry.
// The logger that Fabric writes its own messages to.
package io.fabric.sdk.android;

public interface Logger {
    /**
     * Logs a message with an android.util.Log priority such as Log.DEBUG.
     */
    void log(int priority, String tag, String msg);
}
