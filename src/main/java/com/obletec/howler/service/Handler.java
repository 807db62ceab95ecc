/*
 * Declares posting a Runnable at once or after a delay in milliseconds.
 */
package com.obletec.howler.service;

public interface Handler {
    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMillis);
}
