/*
 * Holds five string arrays: days, start and end times, and start and end dates. Each array is null
 * until set and is returned as the same array object. Nothing here checks that the lengths match
 * or that the time and date strings parse.
 */
package com.mitetro.Beans;

public class ItemRestrictionsOpenValues {

    private String[] days;
    private String[] time_starts;
    private String[] time_ends;
    private String[] date_starts;
    private String[] date_ends;


    public String[] getDays() {
        return days;
    }

    public void setDays(String[] days) {
        this.days = days;
    }

    public String[] getTime_starts() {
        return time_starts;
    }

    public void setTime_starts(String[] time_starts) {
        this.time_starts = time_starts;
    }

    public String[] getTime_ends() {
        return time_ends;
    }

    public void setTime_ends(String[] time_ends) {
        this.time_ends = time_ends;
    }

    public String[] getDate_starts() {
        return date_starts;
    }

    public void setDate_starts(String[] date_starts) {
        this.date_starts = date_starts;
    }

    public String[] getDate_ends() {
        return date_ends;
    }

    public void setDate_ends(String[] date_ends) {
        this.date_ends = date_ends;
    }
}
