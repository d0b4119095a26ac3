/*
 * Describes one garage listing. It holds location parts, coordinates, description, price, rating
 * and rating count, restrictions, timezone, status, accepted vehicle types, images, an owner and
 * an untyped extra-data value. The constructor gives most string fields an empty-string default,
 * so those getters return "" rather than null until set, while a few fields stay null. There is no
 * logic beyond storing and returning values.
 */
package com.mitetro.Beans;

public class Garages {
    private String id;
    private String country;
    private String state;
    private String city;
    private String address;
    private String street;
    private String building;
    private String zipaddr;
    private String description;
    /**
     * Coordinates are kept as strings and start empty, so any numeric use must parse them and
     * handle "".
     */
    private String latitude;
    private String longitude;
    /**
     * A boxed Boolean with no default, so it can be null as well as true or false.
     */
    private Boolean require_confirmation;
    /**
     * rating is a float and count_rating an int; both start at zero.
     */
    private float rating;
    private String restrictions;
    private String timezone;
    /**
     * price is also a string, empty until set.
     */
    private String price;
    private String in_wishlist;
    /**
     * Both arrays are set to null in the constructor, so callers must check for null before
     * iterating over vehicle types or images.
     */
    private String[] vehicle_types;
    private String status;
    private ImagesGarages[] images;
    /**
     * Declared as Object, so any structure can be held here; callers must check its type and cast
     * it themselves.
     */
    private Object extra_data;
    private String owner;
    private int count_rating;

    /**
     * Fields not touched here keep their Java defaults: require_confirmation, restrictions,
     * timezone, owner and extra_data stay null, and rating stays 0.0f.
     */
    public Garages() {
        super();
        id = "";
        country = "";
        state = "";
        city = "";
        address = "";
        street = "";
        building = "";
        zipaddr = "";
        description = "";
        latitude = "";
        longitude = "";
        price = "";
        in_wishlist = "";
        vehicle_types = null;
        status = "";
        images = null;
        count_rating = 0;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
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

    public void setZipaddr(String data) {
        zipaddr = data;
    }

    public String getZipaddr() {
        return zipaddr;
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

    public void setVehicle_types(String[] data) {
        vehicle_types = data;
    }

    /**
     * Returns the stored array itself, which is null until setVehicle_types is called.
     */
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

    /**
     * Returns the stored array itself, which is null until setImages is called.
     */
    public ImagesGarages[] getImages() {
        return images;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
