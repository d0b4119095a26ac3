package com.mitetro.Beans;

/**
 * One special price of a garage: the price ("CUR:VALUE", e.g. "USD:12") applies from start to end
 * ("dd/MM/yyyy HH:mm:ss") while enabled.
 */
public class ItemListingCustomPrice {
    private int id;
    private String start;
    private String end;
    private String price;
    private boolean enabled;

    public int getId() {
        return id;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getPrice() {
        return price;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
