/*
 * Holds a user account's profile fields as a plain bean with getters and setters. Two methods
 * build display text from these fields. getFullName joins the first and last names, and
 * getProfileAddress joins address, city, state and country, adding separators only between parts
 * that are not blank. Both call trim on their fields, so those fields must hold non-null strings
 * before either method is called.
 */
package com.mitetro.Beans;

public class AccountInfo {

    private String id;
    private String email;
    private String last_name;
    private String first_name;
    private String address;
    private String phone;
    private String city;
    private String state;
    private String country;
    private String language;
    private String timezone;
    private String cancel_date;
    /**
     * Typed as Object, so any structure can be stored; readers must cast or convert it.
     */
    private Object extra_data;
    private String created;
    private float rating;
    private int count_rating;
    private int sum_rating;
    private ImagesGarages[] images;
    private String description;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ImagesGarages[] getImages() {
        return images;
    }

    public void setImages(ImagesGarages[] images) {
        this.images = images;
    }

    public int getSum_rating() {
        return sum_rating;
    }

    public void setSum_rating(int sum_rating) {
        this.sum_rating = sum_rating;
    }

    public void setId(String data){
        id = data;
    }
    public String getId(){
        return id;
    }

    public void setEmail(String data){
        email = data;
    }
    public String getEmail(){
        return email;
    }

    public void setFirst_name(String data){
        first_name = data;
    }
    public String getFirst_name(){
        return first_name;
    }

    public void setLast_name(String data){
        last_name = data;
    }
    public String getLast_name(){
        return last_name;
    }

    public void setCountry(String data){
        country = data;
    }
    public String getCountry(){
        return country;
    }

    public void setLanguage(String data){
        language = data;
    }
    public String getLanguage(){
        return language;
    }

    public void setTimezone(String data){
        timezone = data;
    }
    public String getTimezone(){
        return timezone;
    }

    public void setCancel_date(String data){
        cancel_date = data;
    }
    public String getCancel_date(){
        return cancel_date;
    }

    public void setExtra_data(Object data){
        extra_data = data;
    }
    public Object getExtra_data(){
        return extra_data;
    }

    public void setCreated(String data){
        created = data;
    }
    public String getCreated(){
        return created;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getCount_rating() {
        return count_rating;
    }

    public void setCount_rating(int count_rating) {
        this.count_rating = count_rating;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * The first name is added only when not blank, the space only when both names are non-blank,
     * and the last name always. First "X" with last "Y" gives "X Y"; first "" with last "Y" gives
     * "Y".
     */
    public String getFullName(){
        String fname = "";
        if(!first_name.trim().equals("")){
            fname += first_name;
        }

        if(!last_name.trim().equals("") && !fname.trim().equals("")){
            fname += " ";
        }

        // Appended even when it is only whitespace, unlike the first name.
        fname += last_name;
        return fname;
    }

    /**
     * A non-blank address goes on its own line, and city, state and country follow on the next
     * line with comma separators.
     */
    public String getProfileAddress(){
        String strloc = "";
        if(!address.trim().equals("")){
            strloc += address + "\n";
        }

        if(!city.trim().equals("")){
            strloc += city;
        }

        // The comma goes in only when both city and state are non-blank, so a lone state follows
        // the address line directly.
        if(!state.trim().equals("") && !city.trim().equals("")){
            strloc += ", ";
        }

        strloc += state;

        // A comma precedes the country only when it is non-blank and at least one of city or state
        // is non-blank. Address "", city "C", state "", country "K" gives "C, K"; all four set as
        // "A", "C", "S", "K" gives "A\nC, S, K".
        if(!country.trim().equals("") && (!city.trim().equals("") || !state.trim().equals(""))){
            strloc += ", ";
        }

        // State and country are appended even when blank, so empty values add nothing but
        // whitespace-only values are kept.
        strloc += country;
        return strloc;
    }
}
