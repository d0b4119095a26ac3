/*
 * Carries a pair of token strings, the previous one and the new one, stored and returned unchanged
 * by plain accessors; both start as null.
 */
package com.mitetro.Beans;

public class UserExtraDataGcm {

    private String prev_token;
    private String new_token;

    public String getPrev_token() {
        return prev_token;
    }

    public void setPrev_token(String prev_token) {
        this.prev_token = prev_token;
    }

    public String getNew_token() {
        return new_token;
    }

    public void setNew_token(String new_token) {
        this.new_token = new_token;
    }
}
