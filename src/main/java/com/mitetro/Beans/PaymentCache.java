/*
 * Holds a cached payment choice and converts it to and from JSON with Gson. Both constructors and
 * toObject pass their values through create, which turns null or empty strings into "" and
 * negative is_default values into 0. A round trip through toString and toObject therefore keeps
 * those normalized values.
 */
package com.mitetro.Beans;

import com.google.gson.Gson;

public class PaymentCache {
    String ctype;
    String country;
    String payment_method_nonce;
    String title;
    /**
     * Both constructors overwrite this through create, so the initializer itself never survives
     * construction.
     */
    int is_default = 1;

    public PaymentCache() {
        create("", "", "", "", 1);
    }

    public PaymentCache(String ctype, String country, String payment_method_nonce, String title, int is_default) {
        create(ctype, country, payment_method_nonce, title, is_default);
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPayment_method_nonce() {
        return payment_method_nonce;
    }

    public void setPayment_method_nonce(String payment_method_nonce) {
        this.payment_method_nonce = payment_method_nonce;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    @Override
    public String toString() {

        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Null or empty input leaves the fields as they were; malformed JSON throws inside the try, is
     * printed, and also leaves them unchanged, since create runs only after a parse succeeds.
     */
    public void toObject(String json) {
        if (json != null && !json.isEmpty()) {

            try {
                Gson gson = new Gson();
                PaymentCache pc = gson.fromJson(json, PaymentCache.class);
                create(pc.ctype, pc.country, pc.payment_method_nonce, pc.title, pc.is_default);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void create(String ctype, String country, String payment_method_nonce, String title, int is_default) {
        // Each string field gets the same rule: a non-empty value is kept, and anything else
        // becomes "".
        if (ctype != null && !ctype.isEmpty())
            this.ctype = ctype;
        else
            this.ctype = "";
        if (country != null && !country.isEmpty())
            this.country = country;
        else
            this.country = "";
        if (payment_method_nonce != null && !payment_method_nonce.isEmpty())
            this.payment_method_nonce = payment_method_nonce;
        else
            this.payment_method_nonce = "";

        if (title != null && !title.isEmpty())
            this.title = title;
        else
            this.title = "";

        // Zero and positive values are kept as they are, so 2 stays 2 while -5 becomes 0.
        if (is_default >= 0)
            this.is_default = is_default;
        else
            this.is_default = 0;
    }
}
