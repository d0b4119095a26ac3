/*
 * Lets the user choose an arrival and a departure date-time, shows each as month, day and time,
 * and shows the hours between them. onCreateDialog starts both values at the current moment, then
 * wires two tiles that each open a DateTimePicker dialog seeded from the stored strings.
 * Confirming a picker rewrites the matching date and time strings, parses them into date1 or
 * date2, refreshes that side's labels and recomputes the duration with timeBetween. Both tiles
 * share the string fields, the parsed dates, fmtOut and the single mDateTimeDialog field, and
 * toasts prompt for arrival first and then departure.
 */
package com.mitetro.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.Book_Now;
import com.mitetro.CustomClass.DateTimePicker;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Must be shown from a Book_Now activity, because onCreateDialog casts the host activity to that
 * type.
 */
public class Calendar_Confirm_Book extends DialogFragment {

    AppPreferences appPreferences;
    Book_Now mainActivity;
    LayoutInflater inflater;
    TextView depMonth, arrMonth;
    TextView depDay, arrDay;
    TextView depHour, arrHour;
    MaterialDialog MaterialProgressbar;
    LinearLayout btnDate1, btnDate2;
    /**
     * Kept as text rather than only as dates so each picker can be reopened on the last confirmed
     * value; a value is stored here even when it later fails to parse.
     */
    String arrive_date, depart_date;
    String arrive_time, depart_time;
    TextView txtDuration;
    Float duration = 0f;
    /**
     * Parsed forms of the arrival and departure strings; timeBetween always takes date1 as the
     * start and date2 as the end.
     */
    Date date1, date2;
    /**
     * Numeric fields in SimpleDateFormat accept fewer digits than the pattern, so unpadded text
     * such as a minute written as "7" still parses.
     */
    SimpleDateFormat fmtOut = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Shared by both tiles and replaced on every tile click, so the OK and Cancel handlers act on
     * whichever picker dialog was created last.
     */
    Dialog mDateTimeDialog;
    DateTimePicker mDateTimePicker1;
    DateTimePicker mDateTimePicker2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Utils.log("Calendar_Confirm_Book.onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_calendar_confirm_book, null);

        // Initialise AppPreferences Class
        appPreferences = new AppPreferences(getActivity());
        mainActivity = (Book_Now) getActivity();

        // Get Locale Time
        Calendar cal = Calendar.getInstance();

        // Arrival and departure both start at the same current minute, so the first duration is
        // zero and both label sets match.
        arrive_date = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
        // Minutes are not zero-padded here, so the label can show a time such as 9:5.
        arrive_time = "" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
        depart_date = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
        depart_time = "" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);

        // If parsing fails the error is only logged and date1 or date2 keeps its earlier value,
        // which is null the first time.
        try {
            date1 = fmtOut.parse(arrive_date+" "+arrive_time);
            date2 = fmtOut.parse(depart_date+" "+depart_time);
        } catch (Exception e) {
            Utils.log("Error: "+e.toString());
        }

        arrMonth = (TextView) view.findViewById(R.id.arrMonth);
        arrDay = (TextView) view.findViewById(R.id.arrDay);
        arrHour = (TextView) view.findViewById(R.id.arrHour);
        depMonth = (TextView) view.findViewById(R.id.depMonth);
        depDay = (TextView) view.findViewById(R.id.depDay);
        depHour = (TextView) view.findViewById(R.id.depHour);
        txtDuration = (TextView) view.findViewById(R.id.txtDuration);

        txtDuration.setText(getActivity().getString(R.string.duration)+" 0 "+getActivity().getString(R.string.hours));
        // Calendar.MONTH is zero-based, and that raw value is what the month label helper
        // receives.
        arrMonth.setText(Utils.getMonthsLong(cal.get(Calendar.MONTH)));
        arrDay.setText(""+cal.get(Calendar.DAY_OF_MONTH));
        arrHour.setText(arrive_time);
        depMonth.setText(Utils.getMonthsLong(cal.get(Calendar.MONTH)));
        depDay.setText(""+cal.get(Calendar.DAY_OF_MONTH));
        depHour.setText(depart_time);

        Toast.makeText(getActivity(), getString(R.string.click_calendar_arrival), Toast.LENGTH_LONG).show();

        btnDate1 = (LinearLayout) view.findViewById(R.id.btnDate1);
        btnDate1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                mDateTimeDialog = new Dialog(getActivity());
                // Inflate the root layout
                final RelativeLayout mDateTimeDialogView = (RelativeLayout) inflater.inflate(R.layout.date_time_dialog, null);
                // Grab widget instance
                mDateTimePicker1 = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
                // Seeds the picker with the current arrival string so it opens on the last
                // confirmed value rather than on today.
                mDateTimePicker1.setData(arrive_date+" "+arrive_time);

                // Store the arrival date and time when the "OK" button is clicked
                ((Button) mDateTimeDialogView.findViewById(R.id.SetDateTime)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mDateTimePicker1.clearFocus();

                        // The picker's month goes through Utils.getMonthsNumber to build the date
                        // string, while the label below passes the same month to
                        // Utils.getMonthsLong.
                        arrive_date = mDateTimePicker1.getDay() + "/" + Utils.getMonthsNumber(mDateTimePicker1.getMonth()) + "/" + mDateTimePicker1.getYear();
                        arrive_time = mDateTimePicker1.getHour()+":"+mDateTimePicker1.getMinute();

                        try {
                            // Labels and duration are updated only after a successful parse, so a
                            // bad value leaves the old arrival on screen while arrive_date already
                            // holds the new text.
                            date1 = fmtOut.parse(arrive_date+" "+arrive_time);

                            arrMonth.setText(""+Utils.getMonthsLong(mDateTimePicker1.getMonth()));
                            arrDay.setText(""+mDateTimePicker1.getDay());
                            arrHour.setText(arrive_time);

                            // Arrival is the start, so picking an arrival after the departure
                            // gives a negative number of hours.
                            duration = timeBetween(date1, date2);
                            txtDuration.setText(getActivity().getString(R.string.duration)+": "+duration+" "+getActivity().getString(R.string.hours));

                            // Sent only after a valid arrival, as the prompt to choose the
                            // departure next.
                            Toast.makeText(getActivity(), getString(R.string.click_calendar_depart), Toast.LENGTH_LONG).show();

                        } catch (Exception e) {
                            Utils.log("Error:" + e.toString()+" - Date-Time: "+arrive_date+" "+arrive_time);
                        }

                        // Runs whether or not the parse succeeded, so the picker always closes on
                        // OK.
                        mDateTimeDialog.dismiss();
                    }
                });

                // Cancel the dialog when the "Cancel" button is clicked
                ((Button) mDateTimeDialogView.findViewById(R.id.CancelDialog)).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        mDateTimeDialog.cancel();
                    }
                });

                // Reset Date and Time pickers when the "Reset" button is clicked
                ((Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime)).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Resetting only changes the picker widget; the stored departure and
                        // arrival fields change only on OK.
                        mDateTimePicker1.reset();
                    }
                });

                // No title on the dialog window
                mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Set the dialog content view
                mDateTimeDialog.setContentView(mDateTimeDialogView);

                // Display the dialog
                mDateTimeDialog.show();

            }
        });

        btnDate2 = (LinearLayout) view.findViewById(R.id.btnDate2);
        btnDate2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh Dialog and layout are built on each click, so no picker state carries
                // over apart from the seeded string.
                mDateTimeDialog = new Dialog(getActivity());
                // Inflate the root layout
                final RelativeLayout mDateTimeDialogView = (RelativeLayout) inflater.inflate(R.layout.date_time_dialog, null);
                // Grab widget instance
                mDateTimePicker2 = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
                mDateTimePicker2.setData(depart_date+" "+depart_time);

                // Store the departure date and time when the "OK" button is clicked
                ((Button) mDateTimeDialogView.findViewById(R.id.SetDateTime)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mDateTimePicker2.clearFocus();

                        depart_date = mDateTimePicker2.getDay() + "/" + Utils.getMonthsNumber(mDateTimePicker2.getMonth()) + "/" + mDateTimePicker2.getYear();
                        depart_time = mDateTimePicker2.getHour()+":"+mDateTimePicker2.getMinute();

                        try {
                            // As with arrival, a failed parse leaves date2 and the departure
                            // labels unchanged while depart_date and depart_time hold the new
                            // text.
                            date2 = fmtOut.parse(depart_date+" "+depart_time);

                            depMonth.setText(""+Utils.getMonthsLong(mDateTimePicker2.getMonth()));
                            depDay.setText(""+mDateTimePicker2.getDay());
                            depHour.setText(depart_time);

                            // Uses the arrival already in date1, for example arrival 10:00 and
                            // departure 13:30 on the same day give 12,600,000 ms, which is 3.5
                            // hours.
                            duration = timeBetween(date1, date2);
                            txtDuration.setText(getActivity().getString(R.string.duration)+": "+duration+" "+getActivity().getString(R.string.hours));

                        } catch (Exception e) {
                            Utils.log("Error:" + e.toString()+" - Date-Time: "+depart_date+" "+depart_time);
                        }

                        mDateTimeDialog.dismiss();
                    }
                });

                // Cancel the dialog when the "Cancel" button is clicked
                ((Button) mDateTimeDialogView.findViewById(R.id.CancelDialog)).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        mDateTimeDialog.cancel();
                    }
                });

                // Reset Date and Time pickers when the "Reset" button is clicked
                ((Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime)).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        mDateTimePicker2.reset();
                    }
                });

                // No title on the dialog window
                mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Set the dialog content view
                mDateTimeDialog.setContentView(mDateTimeDialogView);

                // Display the dialog
                mDateTimeDialog.show();

            }
        });

        // Set the layout for the dialog.
        builder.setView(view);

        builder.setPositiveButton(getActivity().getString(R.string.apply), new DialogInterface.OnClickListener() {
                    // The empty listener means Apply only closes the dialog; the chosen values
                    // stay in this fragment's fields.
                    public void onClick(DialogInterface dialog, int id) {}
        });

        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling rather than only dismissing also fires any cancel listener set on the
                // dialog.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Returns the hours from sDate to eDate as a fraction; both arguments must be non-null because
     * getTime is called on each.
     */
    public Float timeBetween(Date sDate, Date eDate) {

        // Milliseconds in one hour, 3,600,000.
        int time = (1000 * 60) * 60;

        Long diff = eDate.getTime() - sDate.getTime();

        // The long difference is widened to float before dividing, so fractions of an hour
        // survive, for example 5,400,000 ms gives 1.5.
        return Float.valueOf(diff)/time;
    }
}
