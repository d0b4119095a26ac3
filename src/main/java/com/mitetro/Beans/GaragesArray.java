/*
 * Wraps an array of GaragesSimple entries, stored and returned as the same array object.
 */
package com.mitetro.Beans;

public class GaragesArray {

    private GaragesSimple[] garages;

    public GaragesSimple[] getGarages() {
        return garages;
    }

    public void setGarages(GaragesSimple[] garages) {
        this.garages = garages;
    }
}
