/*
 * Holds one garage listing with its address, coordinates, three price strings (hourly, daily,
 * monthly), per-period enable flags, images and reservation limits, and turns those flags and
 * prices into a display price. It can be filled field by field through setters, or built in one
 * step from a GaragesDetails, which copies most values and flattens the wishlist flag and the
 * owner. getPriceTypeByFilterType picks a period from a filter string, and getPreferredPriceValue
 * and getPreferredPriceType both call it, so the amount and its label describe the same period.
 * The enable flags must be non-null before these three methods run, because their tests unbox
 * them.
 */
package com.mitetro.Beans;

import android.content.Context;

import com.mitetro.R;

public class GaragesAllDetails {

    private String id = "";
    private String country = "";
    private String state = "";
    private String city = "";
    private String address = "";
    private String street = "";
    private String building = "";
    private String zip = "";
    private String description = "";
    private String latitude = "";
    private String longitude = "";
    private Boolean require_confirmation;
    /**
     * Prices are kept as strings; isFree parses them with Double.parseDouble, so with the
     * empty-string defaults it throws NumberFormatException until real numbers are set.
     */
    private String price = "";
    private String price_daily = "";
    private String price_monthly = "";
    /**
     * A string rather than a boolean; the GaragesDetails constructor stores "1" or "0", while the
     * no-argument constructor leaves it empty.
     */
    private String in_wishlist = "";
    /**
     * Passed to Money by getPreferredPriceValue; neither constructor sets it, so it stays null
     * until setCurrency is called.
     */
    private String currency;
    private String[] vehicle_types = null;
    private String status = "";
    private ImagesGarages[] images = null;
    private String timezone;
    private float rating;
    /**
     * The copy constructor does not fill cal_av or res_av, so both are false unless set.
     */
    private boolean cal_av;
    private boolean res_av;
    private String type;
    private int count_rating = 0;
    private int min_reserv = 0;
    private int max_reserv = 0;
    private String restrictions;
    private Object extra_data;
    /**
     * Only the owner's id, taken from the AccountInfo of the source GaragesDetails.
     */
    private String owner;
    private int numspaces;
    /**
     * Boxed flags that start null with the no-argument constructor. getPriceTypeByFilterType
     * unboxes them in its if-tests, so a null flag that the chain reaches throws
     * NullPointerException. The copy constructor sets all three from primitive booleans.
     */
    private Boolean enabled_hourly;
    private Boolean enabled_daily;
    private Boolean enabled_monthly;

    public GaragesAllDetails(){

    }

    /**
     * Copies a GaragesDetails field by field. The source's owner must be non-null, since only its
     * getId() is kept. vehicle_types and images end up as the same array objects as the source's,
     * so element changes show in both. The source's comments, subspaces and price_wofee values are
     * not carried over, and currency, cal_av and res_av keep their defaults.
     */
    public GaragesAllDetails(GaragesDetails garage){
        this.id = garage.getId();
        this.country = garage.getCountry();
        this.state = garage.getState();
        this.city = garage.getCity();
        this.address = garage.getAddress();
        this.street = garage.getStreet();
        this.building = garage.getBuilding();
        this.zip = garage.getZip();
        this.description = garage.getDescription();
        this.latitude = garage.getLatitude();
        this.longitude = garage.getLongitude();
        this.require_confirmation = garage.getRequire_confirmation();
        this.enabled_hourly = garage.isEnabled_hourly();
        this.enabled_daily = garage.isEnabled_daily();
        this.enabled_monthly = garage.isEnabled_monthly();
        this.price = garage.getPrice();
        this.price_daily = garage.getPrice_daily();
        this.price_monthly = garage.getPrice_monthly();
        // Example: a source whose isIn_wishlist() is true gives "1"; false gives "0".
        this.in_wishlist = garage.isIn_wishlist() ? "1" : "0";
        this.vehicle_types = garage.getVehicle_types();
        this.status = garage.getStatus();
        this.images = garage.getImages();
        this.count_rating = garage.getCount_rating();
        this.min_reserv = garage.getMin_reserv();
        this.max_reserv = garage.getMax_reserv();
        this.owner = garage.getOwner().getId();
        this.numspaces = garage.getNumspaces();
        this.extra_data = garage.getExtra_data();
        this.restrictions = garage.getRestrictions();
        this.timezone = garage.getTimezone();
        this.rating = garage.getRating();
        this.type = garage.getType();
    }

    public String getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public int getMin_reserv() {
        return min_reserv;
    }

    public void setMin_reserv(int min_reserv) {
        this.min_reserv = min_reserv;
    }

    public int getMax_reserv() {
        return max_reserv;
    }

    public void setMax_reserv(int max_reserv) {
        this.max_reserv = max_reserv;
    }

    public Object getExtra_data() {
        return extra_data;
    }

    public void setExtra_data(Object extra_data) {
        this.extra_data = extra_data;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getCount_rating() {
        return count_rating;
    }

    public void setCount_rating(int count_rating) {
        this.count_rating = count_rating;
    }

    public void setId(String data) {
        id = data;
    }
    public String getId() {
        return id;
    }


    public void setCountry(String data) {
        country = data;
    }
    public String getCountry() {
        return country;
    }


    public void setState(String data) {
        state = data;
    }
    public String getState() {
        return state;
    }


    public void setCity(String data) {
        city = data;
    }
    public String getCity() {
        return city;
    }


    public void setAddress(String data) {
        address = data;
    }
    public String getAddress() {
        return address;
    }


    public void setStreet(String data) {
        street = data;
    }
    public String getStreet() {
        return street;
    }


    public void setBuilding(String data) {
        building = data;
    }
    public String getBuilding() {
        return building;
    }


    public void setDescription(String data) {
        description = data;
    }
    public String getDescription() {
        return description;
    }


    public void setLatitude(String data) {
        latitude = data;
    }
    public String getLatitude() {
        return latitude;
    }


    public void setLongitude(String data) {
        longitude = data;
    }
    public String getLongitude() {
        return longitude;
    }


    public void setRequire_confirmation(Boolean data) {
        require_confirmation = data;
    }
    public Boolean getRequire_confirmation() {
        return require_confirmation;
    }


    public void setPrice(String data) {
        price = data;
    }
    public String getPrice() {
        return price;
    }

    public String getPrice_daily() {
        return price_daily;
    }

    public void setPrice_daily(String price_daily) {
        this.price_daily = price_daily;
    }

    public String getPrice_monthly() {
        return price_monthly;
    }

    public void setPrice_monthly(String price_monthly) {
        this.price_monthly = price_monthly;
    }

    public void setVehicle_types(String[] data) {
        vehicle_types = data;
    }
    public String[] getVehicle_types() {
        return vehicle_types;
    }


    public void setIn_wishlist(String data) {
        in_wishlist = data;
    }
    public String getIn_wishlist() {
        return in_wishlist;
    }


    public String getStatus() {
        return status;
    }
    public void setStatus(String data) {
        status = data;
    }


    public void setImages(ImagesGarages[] data) {
        images = data;
    }
    public ImagesGarages[] getImages() {
        return images;
    }


    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public boolean isCal_av() {
        return cal_av;
    }

    public void setCal_av(boolean cal_av) {
        this.cal_av = cal_av;
    }

    public boolean isRes_av() {
        return res_av;
    }

    public void setRes_av(boolean res_av) {
        this.res_av = res_av;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNumspaces() {
        return numspaces;
    }

    public void setNumspaces(int numspaces) {
        this.numspaces = numspaces;
    }

    public Boolean getEnabled_hourly() {
        return enabled_hourly;
    }

    public void setEnabled_hourly(Boolean enabled_hourly) {
        this.enabled_hourly = enabled_hourly;
    }

    public Boolean getEnabled_daily() {
        return enabled_daily;
    }

    public void setEnabled_daily(Boolean enabled_daily) {
        this.enabled_daily = enabled_daily;
    }

    public Boolean getEnabled_monthly() {
        return enabled_monthly;
    }

    public void setEnabled_monthly(Boolean enabled_monthly) {
        this.enabled_monthly = enabled_monthly;
    }

    /**
     * Returns "HOURLY", "DAILY", "MONTHLY" or "" for the first enabled period, in a preference
     * order set by the filter: the requested period first, then the fallbacks. An unrecognized
     * filter string is handled like "FILTER_DATE_HOURLY" because default shares that case. A null
     * filterType throws NullPointerException from the string switch.
     */
    public String getPriceTypeByFilterType(String filterType){
        String sType = "";
        switch (filterType) {
            case "FILTER_DATE_HOURLY":
            default:
                if (getEnabled_hourly()) sType = "HOURLY";
                else if (getEnabled_daily()) sType = "DAILY";
                else if (getEnabled_monthly()) sType = "MONTHLY";
                break;

            // Example: filter "FILTER_DATE_DIARY" with daily disabled and hourly enabled yields
            // "HOURLY"; with no flag enabled, every case yields "".
            case "FILTER_DATE_DIARY":
                if (getEnabled_daily()) sType = "DAILY";
                else if (getEnabled_hourly()) sType = "HOURLY";
                else if (getEnabled_monthly()) sType = "MONTHLY";
                break;

            case "FILTER_DATE_MONTHLY":
                // Falls back to daily and then to hourly when monthly is disabled.
                if (getEnabled_monthly()) sType = "MONTHLY";
                else if (getEnabled_daily()) sType = "DAILY";
                else if (getEnabled_hourly()) sType = "HOURLY";
                break;
        }
        return sType;
    }
    /**
     * Wraps the chosen period's price string and the currency in a Money and returns its formatted
     * value. The "" result from getPriceTypeByFilterType lands in default, so a listing with no
     * enabled period shows the hourly price. Example: filter "FILTER_DATE_MONTHLY" with only daily
     * enabled formats price_daily. The "%s" format turns a null formatted value into the text
     * "null".
     */
    public String getPreferredPriceValue(String filterType){
        Money mPrice;
        switch (getPriceTypeByFilterType(filterType)){
            case "DAILY":
                mPrice = new Money(getCurrency(),getPrice_daily());
                break;
            case "MONTHLY":
                mPrice = new Money(getCurrency(),getPrice_monthly());
                break;
            case "HOURLY":
            default:
                mPrice = new Money(getCurrency(),getPrice());
                break;
        }
        return String.format("%s", mPrice.getFormattedValue());
    }
    /**
     * Returns the localized abbreviation for the period chosen by getPriceTypeByFilterType. It
     * uses the same fallback to hourly for "", so for the same filter and flags the label matches
     * the amount from getPreferredPriceValue.
     */
    public String getPreferredPriceType(String filterType, Context context){
        String sType;
        switch (getPriceTypeByFilterType(filterType)){
            case "DAILY":
                sType = context.getString(R.string.price_daily_abb);
                break;
            case "MONTHLY":
                sType = context.getString(R.string.price_monthly_abb);
                break;
            case "HOURLY":
            default:
                sType = context.getString(R.string.price_hourly_abb);
                break;
        }
        return sType;
    }

    /**
     * True only when all three prices parse to zero or less. The && chain stops at the first
     * positive price, so for price "2.5" the daily and monthly strings are never parsed; with "0",
     * "0" and "-1" all three are parsed and the result is true. An empty or non-numeric string
     * that is reached throws NumberFormatException, and a null one throws NullPointerException.
     */
    public boolean isFree(){
        return Double.parseDouble(getPrice()) <= 0 && Double.parseDouble(getPrice_daily()) <= 0 && Double.parseDouble(getPrice_monthly()) <= 0;
    }


    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
