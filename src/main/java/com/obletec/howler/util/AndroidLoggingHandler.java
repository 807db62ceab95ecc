package com.obletec.howler.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends java.util.logging records, such as those of util.Log, to android.util.Log.
 */
public class AndroidLoggingHandler extends Handler {
    private static final String TAG = "Howler";

    /**
     * Makes the given handler the root logger's only one.
     */
    public static void reset(Handler rootHandler) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message += "\n" + android.util.Log.getStackTraceString(record.getThrown());
        }
        android.util.Log.println(getAndroidLevel(record.getLevel()), TAG, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * SEVERE is an error, WARNING a warning, INFO info, CONFIG and FINE debug, finer levels
     * verbose.
     */
    static int getAndroidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return android.util.Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return android.util.Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return android.util.Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return android.util.Log.DEBUG;
        }
        return android.util.Log.VERBOSE;
    }
}
