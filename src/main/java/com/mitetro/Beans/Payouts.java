package com.mitetro.Beans;

/**
 * One row of the payout list: a payout carrier the user can add, filled from the saved method
 * when there is one. Not parsed from JSON. image is a drawable resource, used when imageUrl and
 * name are empty; extra_data is the saved method's extra_data as Gson read it.
 */
public class Payouts {
    private String id;
    private String status;
    private String country;
    private String carrier;
    private String ptype;
    private String name;
    private String imageUrl;
    private int image;
    private boolean _default;
    private Object extra_data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public boolean is_default() {
        return _default;
    }

    public void set_default(boolean _default) {
        this._default = _default;
    }

    public Object getExtra_data() {
        return extra_data;
    }

    public void setExtra_data(Object extra_data) {
        this.extra_data = extra_data;
    }
}
