/*
 * Stacks a DatePicker above a TimePicker in a vertical layout and starts both at the current
 * moment through reset. setData loads a "d/M/yyyy H:m" text into the two pickers. The getters read
 * each field straight from the pickers, so they return whatever the user last set or setData or
 * reset last wrote.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker above a time picker, built in code. getMonth() is 0-based, like DatePicker.
 */
public class DateTimePicker extends LinearLayout {

    private DatePicker datePicker;
    private TimePicker timePicker;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        datePicker = new DatePicker(context);
        // Hides the DatePicker's calendar view, leaving only its date fields.
        datePicker.setCalendarViewShown(false);
        timePicker = new TimePicker(context);
        // The 12- or 24-hour display follows the device setting; setCurrentHour and getCurrentHour
        // still use 0-23 either way.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        addView(datePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(timePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // This must run after both pickers are created, because it writes to them.
        reset();
    }

    /**
     * Shows the date and time of a "d/M/yyyy H:m" text (month 1-based). Text that cannot be read
     * leaves the pickers as they are.
     */
    public void setData(String dateTime) {
        try {
            // A single space separates date and time; with two spaces parts[1] is empty, parsing
            // throws, and nothing changes.
            String[] parts = dateTime.trim().split(" ");
            String[] date = parts[0].split("/");
            String[] time = parts[1].split(":");
            int day = Integer.parseInt(date[0]);
            // The text month is 1-based and DatePicker's is 0-based, so "3" becomes 2.
            int month = Integer.parseInt(date[1]) - 1;
            int year = Integer.parseInt(date[2]);
            int hour = Integer.parseInt(time[0]);
            int minute = Integer.parseInt(time[1]);
            // Every field is parsed before any picker is touched, so a bad field leaves both
            // pickers unchanged rather than half updated.
            datePicker.updateDate(year, month, day);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } catch (Exception e) {
            // The failure is only printed; the caller gets no signal that the text was rejected.
            e.printStackTrace();
        }
    }

    /**
     * Back to the current date and time.
     */
    public void reset() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, the same as DatePicker, so no shift is needed here.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    public int getDay() {
        return datePicker.getDayOfMonth();
    }

    public int getMonth() {
        // Add 1 before writing the month in the "d/M/yyyy" form that setData reads.
        return datePicker.getMonth();
    }

    public int getYear() {
        return datePicker.getYear();
    }

    public int getHour() {
        return timePicker.getCurrentHour();
    }

    public int getMinute() {
        return timePicker.getCurrentMinute();
    }
}
