package com.zenlevio.im.util;

import android.content.Context;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers. Methods named sk_* take or return epoch seconds.
 */
public class TimeUtils {

    /**
     * Current time in epoch seconds.
     */
    public static int sk_time_current_time() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Epoch seconds as "yyyy-MM-dd HH:mm".
     */
    public static String sk_time_f_long_2_str(long seconds) {
        return format("yyyy-MM-dd HH:mm", seconds * 1000L);
    }

    /**
     * Epoch milliseconds as "yyyy-MM-dd".
     */
    public static String s_long_2_str(long millis) {
        return format("yyyy-MM-dd", millis);
    }

    /**
     * The current time as "HH:mm".
     */
    public static String getHHMM() {
        return format("HH:mm", System.currentTimeMillis());
    }

    /**
     * Writes the day of the given epoch seconds into tv as "yyyy-MM-dd".
     */
    public static void getSpecialBeginTime(TextView tv, long seconds) {
        if (tv != null) {
            tv.setText(format("yyyy-MM-dd", seconds * 1000L));
        }
    }

    /**
     * A short description of epoch seconds relative to now: "刚刚", "N分钟前", "HH:mm" today,
     * "昨天 HH:mm", "MM-dd HH:mm" this year, otherwise "yyyy-MM-dd".
     */
    public static String getFriendlyTimeDesc(Context context, int seconds) {
        long time = seconds * 1000L;
        long now = System.currentTimeMillis();
        long diff = now - time;
        if (diff >= 0 && diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff >= 0 && diff < 60 * 60 * 1000L) {
            return (diff / (60 * 1000L)) + "分钟前";
        }

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        long yesterdayStart = todayStart - 24 * 60 * 60 * 1000L;

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(time);
        if (time >= todayStart && time < todayStart + 24 * 60 * 60 * 1000L) {
            return format("HH:mm", time);
        }
        if (time >= yesterdayStart && time < todayStart) {
            return "昨天 " + format("HH:mm", time);
        }
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", time);
        }
        return format("yyyy-MM-dd", time);
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

}
