/*
 * Shows a dialog for choosing a start and end date-time and a custom price, then hands them to the
 * hosting ListingCustomPriceList through setRules. onCreateDialog fills the shared fields (date
 * and time strings, Date objects, labels) either from the current moment or from item, when item
 * was set before the dialog is created. The two date buttons open SlideDateTimePicker instances
 * whose listeners overwrite those same fields, so Apply sends whichever range was last picked. All
 * date text goes through mFormatter's dd/MM/yyyy HH:mm:ss pattern, both when parsing and when
 * formatting.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Beans.ItemListingCustomPrice;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarCustomPrice extends DialogFragment {

    /**
     * Host activity, cast in onCreateDialog; showing this dialog from any other activity makes the
     * cast throw ClassCastException.
     */
    ListingCustomPriceList mainActivity;
    AppPreferences appPreferences;

    EditText etCustomPrice;

    MaterialDialog MaterialProgressbar;

    LinearLayout btnDate1, btnDate2;

    TextView arrDay, arrMonth, arrHour;
    TextView depMonth, depDay, depHour;

    /**
     * Date and time halves of the start (arrive) and end (depart) moments, kept apart for the
     * labels and joined with one space whenever they are parsed with mFormatter.
     */
    String arrive_date, arrive_time, depart_date, depart_time;
    /**
     * Parsed start and end moments; they seed the pickers and are formatted back to text when
     * Apply is pressed.
     */
    Date date1, date2;

    LayoutInflater inflater;

    /**
     * Existing rule to edit; null means a new rule, which makes Apply send id 0.
     */
    ItemListingCustomPrice item = null;
    /**
     * First holds the amount after the colon in item's price, then is replaced by the full
     * currency-and-amount string on Apply.
     */
    String mPrice;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("CalendarCustomPrice.onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater

        inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_calendar_custom_price, null);


        appPreferences = new AppPreferences(getActivity());

        mainActivity = (ListingCustomPriceList) getActivity();
        etCustomPrice = (EditText) view.findViewById(R.id.etCustomPrice);

        arrMonth = (TextView) view.findViewById(R.id.arrMonth);
        arrDay = (TextView) view.findViewById(R.id.arrDay);
        arrHour = (TextView) view.findViewById(R.id.arrHour);

        depMonth = (TextView) view.findViewById(R.id.depMonth);
        depDay = (TextView) view.findViewById(R.id.depDay);
        depHour = (TextView) view.findViewById(R.id.depHour);


        Calendar cal = Calendar.getInstance();
        // New rule: both ends default to the current moment. The parts are built without zero
        // padding, so 9:05 gives the time "9:5:00"; mFormatter still parses this because each
        // field is delimited.
        if (item == null) {
            arrive_date = cal.get(Calendar.DAY_OF_MONTH)
                    + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                    + cal.get(Calendar.YEAR);
            arrive_time = cal.get(Calendar.HOUR_OF_DAY) + ":"
                    + cal.get(Calendar.MINUTE) + ":00";
            depart_date = cal.get(Calendar.DAY_OF_MONTH)
                    + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                    + cal.get(Calendar.YEAR);
            depart_time = cal.get(Calendar.HOUR_OF_DAY) + ":"
                    + cal.get(Calendar.MINUTE) + ":00";
        } else {
            // Start and end must each be a date and a time separated by one space, and the price
            // must contain a colon; text without these separators makes the index access throw
            // ArrayIndexOutOfBoundsException.
            arrive_date = item.getStart().split(" ")[0];
            arrive_time = item.getStart().split(" ")[1];
            depart_date = item.getEnd().split(" ")[0];
            depart_time = item.getEnd().split(" ")[1];
            mPrice = item.getPrice().split(":")[1];
            etCustomPrice.setText(mPrice);
        }
        // A parse failure is only logged, so date1 or date2 stays null and is then handed to the
        // pickers and to Apply.
        try {
            date1 = mFormatter.parse(arrive_date + " " + arrive_time);
            date2 = mFormatter.parse(depart_date + " " + depart_time);
        } catch (Exception e) {
            Utils.log("Error: " + e.toString());
        }


        // The middle part of the date text is the 1-based month number given to
        // Utils.getMonthsLong, and the first part is shown as the day.
        arrMonth.setText(Utils.getMonthsLong(Integer.parseInt(arrive_date.split("/")[1])));
        arrDay.setText(arrive_date.split("/")[0]);
        arrHour.setText(arrive_time);


        depMonth.setText(Utils.getMonthsLong(Integer.parseInt(depart_date.split("/")[1])));
        depDay.setText(depart_date.split("/")[0]);
        depHour.setText(depart_time);

        btnDate1 = (LinearLayout) view.findViewById(R.id.btnDate1);
        btnDate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown through the activity's fragment manager and opened at the current start;
                // the chosen moment arrives in listenerArrDay.
                new SlideDateTimePicker.Builder(mainActivity.getSupportFragmentManager())
                        .setListener(listenerArrDay)
                        .setInitialDate(date1)
                        .setIndicatorColor(Color.parseColor("#FA9916"))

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
                        .setInitialDate(date2)
                        .setIndicatorColor(Color.parseColor("#FA9916"))
                        .build()
                        .show();

            }
        });
        builder.setView(view);
        builder.setPositiveButton(mainActivity.getString(R.string.apply),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // This rebuilds the same "CURRENCY:amount" form that was split above, in
                        // the space's currency. The text is passed on without any check.
                        mPrice = mainActivity.currency + ":" + etCustomPrice.getText().toString();
                        // Both moments are reformatted with mFormatter, so the host always
                        // receives dd/MM/yyyy HH:mm:ss text; id 0 stands for a rule with no
                        // existing item.
                        if(item != null)
                            mainActivity.setRules(mFormatter.format(date1), mFormatter.format(date2), mPrice,item.getId());
                        else
                            mainActivity.setRules(mFormatter.format(date1), mFormatter.format(date2), mPrice,0);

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
     * Length of the span from sDate to eDate in hours, as the millisecond difference divided by
     * 3,600,000: 90 minutes (5,400,000 ms) gives 1.5, and an end before the start gives a negative
     * value.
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
     * Rewrites the start fields from the picked moment. Formatting and then re-parsing drops the
     * milliseconds, since the pattern stops at seconds. The new text is zero padded (day 5 becomes
     * "05"), and Integer.parseInt still reads "03" as month 3.
     */
    private SlideDateTimeListener listenerArrDay = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {

            String[] aux = mFormatter.format(date).split(" ");
            arrive_date = aux[0];
            arrive_time = aux[1];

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
     * Same steps as listenerArrDay, applied to the end fields; the end is not compared with the
     * start here.
     */
    private SlideDateTimeListener listenerDepDay = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {

            String[] aux = mFormatter.format(date).split(" ");
            depart_date = aux[0];
            depart_time = aux[1];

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
