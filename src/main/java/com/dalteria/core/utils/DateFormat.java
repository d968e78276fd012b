package com.dalteria.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions of the API's Unix-second dates to Date and to display text.
 */
public class DateFormat {

    public static Date ConvertFromUnixEpochToDate(long unixSeconds) {
        // Seconds become milliseconds, and 1000L keeps the product in long. For example,
        // 1700000000 becomes 1700000000000 ms.
        return new Date(unixSeconds * 1000L);
    }

    /**
     * The day only, e.g. "12/03/2024".
     */
    public static String ConvertFromUnixEpochToString(long unixSeconds) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The device
        // time zone decides the day.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(ConvertFromUnixEpochToDate(unixSeconds));
    }

    /**
     * Day and time, e.g. "12/03/2024 18:05".
     */
    public static String ConvertFromUnixEpochToFullDateString(long unixSeconds) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(ConvertFromUnixEpochToDate(unixSeconds));
    }
}
