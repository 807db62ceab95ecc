/*
 * Holds one process-wide logger in a static field; getInstance returns null until setInstance
 * runs, and subclasses implement log.
 */
package com.obletec.howler.service;

public abstract class ExceptionLogger {
    private static ExceptionLogger logger = null;

    public static ExceptionLogger getInstance() {
        return logger;
    }

    public static void setInstance(ExceptionLogger logger) {
        ExceptionLogger.logger = logger;
    }

    public abstract void log(Throwable throwable);
}
