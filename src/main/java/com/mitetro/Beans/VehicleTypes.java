/*
 * Builds a fixed catalogue of six vehicle types, each with a code, an icon drawable and a
 * localized label, and answers lookups by code. All three lookups scan the list in order and stop
 * at the first exact, case-sensitive code match.
 */
package com.mitetro.Beans;

import android.content.Context;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleTypes {
    private List<VehicleType> values;

    public VehicleTypes() {
        values = new ArrayList<VehicleType>();

        // Labels are resolved once, here, through the context from ApplicationFleck.context(), so
        // they reflect the locale in effect when the object is constructed.
        final Context context = ApplicationFleck.context();

        values.add(new VehicleType("XSMALL", R.drawable.ic_car_xsmall_active, context.getString(R.string.xsmall_text)));
        values.add(new VehicleType("SMALL", R.drawable.ic_car_small_active, context.getString(R.string.small_text)));
        values.add(new VehicleType("MEDIUM", R.drawable.ic_car_medium_active, context.getString(R.string.medium_text)));
        values.add(new VehicleType("LARGE", R.drawable.ic_car_large_active, context.getString(R.string.large_text)));
        values.add(new VehicleType("XLARGE", R.drawable.ic_car_xlarge_active, context.getString(R.string.xlarge_text)));
        values.add(new VehicleType("RV", R.drawable.ic_car_rv_active, context.getString(R.string.rv_text)));
    }

    public List<VehicleType> getValues() {
        return values;
    }

    public void setValues(List<VehicleType> values) {
        this.values = values;
    }

    /**
     * Returns the list position of code, or -1 when no entry matches; for example "MEDIUM" gives
     * 2, and "medium" gives -1 because the match is case-sensitive.
     */
    public int getValuesIndex(String code) {
        int pos = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getCode().equals(code)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * code must match an entry, and the result is that entry's getName(); with no match pos stays
     * -1 and values.get(-1) throws IndexOutOfBoundsException.
     */
    public String getValuesDescription(String code) {
        int pos = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getCode().equals(code)) {
                pos = i;
                break;
            }
        }
        return values.get(pos).getName();
    }

    /**
     * Has the same precondition as getValuesDescription and returns the image id stored with the
     * matched entry, e.g. the one given for "RV".
     */
    public int getValuesIcon(String code) {
        int pos = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getCode().equals(code)) {
                pos = i;
                break;
            }
        }
        return values.get(pos).getImage();
    }
}
