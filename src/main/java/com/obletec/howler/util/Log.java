package com.obletec.howler.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper for the log classes available.
 */
public final class Log {

  public static final String LOGGER_NAME = "com.obletec.howler";
  private static final Logger logger;

  static {
    logger = Logger.getLogger(LOGGER_NAME);
    // Every level passes until setLevel is called. shouldLogLevel reads this level, so it needs to
    // stay non-null.
    logger.setLevel(Level.ALL);
  }

  public static void setLevel(Level newLevel) {
    logger.setLevel(newLevel);
  }

  public static boolean shouldLogLevel(Level level) {
    // This compares only against this logger's own level. Parent loggers and handler levels are
    // ignored.
    return level.intValue() >= logger.getLevel().intValue();
  }

  public static void finest(Object loggingObject, String message) {
    log(Level.FINEST, loggingObject, message, null);
  }

  public static void fine(Object loggingObject, String message) {
    log(Level.FINE, loggingObject, message, null);
  }

  public static void info(Object loggingObject, String message) {
    log(Level.INFO, loggingObject, message, null);
  }

  public static void warning(Object loggingObject, String message) {
    log(Level.WARNING, loggingObject, message, null);
  }

  public static void severe(Object loggingObject, String message) {
    log(Level.SEVERE, loggingObject, message, null);
  }

  public static void severe(Object loggingObject, String message, Throwable throwable) {
    log(Level.SEVERE, loggingObject, message, throwable);
  }

  static void log(Level level, Object loggingObject, Object methodDescription,
      Throwable throwable) {
    // The message is only assembled when the level would actually be logged.
    if (logger.isLoggable(level)) {
      StringBuilder builder = new StringBuilder();

      if (loggingObject != null) {
        // If the logging object is a class then prepend
        // the simple class name to the log message,
        // otherwise prepend the object's .toString()

        if (loggingObject instanceof Class) {
          String className = ((Class) loggingObject).getName();
          // This keeps the part after the last dot, e.g. "com.obletec.howler.util.Log" becomes
          // "Log". A name without a dot is kept whole, because lastIndexOf returns -1.
          builder.append(className.substring(className.lastIndexOf('.') + 1));
        } else {
          builder.append(loggingObject);
        }

        builder.append(": ");
      }

      if (methodDescription != null) {
        builder.append(methodDescription);
      }

      // The throwable is null for every overload except severe with a Throwable.
      logger.log(level, builder.toString(), throwable);
    }
  }
}
