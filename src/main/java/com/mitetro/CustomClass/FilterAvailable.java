/*
 * Binds a booking-date filter panel with hourly, daily and monthly modes to a FilterDate model
 * that is restored from and saved to preferences. One of the two create overloads must run first:
 * it finds the widgets in a View or a Window, loads the saved filter and calls init, which sets
 * labels, wires listeners and checks the radio button for the saved type. Each date button opens a
 * SublimePickerFragment seeded with the current model value, and its callback writes the chosen
 * value back into filterDate and refreshes the button label. Edits stay in memory until
 * applyFilter saves filterDate as a string under FILTER_DATE.
 */
package com.mitetro.CustomClass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.FilterDate;
import com.mitetro.Beans.MyDate;
import com.mitetro.Beans.MyDateTime;
import com.mitetro.Fragments.SublimePickerFragment;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class FilterAvailable {
    /**
     * Used only to build appPreferences in create.
     */
    Activity mActivity;
    /**
     * Hosts every picker dialog opened by the show...Picker methods.
     */
    FragmentManager fragmentManager;
    /**
     * Holds the serialized filter under FILTER_DATE; create reads it, and applyFilter and
     * clearFilter write it.
     */
    AppPreferences appPreferences;

    /**
     * Live filter model changed by every listener and picker callback below; only applyFilter
     * writes it back to preferences.
     */
    FilterDate filterDate;

    /**
     * One panel per filter mode; hiddenLayouts hides all three and showLayout then reveals the one
     * for the checked mode.
     */
    LinearLayout layMonthly, layDiary, layHourly;
    Button btnHourlyTimeStart, btnHourlyTimeEnd, btnDiaryTimeStart, btnDiaryTimeEnd, btnMonthlyTimeStart;
    CheckBox chkHourlyEnd;
    /**
     * Lists 24 month spans, and the item at position p stands for a monthly count of p + 1.
     */
    NiceSpinner npMonthlyCount;
    /**
     * The checked button (btnHourly, btnDiary or btnMonthly) sets filterDate's type and decides
     * which panel is visible.
     */
    SegmentedGroup opFilterType;
    /**
     * Used for type labels, the analytics call through the application object, and color
     * resources.
     */
    Context context;

    /**
     * Entry point for a panel inside a View; it must be called before any other method, because
     * every widget field and filterDate are first set here.
     */
    public void create(Activity activity, FragmentManager fManager, View view, Context context) {
        this.mActivity = activity;
        this.fragmentManager = fManager;

        appPreferences = new AppPreferences(mActivity);

        filterDate = new FilterDate();
        // The empty string is the fallback when no filter has been saved yet.
        filterDate.toObject(appPreferences.getString("FILTER_DATE", ""));

        layMonthly = view.findViewById(R.id.layMonthly);
        layDiary = view.findViewById(R.id.layDiary);
        layHourly = view.findViewById(R.id.layHourly);

        btnHourlyTimeStart = view.findViewById(R.id.btnHourlyTimeStart);
        btnHourlyTimeEnd = view.findViewById(R.id.btnHourlyTimeEnd);
        chkHourlyEnd = view.findViewById(R.id.chkHourlyEnd);

        btnDiaryTimeStart = view.findViewById(R.id.btnDiaryTimeStart);
        btnDiaryTimeEnd = view.findViewById(R.id.btnDiaryTimeEnd);

        btnMonthlyTimeStart = view.findViewById(R.id.btnMonthlyTimeStart);
        npMonthlyCount = view.findViewById(R.id.npMonthlyCount);

        opFilterType = view.findViewById(R.id.opFilterType);

        // This must be set before init, because checking the saved type at the end of init can
        // fire the radio listener, which reads context.
        this.context = context;

        init();
    }

    /**
     * Same setup as the View overload, but the widgets are looked up in a Window, for a panel
     * shown as a dialog.
     */
    public void create(Activity activity, FragmentManager fManager, Window view, Context context) {
        this.mActivity = activity;
        this.fragmentManager = fManager;

        appPreferences = new AppPreferences(mActivity);

        filterDate = new FilterDate();
        filterDate.toObject(appPreferences.getString("FILTER_DATE", ""));

        layMonthly = view.findViewById(R.id.layMonthly);
        layDiary = view.findViewById(R.id.layDiary);
        layHourly = view.findViewById(R.id.layHourly);

        btnHourlyTimeStart = view.findViewById(R.id.btnHourlyTimeStart);
        btnHourlyTimeEnd = view.findViewById(R.id.btnHourlyTimeEnd);
        chkHourlyEnd = view.findViewById(R.id.chkHourlyEnd);

        btnDiaryTimeStart = view.findViewById(R.id.btnDiaryTimeStart);
        btnDiaryTimeEnd = view.findViewById(R.id.btnDiaryTimeEnd);

        btnMonthlyTimeStart = view.findViewById(R.id.btnMonthlyTimeStart);
        npMonthlyCount = view.findViewById(R.id.npMonthlyCount);

        opFilterType = view.findViewById(R.id.opFilterType);

        this.context = context;

        init();
    }

    /**
     * Shows the model's current values on the buttons and the spinner, then registers listeners so
     * that later user input updates filterDate directly.
     */
    private void init() {
        btnHourlyTimeStart.setText(filterDate.getHourlyStartPlaceHolder());
        btnHourlyTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHourlyPickerStart();
            }
        });

        btnHourlyTimeEnd.setText(filterDate.getHourlyEndPlaceHolder());
        btnHourlyTimeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHourlyPickerEnd();
            }
        });

        // Records whether an hourly end is set, and enables the end button at full opacity when
        // checked or disables and dims it to 0.4 when unchecked.
        chkHourlyEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterDate.setHourly_end_is_seted(isChecked);
                btnHourlyTimeEnd.setEnabled(isChecked);

                if (isChecked) {
                    btnHourlyTimeEnd.setAlpha(1);
                } else {
                    btnHourlyTimeEnd.setAlpha((float) 0.4);
                }
            }
        });

        btnDiaryTimeStart.setText(filterDate.getDiaryStartPlaceHolder());
        btnDiaryTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiaryPickerStart();
            }
        });

        btnDiaryTimeEnd.setText(filterDate.getDiaryEndPlaceHolder());
        btnDiaryTimeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiaryPickerEnd();
            }
        });

        btnMonthlyTimeStart.setText(filterDate.getMonthlyStartPlaceHolder());
        btnMonthlyTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthlyPickerStart();
            }
        });

        // The spinner must be filled before a position is selected in it.
        fillMonthlySpinner();
        try {
            // monthly_count is 1-based and spinner positions are 0-based, so a count of 3 selects
            // position 2.
            npMonthlyCount.setItemChecked(filterDate.getMonthly_count() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        npMonthlyCount.addOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts back to 1-based: tapping position 0 stores a count of 1.
                filterDate.setMonthly_count(position + 1);
            }
        });

        opFilterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case hides all panels, stores the type string, logs it, sends an analytics
                // event and shows the matching panel. The diary type is reported as "Daily". An id
                // outside the three cases changes nothing.
                switch (checkedId) {
                    case R.id.btnHourly:
                        hiddenLayouts();
                        filterDate.setType("FILTER_DATE_HOURLY");

                        Utils.log("Change booking type: " + filterDate.getTypeLabel(context));
                        ((ApplicationFleck) (context.getApplicationContext())).sendMixPanelEvent("Change booking type", "Type", "Hourly");

                        showLayout(layHourly);
                        break;
                    case R.id.btnDiary:
                        hiddenLayouts();
                        filterDate.setType("FILTER_DATE_DIARY");

                        Utils.log("Change booking type: " + filterDate.getTypeLabel(context));
                        ((ApplicationFleck) (context.getApplicationContext())).sendMixPanelEvent("Change booking type", "Type", "Daily");

                        showLayout(layDiary);
                        break;
                    case R.id.btnMonthly:
                        hiddenLayouts();
                        filterDate.setType("FILTER_DATE_MONTHLY");

                        Utils.log("Change booking type: " + filterDate.getTypeLabel(context));
                        ((ApplicationFleck) (context.getApplicationContext())).sendMixPanelEvent("Change booking type", "Type", "Monthly");

                        showLayout(layMonthly);
                        break;
                }
            }
        });

        // The listener above is registered first, so checking the saved type here also stores that
        // type and shows its panel. If the saved type matches none of the cases, no button is
        // checked and no panel visibility is changed.
        switch (filterDate.getType()) {
            case "FILTER_DATE_HOURLY":
                opFilterType.check(R.id.btnHourly);
                break;
            case "FILTER_DATE_DIARY":
                opFilterType.check(R.id.btnDiary);
                break;
            case "FILTER_DATE_MONTHLY":
                opFilterType.check(R.id.btnMonthly);
                break;
        }
    }

    /**
     * Builds one label for each count from 1 to 24, measured from monthly_start, so position i - 1
     * shows the label for i months. It is called again whenever the monthly start changes so the
     * labels follow the new date.
     */
    private void fillMonthlySpinner() {
        ArrayList<String> months = new ArrayList<>();

        for (int i = 1; i <= 24; i++) {
            months.add(filterDate.getMonthly_start().getDateRangeMonthlyCount(i));
        }

        npMonthlyCount.attachDataSource(months);
    }

    public void hiddenLayouts() {
        layMonthly.setVisibility(View.GONE);
        layHourly.setVisibility(View.GONE);
        layDiary.setVisibility(View.GONE);
    }

    /**
     * Only reveals the panel; call hiddenLayouts first so that only one panel stays visible.
     */
    public void showLayout(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public LinearLayout getLayHourly() {
        return layHourly;
    }

    public LinearLayout getLayDiary() {
        return layDiary;
    }

    public LinearLayout getLayMonthly() {
        return layMonthly;
    }

    /**
     * The picker reports a 0-based month and MyDateTime uses a 1-based month, so a monthOfYear of
     * 0 is stored as month 1. Cancelling leaves the model unchanged.
     */
    SublimePickerFragment.Callback hourlyStartCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            filterDate.setHourly_start(new MyDateTime(year, monthOfYear + 1, dayOfMonth, hourOfDay, minute));
            btnHourlyTimeStart.setText(filterDate.getHourlyStartPlaceHolder());
        }
    };

    /**
     * Opens a date-and-time picker on its date page, seeded with the current hourly start; the
     * chosen value reaches the model only through hourlyStartCallback.
     */
    public void showHourlyPickerStart() {
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = new Bundle();
        SublimeOptions options = new SublimeOptions();
        int flags = 0;

        flags |= SublimeOptions.ACTIVATE_DATE_PICKER;
        flags |= SublimeOptions.ACTIVATE_TIME_PICKER;

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(flags);

        // Converts the model's 1-based month to the picker's 0-based month, the reverse of the +1
        // in the callback.
        options.setDateParams(filterDate.getHourly_start().getYear(), (filterDate.getHourly_start().getMonth() - 1), filterDate.getHourly_start().getDay());
        options.setTimeParams(filterDate.getHourly_start().getHour(), filterDate.getHourly_start().getMinute(), false);

        // The options reach the fragment as its arguments under this key.
        bundle.putParcelable("SUBLIME_OPTIONS", options);

        picker.setCallback(hourlyStartCallback);
        picker.setArguments(bundle);
        picker.show(fragmentManager, "HourlyPickerStart");
    }

    /**
     * Mirrors hourlyStartCallback, but writes hourly_end and refreshes the end button label.
     */
    SublimePickerFragment.Callback hourlyEndCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            filterDate.setHourly_end(new MyDateTime(year, monthOfYear + 1, dayOfMonth, hourOfDay, minute));
            btnHourlyTimeEnd.setText(filterDate.getHourlyEndPlaceHolder());
        }
    };

    /**
     * Same as showHourlyPickerStart, but seeded from hourly_end and answered by hourlyEndCallback.
     */
    public void showHourlyPickerEnd() {
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = new Bundle();
        SublimeOptions options = new SublimeOptions();
        int flags = 0;

        flags |= SublimeOptions.ACTIVATE_DATE_PICKER;
        flags |= SublimeOptions.ACTIVATE_TIME_PICKER;

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(flags);

        options.setDateParams(filterDate.getHourly_end().getYear(), (filterDate.getHourly_end().getMonth() - 1), filterDate.getHourly_end().getDay());
        options.setTimeParams(filterDate.getHourly_end().getHour(), filterDate.getHourly_end().getMinute(), false);

        bundle.putParcelable("SUBLIME_OPTIONS", options);

        picker.setCallback(hourlyEndCallback);
        picker.setArguments(bundle);
        picker.show(fragmentManager, "HourlyPickerEnd");
    }

    /**
     * Keeps only the date part; the hour, minute and recurrence arguments are ignored.
     */
    SublimePickerFragment.Callback diaryStartCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            filterDate.setDiary_start(new MyDate(year, monthOfYear + 1, dayOfMonth));
            btnDiaryTimeStart.setText(filterDate.getDiaryStartPlaceHolder());
        }
    };

    /**
     * Only the date picker flag is set, so no time page is offered for the daily start.
     */
    public void showDiaryPickerStart() {
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = new Bundle();
        SublimeOptions options = new SublimeOptions();
        int flags = 0;

        flags |= SublimeOptions.ACTIVATE_DATE_PICKER;

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(flags);

        options.setDateParams(filterDate.getDiary_start().getYear(), (filterDate.getDiary_start().getMonth() - 1), filterDate.getDiary_start().getDay());

        bundle.putParcelable("SUBLIME_OPTIONS", options);

        picker.setCallback(diaryStartCallback);
        picker.setArguments(bundle);
        picker.show(fragmentManager, "DiaryPickerStart");
    }

    /**
     * Stores the chosen date, with a 1-based month, as diary_end.
     */
    SublimePickerFragment.Callback diaryEndCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            filterDate.setDiary_end(new MyDate(year, monthOfYear + 1, dayOfMonth));
            btnDiaryTimeEnd.setText(filterDate.getDiaryEndPlaceHolder());
        }
    };

    /**
     * Date-only picker seeded from diary_end and answered by diaryEndCallback.
     */
    public void showDiaryPickerEnd() {
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = new Bundle();
        SublimeOptions options = new SublimeOptions();
        int flags = 0;

        flags |= SublimeOptions.ACTIVATE_DATE_PICKER;

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(flags);

        options.setDateParams(filterDate.getDiary_end().getYear(), (filterDate.getDiary_end().getMonth() - 1), filterDate.getDiary_end().getDay());

        bundle.putParcelable("SUBLIME_OPTIONS", options);

        picker.setCallback(diaryEndCallback);
        picker.setArguments(bundle);
        picker.show(fragmentManager, "DiaryPickerEnd");
    }

    /**
     * Besides storing the new start date, this rebuilds the spinner, because its 24 labels are
     * computed from monthly_start.
     */
    SublimePickerFragment.Callback monthlyStartCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            filterDate.setMonthly_start(new MyDate(year, monthOfYear + 1, dayOfMonth));
            btnMonthlyTimeStart.setText(filterDate.getMonthlyStartPlaceHolder());

            fillMonthlySpinner();
        }
    };

    /**
     * Date-only picker seeded from monthly_start; the month count is chosen separately in
     * npMonthlyCount.
     */
    public void showMonthlyPickerStart() {
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = new Bundle();
        SublimeOptions options = new SublimeOptions();
        int flags = 0;

        flags |= SublimeOptions.ACTIVATE_DATE_PICKER;

        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(flags);

        options.setDateParams(filterDate.getMonthly_start().getYear(), (filterDate.getMonthly_start().getMonth() - 1), filterDate.getMonthly_start().getDay());

        bundle.putParcelable("SUBLIME_OPTIONS", options);

        picker.setCallback(monthlyStartCallback);
        picker.setArguments(bundle);
        picker.show(fragmentManager, "MonthlyPickerStart");
    }

    /**
     * Saves the in-memory filter. create reads this string back through toObject, so the two
     * formats must stay in step.
     */
    public void applyFilter() {
        Utils.log("Filter: " + filterDate.toString());
        appPreferences.setString("FILTER_DATE", filterDate.toString());
    }

    /**
     * Returns the live model object itself, so the caller's changes and this panel's listeners
     * affect the same instance.
     */
    public FilterDate getFilterDate() {
        return filterDate;
    }

    /**
     * Saves a fresh FilterDate but leaves filterDate and the widgets unchanged, so a later
     * applyFilter would save the old values again.
     */
    public void clearFilter() {
        appPreferences.setString("FILTER_DATE", (new FilterDate()).toString());
    }

    /**
     * When optional, shows the checkbox and syncs the end button's enabled state, opacity and
     * check mark with hourly_end_is_seted. When not optional, only hides the checkbox and leaves
     * the end button as it is. A null argument throws NullPointerException when it is unboxed.
     */
    public void setOptionalHourlyEnd(Boolean optional) {
        filterDate.setHourly_end_optional(optional);

        if(optional) {
            chkHourlyEnd.setVisibility(View.VISIBLE);

            if(filterDate.getHourly_end_is_seted()) {
                btnHourlyTimeEnd.setAlpha(1);
                btnHourlyTimeEnd.setEnabled(true);
                chkHourlyEnd.setChecked(true);
            } else {
                btnHourlyTimeEnd.setAlpha((float) 0.4);
                btnHourlyTimeEnd.setEnabled(false);
                chkHourlyEnd.setChecked(false);
            }
        } else {
            chkHourlyEnd.setVisibility(View.GONE);
        }
    }

    public void setEnableBtnHourly(Boolean state) {
        setEnableBtnById(R.id.btnHourly, state);
    }

    public void setEnableBtnDaily(Boolean state) {
        setEnableBtnById(R.id.btnDiary, state);
    }

    public void setEnableBtnMonthly(Boolean state) {
        setEnableBtnById(R.id.btnMonthly, state);
    }

    /**
     * Looks up the radio button inside opFilterType, enables or disables it, and gives it the
     * disabled text color or the normal color to match. A null state throws NullPointerException
     * when it is unboxed.
     */
    private void setEnableBtnById(int btnId, Boolean state) {
        RadioButton btn = opFilterType.findViewById(btnId);
        btn.setEnabled(state);

        if(!state) {
            btn.setTextColor(context.getResources().getColor(R.color.fleck_boton_disabled_text));
        } else {
            btn.setTextColor(context.getResources().getColor(R.color.fleck_boton_df_bg));
        }
    }

    /**
     * Disables all three start buttons and dims them to the same 0.4 opacity used for the hourly
     * end button; nothing in this class enables them again.
     */
    public void disabledStartTime() {
        btnHourlyTimeStart.setEnabled(false);
        btnDiaryTimeStart.setEnabled(false);
        btnMonthlyTimeStart.setEnabled(false);

        btnHourlyTimeStart.setAlpha((float)0.4);
        btnDiaryTimeStart.setAlpha((float)0.4);
        btnMonthlyTimeStart.setAlpha((float)0.4);
    }
}
