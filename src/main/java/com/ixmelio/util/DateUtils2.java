package com.ixmelio.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Day-granular date labels for rows and headers: the time of day for today, the given label for
 * yesterday, and the date for anything older.
 */
public class DateUtils2 {

    public static String formatRelative(String yesterdayLabel, Date date) {
        if (isToday(date)) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        }
        if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
            return yesterdayLabel;
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static boolean isToday(Date date) {
        return DateUtils.isToday(date.getTime());
    }
}
