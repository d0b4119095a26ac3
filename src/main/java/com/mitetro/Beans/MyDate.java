/*
 * Stores a calendar date as year, 1-based month and day, and renders it as text for users and the
 * server, or as Date values at the start or end of that day. The monthly-count methods add a
 * number of months and keep the day as an offset from the first of the target month. They and
 * getDateForUser all write into one shared Calendar field, so each call overwrites the calendar
 * state left by the one before.
 */
package com.mitetro.Beans;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MyDate {
    int year;
    int month;
    int day;
    /**
     * Read by the no-argument constructor for today's date, and afterwards reused as scratch space
     * by several methods.
     */
    Calendar calendar = Calendar.getInstance();

    public MyDate(){
        year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so 1 is added to keep month in the 1-12 range used
        // everywhere else here.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public MyDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }


    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Custom methods...
     */
    public Date getStartDateTime() {
        // Parses "yyyy/MM/dd 00:00" in the default time zone; the formatter is lenient by default,
        // so month 13 rolls into January of the next year, and null comes back only if parsing
        // throws.
        SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        Date date;
        try{
            date = (Date)fmtOut.parse(this.year + "/" + Utils.fillZero(this.month, 2) + "/" + Utils.fillZero(this.day, 2) + " 00:00");
        }catch (Exception e){
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public Date getEndDateTime() {
        SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        Date date;
        try{
            date = (Date)fmtOut.parse(this.year + "/" + Utils.fillZero(this.month, 2) + "/" + Utils.fillZero(this.day, 2) + " 23:59");
        }catch (Exception e){
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public String getDateForUser(){
        // month - 1 converts back to Calendar's 0-based months.
        this.calendar.set(this.year, this.month-1, this.day);
        Utils.log("DateTimeForUser - Calendar: " + calendar.getTime().toString());
        SimpleDateFormat fmtOut = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Utils.log("DateTimeForUser - fmtOut: " + fmtOut.format(calendar.getTime()));

        return fmtOut.format(calendar.getTime());
    }
    public String getStartDateTimeForServer(){
        // The day comes first here, so 2024-3-5 gives "05/03/2024 00:00:00".
        return Utils.fillZero(this.day, 2) + "/" + Utils.fillZero(this.month, 2) + "/" + this.year + " " + "00:00:00";
    }
    public String getEndDateTimeForServer(){
        return Utils.fillZero(this.day, 2) + "/" + Utils.fillZero(this.month, 2) + "/" + this.year + " " + "23:59:00";
    }
    public String getDateRangeMonthlyCount(int months){
        // Worked example: month 11 plus 3 months gives ((13) % 12) + 1 = 2 and year + 13 / 12 =
        // year + 1, which is February of the next year.
        int new_month = ((month + months - 1) % 12) + 1;
        int new_year = year + (month + months - 1)/12;

        calendar.set(new_year, new_month-1, 1);
        // Adding day - 1 days to the first of the month lets extra days roll forward: January 31
        // plus one month becomes February 1 plus 30 days, which is March 3 in a non-leap year.
        calendar.add(Calendar.DATE, day-1);
        return calendar.get(Calendar.YEAR) + "/" + Utils.fillZero(calendar.get(Calendar.MONTH) + 1, 2) +
                "/" + Utils.fillZero(calendar.get(Calendar.DATE), 2) + " - " + months + (months>1?" " + ApplicationFleck.context().getString(R.string.months_text) : " " + ApplicationFleck.context().getString(R.string.month_text));
    }
    public String getEndDateFromMonthlyCountForServer(int months) {

        int new_month = ((month + months - 1) % 12) + 1;
        int new_year = year + (month + months - 1)/12;

        calendar.set(new_year, new_month-1, 1);
        calendar.add(Calendar.DATE, day-1);
        // Same month arithmetic as getDateRangeMonthlyCount, written day-first with the last
        // second of the day for the server.
        return Utils.fillZero(calendar.get(Calendar.DATE), 2) + "/" + Utils.fillZero(calendar.get(Calendar.MONTH) + 1, 2) +
                "/" + calendar.get(Calendar.YEAR) + " " + "23:59:59";
    }
    public String getEndDateFromMonthlyCountForUser(int months) {
        int new_month = ((month + months - 1) % 12) + 1;
        int new_year = year + (month + months - 1)/12;

        calendar.set(new_year, new_month-1, 1);
        calendar.add(Calendar.DATE, day-1);
        return Utils.fillZero(calendar.get(Calendar.MONTH) + 1, 2) + "/" + Utils.fillZero(calendar.get(Calendar.DATE), 2) +
                "/" + calendar.get(Calendar.YEAR);
    }
    /**
     * Counts calendar-month boundaries and ignores the day: 2023/11/20 to 2024/2/5 gives 1 * 12 +
     * 1 - 10 = 3, and a toDate that comes earlier gives a negative count.
     */
    public int getMonthsToDate(MyDate toDate){
        Calendar startCalendar = new GregorianCalendar();
        startCalendar.setTime(this.getStartDateTime());
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(toDate.getStartDateTime());

        int diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
        int diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);

        return diffMonth;


    }
}
