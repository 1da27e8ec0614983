/*
 * Formats a duration in milliseconds as mm:ss, or kk:mm:ss from one hour.
 */
package com.lorvorio.xmini.utils;

import android.text.format.DateFormat;

import java.util.Calendar;

public class TimeUtils {
    public static CharSequence formatMills(long mills) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.add(Calendar.MILLISECOND, (int) mills);
        // 3600000 ms = one hour
        String pattern = (mills / 3600000L) > 0 ? "kk:mm:ss" : "mm:ss";
        return DateFormat.format(pattern, c.getTime());
    }
}
