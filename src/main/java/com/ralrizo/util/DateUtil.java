package com.ralrizo.util;

import java.util.Calendar;

/**
 * This class consists of static utility methods for operating on the double word date value used in .ZIP files.
 */
public abstract class DateUtil
{

  /**
   * Converts an DOS date to standard Java time.
   */
  public static long dosToJavaTime(long dosTime)
  {
    // The date sits in the high 16 bits (year since 1980 in 7 bits, month 1-12, day) and the time
    // in the low 16 (hour, minute, seconds/2). Fields are set in the default time zone, and
    // Calendar months are 0-based.
    Calendar cal = Calendar.getInstance();

    cal.set(Calendar.YEAR, (int) ((dosTime >> 25) & 0x7F) + 1980);
    cal.set(Calendar.MONTH, (int) ((dosTime >> 21) & 0x0F) - 1);
    cal.set(Calendar.DATE, (int) (dosTime >> 16) & 0x1F);
    cal.set(Calendar.HOUR_OF_DAY, (int) (dosTime >> 11) & 0x1F);
    cal.set(Calendar.MINUTE, (int) (dosTime >> 5) & 0x3F);
    // Seconds are stored halved: a stored 29 gives 58.
    cal.set(Calendar.SECOND, (int) (dosTime << 1) & 0x3E);
    cal.set(Calendar.MILLISECOND, 0);

    return cal.getTimeInMillis();
  }

  /**
   * Converts a Java time to DOS time. Times before 1980 map to January 1, 1980.
   */
  public static long javaToDosTime(long javaTime)
  {
    Calendar cal;

    cal = Calendar.getInstance();
    cal.setTimeInMillis(javaTime);

    int year = cal.get(Calendar.YEAR);
    if (year < 1980)
    {
      // Month 1, day 1, year offset 0, time 00:00.
      return (1 << 21) | (1 << 16);
    }

    // The >> 1 rounds odd seconds down.
    return (year - 1980) << 25 | (cal.get(Calendar.MONTH) + 1) << 21 | cal.get(Calendar.DATE) << 16 | cal.get(Calendar.HOUR_OF_DAY) << 11
           | cal.get(Calendar.MINUTE) << 5 | (cal.get(Calendar.SECOND) >> 1);
  }

}
