/*
 * Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimePicker (library not served): a
 * date picker dialog, then a time picker dialog, handing the chosen Date (seconds zeroed) to the
 * listener. Cancelling either dialog calls the listener's onDateTimeCancel.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows two platform dialogs one after the other, a date picker whose OK opens a time picker,
 * where the library shows one dialog fragment with sliding date and time pages; the chosen date
 * and time go to the listener with seconds zeroed, and cancelling either dialog reports a cancel.
 */
public class SlideDateTimePicker {

    private static final String TAG = "SlideDateTimePicker";

    private final FragmentManager mFragmentManager;
    private final SlideDateTimeListener mListener;
    private final Date mInitialDate;
    private final Boolean mIs24HourTime;
    private final int mIntervalMinutes;
    private final Integer mIndicatorColor;

    private SlideDateTimePicker(Builder builder) {
        mFragmentManager = builder.mFragmentManager;
        mListener = builder.mListener;
        mInitialDate = builder.mInitialDate;
        mIs24HourTime = builder.mIs24HourTime;
        mIntervalMinutes = builder.mIntervalMinutes;
        mIndicatorColor = builder.mIndicatorColor;
    }

    public void show() {
        PickerDialogFragment fragment = new PickerDialogFragment();
        fragment.mPicker = this;
        fragment.show(mFragmentManager, TAG);
    }

    /**
     * The chosen date and time, the minutes rounded to the nearest multiple of the interval.
     */
    private Date toDate(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0, 0);
        int rounded = Math.round(minute / (float) mIntervalMinutes) * mIntervalMinutes;
        calendar.add(Calendar.MINUTE, rounded);
        return calendar.getTime();
    }

    /**
     * The library uses the indicator colour for its date/time tab strip; with no tabs, the stub
     * tints the dialog's OK and Cancel buttons instead and leaves them alone when no colour was
     * set.
     */
    private void colorButtons(Dialog dialog) {
        if (mIndicatorColor == null)
            return;
        AlertDialog alert = (AlertDialog) dialog;
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mIndicatorColor);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mIndicatorColor);
    }

    private void showTimePicker(Context context, final int year, final int month, final int day, Calendar initial) {
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (mListener != null)
                    mListener.onDateTimeSet(toDate(year, month, day, hourOfDay, minute));
            }
        }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE),
                mIs24HourTime != null ? mIs24HourTime : DateFormat.is24HourFormat(context));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (mListener != null)
                    mListener.onDateTimeCancel();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                colorButtons((Dialog) d);
            }
        });
        dialog.show();
    }

    /**
     * Shows the date picker; its OK opens the time picker.
     */
    public static class PickerDialogFragment extends DialogFragment {

        SlideDateTimePicker mPicker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final Calendar initial = Calendar.getInstance();
            if (mPicker.mInitialDate != null)
                initial.setTime(mPicker.mInitialDate);
            final SlideDateTimePicker picker = mPicker;
            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    picker.showTimePicker(context, year, month, dayOfMonth, initial);
                }
            }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null)
                mPicker.colorButtons(getDialog());
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mPicker.mListener != null)
                mPicker.mListener.onDateTimeCancel();
        }
    }

    public static class Builder {

        private final FragmentManager mFragmentManager;
        private SlideDateTimeListener mListener;
        private Date mInitialDate;
        private Boolean mIs24HourTime;
        private int mIntervalMinutes = 1;
        private Integer mIndicatorColor;

        public Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The date and time the pickers open at; now when not set.
         */
        public Builder setInitialDate(Date initialDate) {
            mInitialDate = initialDate;
            return this;
        }

        /**
         * The device's setting when not set.
         */
        public Builder setIs24HourTime(boolean is24HourTime) {
            mIs24HourTime = is24HourTime;
            return this;
        }

        /**
         * The chosen minutes are rounded to a multiple of this.
         */
        public Builder setIntervalMinutes(int intervalMinutes) {
            mIntervalMinutes = intervalMinutes;
            return this;
        }

        /**
         * Colours the pickers' buttons.
         */
        public Builder setIndicatorColor(int color) {
            mIndicatorColor = color;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
