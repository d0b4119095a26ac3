package com.mitetro.Fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.mitetro.Utils.Utils;

/**
 * Date (and optionally time) picker driven by the SublimeOptions passed in the arguments under
 * "SUBLIME_OPTIONS". The date comes from the platform DatePickerDialog; when the options also
 * activate the time picker, a TimePickerDialog follows it. The result goes to the Callback set
 * with setCallback, with a 0-based month as in Calendar.
 */
public class SublimePickerFragment extends DialogFragment {

    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    private Callback mCallback;
    private SublimeOptions options;

    public SublimePickerFragment() {}

    /**
     * The callback is a plain field, so it is not kept when the fragment is recreated.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("SublimePickerFragment.onCreateDialog");

        options = null;
        if (getArguments() != null) {
            options = getArguments().getParcelable("SUBLIME_OPTIONS");
        }
        // Without options the pickers start at the current date and time.
        if (options == null) {
            options = new SublimeOptions();
        }

        int[] date = options.getDateParams();
        final int[] time = options.getTimeParams();

        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                if ((options.getDisplayOptions() & SublimeOptions.ACTIVATE_TIME_PICKER) != 0) {
                    // The date is kept until the time is chosen; cancelling the time cancels the
                    // whole pick.
                    TimePickerDialog timeDialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            if (mCallback != null) {
                                mCallback.onDateTimeRecurrenceSet(year, monthOfYear, dayOfMonth, hourOfDay, minute,
                                        SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
                            }
                        }
                    }, time[0], time[1], options.is24HourView() || DateFormat.is24HourFormat(view.getContext()));
                    timeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mCallback != null) {
                                mCallback.onCancelled();
                            }
                        }
                    });
                    timeDialog.show();
                } else if (mCallback != null) {
                    // A date-only pick reports the initial time of the options.
                    mCallback.onDateTimeRecurrenceSet(year, monthOfYear, dayOfMonth, time[0], time[1],
                            SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
                }
            }
        }, date[0], date[1], date[2]);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }
}
