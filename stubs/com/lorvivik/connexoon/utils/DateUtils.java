/* Stand-in for the shared base library's date formatting helpers. */
package com.lorvivik.connexoon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getFormattedTimeHourAndMinAndSec(long millis) {
        return format("HH:mm:ss", millis);
    }

    public static String getFormattedDay(long millis) {
        return format("dd/MM/yyyy", millis);
    }

    public static String getFormattedDateFull(long millis) {
        return format("dd/MM/yyyy HH:mm:ss", millis);
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
