/*
 * Wraps a library request handle so a caller can cancel a request. A handle built without one, as
 * returned when no request was sent, ignores cancel.
 */
package com.obletec.howler.lib.http;

import android.os.Looper;

import com.obletec.howler.service.http.HttpRequestHandle;
import com.loopj.android.http.RequestHandle;

public class HttpRequestHandleImpl implements HttpRequestHandle {

    private final RequestHandle nativeHandle;

    public HttpRequestHandleImpl(RequestHandle nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public HttpRequestHandleImpl() {
        this.nativeHandle = null;
    }

    @Override
    public void cancel() {
        if (nativeHandle != null) {
            Runnable runnable = () -> nativeHandle.cancel(true);

            // The cancel may interrupt the running request; on the main thread it runs on a new
            // thread, elsewhere it runs inline.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                (new Thread(runnable)).start();
            } else {
                runnable.run();
            }
        }
    }
}
