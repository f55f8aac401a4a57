/*
 * Current-time helpers plus formatters that build a new SimpleDateFormat on every call, so no
 * formatter is shared between threads. Output uses the default time zone of the JVM.
 */
package com.ixtavan.storm.sun.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME = "HH:mm:ss";

    public static Long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Long currentTime() {
        // Whole seconds since the epoch; integer division truncates, so 1999 ms becomes 1.
        return currentTimeMillis() / 1000;
    }

    public static String normalFormatDateTime() {
        return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date());
    }

    public static String normalFormatDateTime(Long milliseconds) {
        // milliseconds is unboxed to build the Date, so a null argument throws
        // NullPointerException.
        return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date(milliseconds));
    }

    public static String normalFormatTime(Long milliseconds) {
        return new SimpleDateFormat(TIME, Locale.CHINA).format(new Date(milliseconds));
    }

    public static String normalFormatTime() {
        return new SimpleDateFormat(TIME, Locale.CHINA).format(new Date());
    }

}
