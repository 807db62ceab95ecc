// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served by any registry.
// Fabric starts a set of kits (here only Crashlytics). The stand-in keeps the kits and the
// logger, and with() just logs which kits were started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private static final String TAG = "Fabric";

    private final Context context;
    private final Kit[] kits;
    private final Logger logger;

    private Fabric(Context context, Kit[] kits, Logger logger) {
        this.context = context;
        this.kits = kits;
        this.logger = logger;
    }

    /**
     * Starts the given Fabric's kits; here that only logs them.
     */
    public static Fabric with(Fabric fabric) {
        fabric.logger.log(Log.DEBUG, TAG, "Initializing Fabric for " + fabric.context.getPackageName()
                + " with kits " + Arrays.toString(fabric.kits));
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private Logger logger = new DefaultLogger();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits.clone();
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, logger);
        }
    }
}
