/*
 * Holds a date-range search filter in one of three modes, chosen by type. Hourly uses start and
 * end date-times, daily uses start and end dates, and monthly uses a start date plus a month
 * count. Both constructors and toObject go through create, which replaces each null or missing
 * value with a default, so right after construction every date field is non-null and monthly_count
 * is at least 1. The placeholder getters and getRangePlaceHolder turn the active mode into
 * user-facing text, and toString and toObject round-trip the whole filter as JSON through Gson.
 */
package com.mitetro.Beans;

import android.content.Context;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class FilterDate {
    String type;
    MyDateTime hourly_start;
    MyDateTime hourly_end;
    Boolean hourly_end_optional;
    /**
     * This initializer is always overwritten by create, which itself falls back to true when no
     * value is supplied.
     */
    Boolean hourly_end_is_seted = true;
    MyDate diary_start;
    MyDate diary_end;
    MyDate monthly_start;
    int monthly_count;

    /**
     * Builds the default filter. It uses hourly mode, a start at the current time rounded to a
     * 15-minute mark, and an end two hours later rounded the same way. hourly_end_optional is
     * false, hourly_end_is_seted is true, the other dates are fresh MyDate objects, and the count
     * is one month.
     */
    public FilterDate() {
        super();
        this.create(null, null, null, null, null, null, null, null, 0);
    }

    /**
     * The fifth argument, hourly_end_optional_state, is the value stored in hourly_end_is_seted.
     */
    public FilterDate(String type, MyDateTime hourly_start, MyDateTime hourly_end, Boolean hourly_end_optional, Boolean hourly_end_optional_state, MyDate diary_start, MyDate diary_end, MyDate monthly_start, int monthly_count) {
        super();
        this.create(type, hourly_start, hourly_end, hourly_end_optional, hourly_end_optional_state, diary_start, diary_end, monthly_start, monthly_count);
    }

    public String getType() {
        return type;
    }

    /**
     * An unrecognized type gives an empty label. type is non-null after create, but setType(null)
     * would make this switch throw NullPointerException.
     */
    public String getTypeLabel(Context c) {
        String label = "";
        switch (type) {
            case "FILTER_DATE_HOURLY":
                label = c.getString(R.string.hourly);
                break;
            case "FILTER_DATE_DIARY":
                label = c.getString(R.string.daily);
                break;
            case "FILTER_DATE_MONTHLY":
                label = c.getString(R.string.monthly);
                break;
        }
        return label;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MyDateTime getHourly_start() {
        return hourly_start;
    }

    /**
     * The placeholder getters pass formatting to MyDateTime and MyDate. They rely on the fields
     * being non-null, which create ensures unless a setter later stores null.
     */
    public String getHourlyStartPlaceHolder() {
        return hourly_start.getDateTimeForUser();
    }

    public void setHourly_start(MyDateTime hourly_start) {
        this.hourly_start = hourly_start;
    }

    public MyDateTime getHourly_end() {
        return hourly_end;
    }

    public String getHourlyEndPlaceHolder() {
        return hourly_end.getDateTimeForUser();
    }

    public void setHourly_end(MyDateTime hourly_end) {
        this.hourly_end = hourly_end;
    }

    public Boolean getHourly_end_optional() {
        return hourly_end_optional;
    }

    public void setHourly_end_optional(Boolean hourly_end_optional) {
        this.hourly_end_optional = hourly_end_optional;
    }

    public Boolean getHourly_end_is_seted() {
        return hourly_end_is_seted;
    }

    public void setHourly_end_is_seted(Boolean hourly_end_is_seted) {
        this.hourly_end_is_seted = hourly_end_is_seted;
    }

    public MyDate getDiary_start() {
        return diary_start;
    }

    public String getDiaryStartPlaceHolder() {
        return diary_start.getDateForUser();
    }

    public void setDiary_start(MyDate diary_start) {
        this.diary_start = diary_start;
    }

    public MyDate getDiary_end() {
        return diary_end;
    }

    public String getDiaryEndPlaceHolder() {
        return diary_end.getDateForUser();
    }

    public void setDiary_end(MyDate diary_end) {
        this.diary_end = diary_end;
    }

    public MyDate getMonthly_start() {
        return monthly_start;
    }

    public String getMonthlyStartPlaceHolder() {
        return monthly_start.getDateForUser();
    }

    /**
     * No monthly end is stored; each call derives it from monthly_start and monthly_count.
     */
    public String getMonthlyEndPlaceHolder() {
        return monthly_start.getEndDateFromMonthlyCountForUser(monthly_count);
    }

    public void setMonthly_start(MyDate monthly_start) {
        this.monthly_start = monthly_start;
    }

    public int getMonthly_count() {
        return monthly_count;
    }

    public void setMonthly_count(int monthly_count) {
        this.monthly_count = monthly_count;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Invalid JSON is caught and printed, leaving the filter as it was, and null or empty text is
     * ignored. Parsed values pass through create, so explicit nulls become defaults and a
     * monthly_count below 1 becomes 1.
     */
    public void toObject(String text) {
        if (text != null && !text.isEmpty()) {
            try {
                Gson gson = new Gson();
                FilterDate instance = gson.fromJson(text, FilterDate.class);
                create(instance.type, instance.hourly_start, instance.hourly_end, instance.hourly_end_optional, instance.hourly_end_is_seted, instance.diary_start, instance.diary_end, instance.monthly_start, instance.monthly_count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Normalizes each argument. A null or empty type becomes FILTER_DATE_HOURLY and null dates
     * become new objects. A null hourly_end_optional becomes false, and a null hourly_end_is_seted
     * becomes true.
     */
    private void create(String type, MyDateTime hourly_start, MyDateTime hourly_end, Boolean hourly_end_optional, Boolean hourly_end_is_seted, MyDate diary_start, MyDate diary_end, MyDate monthly_start, int monthly_count) {
        // type
        if (type != null && !type.isEmpty())
            this.type = type;
        else
            this.type = "FILTER_DATE_HOURLY";
        // hourly start
        if (hourly_start != null) {
            this.hourly_start = hourly_start;
        } else {
            this.hourly_start = new MyDateTime();
            this.hourly_start.roundDateToNearest15Minutes();
        }
        // hourly end
        if (hourly_end != null) {
            this.hourly_end = hourly_end;
        } else {
            this.hourly_end = new MyDateTime();
            // The two hours are added before rounding, so the default end is rounded from now plus
            // two hours, not taken from the rounded start.
            this.hourly_end.addHoursToDateObj(2);
            this.hourly_end.roundDateToNearest15Minutes();
        }
        // hourly end optional
        if  (hourly_end_optional != null) {
            this.hourly_end_optional = hourly_end_optional;
        } else {
            this.hourly_end_optional = false;
        }
        // hourly end is seted
        if  (hourly_end_is_seted != null) {
            this.hourly_end_is_seted = hourly_end_is_seted;
        } else {
            this.hourly_end_is_seted = true;
        }
        // diary start
        if (diary_start != null) {
            this.diary_start = diary_start;
        } else {
            this.diary_start = new MyDate();
        }
        // diary end
        if (diary_end != null) {
            this.diary_end = diary_end;
        } else {
            this.diary_end = new MyDate();
        }
        // monthly start
        if (monthly_start != null) {
            this.monthly_start = monthly_start;
        } else {
            this.monthly_start = new MyDate();
        }
        // monthly count
        if (monthly_count >= 1) {
            // Counts below 1 are clamped: 0 or -2 become 1, while 3 stays 3.
            this.monthly_count = monthly_count;
        } else {
            this.monthly_count = 1;
        }
    }

    /**
     * Chooses the text by type; the default branch covers FILTER_DATE_MONTHLY and any other value,
     * so an unknown type is shown as a monthly range.
     */
    public String getRangePlaceHolder() {
        String range;
        switch (type) {
            case "FILTER_DATE_HOURLY":
                range = hourlyRangeAsString();
                break;
            case "FILTER_DATE_DIARY":
                range = diaryRangeAsString();
                break;
            default:
                range = monthlyRangeAsString();
                break;
        }
        return range;
    }

    private String hourlyRangeAsString() {
        String diff;
        Date dtStart;
        Date dtEnd;
        String text;

        dtEnd = hourly_end.getDateTime();
        dtStart = hourly_start.getDateTime();
        // Utils.dateRangeAsString takes the end first, then the start.
        diff = Utils.dateRangeAsString(dtEnd, dtStart);
        // The hourly text shows the start time and the length of the span, not the end time
        // itself.
        text = hourly_start.getDateTimeForUser() + " " + ApplicationFleck.context().getString(R.string.separate_time_in_search) + " " + diff;
        return text;
    }

    private String diaryRangeAsString() {
        String diff;
        Date dtStart;
        Date dtEnd;
        String text;

        Calendar cal = Calendar.getInstance();
        cal.setTime(diary_end.getEndDateTime());
        // Adds 60 * 1000 ms, one minute, past diary_end's end time before measuring. If
        // getEndDateTime returns 23:59 of the end day and getStartDateTime returns 00:00, then a
        // one-day range ends at the next midnight and measures exactly one day.
        dtEnd = new Date(cal.getTimeInMillis() + 60 * 1000);
        dtStart = diary_start.getStartDateTime();
        diff = Utils.dateRangeAsString(dtEnd, dtStart);
        text = diary_start.getDateForUser() + " " + ApplicationFleck.context().getString(R.string.separate_time_in_search) + " " + diff;
        return text;
    }

    private String monthlyRangeAsString() {
        String text;
        Context c = ApplicationFleck.context();
        // Picks singular or plural by count: monthly_count 1 appends "1 " plus month_text, while 3
        // appends "3 " plus months_text and a trailing space.
        text = monthly_start.getDateForUser() + " "
            + c.getString(R.string.separate_time_in_search) + " "
            + monthly_count + (monthly_count > 1 ? " " + c.getString(R.string.months_text) + " " :
            " " + c.getString(R.string.month_text));
        return text;
    }
}
