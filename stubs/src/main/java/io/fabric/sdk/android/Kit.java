// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served by any registry.
// A Kit is one service (such as Crashlytics) that Fabric starts; here it is only a marker type.
package io.fabric.sdk.android;

public interface Kit {
}
