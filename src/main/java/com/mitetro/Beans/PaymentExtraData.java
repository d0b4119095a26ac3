package com.mitetro.Beans;

/**
 * Details of a payment method: email for PayPal, brand and last4 for a card, and an optional image
 * URL.
 */
public class PaymentExtraData {
    private String email;
    private String brand;
    private String last4;
    private String image;

    public String getEmail() {
        return email;
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    public String getImage() {
        return image;
    }
}
