/*
 * Describes one map marker for a garage: title, detail text, image, rating, coordinates, distance,
 * restrictions and timezone, plus the same hourly, daily and monthly price selection that
 * GaragesAllDetails offers. The no-argument constructor gives every field a non-null value, so the
 * price methods work on a fresh instance. Prices here are Doubles and become strings only when
 * handed to Money. getPreferredPriceValue and getPreferredPriceType both route through
 * getPriceTypeByFilterType, so the amount and the label describe the same period.
 */
package com.mitetro.Beans;

import android.content.Context;

import com.mitetro.R;

public class MarkerItems {

    private String Id;
    private String Title, Detail;
    private Boolean EnabledHourly, EnabledDaily, EnabledMonthly;
    private Double Price, PriceDaily, PriceMonthly;
    /**
     * Starts as an empty string and is passed to Money as-is.
     */
    private String Currency;
    private String priceType;
    private String Image;
    private String Rating;
    private String latitude;
    private String longitude;
    private Double distance;
    private String restrictions;
    private String timezone;
    /**
     * Defaults to true; no method in this class reads it.
     */
    private Boolean leasable;
    /**
     * All flags start false, so on a fresh marker getPriceTypeByFilterType returns "" and
     * getPreferredPriceValue falls back to the hourly price 0.0. Rating and coordinates are
     * strings such as "0" and "0.0", not numbers.
     */
    public MarkerItems(){
        this.Id = "";
        this.Title = "";
        this.Detail = "";
        this.EnabledHourly = false;
        this.EnabledDaily = false;
        this.EnabledMonthly = false;
        this.Price = 0.0;
        this.PriceDaily = 0.0;
        this.PriceMonthly = 0.0;
        this.Currency = "";
        // Defaults to the filter string that getPriceTypeByFilterType treats as hourly.
        this.priceType = "FILTER_DATE_HOURLY";
        this.Image = "";
        this.Rating = "0";
        this.latitude = "0.0";
        this.longitude = "0.0";
        this.distance = 0.0;
        this.restrictions= "";
        this.timezone = "";
        this.leasable = true;
    }

    public  String getId() {
        return this.Id;
    }
    public void setId(String id) {
        this.Id = id;
    }

    public  String getTitle() {
        return this.Title;
    }
    public void setTitle(String title) {
        this.Title = title;
    }

    public  String getDetail() {
        return this.Detail;
    }
    public void setDetail(String detail) {
        this.Detail = detail;
    }

    public  Double getPrice() {
        return this.Price;
    }
    public void setPrice(Double price) {
        this.Price = price;
    }

    public  Double getPriceDaily() {
        return this.PriceDaily;
    }
    public void setPriceDaily(Double priceDaily) {
        this.PriceDaily = priceDaily;
    }

    public  Double getPriceMonthly() {
        return this.PriceMonthly;
    }
    public void setPriceMonthly(Double priceMonthly) {
        this.PriceMonthly = priceMonthly;
    }

    public  String getPriceType() {
        return this.priceType;
    }
    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public  String getImage() {
        return this.Image;
    }
    public void setImage(String image) {
        this.Image = image;
    }

    public  String getRating() {
        return this.Rating;
    }
    public void setRating(String rating) {
        this.Rating = rating;
    }

    public  String getLatitude() {
        return this.latitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public  String getLongitude() {
        return this.longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public  Double getDistance() {
        return this.distance;
    }
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public  String getRestrictions() {
        return this.restrictions;
    }
    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public  String getTimezone() {
        return this.timezone;
    }
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public  Boolean getLeasable() {
        return this.leasable;
    }
    public void setLeasable(Boolean leasable) {
        this.leasable = leasable;
    }

    public Boolean getEnabledHourly() {
        return EnabledHourly;
    }

    public void setEnabledHourly(Boolean enabledHourly) {
        EnabledHourly = enabledHourly;
    }

    public Boolean getEnabledDaily() {
        return EnabledDaily;
    }

    public void setEnabledDaily(Boolean enabledDaily) {
        EnabledDaily = enabledDaily;
    }

    public Boolean getEnabledMonthly() {
        return EnabledMonthly;
    }

    public void setEnabledMonthly(Boolean enabledMonthly) {
        EnabledMonthly = enabledMonthly;
    }

    /**
     * Uses the same preference order as GaragesAllDetails: the filter's own period first, then the
     * fallbacks, and "" when no flag is enabled. If a flag was set to null through its setter, the
     * unboxing in these tests throws NullPointerException once that test is reached.
     */
    public String getPriceTypeByFilterType(String filterType){
        String sType = "";
        switch (filterType) {
            case "FILTER_DATE_HOURLY":
            default:
                if (getEnabledHourly()) sType = "HOURLY";
                else if (getEnabledDaily()) sType = "DAILY";
                else if (getEnabledMonthly()) sType = "MONTHLY";
                break;

            case "FILTER_DATE_DIARY":
                if (getEnabledDaily()) sType = "DAILY";
                else if (getEnabledHourly()) sType = "HOURLY";
                else if (getEnabledMonthly()) sType = "MONTHLY";
                break;

            case "FILTER_DATE_MONTHLY":
                if (getEnabledMonthly()) sType = "MONTHLY";
                else if (getEnabledDaily()) sType = "DAILY";
                else if (getEnabledHourly()) sType = "HOURLY";
                break;
        }
        return sType;
    }
    public String getPreferredPriceValue(String filterType){
        Money mPrice;
        switch (getPriceTypeByFilterType(filterType)){
            case "DAILY":
                // Double.toString gives Money strings such as "12.5" or "3.0"; a null price here
                // throws NullPointerException.
                mPrice = new Money(getCurrency(),getPriceDaily().toString());
                break;
            case "MONTHLY":
                mPrice = new Money(getCurrency(),getPriceMonthly().toString());
                break;
            case "HOURLY":
            default:
                mPrice = new Money(getCurrency(),getPrice().toString());
                break;
        }
        return String.format("%s", mPrice.getFormattedValue());
    }
    /**
     * Picks the resource for the same period that getPreferredPriceValue uses, with "" falling
     * back to the hourly label.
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
     * Compares the unboxed Doubles directly, so unlike GaragesAllDetails nothing is parsed. With
     * the constructor's 0.0 defaults it returns true; setting the price to 1.0 makes it false
     * without reading the other two.
     */
    public boolean isFree(){
        return getPrice() <= 0 && getPriceDaily() <= 0 && getPriceMonthly() <= 0;
    }

    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String currency) {
        Currency = currency;
    }
}
