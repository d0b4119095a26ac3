/*
 * Turns a past Date into a localized "N units ago" string. It takes the whole-second difference
 * from now, picks the largest unit that difference reaches, and passes the count to a plural
 * resource so the wording matches the number.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.content.res.Resources;

import com.mitetro.R;

import java.util.Calendar;
import java.util.Date;

public class FuzzyDateTimeFormatter {
    private static final int SECONDS = 1;
    private static final int MINUTES = 60;
    private static final int HOURS = 60 * 60;
    private static final int DAYS = 60 * 60 * 24;
    private static final int WEEKS = 60 * 60 * 24 * 7;
    /**
     * A month is fixed at 28 days and a year at 12 such months, or 336 days, so these counts are
     * approximate. For example, 60 days is 5,184,000 s, and integer division by 2,419,200 gives 2
     * months.
     */
    private static final int MONTHS = 60 * 60 * 24 * 28;
    private static final int YEARS = 60 * 60 * 24 * 28 * 12;

    public static String getTimeAgo(Context context, Date date) {

        // Both times are whole seconds since the epoch. A date in the future gives a negative
        // diff, which falls into the seconds branch.
        int time = (int) (date.getTime() / 1000);
        int currentTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        int diff = currentTime - time;
        int count = 0;
        Resources res = context.getResources();

        // Each count is truncated by integer division: a diff of 150 s is below HOURS, so it gives
        // 150 / 60 = 2 minutes.
        if (diff < MINUTES) {
            count = diff;
            return res.getQuantityString(R.plurals.fuzzydatetime__seconds_ago, diff, diff);
        } else if (diff < HOURS) {
            count = diff / MINUTES;
            return res.getQuantityString(R.plurals.fuzzydatetime__minutes_ago, count, count);
        } else if (diff < DAYS) {
            count = diff / HOURS;
            return res.getQuantityString(R.plurals.fuzzydatetime__hours_ago, count, count);
        } else if (diff < WEEKS) {
            count = diff / DAYS;
            return res.getQuantityString(R.plurals.fuzzydatetime__days_ago, count, count);
        } else if (diff < MONTHS) {
            count = diff / WEEKS;
            return res.getQuantityString(R.plurals.fuzzydatetime__weeks_ago, count, count);
        } else if (diff < YEARS) {
            count = diff / MONTHS;
            return res.getQuantityString(R.plurals.fuzzydatetime__months_ago, count, count);
        } else {
            count = diff / YEARS;
            return res.getQuantityString(R.plurals.fuzzydatetime__years_ago, count, count);
        }
    }
}
