package com.mitetro.Beans;

/**
 * One image in three sizes, as URLs (or local uri strings for images not yet uploaded).
 */
public class ImagesGarages {
    private String small;
    private String mid;
    private String large;

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }
}
