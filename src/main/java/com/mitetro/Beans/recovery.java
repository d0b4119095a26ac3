/*
 * Holds the fields of a recovery request, email, client, ssign and an Integer timestamp, with no
 * password; the accessors store and return values unchanged.
 */
package com.mitetro.Beans;

public class recovery {
    private String email;
    /**
     * As a boxed Integer, the timestamp is null until setTimestamp runs, and unboxing it to int
     * before then throws NullPointerException.
     */
    private Integer timestamp;
    private String client;
    private String ssign;

    //Setters
    public void setEmail(String email) {
        this.email = email;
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

    //Getters
    public String getEmail() {
        return this.email;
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
}
