package com.mitetro.Beans;

/**
 * Short garage record for list rows (my listings, wish list). A class of its own rather than
 * GaragesAllDetails: that one types restrictions as a String, while a raw garage carries it as an
 * object. The enabled flags are primitives, so an absent flag reads false.
 */
public class GaragesSimple {
    private String id;
    private String address;
    private String description;
    private String status;
    private String status_detail;
    private String price;
    private String price_daily;
    private String price_monthly;
    private boolean enabled_hourly;
    private boolean enabled_daily;
    private boolean enabled_monthly;
    private ImagesGarages[] images;
    private float rating;

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_detail() {
        return status_detail;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_daily() {
        return price_daily;
    }

    public String getPrice_monthly() {
        return price_monthly;
    }

    public boolean getEnabled_hourly() {
        return enabled_hourly;
    }

    public boolean getEnabled_daily() {
        return enabled_daily;
    }

    public boolean getEnabled_monthly() {
        return enabled_monthly;
    }

    public ImagesGarages[] getImages() {
        return images;
    }

    public float getRating() {
        return rating;
    }
}
