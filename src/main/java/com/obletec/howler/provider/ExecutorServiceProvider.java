/*
 * Creates a fresh ThreadPoolExecutor on every get(), with zero core threads, at most ten threads,
 * a 600 second idle timeout and an unbounded task queue.
 */
package com.obletec.howler.provider;

import com.google.inject.Provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceProvider implements Provider<ExecutorService> {
    @Override
    public ExecutorService get() {
        return new ThreadPoolExecutor(0, 10, 600L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
}
