/*
 * Handle returned by an upload so that the caller can cancel it.
 */
package com.obletec.howler.service.http;

public interface HttpRequestHandle {
    void cancel();
}
