/*
 * Maps a JSON reply with keys _data and _message onto typed fields through Gson's @SerializedName.
 * This lets the Java names be camelCase while the JSON keeps snake_case. The outer class holds the
 * message and one DataEntity. DataEntity carries a record with garage, vehicle, renter and
 * garage-owner ids, location, start and end times, prices, tax, discount and status fields. Most
 * values stay as Strings exactly as they arrive, so money and times must be parsed by the caller.
 * Five fields are typed Object and one is a primitive boolean.
 */
package com.mitetro.Beans;

import com.google.gson.annotations.SerializedName;

public class PaymentRequest {

    /**
     * A single object, not an array as in the PaymentDeposits holders. Renaming the Java field
     * keeps mapping intact because the JSON key comes from the annotation; changing the annotation
     * value stops the key from being read.
     */
    @SerializedName("_data")
    private DataEntity data;
    /**
     * Same rule: the JSON key "_message" is fixed by the annotation, independent of the field
     * name.
     */
    @SerializedName("_message")
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * Static nested, so it can be instantiated without an outer PaymentRequest.
     */
    public static class DataEntity {
        /**
         * Typed Object, so Gson fills it with whatever the JSON holds: null, a String, a Double
         * for any number, a Boolean, or a map or list for nested JSON. Callers must check the
         * runtime type before casting.
         */
        @SerializedName("canceled")
        private Object canceled;
        @SerializedName("budget")
        private String budget;
        @SerializedName("garage_owner")
        private String garageOwner;
        /**
         * Also Object and read with the same runtime-type checks as canceled, as are chargeAfter,
         * rejected and promocode.
         */
        @SerializedName("extended_from")
        private Object extendedFrom;
        @SerializedName("charge_after")
        private Object chargeAfter;
        @SerializedName("garage")
        private String garage;
        @SerializedName("vehicle")
        private String vehicle;
        @SerializedName("rtype")
        private String rtype;
        @SerializedName("state")
        private String state;
        @SerializedName("city")
        private String city;
        @SerializedName("currency")
        private String currency;
        @SerializedName("id")
        private String id;
        /**
         * Kept as a single String even if it describes several parts; any structure inside it is
         * the caller's to parse.
         */
        @SerializedName("tax_detail")
        private String taxDetail;
        @SerializedName("accepted")
        private String accepted;
        @SerializedName("price_wotax")
        private String priceWotax;
        @SerializedName("created")
        private String created;
        @SerializedName("rejected")
        private Object rejected;
        @SerializedName("promocode")
        private Object promocode;
        @SerializedName("status")
        private String status;
        @SerializedName("price_perhour")
        private String pricePerhour;
        @SerializedName("renter")
        private String renter;
        /**
         * Primitive, so it reads false when the key is absent or never set, and missing cannot be
         * told apart from false. When the JSON value is null, Gson skips primitive fields, which
         * also leaves false.
         */
        @SerializedName("extended")
        private boolean extended;
        @SerializedName("status_detail")
        private String statusDetail;
        @SerializedName("country")
        private String country;
        /**
         * Discount, tax, budget and the price fields are all Strings; compare or add them only
         * after parsing to a number.
         */
        @SerializedName("discount")
        private String discount;
        @SerializedName("modified")
        private String modified;
        /**
         * Kept as a String: a JSON number here is read into its text, so 12.5 arrives as "12.5".
         * Arithmetic therefore needs a parse such as new BigDecimal(getPrice()).
         */
        @SerializedName("price")
        private String price;
        @SerializedName("tax")
        private String tax;
        /**
         * Start and end times are text; nothing here checks their format or that end comes after
         * start.
         */
        @SerializedName("end_time")
        private String endTime;
        @SerializedName("start_time")
        private String startTime;

        public void setCanceled(Object canceled) {
            this.canceled = canceled;
        }

        public void setBudget(String budget) {
            this.budget = budget;
        }

        public void setGarageOwner(String garageOwner) {
            this.garageOwner = garageOwner;
        }

        public void setExtendedFrom(Object extendedFrom) {
            this.extendedFrom = extendedFrom;
        }

        public void setChargeAfter(Object chargeAfter) {
            this.chargeAfter = chargeAfter;
        }

        public void setGarage(String garage) {
            this.garage = garage;
        }

        public void setVehicle(String vehicle) {
            this.vehicle = vehicle;
        }

        public void setRtype(String rtype) {
            this.rtype = rtype;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTaxDetail(String taxDetail) {
            this.taxDetail = taxDetail;
        }

        public void setAccepted(String accepted) {
            this.accepted = accepted;
        }

        public void setPriceWotax(String priceWotax) {
            this.priceWotax = priceWotax;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setRejected(Object rejected) {
            this.rejected = rejected;
        }

        public void setPromocode(Object promocode) {
            this.promocode = promocode;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setPricePerhour(String pricePerhour) {
            this.pricePerhour = pricePerhour;
        }

        public void setRenter(String renter) {
            this.renter = renter;
        }

        public void setExtended(boolean extended) {
            this.extended = extended;
        }

        public void setStatusDetail(String statusDetail) {
            this.statusDetail = statusDetail;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setTax(String tax) {
            this.tax = tax;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public Object getCanceled() {
            return canceled;
        }

        public String getBudget() {
            return budget;
        }

        public String getGarageOwner() {
            return garageOwner;
        }

        public Object getExtendedFrom() {
            return extendedFrom;
        }

        public Object getChargeAfter() {
            return chargeAfter;
        }

        public String getGarage() {
            return garage;
        }

        public String getVehicle() {
            return vehicle;
        }

        public String getRtype() {
            return rtype;
        }

        public String getState() {
            return state;
        }

        public String getCity() {
            return city;
        }

        public String getCurrency() {
            return currency;
        }

        public String getId() {
            return id;
        }

        public String getTaxDetail() {
            return taxDetail;
        }

        public String getAccepted() {
            return accepted;
        }

        public String getPriceWotax() {
            return priceWotax;
        }

        public String getCreated() {
            return created;
        }

        public Object getRejected() {
            return rejected;
        }

        public Object getPromocode() {
            return promocode;
        }

        public String getStatus() {
            return status;
        }

        public String getPricePerhour() {
            return pricePerhour;
        }

        public String getRenter() {
            return renter;
        }

        /**
         * Returns the primitive field, so unlike the Object getters it never yields null.
         */
        public boolean getExtended() {
            return extended;
        }

        public String getStatusDetail() {
            return statusDetail;
        }

        public String getCountry() {
            return country;
        }

        public String getDiscount() {
            return discount;
        }

        public String getModified() {
            return modified;
        }

        public String getPrice() {
            return price;
        }

        public String getTax() {
            return tax;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getStartTime() {
            return startTime;
        }
    }
}
