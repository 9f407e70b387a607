/*
 * Picks a shorter date-time pattern the closer a timestamp is to now, comparing calendar fields in
 * the device's default time zone and formatting with the default locale.
 */
package com.torretro.wskcss.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * The text of a date header: the time alone for today, the month and day with it for another
     * day of this year, the whole date otherwise.
     */
    public static String formatDate(long time) {
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        String pattern;
        // The year is tested first, because the same day of the year in another year would
        // otherwise be shown as the time alone.
        if (date.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (date.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
