// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served by any registry.
// A Fabric logger that drops every message.
package io.fabric.sdk.android;

public class SilentLogger implements Logger {
    @Override
    public void log(int priority, String tag, String msg) {
    }
}
