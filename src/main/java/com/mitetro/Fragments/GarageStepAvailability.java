/*
 * Lets the user set a garage's minimum reservation length and an optional maximum as days, hours
 * and minutes through number-picker dialogs, checks them against limits held in the local
 * database, and copies changed totals back into a GaragesDetails. onViewCreated wires the buttons
 * and loads limits before any garage is known. setAvailabilityInfo reloads the limits for the
 * garage's country, state and city and fills the six day/hour/minute fields. validateAvailability
 * and getAvailabilityInfo then read those fields. The open- and close-hours buttons start separate
 * activities with the garage id stored by setAvailabilityInfo.
 */
package com.mitetro.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.RestrictionsCloseList;
import com.mitetro.Activities.RestrictionsOpenList;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.CustomClass.myNumberPicker;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageStepAvailability extends Fragment {

    private AppPreferences appPreferences;
    private DatabaseHandler db;

    private TextView txtMinTime, txtMaxTime;
    private CheckBox chkMaxTime;
    private Button btnMinTime, btnMaxTime, btnOpenHours, btnCloseHours;

    /**
     * Empty until setAvailabilityInfo receives a garage; passed unchanged to the open- and
     * close-hours screens.
     */
    private String garage_id = "";
    private GlobalVariables minimum_reservation_minutes, maximum_reservation_times;
    /**
     * Lower bound in minutes; 60 only until getMinimumReservationTime replaces it.
     */
    private int minimum_reservation_time = 60;
    /**
     * Upper bound in minutes; 365 only until getMaximumReservationTime, called from onViewCreated,
     * replaces it.
     */
    private int maximum_reservation_time = 365;

    private int days_min = 0;
    private int hours_min = 0;
    private int minutes_min = 0;

    /**
     * All zero means no maximum; the checkbox listener resets them to zero when it is unticked.
     */
    private int days_max = 0;
    private int hours_max = 0;
    private int minutes_max = 0;

    /**
     * Raw global value in "currency:amount" form, split into the two fields below.
     */
    private String minimum_reservation_cost;
    private String minimum_currency;
    private float minimum_cost;

    /**
     * Colon-separated days:hours:minutes text used as scratch space by the dialogs and
     * setAvailabilityInfo.
     */
    String initial_values;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_garage_step_availability, container, false);
    }


    @Override
    public void onViewCreated(View _v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(_v, savedInstanceState);

        //Open Database local
        db = new DatabaseHandler(getActivity());
        try {
            // Any missing variable or malformed text leaves currency and cost unset; the error is
            // swallowed.
            minimum_reservation_cost = db.getGlobalVariableValueByName("minimum_reservation_cost");
            minimum_currency = minimum_reservation_cost.split(":")[0];
            // For example a stored "ABC:2.5" gives currency "ABC" and cost 2.5f.
            minimum_cost = Float.parseFloat(minimum_reservation_cost.split(":")[1]);
        } catch (Exception e) {
        }

        chkMaxTime = (CheckBox) _v.findViewById(R.id.chkMaxTime);
        btnMinTime = (Button) _v.findViewById(R.id.btnMinTime);
        btnMaxTime = (Button) _v.findViewById(R.id.btnMaxTime);
        txtMinTime = (TextView) _v.findViewById(R.id.txtMinTime);
        txtMaxTime = (TextView) _v.findViewById(R.id.txtMaxTime);
        btnOpenHours = (Button) _v.findViewById(R.id.btnOpenHours);
        btnCloseHours = (Button) _v.findViewById(R.id.btnCloseHours);

        btnMinTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Get minutes
                initial_values = Utils.minutesToCustomTimePicker(Utils.customTimePickerTominutes(days_min, hours_min, minutes_min));

                // Inflate the picker layout for Minimum Reservation Time
                View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_time_picker, null);
                final myNumberPicker pickDay = (myNumberPicker) promptView.findViewById(R.id.pickDay);
                final myNumberPicker pickHours = (myNumberPicker) promptView.findViewById(R.id.pickHours);
                final myNumberPicker pickMinutes = (myNumberPicker) promptView.findViewById(R.id.pickMinutes);

                //Setting the values
                pickDay.setValue(Integer.parseInt(initial_values.split(":")[0]));
                pickHours.setValue(Integer.parseInt(initial_values.split(":")[1]));
                pickMinutes.setValue(Integer.parseInt(initial_values.split(":")[2]));

                new MaterialDialog.Builder(v.getContext())
                        .title(getActivity().getString(R.string.set_minimum_reservation_time))
                        .customView(promptView, false)
                        .positiveText(getActivity().getString(R.string.dialog_set_number))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                int _min_days = pickDay.getValue();
                                int _min_hours = pickHours.getValue();
                                int _min_minutes = pickMinutes.getValue();

                                Utils.log("pickDay: " + _min_days);
                                Utils.log("pickHours: " + _min_hours);
                                Utils.log("pickMinutes: " + _min_minutes);

                                // The picked values are stored as they are; limits are only
                                // checked later in validateAvailability.
                                days_min = _min_days;
                                hours_min = _min_hours;
                                minutes_min = _min_minutes;
                                txtMinTime.setText("Min: " + days_min + "d - " + hours_min + "h - " + minutes_min + "m");

                            }
                        })
                        .show();
            }
        });

        btnMaxTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Get minutes
                initial_values = Utils.minutesToCustomTimePicker(Utils.customTimePickerTominutes(days_max, hours_max, minutes_max));

                // Inflate the picker layout for Maximum Reservation Time
                View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_time_picker, null);
                final myNumberPicker pickDay = (myNumberPicker) promptView.findViewById(R.id.pickDay);
                final myNumberPicker pickHours = (myNumberPicker) promptView.findViewById(R.id.pickHours);
                final myNumberPicker pickMinutes = (myNumberPicker) promptView.findViewById(R.id.pickMinutes);

                //Setting the values
                pickDay.setValue(Integer.parseInt(initial_values.split(":")[0]));
                pickHours.setValue(Integer.parseInt(initial_values.split(":")[1]));
                pickMinutes.setValue(Integer.parseInt(initial_values.split(":")[2]));

                new MaterialDialog.Builder(v.getContext())
                        .title(getActivity().getString(R.string.set_maximum_reservation_time))
                        .customView(promptView, false)
                        .positiveText(getActivity().getString(R.string.dialog_set_number))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                // Despite the _min_ names, these hold the maximum picked in this
                                // dialog.
                                int _min_days = pickDay.getValue();
                                int _min_hours = pickHours.getValue();
                                int _min_minutes = pickMinutes.getValue();

                                Utils.log("pickDay: " + _min_days);
                                Utils.log("pickHours: " + _min_hours);
                                Utils.log("pickMinutes: " + _min_minutes);

                                days_max = _min_days;
                                hours_max = _min_hours;
                                minutes_max = _min_minutes;
                                txtMaxTime.setText("Max: " + days_max + "d - " + hours_max + "h - " + minutes_max + "m");

                            }
                        })
                        .show();
            }
        });


        chkMaxTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking zeroes the maximum, so getAvailabilityInfo saves 0 and
                // validateAvailability's upper check always passes, since the bound is at least 1.
                // Ticking shows the current fields, which are zero after an untick.
                btnMaxTime.setEnabled(isChecked);
                if (isChecked) {
                    txtMaxTime.setText("Max: " + days_max + "d - " + hours_max + "h - " + minutes_max + "m");
                } else {
                    days_max = 0;
                    hours_max = 0;
                    minutes_max = 0;
                    txtMaxTime.setText( " (" + getActivity().getString(R.string.disabled) + ") ");
                }

            }
        });

        btnOpenHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If setAvailabilityInfo has not run, the id sent is the empty string.
                Intent i = new Intent(getActivity(), RestrictionsOpenList.class);
                i.putExtra("garage_id", garage_id);
                startActivity(i);
            }
        });

        btnCloseHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RestrictionsCloseList.class);
                i.putExtra("garage_id", garage_id);
                startActivity(i);
            }
        });


        //DEFAULT VALUES
        getMinimumReservationTime("", "", "");
        getMaximumReservationTime("", "", "");

        // Placeholder text until a garage or a picker sets the fields; it leaves out the days part
        // used elsewhere.
        txtMinTime.setText("Min: " + 0 + "h - " + 0 + "m");

        // Starts with no maximum; if this changes the box's state, the listener also zeroes the
        // maximum fields and disables the max button.
        chkMaxTime.setChecked(false);


    }

    /**
     * Resolves the minimum in minutes from the "minimum_reservation_minutes" global: its extra
     * data is searched under "regional" for country, then state, then city. It falls back to the
     * state's "_default", then the country's "_default", then the variable's plain value. Example:
     * no entry for the city but the state's "_default" is "90" gives 90. A missing variable gives
     * 60.
     */
    public void getMinimumReservationTime(String country, String state, String city) {
        //This values is in minutes

        minimum_reservation_minutes = db.getGlobalVariableByName("minimum_reservation_minutes");

        if (minimum_reservation_minutes != null) {
            String extra_minimum = "";
            try {
                extra_minimum = new JSONObject(minimum_reservation_minutes.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
            } catch (JSONException e) {
                try {
                    extra_minimum = new JSONObject(minimum_reservation_minutes.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
                } catch (JSONException e1) {
                    try {
                        extra_minimum = new JSONObject(minimum_reservation_minutes.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getString("_default");
                    } catch (JSONException e2) {
                        // Also reached when the extra data is not valid JSON, since every lookup
                        // then fails the same way.
                        extra_minimum = minimum_reservation_minutes.getValue(); //Default
                    }
                }
            }

            // Parsed as a double and truncated, so "90.7" becomes 90; non-numeric text throws
            // NumberFormatException out of this method.
            minimum_reservation_time = (int) Double.parseDouble(extra_minimum);

        } else {
            minimum_reservation_time = (int) Double.parseDouble("60");
        }
    }

    /**
     * Same regional lookup for "maximum_reservation_minutes"; a missing variable means effectively
     * no upper limit.
     */
    public void getMaximumReservationTime(String country, String state, String city) {
        //This values is in minutes

        maximum_reservation_times = db.getGlobalVariableByName("maximum_reservation_minutes");

        if (maximum_reservation_times != null) {
            String extra_maximum = "";
            try {
                extra_maximum = new JSONObject(maximum_reservation_times.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
            } catch (JSONException e) {
                try {
                    extra_maximum = new JSONObject(maximum_reservation_times.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");

                } catch (JSONException e1) {
                    try {
                        extra_maximum = new JSONObject(maximum_reservation_times.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getString("_default");
                    } catch (JSONException e2) {
                        extra_maximum = maximum_reservation_times.getValue(); //Default
                    }
                }
            }

            maximum_reservation_time = (int) Double.parseDouble(extra_maximum);
        } else {
            maximum_reservation_time = Integer.MAX_VALUE - 10;
        }

        // Also catches stored values of 0 or below, so for example "0" in the data means no limit
        // instead of rejecting every maximum.
        if (maximum_reservation_time < 1) {
            maximum_reservation_time = Integer.MAX_VALUE - 10;
        }
    }


    public void setAvailabilityInfo(GaragesDetails garage) {
        int[] viewLocation = new int[2];
        chkMaxTime.getLocationInWindow(viewLocation);
        Utils.DpToPixel(20, getActivity());

        try {
            // A null garage leaves every field and limit as it was.
            if (garage != null) {
                garage_id = garage.getId();
                // The limits must be loaded first, because the minimum falls back to
                // minimum_reservation_time below.
                getMinimumReservationTime(garage.getCountry(), garage.getState(), garage.getCity());
                getMaximumReservationTime(garage.getCountry(), garage.getState(), garage.getCity());

                Utils.log("Min: " + garage.getMin_reserv());
                Utils.log("Max: " + garage.getMax_reserv());

                // A garage with no stored minimum starts at the regional lower bound, so it passes
                // validation unchanged.
                if (garage.getMin_reserv() > 0) {
                    initial_values = Utils.minutesToCustomTimePicker(garage.getMin_reserv());
                } else {
                    initial_values = Utils.minutesToCustomTimePicker(minimum_reservation_time);
                }

                //Get values of Minimum Reservation Time
                days_min = Integer.parseInt(initial_values.split(":")[0]);
                hours_min = Integer.parseInt(initial_values.split(":")[1]);
                minutes_min = Integer.parseInt(initial_values.split(":")[2]);
                txtMinTime.setText("Min: " + days_min + "d - " + hours_min + "h - " + minutes_min + "m");

                //Get values of Maximum Reservation Time
                if (garage.getMax_reserv() > 0) {
                    // setChecked(true) fires the listener, which shows the old maximum; the fields
                    // and text are overwritten just below.
                    chkMaxTime.setChecked(true);
                    initial_values = Utils.minutesToCustomTimePicker(garage.getMax_reserv());

                    days_max = Integer.parseInt(initial_values.split(":")[0]);
                    hours_max = Integer.parseInt(initial_values.split(":")[1]);
                    minutes_max = Integer.parseInt(initial_values.split(":")[2]);
                    txtMaxTime.setText("Max: " + days_max + "d - " + hours_max + "h - " + minutes_max + "m");
                } else {
                    // The zeroing is repeated here because the listener only runs when the box's
                    // state actually changes.
                    chkMaxTime.setChecked(false);
                    initial_values = Utils.minutesToCustomTimePicker(minimum_reservation_time);
                    days_max = 0;
                    hours_max = 0;
                    minutes_max = 0;
                    txtMaxTime.setText( " (" + getActivity().getString(R.string.disabled) + ") ");
                }

            }
        } catch (Exception e) {
            // Parse errors, such as a non-numeric limit, are printed and leave the fields set so
            // far in place.
            e.printStackTrace();
        }

    }

    /**
     * Returns the same garage with both totals updated when either differs from its stored values,
     * or null to signal nothing to save; garage must not be null.
     */
    public GaragesDetails getAvailabilityInfo(GaragesDetails garage) {

        int min_reserv = Utils.customTimePickerTominutes(days_min, hours_min, minutes_min);
        int max_reserv = Utils.customTimePickerTominutes(days_max, hours_max, minutes_max);

        if (garage.getMin_reserv() != min_reserv || garage.getMax_reserv() != max_reserv) {
            garage.setMax_reserv(max_reserv);
            garage.setMin_reserv(min_reserv);
        } else {
            garage = null;
        }

        return garage;
    }

    public boolean validateAvailability() {
        boolean validate_result = false;
        // Totals in minutes, e.g. 1d 2h 30m gives 1*1440 + 120 + 30 = 1590.
        int min_reserv = days_min * 24 * 60 + hours_min * 60 + minutes_min;
        int max_reserv = days_max * 24 * 60 + hours_max * 60 + minutes_max;

        //Minimum Reservation time
        if (min_reserv < minimum_reservation_time) {
            SnackbarManager.show(
                    Snackbar.with(getActivity())
                            .text(getActivity().getString(R.string.min_time_reservation_restriction) + " " + minimum_reservation_time)
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();

                                }
                            }), getActivity());

        } else if (max_reserv > maximum_reservation_time) {
            SnackbarManager.show(
                    Snackbar.with(getActivity())
                            .text(getActivity().getString(R.string.max_time_reservation_restriction) + " " + maximum_reservation_time)
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();

                                }
                            }), getActivity());

        } else {
            validate_result = true;
        }

        return validate_result;
    }

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        // Only acts when some view has focus, since the window token must come from that view.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
