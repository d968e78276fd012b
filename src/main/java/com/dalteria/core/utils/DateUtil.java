package com.dalteria.core.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic for the notification centre, the penalty box and the feed.
 */
public class DateUtil {

    public static Date currentDate() {
        return new Date();
    }

    public static Date addDays(Date date, int days) {
        // Calendar.getInstance() uses the device time zone. Adding a day across a daylight-saving
        // change keeps the wall-clock time rather than adding exactly 24 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The current time plus the given hours.
     */
    public static Date addHours(int hours) {
        Calendar calendar = Calendar.getInstance();
        // The hours count from the moment of the call, not from any given date.
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    public static Date aWeekAgo() {
        return addDays(currentDate(), -7);
    }

    /**
     * The same day at midnight, so dates compare by day only.
     */
    public static Date removeTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // This gives midnight in the device time zone. For example, 12/03/2024 18:05 becomes
        // 12/03/2024 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The current date and time as shown for the last refresh of a list, e.g. "12/03/2024 18:05".
     */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(currentDate());
    }

    /**
     * How long ago the date was, in the device language ("5 minutes ago", "yesterday" ...).
     */
    public static String getTimeAgo(Date date, Context context) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        // A date later than now is clamped to now, so it never reads as a time still to come.
        long time = Math.min(date.getTime(), now);
        // MINUTE_IN_MILLIS is the finest unit shown, so spans under a minute are not given in
        // seconds.
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
