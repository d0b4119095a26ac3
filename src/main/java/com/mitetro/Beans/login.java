/*
 * Holds one login request: email, password, an Integer timestamp, client, ssign and extra_data,
 * each set and read back unchanged through its accessor.
 */
package com.mitetro.Beans;

public class login {
    private String email;
    private String password;
    /**
     * It is an Integer rather than an int, so an unset timestamp reads as null, not 0, and
     * unboxing it before it is set throws NullPointerException.
     */
    private Integer timestamp;
    private String client;
    private String ssign;
    private String extra_data;

    //Setters
    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setSsign(String ssign) {
        this.ssign = ssign;
    }

    /**
     * Writes the extra_data field; this accessor pair uses camel-case names while the field keeps
     * the underscore.
     */
    public void setExtraData(String extra_data) {
        this.extra_data = extra_data;
    }

    //Getters
    public String getEmail() {
        return this.email;
    }

    public String getPassword() {
        return this.password;
    }

    public Integer getTimestamp() {
        return this.timestamp;
    }

    public String getClient() {
        return this.client;
    }

    public String getSsign() {
        return this.ssign;
    }

    public String getExtraData() {
        return this.extra_data;
    }
}
