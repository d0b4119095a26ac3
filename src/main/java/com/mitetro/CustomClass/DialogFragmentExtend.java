package com.mitetro.CustomClass;

import android.support.v4.app.DialogFragment;

/**
 * DialogFragment that carries the current "H:M" time or "d/M/yyyy" date into the picker its
 * subclass builds in onCreateDialog. Both default to "".
 */
public class DialogFragmentExtend extends DialogFragment {

    private String hour_minute = "";
    private String date = "";

    public String getHour_minute() {
        return hour_minute;
    }

    public void setHour_minute(String hour_minute) {
        this.hour_minute = hour_minute;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
