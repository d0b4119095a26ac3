package com.mitetro.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.mitetro.Beans.CountriesStates;

import java.util.List;

/**
 * Spinner adapter listing countries or states, one text row each.
 */
public class CountriesStatesSpinnerAdapter extends ArrayAdapter<CountriesStates> {

    public CountriesStatesSpinnerAdapter(Context context, List<CountriesStates> values) {
        super(context, android.R.layout.simple_spinner_item, values);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
