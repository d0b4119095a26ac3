/*
 * Builds a dialog where the user sets one opening-time restriction: start and end hour, weekdays,
 * and either "Always" or a start/end date range. The result goes to the host RestrictionsOpenList
 * through setRules. onCreateDialog inflates the layout and fills every control, either with
 * defaults when item is null (add mode) or from the first value entry of item (edit mode). It also
 * wires buttons that open time and date pickers, whose listeners write back into the text views
 * and the arrive_date/depart_date strings. onStart takes over the positive button once the dialog
 * is showing, so invalid input keeps the dialog open; item must therefore be assigned before the
 * dialog is created for edit mode to apply.
 */
package com.mitetro.Activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Beans.ItemRestrictionsOpen;
import com.mitetro.CustomClass.DialogFragmentExtend;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class CalendarRestrictionsOpen extends DialogFragment {

    LayoutInflater inflater;
    AppPreferences appPreferences;

    MaterialDialog MaterialProgressbar;
    /**
     * Host activity, cast in onCreateDialog, so a host of any other type fails with a
     * ClassCastException. It owns the pickers, the strings and setRules.
     */
    RestrictionsOpenList mainActivity;
    /**
     * Null selects add mode; a non-null item selects edit mode, pre-fills the controls from its
     * first value entry and supplies the id passed back on apply.
     */
    ItemRestrictionsOpen item = null;

    RadioGroup  rAvailable;
    /**
     * The visibility of layRange also stores the Always/Range choice: the apply handler reads GONE
     * as "Always" and clears the dates.
     */
    LinearLayout  layRange, btnDate1, btnDate2, btnRangeDate1, btnRangeDate2;

    CheckBox  swLun, swMar, swMie, swJue, swVie, swSab, swDom; // Week days
    TextView arrDay, arrMonth, arrYear, depDay, depMonth, depYear, arrHour, depHour; // Visual
    /**
     * Kept as day/month/year text split on "/"; the date-button handlers parse these strings back
     * to seed their pickers, so every writer must keep three numeric parts.
     */
    String arrive_date, depart_date; // DD/MM/YYYY
    Date date1 = null;
    Date date2 = null;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("CalendarRestrictionsOpen.onCreateDialog");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_calendar_restrictions_open, null);
        appPreferences = new AppPreferences(getActivity());
        // Cast once here and reused by all the listeners below as the context for pickers and for
        // string lookups.
        mainActivity = (RestrictionsOpenList) getActivity();
        Calendar cal = Calendar.getInstance();

        layRange = (LinearLayout) view.findViewById(R.id.layRange);

        arrYear = (TextView) view.findViewById(R.id.arrYear);
        arrMonth = (TextView) view.findViewById(R.id.arrMonth); // Visual
        arrDay = (TextView) view.findViewById(R.id.arrDay); // Visual
        depYear = (TextView) view.findViewById(R.id.depYear);
        depMonth = (TextView) view.findViewById(R.id.depMonth); // Visual
        depDay = (TextView) view.findViewById(R.id.depDay); // Visual

        rAvailable = (RadioGroup) view.findViewById(R.id.rAvailable);
        rAvailable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the checked id from the group itself and finds the button in the inflated
                // view to get its label.
                int selectedId = rAvailable.getCheckedRadioButtonId();
                RadioButton option = (RadioButton) view.findViewById(selectedId);
                // The choice is made by the button's visible text: only a label exactly equal to
                // "Always" hides the range panel, and any other checked button shows it.
                if(option.getText().toString().equals("Always")){
                    layRange.setVisibility(View.GONE);
                }else{
                    layRange.setVisibility(View.VISIBLE);
                }
            }
        });

        arrHour = (TextView) view.findViewById(R.id.arrHour); // Visual
        depHour = (TextView) view.findViewById(R.id.depHour); // Visual

        swLun = (CheckBox) view.findViewById(R.id.swLun); // Visual
        swMar = (CheckBox) view.findViewById(R.id.swMar); // Visual
        swMie = (CheckBox) view.findViewById(R.id.swMie); // Visual
        swJue = (CheckBox) view.findViewById(R.id.swJue); // Visual
        swVie = (CheckBox) view.findViewById(R.id.swVie); // Visual
        swSab = (CheckBox) view.findViewById(R.id.swSab); // Visual
        swDom = (CheckBox) view.findViewById(R.id.swDom); // Visual

        // Check if is edit mode
        if (item == null) { // Add mode
            // Get the date today using Calender to fill the current date thru controls
            arrive_date = cal.get(Calendar.DATE) + "/" + Utils.fillZero((cal.get(Calendar.MONTH) + 1), 1) + "/" + cal.get(Calendar.YEAR);
            // Add mode starts with a one-day range on today, so the date pickers open on today if
            // the user switches to Range. The month is Calendar.MONTH plus one because Calendar
            // months are zero-based (index 2 becomes 3).
            depart_date = arrive_date;

            // The default window covers the whole day, and because "00:00" differs from "23:59" it
            // passes the equal-times check on apply.
            arrHour.setText("00:00");
            depHour.setText("23:59");

            if(!arrive_date.equals("") && !depart_date.equals("")) {
                // Splitting "day/month/year" on "/" gives [day, month, year]; the month number is
                // turned into its long name by Utils.getMonthsLong, while day and year are shown
                // as they are.
                arrMonth.setText(String.valueOf(Utils.getMonthsLong(Integer.parseInt(arrive_date.split("/")[1]))));
                arrDay.setText(arrive_date.split("/")[0]);
                arrYear.setText(arrive_date.split("/")[2]);
                depMonth.setText(String.valueOf(Utils.getMonthsLong(Integer.parseInt(depart_date.split("/")[1]))));
                depDay.setText(depart_date.split("/")[0]);
                depYear.setText(depart_date.split("/")[2]);

                // Add mode opens in Always; checking rAlways also fires the group listener, which
                // hides the panel by its label as well.
                layRange.setVisibility(View.GONE);
                ((RadioButton) view.findViewById(R.id.rAlways)).setChecked(true);
            }
        } else {
            // Edit mode reads only the first value entry and its first start time. substring(0, 5)
            // keeps the hour and minute part, so "08:30:00" becomes "08:30". This is outside any
            // try, so a missing entry or shorter text throws out of onCreateDialog.
            arrHour.setText(item.getDetail().getValues()[0].getTime_starts()[0].substring(0, 5));
            depHour.setText(item.getDetail().getValues()[0].getTime_ends()[0].substring(0, 5));

            try{
                // A missing date array or entry falls back to "", which the check below treats as
                // "no range".
                arrive_date = item.getDetail().getValues()[0].getDate_starts()[0];
            }catch(Exception e){
                arrive_date = "";
            }
            try{
                depart_date = item.getDetail().getValues()[0].getDate_ends()[0];
            }catch(Exception e){
                depart_date = "";
            }

            try{
                // Only when both dates are present does edit mode open in Range; if either is
                // empty it falls back to today's date and Always.
                if(!arrive_date.equals("") && !depart_date.equals("")){
                    arrMonth.setText("" + Utils.getMonthsLong(Integer.parseInt(arrive_date.split("/")[1])));
                    arrDay.setText(arrive_date.split("/")[0]);
                    arrYear.setText(arrive_date.split("/")[2]);

                    depMonth.setText("" + Utils.getMonthsLong(Integer.parseInt(depart_date.split("/")[1])));
                    depDay.setText(depart_date.split("/")[0]);
                    depYear.setText(depart_date.split("/")[2]);

                    // Shows the panel and checks rRange so the group state matches the stored
                    // dates.
                    layRange.setVisibility(View.VISIBLE);
                    ((RadioButton) view.findViewById(R.id.rRange)).setChecked(true);

                }else{
                    // Even without a stored range, the strings get today's date so the date
                    // pickers have something to parse.
                    arrive_date = cal.get(Calendar.DATE) + "/" + Utils.fillZero((cal.get(Calendar.MONTH) + 1), 1) + "/" + cal.get(Calendar.YEAR);
                    depart_date = arrive_date;

                    arrMonth.setText(String.valueOf(Utils.getMonthsLong(Integer.parseInt(arrive_date.split("/")[1]))));
                    arrDay.setText(arrive_date.split("/")[0]);
                    arrYear.setText(arrive_date.split("/")[2]);

                    depMonth.setText(String.valueOf(Utils.getMonthsLong(Integer.parseInt(depart_date.split("/")[1]))));
                    depDay.setText(depart_date.split("/")[0]);
                    depYear.setText(depart_date.split("/")[2]);

                    layRange.setVisibility(View.GONE);
                    ((RadioButton) view.findViewById(R.id.rAlways)).setChecked(true);
                }
            }catch(Exception e){
                // Any failure while splitting or parsing the stored dates (for example a value
                // without three "/" parts or a non-numeric month) resets to today, Always and the
                // full-day window.
                arrive_date = cal.get(Calendar.DATE) + "/" + Utils.fillZero((cal.get(Calendar.MONTH) + 1), 1) + "/" + cal.get(Calendar.YEAR);
                depart_date = arrive_date;
                // These overwrite the hours already read from the item, so a bad stored date also
                // discards the stored times.
                arrHour.setText("00:00");
                depHour.setText("23:59");

                layRange.setVisibility(View.GONE);
                ((RadioButton) view.findViewById(R.id.rAlways)).setChecked(true);
            }

            // Each stored day code checks its box; codes outside MON to SUN are ignored, and boxes
            // not matched keep their unchecked default.
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("MON")){
                swLun.setChecked(true);
            }
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("TUE")){
                swMar.setChecked(true);
            }
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("WED")){
                swMie.setChecked(true);
            }
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("THU")){
                swJue.setChecked(true);
            }
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("FRI")){
                swVie.setChecked(true);
            }
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("SAT")){
                swSab.setChecked(true);
            }
            if(Arrays.asList(item.getDetail().getValues()[0].getDays()).contains("SUN")){
                swDom.setChecked(true);
            }

        }

        // Add Time buttons
        btnDate1 = (LinearLayout) view.findViewById(R.id.btnDate1);
        // Start-hour button: it seeds a time picker with the current start text, and
        // listenerArrHours writes the picked time back.
        btnDate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentExtend dg = new DialogFragmentExtend() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // getHour_minute returns what setHour_minute stored just before
                        // onCreateDialog is called directly below.
                        String hour_minute = getHour_minute();
                        int hour, minute;
                        // Empty text uses the current time; otherwise "HH:mm" is split, so "08:30"
                        // gives hour 8 and minute 30, and text without a ":" or with non-digits
                        // throws.
                        if (hour_minute.equals("")) {
                            // Use the current time as the default values for the picker
                            final Calendar c = Calendar.getInstance();
                            hour = c.get(Calendar.HOUR_OF_DAY);
                            minute = c.get(Calendar.MINUTE);
                        } else {
                            hour = Integer.parseInt(hour_minute.split(":")[0]);
                            minute = Integer.parseInt(hour_minute.split(":")[1]);
                        }
                        // Create a new instance of TimePickerDialog and return it
                        return new TimePickerDialog(mainActivity, listenerArrHours, hour, minute, DateFormat.is24HourFormat(mainActivity));
                    }
                };
                // Seeding from the displayed text makes the picker reopen on the last chosen or
                // loaded start hour.
                dg.setHour_minute(arrHour.getText().toString());
                // The picker dialog is shown on the host activity itself: the fragment library
                // refuses to add an anonymous fragment class.
                dg.onCreateDialog(null).show();
            }
        });

        btnDate2 = (LinearLayout) view.findViewById(R.id.btnDate2);
        // End-hour button: it works like the start button but seeds from depHour and reports to
        // listenerDepHours.
        btnDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentExtend dg = new DialogFragmentExtend() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        String hour_minute = getHour_minute();
                        int hour, minute;
                        if (hour_minute.equals("")) {
                            // Use the current time as the default values for the picker
                            final Calendar c = Calendar.getInstance();
                            hour = c.get(Calendar.HOUR_OF_DAY);
                            minute = c.get(Calendar.MINUTE);
                        } else {
                            hour = Integer.parseInt(hour_minute.split(":")[0]);
                            minute = Integer.parseInt(hour_minute.split(":")[1]);
                        }
                        // Create a new instance of TimePickerDialog and return it
                        return new TimePickerDialog(mainActivity, listenerDepHours, hour, minute, DateFormat
                                .is24HourFormat(mainActivity));
                    }
                };
                // Seeds from the end-hour text, so "23:59" in add mode opens the picker at 23:59.
                dg.setHour_minute(depHour.getText().toString());
                dg.onCreateDialog(null).show();
            }
        });


        // Add Datebuttons
        btnRangeDate1 = (LinearLayout) view.findViewById(R.id.btnRangeDate1);
        // Start-date button: it seeds a date picker from arrive_date, and listenerAfDay writes the
        // picked date back.
        btnRangeDate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentExtend dg = new DialogFragmentExtend() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // getDate returns the string stored by setDate below; a null or empty
                        // value selects today.
                        String date = getDate();
                        int day, month, year;
                        if (date == null || date.equals("")) {
                            // Use the current date as the default values for the picker
                            final Calendar c = Calendar.getInstance();
                            year = c.get(Calendar.YEAR);
                            month = c.get(Calendar.MONTH);
                            day = c.get(Calendar.DAY_OF_MONTH);
                        } else {
                            day = Integer.parseInt(date.split("/")[0]);
                            // DatePickerDialog takes a zero-based month, so a stored month 3
                            // becomes index 2; the listeners add one back.
                            month = Integer.parseInt(date.split("/")[1]) - 1;
                            year = Integer.parseInt(date.split("/")[2]);
                        }
                        // Create a new instance of DatePickerDialog and return it
                        return new DatePickerDialog(mainActivity, listenerAfDay, year, month, day);
                    }
                };
                // After Always has been applied the string is "", so this picker then opens on
                // today.
                dg.setDate(arrive_date);
                dg.onCreateDialog(null).show();
            }
        });

        btnRangeDate2 = (LinearLayout) view.findViewById(R.id.btnRangeDate2);
        // End-date button: the same as the start-date button, but it reads depart_date and reports
        // to listenerAtDay.
        btnRangeDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentExtend dg = new DialogFragmentExtend() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        String date = getDate();
                        int day, month, year;
                        if (date == null || date.equals("")) {
                            // Use the current date as the default values for the picker
                            final Calendar c = Calendar.getInstance();
                            year = c.get(Calendar.YEAR);
                            month = c.get(Calendar.MONTH);
                            day = c.get(Calendar.DAY_OF_MONTH);
                        } else {
                            day = Integer.parseInt(date.split("/")[0]);
                            month = Integer.parseInt(date.split("/")[1]) - 1;
                            year = Integer.parseInt(date.split("/")[2]);
                        }
                        // Create a new instance of DatePickerDialog and return it
                        return new DatePickerDialog(mainActivity, listenerAtDay, year, month, day);
                    }
                };
                dg.setDate(depart_date);
                dg.onCreateDialog(null).show();
            }
        });

        // Setup the Dialog
        builder.setView(view);
        // Giving the positive button text makes the AlertDialog create it; this listener only
        // logs, because onStart replaces the button's click handler with the real apply logic.
        builder.setPositiveButton(mainActivity.getString(R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Utils.log("Inicial");
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without calling setRules, so the host's rules stay as
                // they were.
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        // Once super.onStart has shown the dialog, getButton returns the created positive button.
        super.onStart();    //super.onStart() is where dialog.show() is actually called on
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set directly on the button bypasses the AlertDialog's automatic dismiss,
            // so the dialog closes only through the explicit dismiss after the checks pass.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The only check is text equality of the two hours: "10:00" to "10:00" is
                    // rejected with a toast, while a start later than the end, such as "22:00" to
                    // "06:00", or no weekday at all, is accepted.
                    boolean is_ok = true;
                    // Check that times do not match
                    if(arrHour.getText().toString().equals(depHour.getText().toString())){
                        is_ok = false;
                        Toast.makeText(getActivity(), CalendarRestrictionsOpen.this.getActivity().getString(R.string.error_equal_times), Toast.LENGTH_LONG).show();
                    }

                    if(is_ok) {
                        // Get all the boolean values and store inside an array !
                        ArrayList<String> days = new ArrayList<>();
                        // Days are collected in fixed MON-to-SUN order whatever order they were
                        // ticked in; with none ticked the array is empty.
                        if (swLun.isChecked()) {
                            days.add("MON");
                        }
                        if (swMar.isChecked()) {
                            days.add("TUE");
                        }
                        if (swMie.isChecked()) {
                            days.add("WED");
                        }
                        if (swJue.isChecked()) {
                            days.add("THU");
                        }
                        if (swVie.isChecked()) {
                            days.add("FRI");
                        }
                        if (swSab.isChecked()) {
                            days.add("SAT");
                        }
                        if (swDom.isChecked()) {
                            days.add("SUN");
                        }
                        // toArray fills this exactly sized array, so the result holds just the
                        // selected codes.
                        String[] mStringDays = new String[days.size()];
                        String[] mStringDays1 = days.toArray(mStringDays);

                        // In case rAlways is selected zero up the dates.
                        if (layRange.getVisibility() == View.GONE) {
                            // Clearing both strings is how "Always" reaches setRules: empty dates
                            // mean no range. It also makes the date pickers default to today if
                            // the dialog is used again.
                            arrive_date = "";
                            depart_date = "";
                        }

                        // Check if is edit or add mode
                        if (item != null) {
                            // Edit mode passes the item's id so the host can tell which rule to
                            // replace; add mode passes "" instead.
                            mainActivity.setRules(
                                    arrHour.getText().toString(),
                                    depHour.getText().toString(),
                                    mStringDays1,
                                    arrive_date,
                                    depart_date,
                                    item.getId()
                            );
                        } else {
                            mainActivity.setRules(
                                    arrHour.getText().toString(),
                                    depHour.getText().toString(),
                                    mStringDays1,
                                    arrive_date,
                                    depart_date,
                                    ""
                            );
                        }
                        // Close the dialog
                        d.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Each part passes through Utils.numericNormalize before joining with ":", producing the
     * "HH:mm" text that the time-button handlers split again on the next open.
     */
    private TimePickerDialog.OnTimeSetListener listenerArrHours = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int h, int m) {
            String s_hour = Utils.numericNormalize(h) + ":" + Utils.numericNormalize(m);
            arrHour.setText(s_hour);
        }
    };

    private TimePickerDialog.OnTimeSetListener listenerDepHours = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int h, int m) {
            String s_hour = Utils.numericNormalize(h) + ":" + Utils.numericNormalize(m);
            depHour.setText(s_hour);
        }
    };

    private DatePickerDialog.OnDateSetListener listenerAfDay = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker gives a zero-based month, so it is incremented. Day and month are stored
            // without padding, so monthOfYear 0 and day 5 give "5/1/year", which the date-button
            // parsing reads back unchanged.
            arrive_date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
            arrMonth.setText(""+ Utils.getMonthsLong((monthOfYear + 1)));
            arrDay.setText(String.valueOf(dayOfMonth));
            arrYear.setText(String.valueOf(year));
        }
    };

    private DatePickerDialog.OnDateSetListener listenerAtDay = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The departure date is set independently of the arrival date; nothing in this handler
            // compares or orders the two.
            depart_date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
            depMonth.setText(""+ Utils.getMonthsLong((monthOfYear + 1)));
            depDay.setText(String.valueOf(dayOfMonth));
            depYear.setText(String.valueOf(year));
        }
    };

}
