/*
 * Stand-in for com.appeaser.sublimepickerlibrary.helpers.SublimeOptions (library not served): the
 * options the app hands its own SublimePickerFragment in a Bundle: which pickers are active
 * (ACTIVATE_* flags), which one shows first, and the initial date and time (now unless set).
 * Months are 0-based, as in Calendar.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {

    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;

    /**
     * This stub's enum has only DATE_PICKER, while the library's Picker also lists TIME_PICKER and
     * REPEAT_OPTION_PICKER.
     */
    public enum Picker {
        DATE_PICKER
    }

    private Picker mPickerToShow = Picker.DATE_PICKER;
    private int mDisplayOptions = ACTIVATE_DATE_PICKER;
    private int mYear, mMonth, mDay, mHour, mMinute;
    private boolean mIs24HourView;

    public SublimeOptions() {
        Calendar now = Calendar.getInstance();
        mYear = now.get(Calendar.YEAR);
        mMonth = now.get(Calendar.MONTH);
        mDay = now.get(Calendar.DAY_OF_MONTH);
        mHour = now.get(Calendar.HOUR_OF_DAY);
        mMinute = now.get(Calendar.MINUTE);
    }

    private SublimeOptions(Parcel in) {
        mPickerToShow = Picker.valueOf(in.readString());
        mDisplayOptions = in.readInt();
        mYear = in.readInt();
        mMonth = in.readInt();
        mDay = in.readInt();
        mHour = in.readInt();
        mMinute = in.readInt();
        mIs24HourView = in.readInt() != 0;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        mPickerToShow = picker;
        return this;
    }

    /**
     * An OR of the ACTIVATE_* flags.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        // Any int is stored here unchecked, while the library throws IllegalArgumentException when
        // the value is not a valid combination of its ACTIVATE_* flags.
        mDisplayOptions = displayOptions;
        return this;
    }

    public int getDisplayOptions() {
        return mDisplayOptions;
    }

    public SublimeOptions setDateParams(int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        return this;
    }

    /**
     * {year, monthOfYear (0-based), dayOfMonth}.
     */
    public int[] getDateParams() {
        return new int[]{mYear, mMonth, mDay};
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        mHour = hourOfDay;
        mMinute = minute;
        mIs24HourView = is24HourView;
        return this;
    }

    /**
     * {hourOfDay, minute}.
     */
    public int[] getTimeParams() {
        return new int[]{mHour, mMinute};
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPickerToShow.name());
        dest.writeInt(mDisplayOptions);
        dest.writeInt(mYear);
        dest.writeInt(mMonth);
        dest.writeInt(mDay);
        dest.writeInt(mHour);
        dest.writeInt(mMinute);
        dest.writeInt(mIs24HourView ? 1 : 0);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
