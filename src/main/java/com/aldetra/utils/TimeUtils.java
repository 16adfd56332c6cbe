/*
 * Formats the service's timestamps for display in the device's time zone.
 */
package com.aldetra.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Turns a UTC date as the news service sends it ("yyyy-MM-dd'T'HH:mm:ss") into local time,
     * "dd.MM.yyyy HH:mm". A date that does not parse is returned as it is.
     */
    public static String convertDateStringUTCToLocal(String utcDate) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        // The input carries no zone, so the parser is fixed to UTC while the output format keeps
        // the default zone; in a UTC+2 zone, 2020-01-01T22:30:00 gives 02.01.2020 00:30.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(utc.parse(utcDate));
        } catch (ParseException e) {
            return utcDate;
        }
    }
}
