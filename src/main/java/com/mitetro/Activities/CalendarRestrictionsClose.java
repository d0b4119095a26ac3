/*
 * Shows a dialog for choosing the start and end of a closed period and passes them to the hosting
 * RestrictionsCloseList through setRules. onCreateDialog fills the shared date fields and labels
 * either with the whole current day or from the first value of item's detail. Two buttons open
 * SlideDateTimePicker instances whose listeners overwrite those fields. Apply formats date1 and
 * date2 with mFormatter and sends them with item's id, or with an empty id for a new restriction.
 * Times chosen in the pickers are cut to the minute, with start seconds set to 00 and end seconds
 * set to 59.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Beans.ItemRestrictionsClose;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarRestrictionsClose extends DialogFragment {

    /**
     * Host activity, cast in onCreateDialog; showing the dialog from any other activity makes the
     * cast throw ClassCastException.
     */
    RestrictionsCloseList mainActivity;
    AppPreferences appPreferences;

    MaterialDialog MaterialProgressbar;

    LinearLayout btnDate1, btnDate2;

    TextView arrDay, arrMonth, arrHour;
    TextView depMonth, depDay, depHour;

    String arrive_date, arrive_time, depart_date, depart_time;
    Date date1, date2;

    LayoutInflater inflater;

    /**
     * Restriction to edit, set before the dialog is created; null means a new one, which is sent
     * with an empty id.
     */
    ItemRestrictionsClose item = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("CalendarRestrictionsClose.onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater

        inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_calendar_restrictions_close, null);


        appPreferences = new AppPreferences(getActivity());

        mainActivity = (RestrictionsCloseList) getActivity();


        // A single Calendar first supplies today's date and, after each setTime, gives the month
        // and day of each parsed moment.
        Calendar cal = Calendar.getInstance();

        arrMonth = (TextView) view.findViewById(R.id.arrMonth);
        arrDay = (TextView) view.findViewById(R.id.arrDay);
        arrHour = (TextView) view.findViewById(R.id.arrHour);

        depMonth = (TextView) view.findViewById(R.id.depMonth);
        depDay = (TextView) view.findViewById(R.id.depDay);
        depHour = (TextView) view.findViewById(R.id.depHour);

        // New restriction: both ends fall on today, running from 00:00:00 to 23:59:59, so by
        // default exactly one whole day is closed.
        if (item == null) {
            arrive_date = cal.get(Calendar.DAY_OF_MONTH)
                    + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                    + cal.get(Calendar.YEAR);
            arrive_time = "00:00:00";
            depart_date = cal.get(Calendar.DAY_OF_MONTH)
                    + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                    + cal.get(Calendar.YEAR);
            depart_time= "23:59:59";
        } else {
            // Editing reads only the first element of the detail values; each start and end string
            // must hold a date and a time separated by one space, or the index access throws.
            arrive_date = item.getDetail().getValues()[0].getStart().split(" ")[0];
            arrive_time = item.getDetail().getValues()[0].getStart().split(" ")[1];
            depart_date = item.getDetail().getValues()[0].getEnd().split(" ")[0];
            depart_time = item.getDetail().getValues()[0].getEnd().split(" ")[1];
        }


        // Labels come from the parsed Date through the Calendar rather than from the raw text. If
        // the start fails to parse, the end labels are skipped as well, and the failure is only
        // logged.
        try {
            date1 = mFormatter.parse(arrive_date + " " + arrive_time);
            cal.setTime(date1);
            arrMonth.setText(Utils.getMonthsLong(cal.get( Calendar.MONTH)+1));
            arrDay.setText(cal.get( Calendar.DAY_OF_MONTH)+"");
            arrHour.setText(arrive_time);

            date2 = mFormatter.parse(depart_date + " " + depart_time);
            cal.setTime(date2);
            depMonth.setText(Utils.getMonthsLong(cal.get( Calendar.MONTH)+1));
            depDay.setText(cal.get( Calendar.DAY_OF_MONTH)+"");
            depHour.setText(depart_time);
        } catch (Exception e) {
            Utils.log("Error: " + e.toString());
        }


        btnDate1 = (LinearLayout) view.findViewById(R.id.btnDate1);
        btnDate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens at the current start; the chosen moment arrives in listenerArrDay.
                new SlideDateTimePicker.Builder(mainActivity.getSupportFragmentManager())
                        .setListener(listenerArrDay)
                        .setIndicatorColor(Color.parseColor("#FA9916"))
                        .setInitialDate(date1)
                        .build()
                        .show();

            }
        });
        btnDate2 = (LinearLayout) view.findViewById(R.id.btnDate2);
        btnDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens at the current end; the chosen moment arrives in listenerDepDay.
                new SlideDateTimePicker.Builder(mainActivity.getSupportFragmentManager())
                        .setListener(listenerDepDay)
                        .setIndicatorColor(Color.parseColor("#FA9916"))
                        .setInitialDate(date2)
                        .build()
                        .show();

            }
        });
        builder.setView(view);
        builder.setPositiveButton(mainActivity.getString(R.string.apply),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The item's id is passed on as it is, while a new restriction gets the
                        // empty string instead.
                        if(item != null){
                            mainActivity.setRules(mFormatter.format(date1), mFormatter.format(date2), item.getId());

                        }else
                            mainActivity.setRules(mFormatter.format(date1), mFormatter.format(date2), "");

                    }
                }
        );
        builder.setNegativeButton(mainActivity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );

        return builder.create();
    }

    /**
     * Span between the two moments in hours, as the millisecond difference divided by 3,600,000.
     * For the default day, 00:00:00 to 23:59:59 is 86,399,000 ms, which gives about 23.9997.
     */
    public Float timeBetween(Date sDate, Date eDate) {
        final int secondInMillis = 1000;
        final int minuteInMillis = 60 * secondInMillis;
        final int hourInMillis = 60 * minuteInMillis;

        Long diff = eDate.getTime() - sDate.getTime();

        return Float.valueOf(diff) / hourInMillis;
    }

    /////// LISTENERS
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Keeps only HH:mm of the picked time and sets the seconds to 00, so a pick at 14:30 with any
     * seconds starts at 14:30:00 and the whole minute is included.
     */
    private SlideDateTimeListener listenerArrDay = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {

            String[] aux = mFormatter.format(date).split(" ");
            arrive_date = aux[0];
            arrive_time = aux[1].substring(0,5)+":00";

            try {
                date1 = mFormatter.parse(arrive_date + " " + arrive_time);
                arrMonth.setText("" + Utils.getMonthsLong(Integer.parseInt(arrive_date.split("/")[1])));
                arrDay.setText(arrive_date.split("/")[0]);
                arrHour.setText(arrive_time);
            } catch (Exception e) {
                Utils.log("Error: " + e.toString());
            }


        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Mirrors listenerArrDay but sets the seconds to 59, so picking 18:00 ends the period at
     * 18:00:59 and covers that minute; the end is not compared with the start here.
     */
    private SlideDateTimeListener listenerDepDay = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {

            String[] aux = mFormatter.format(date).split(" ");
            depart_date = aux[0];
            depart_time = aux[1].substring(0,5)+":59";

            try {
                date2 = mFormatter.parse(depart_date + " " + depart_time);
                depMonth.setText("" + Utils.getMonthsLong(Integer.parseInt(depart_date.split("/")[1])));
                depDay.setText(depart_date.split("/")[0]);
                depHour.setText(depart_time);
            } catch (Exception e) {
                Utils.log("Error: " + e.toString());
            }


        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel() {
        }
    };


}
