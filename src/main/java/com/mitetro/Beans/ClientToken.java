/*
 * Holds a single client token string under the field name braintree_client_token, with a plain
 * getter and setter.
 */
package com.mitetro.Beans;

public class ClientToken {
    private String braintree_client_token;

    public String getBraintree_client_token() {
        return braintree_client_token;
    }

    public void setBraintree_client_token(String braintree_client_token) {
        this.braintree_client_token = braintree_client_token;
    }
}
