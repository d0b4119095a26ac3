/*
 * Shows a dialog whose two buttons each open a SlideDateTimePicker in 15-minute steps, one for a
 * start time and one for an end time. It then tells the host MainActivity whether a date filter
 * should be on. Dates can be preset with init; onCreateDialog rounds them and labels the buttons.
 * The picker listeners keep the start no later than the end by clamping whichever date was picked
 * last. Apply calls setFilterDate(true) when at least one date is set, Clear calls
 * setFilterDate(false), and Cancel only closes.
 */
package com.mitetro.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FilterAvailableDialog extends DialogFragment {
    /**********/
    AppPreferences appPreferences;
    LayoutInflater inflater;
    MainActivity mainActivity;
    /**
     * 12-hour button label format; the time part reads like 02:15 PM, and Locale.US fixes the
     * AM/PM text.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
    Button btnTimeStart;
    Button btnTimeEnd;
    /**********/
    Date date1 = null;
    Date date2 = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("FilterAvailableDialog.onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_filter_available_dialog, null);
        /******************/
        appPreferences = new AppPreferences(getActivity());
        // The host must be a MainActivity, or this cast throws; it supplies the fragment manager
        // and setFilterDate.
        mainActivity = (MainActivity) getActivity();
        /******************/
        // Reference to the time start button
        btnTimeStart = (Button) view.findViewById(R.id.btnTimeStart);
        btnTimeStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens on the current start; the picked value arrives in
                        // listenerTimeStart.
                        new SlideDateTimePicker.Builder(mainActivity.getSupportFragmentManager())
                                .setListener(listenerTimeStart)
                                .setInitialDate(date1)
                                .setIs24HourTime(false)
                                .setIntervalMinutes(15)
                                .setIndicatorColor(Color.parseColor("#FA9916"))
                                .build()
                                .show();
                    }
                }
        );
        /*****************/
        // Reference to the time end button
        btnTimeEnd = (Button) view.findViewById(R.id.btnTimeEnd);
        btnTimeEnd.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SlideDateTimePicker.Builder(mainActivity.getSupportFragmentManager())
                                .setListener(listenerTimeEnd)
                                .setInitialDate(date2)
                                .setIs24HourTime(false)
                                .setIntervalMinutes(15)
                                .setIndicatorColor(Color.parseColor("#FA9916"))
                                .build()
                                .show();
                    }
                }
        );
        /*****************/
        //Rounding values !Nearest 15 mins
        if (date1 != null) {
            // Preset dates from init are rounded here, as the picker listeners do, before being
            // shown.
            date1 = Utils.getNearestDateMin15Sec0Date(date1);
            btnTimeStart.setText(mFormatter.format(date1));
        } else {
            // An unset date shows the check-in or check-out prompt instead of a time.
            btnTimeStart.setText(mainActivity.getString(R.string.check_in));
        }
        if (date2 != null) {
            date2 = Utils.getNearestDateMin15Sec0Date(date2);
            btnTimeEnd.setText(mFormatter.format(date2));
        } else {
            btnTimeEnd.setText(mainActivity.getString(R.string.check_out));
        }
        /*****************/
        builder.setView(view);
        builder.setPositiveButton(mainActivity.getString(R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // validDates is true when either date is set; result is built only for the
                    // log.
                    boolean validDates = false;
                    String result = "";
                    if (date1 != null && date2 != null) {
                        validDates = true;
                        long t1 = date1.getTime();
                        long t2 = date2.getTime();
                        result = Utils.dateToString(date1, "MM/dd/yyyy hh:mm a") + " " + getActivity().getString(R.string.separate_time_in_search) + " " + Utils.dateRangeAsString(date2, date1, "MM/dd/yyyy hh:mm:ss a");
                    } else if (date1 != null) {
                        validDates = true;
                        long t1 = date1.getTime();
                        result = Utils.dateToString(date1, "MM/dd/yyyy hh:mm a");
                    } else if (date2 != null) {
                        validDates = true;
                        long t2 = date2.getTime();
                        result = Utils.dateToString(date2, "MM/dd/yyyy hh:mm a");
                    }
                    // Only the set/unset flag is handed to MainActivity here, not the dates
                    // themselves.
                    mainActivity.setFilterDate(validDates);
                    dialog.cancel();
                    Utils.log("date1: " + date1);
                    Utils.log("date2: " + date2);
                    Utils.log("result: " + result);
                } catch (Exception e) {
                    Utils.log("Error al filtrar por fecha: ");
                }
            }
        });
        builder.setNeutralButton(mainActivity.getString(R.string.clear_filter), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clear sends false whatever dates were chosen; date1 and date2 keep their values
                // in this fragment.
                mainActivity.setFilterDate(false);//Set default values
                dialog.cancel();
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        /*****************/

        return builder.create();
    }

    /**
     * Rounds the picked start and, when it falls after the current end, moves it back to the end.
     * Example: with the end at 10:00 AM, a picked start of 11:00 AM becomes 10:00 AM.
     */
    private SlideDateTimeListener listenerTimeStart = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date _date) {
            try {
                date1 = Utils.getNearestDateMin15Sec0Date(_date);
                if (date2 != null && date2.getTime() < date1.getTime()) {
                    date1.setTime(date2.getTime());
                }
                btnTimeStart.setText(mFormatter.format(date1));
            } catch (Exception e) {
                // Any failure clears the start and blanks its button label.
                date1 = null;
                btnTimeStart.setText("");
                Utils.log("Error: " + e.toString());
            }
        }
        // Optional cancel listener
        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Works like the start listener in reverse: an end earlier than the current start is raised to
     * match the start.
     */
    private SlideDateTimeListener listenerTimeEnd = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date _date) {
            try {
                date2 = Utils.getNearestDateMin15Sec0Date(_date);
                if (date1 != null && date1.getTime() > date2.getTime()) {
                    date2.setTime(date1.getTime());
                }
                btnTimeEnd.setText(mFormatter.format(date2));
            } catch (Exception e) {
                date2 = null;
                btnTimeEnd.setText("");
                Utils.log("Error: " + e.toString());
            }
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel() {
        }
    };

    public void init(Long _date1, Long _date2) {
        // A value of 0 or less leaves that date null. The dates are rounded and shown on the
        // buttons only when this runs before onCreateDialog.
        if (_date1 > 0) {
            date1 = new Date(_date1);
        }
        if (_date2 > 0) {
            date2 = new Date(_date2);
        }
    }
}
