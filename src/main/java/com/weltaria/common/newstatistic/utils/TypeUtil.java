/*
 * Formats a Date with a new SimpleDateFormat on each call, since a shared SimpleDateFormat is not
 * safe across threads. Locale.US keeps the digits ASCII whatever the device's language.
 */
package com.weltaria.common.newstatistic.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TypeUtil {

    public static class DateTimeConverter {

        /**
         * "yyyy-MM-dd HH:mm:ss" in the device's time zone.
         */
        public static String DateTimeToStr(Date date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
        }
    }
}
