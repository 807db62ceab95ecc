/*
 * Adapts an Android Handler to the app's Handler interface, so posted runnables run on whatever
 * looper thread the wrapped handler was created for.
 */
package com.obletec.howler.lib;

import com.obletec.howler.service.Handler;

public class HandlerImpl implements Handler {
    private final android.os.Handler nativeHandler;

    public HandlerImpl(android.os.Handler nativeHandler) {
        this.nativeHandler = nativeHandler;
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        nativeHandler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void post(Runnable runnable) {
        nativeHandler.post(runnable);
    }
}
