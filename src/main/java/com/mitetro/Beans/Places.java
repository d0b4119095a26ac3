/*
 * Holds a description and a place id for one place entry; the constructor sets both, and the
 * setters replace them one at a time.
 */
package com.mitetro.Beans;

public class Places {

    private String description;
    /**
     * The field keeps the snake_case name, while the constructor parameter and accessors use
     * placeId.
     */
    private String place_id;

    public Places(String description, String placeId) {
        this.description = description;
        this.place_id = placeId;
    }

    public void setDescription(String data) {
        this.description = data;
    }

    public String getDescription() {
        return this.description;
    }

    public void setPlaceId(String data) {
        this.place_id = data;
    }

    public String getPlaceId() {
        return this.place_id;
    }
}
