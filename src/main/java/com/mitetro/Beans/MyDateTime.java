package com.mitetro.Beans;

import com.mitetro.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock date and time with a 1-based month (1 = January), like MyDate plus hour and minute.
 * Only the five int fields are kept, so it round-trips through Gson inside FilterDate.
 */
public class MyDateTime {
    int year;
    int month;
    int day;
    int hour;
    int minute;

    /**
     * The current time of the device, to the minute.
     */
    public MyDateTime() {
        setFromCalendar(Calendar.getInstance());
    }

    public MyDateTime(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Reads a server date "dd/MM/yyyy HH:mm:ss" (seconds optional, parts may be unpadded). Any
     * other shape throws a RuntimeException.
     */
    public MyDateTime(String dateTime) {
        String[] parts = dateTime.trim().split(" ");
        String[] dates = parts[0].split("/");
        String[] times = parts[1].split(":");
        this.day = Integer.parseInt(dates[0]);
        this.month = Integer.parseInt(dates[1]);
        this.year = Integer.parseInt(dates[2]);
        this.hour = Integer.parseInt(times[0]);
        this.minute = Integer.parseInt(times[1]);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public MyDate getMyDate() {
        return new MyDate(year, month, day);
    }

    /**
     * The instant of this wall-clock time in the device time zone, seconds 0.
     */
    public Date getDateTime() {
        return toCalendar().getTime();
    }

    public String getDateTimeForUser() {
        SimpleDateFormat fmtOut = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
        return fmtOut.format(getDateTime());
    }

    public String getDateTimeForServer() {
        return Utils.fillZero(this.day, 2) + "/" + Utils.fillZero(this.month, 2) + "/" + this.year + " "
                + Utils.fillZero(this.hour, 2) + ":" + Utils.fillZero(this.minute, 2) + ":00";
    }

    public void addHoursToDateObj(int hours) {
        Calendar calendar = toCalendar();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        setFromCalendar(calendar);
    }

    /**
     * Moves to the nearest quarter hour (7 minutes down, 8 up), carrying into the next hour or day.
     */
    public void roundDateToNearest15Minutes() {
        Calendar calendar = toCalendar();
        int rounded = Math.round(minute / 15f) * 15;
        calendar.add(Calendar.MINUTE, rounded - minute);
        setFromCalendar(calendar);
    }

    private Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar;
    }

    private void setFromCalendar(Calendar calendar) {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }
}
