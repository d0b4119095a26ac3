/*
 * Holds the full description of one garage: address, coordinates, hourly, daily and monthly
 * prices, prices without fee, enable flags, owner account, images, comments and sub-spaces. Each
 * field has a plain getter and setter, and nothing here computes a value. GaragesAllDetails copies
 * most fields out of it in its constructor, turning in_wishlist into "1" or "0" and the owner into
 * its id. Array fields start null and are stored and returned as the same array objects.
 */
package com.mitetro.Beans;

public class GaragesDetails {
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
    /**
     * Boxed, so it can be null; it is copied as-is into GaragesAllDetails.
     */
    private Boolean require_confirmation;
    private String price = "";
    private String price_daily = "";
    private String price_monthly = "";
    /**
     * Primitive, so never null; isIn_wishlist and getIn_wishlist both return this same field.
     */
    private boolean in_wishlist = false;
    /**
     * Not copied by the GaragesAllDetails constructor.
     */
    private String currency;
    private String[] vehicle_types = null;//Array
    private String status = "";
    private ImagesGarages[] images = null;//Array
    private String timezone;
    private float rating;
    /**
     * Entries of the inner CommentData type; GaragesAllDetails has no matching field, so they are
     * dropped in that copy.
     */
    private CommentData[] comments;//Array
    private String type;
    private int count_rating = 0;
    private int min_reserv = 0;
    private int max_reserv = 0;
    private String restrictions;
    private Object extra_data;
    /**
     * The GaragesAllDetails constructor calls getOwner().getId(), so this must be set before that
     * copy.
     */
    private AccountInfo owner;
    /**
     * Defaults to 1 rather than 0 when not set.
     */
    private int numspaces=1;
    /**
     * Primitive flags that default to false; GaragesAllDetails boxes them into its Boolean fields,
     * so a copy never carries null flags.
     */
    private boolean enabled_hourly=false;
    private boolean enabled_daily=false;
    private boolean enabled_monthly=false;
    /**
     * Per-period price strings that default to empty; GaragesAllDetails does not copy them.
     */
    private String price_wofee_hourly="";
    private String price_wofee_daily="";
    private String price_wofee_monthly="";
    /**
     * Nested listings already in GaragesAllDetails form; null when none were set.
     */
    private GaragesAllDetails[] subspaces=null;

    public boolean isIn_wishlist() {
        return in_wishlist;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public AccountInfo getOwner() {
        return owner;
    }

    public void setOwner(AccountInfo owner) {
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


    public void setIn_wishlist(boolean data) {
        in_wishlist = data;
    }
    public boolean getIn_wishlist() {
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

    public CommentData[] getComments() {
        return comments;
    }

    public void setComments(CommentData[] comments) {
        this.comments = comments;
    }

    public int getNumspaces() {
        return numspaces;
    }

    public void setNumspaces(int numspaces) {
        this.numspaces = numspaces;
    }

    /**
     * Read by the GaragesAllDetails constructor, together with the daily and monthly counterparts
     * below.
     */
    public boolean isEnabled_hourly() {
        return enabled_hourly;
    }

    public void setEnabled_hourly(boolean enabled_hourly) {
        this.enabled_hourly = enabled_hourly;
    }

    public boolean isEnabled_daily() {
        return enabled_daily;
    }

    public void setEnabled_daily(boolean enabled_daily) {
        this.enabled_daily = enabled_daily;
    }

    public boolean isEnabled_monthly() {
        return enabled_monthly;
    }

    public void setEnabled_monthly(boolean enabled_monthly) {
        this.enabled_monthly = enabled_monthly;
    }

    public String getPrice_wofee_hourly() {
        return price_wofee_hourly;
    }

    public void setPrice_wofee_hourly(String price_wofee_hourly) {
        this.price_wofee_hourly = price_wofee_hourly;
    }

    public String getPrice_wofee_daily() {
        return price_wofee_daily;
    }

    public void setPrice_wofee_daily(String price_wofee_daily) {
        this.price_wofee_daily = price_wofee_daily;
    }

    public String getPrice_wofee_monthly() {
        return price_wofee_monthly;
    }

    public void setPrice_wofee_monthly(String price_wofee_monthly) {
        this.price_wofee_monthly = price_wofee_monthly;
    }

    public GaragesAllDetails[] getSubspaces() {
        return subspaces;
    }

    public void setSubspaces(GaragesAllDetails[] subspaces) {
        this.subspaces = subspaces;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing GaragesDetails instance. It
     * holds a comment's sender, receiver, text, rating and created and modified strings, kept
     * exactly as set.
     */
    public class CommentData {
        private String id;
        private String sender;
        private String text;
        private String receiver;
        private String created;
        private String garage;
        private String sender_name;
        /**
         * A whole-number rating, unlike the float rating of the garage itself.
         */
        private int rating;
        private String modified;

        public void setId(String id) {
            this.id = id;
        }
        public void setSender(String sender) {
            this.sender = sender;
        }
        public void setText(String text) {
            this.text = text;
        }
        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }
        public void setCreated(String created) {
            this.created = created;
        }
        public void setGarage(String garage) {
            this.garage = garage;
        }
        public void setSender_name(String sender_name) {
            this.sender_name = sender_name;
        }
        public void setRating(int rating) {
            this.rating = rating;
        }
        public void setModified(String modified) {
            this.modified = modified;
        }
        public String getId() {
            return id;
        }
        public String getSender() {
            return sender;
        }
        public String getText() {
            return text;
        }
        public String getReceiver() {
            return receiver;
        }
        public String getCreated() {
            return created;
        }
        public String getGarage() {
            return garage;
        }
        public String getSender_name() {
            return sender_name;
        }
        public int getRating() {
            return rating;
        }
        public String getModified() {
            return modified;
        }
    }

}
