package com.mitetro.Beans;

import java.util.List;

/**
 * The stored amenity catalogue (Amenity rows, by name), with lookups by amenity code. Like
 * VehicleTypes, but read from the local database when constructed.
 */
public class Amenities {
    private List<Amenity> values;

    public Amenities() {
        values = Amenity.getAll();
    }

    public List<Amenity> getValues() {
        return values;
    }

    /**
     * Returns -1 when no amenity has this code.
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
     * The amenity's name, or "" when the code is unknown.
     */
    public String getValuesDescription(String code) {
        int pos = getValuesIndex(code);
        return pos < 0 ? "" : values.get(pos).getName();
    }

    /**
     * The amenity's image URL, or "" when the code is unknown.
     */
    public String getValuesIcon(String code) {
        int pos = getValuesIndex(code);
        return pos < 0 ? "" : values.get(pos).getImage();
    }
}
