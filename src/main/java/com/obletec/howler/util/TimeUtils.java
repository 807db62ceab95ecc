/*
 * Formats millisecond timestamps and durations as display strings with Joda-Time, taking localized
 * words from app resources.
 */
package com.obletec.howler.util;

import android.content.Context;

import com.obletec.howler.R;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtils {

  public static String timeStampToString(Context context,
      long milliseconds) {
    DateTime dateTime = new DateTime(milliseconds);
    DateTime now = new DateTime();
    DateTimeFormatter fmt;

    if (dateTime.withTimeAtStartOfDay()
        .isEqual(now.withTimeAtStartOfDay())) {
      int minutes = Minutes.minutesBetween(dateTime, now)
          .getMinutes();
      // On the same calendar day, 45 minutes ago prints "45" followed by the min resource string,
      // and 0 prints the just-now text. Later in the day the clock time is shown.
      if (minutes <= 60) {
        return minutes == 0 ? context.getString(R.string.just_now)
            : String.format("%d %s", minutes, context.getString(R.string.min));
      }

      fmt = DateTimeFormat.forPattern("h:mm aa");
    } else {
      // Measures from the day before the end of the timestamp's week to the day after the end of
      // the current week. A Tuesday this week gives Saturday to next Monday, 2 days, so 0 weeks
      // and a weekday name. A day last week gives 9 days, so 1 week and a month/day date.
      int weeks = Weeks.weeksBetween(dateTime.dayOfWeek()
              .withMaximumValue()
              .minusDays(1),
          now.dayOfWeek()
              .withMaximumValue()
              .plusDays(1))
          .getWeeks();
      if (weeks == 0) {
        fmt = DateTimeFormat.forPattern("EE");
      } else {
        fmt = DateTimeFormat.forPattern("MM/d");
      }
    }

    return fmt.print(dateTime);
  }

  /**
   * Convert time in seconds to time duration format: m:ss Similar to 21:38 (21
   * for 21 mins, 38 for 38 secs.)
   *
   * @param seconds Recording time length in seconds.
   * @return time in format m:ss
   */
  public static String secondsToDurationTimeFormat(int seconds) {
    int minutes = seconds / 60;
    // For example, 1298 seconds gives 21 and 38, printed as 21:38; minutes are not capped at 59.
    seconds = seconds % 60;
    return String.format("%d:%02d", minutes, seconds);
  }

  public static String milliSecondsToDurationTimeFormat(long milliseconds) {
    // Integer division drops fractions of a second, so 1999 ms prints 0:01.
    int seconds = (int) (milliseconds / 1000);
    int minutes = seconds / 60;
    seconds = seconds % 60;
    return String.format("%d:%02d", minutes, seconds);
  }

  public static String timeStampToDateFormat(long milliseconds) {
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("Y/M/d");
    return dateTimeFormatter.print(milliseconds);
  }
}
