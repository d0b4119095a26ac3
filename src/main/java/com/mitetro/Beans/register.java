/*
 * Holds a registration request: email, password, client, full name, an Integer timestamp and
 * ssign. Each setter takes its value as data and each getter returns it unchanged.
 */
package com.mitetro.Beans;

public class register {

    private String email;
    private String password;
    private String client;
    private String full_name;
    /**
     * As a boxed Integer, the timestamp stays null until it is set, so unboxing an unset timestamp
     * throws NullPointerException.
     */
    private Integer timestamp;
    private String ssign;

    public void setEmail(String data) {
        this.email = data;
    }

    public String getEmail() {
        return this.email;
    }

    public void setPassword(String data) {
        this.password = data;
    }

    public String getPassword() {
        return this.password;
    }

    public void setClient(String data) {
        this.client = data;
    }

    public String getClient() {
        return this.client;
    }

    /**
     * The camel-case setFullName/getFullName pair reads and writes the full_name field.
     */
    public void setFullName(String data) {
        this.full_name = data;
    }

    public String getFullName() {
        return this.full_name;
    }

    public void setTimestamp(Integer data) {
        this.timestamp = data;
    }

    public Integer getTimestamp() {
        return this.timestamp;
    }

    public void setSsign(String data) {
        this.ssign = data;
    }

    public String getSsign() {
        return this.ssign;
    }
}
