/*
 * Dumps the Android logcat buffer into a named file in the public Downloads directory, on its own
 * handler thread. startWritingLog schedules the first dump, and each dump reschedules itself every
 * 10 seconds while shouldWriteRepeatedly is true. stopWritingLog clears that flag, so the next
 * dump ends the cycle.
 */
package com.obletec.howler.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;

public class LogFileWriter {
  private final static String TAG = LogFileWriter.class.getSimpleName();

  private final Handler logHandler;
  private final String logfileName;
  private boolean shouldWriteRepeatedly = true;

  public LogFileWriter(String logfileName) {
    if (logfileName == null || logfileName.equals("")) {
      throw new IllegalArgumentException("Must provide logfile name");
    }
    this.logfileName = logfileName;

    HandlerThread logHandlerThread = new HandlerThread("logHandlerThread");
    logHandlerThread.start();
    logHandler = new Handler(logHandlerThread.getLooper());
  }

  public void startWritingLog(long afterMs, boolean repeatedly) {
    this.shouldWriteRepeatedly = repeatedly;
    scheduleLogcatToFile(afterMs);
  }

  public void stopWritingLog() {
    shouldWriteRepeatedly = false;
  }

  private void scheduleLogcatToFile(long afterMs) {
    // Removes any pending dump first, so calling startWritingLog again replaces the schedule
    // instead of starting a second repeating chain.
    logHandler.removeCallbacksAndMessages(null);
    android.util.Log.d(TAG, "Scheduling to write log to file in " + afterMs + "ms...");
    logHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        saveLogcat();
      }
    }, afterMs);
  }

  public void saveLogcat() {
    android.util.Log.d(TAG, "Writing log to file...");
    File out = new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        logfileName);
    if (out.exists()) {
      out.delete();
    }

    try {
      // Runtime.exec returns once the process starts, so the success message means only that
      // logcat was launched, not that the file is complete.
      Runtime.getRuntime().exec("logcat -d -v time -f " + out.getAbsolutePath());
      android.util.Log.d(TAG, "Writing log to file successful.");
    } catch (IOException e) {
      android.util.Log.e(TAG, "Writing log to file failed: " + e.getLocalizedMessage());
    }

    // stopWritingLog does not cancel a dump that is already pending, so one more dump runs before
    // the cycle stops here.
    if (shouldWriteRepeatedly) {
      scheduleLogcatToFile(10_000);
    } else {
      android.util.Log.d(TAG, "Writing log to file stopped.");
    }
  }
}
