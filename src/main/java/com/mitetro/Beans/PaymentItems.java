/*
 * Pairs a _message string with an array of PaymentDataEntity values. Both are stored and returned
 * as given and are null until set.
 */
package com.mitetro.Beans;

public class PaymentItems {

    private PaymentDataEntity[] _data;
    private String _message;

    public void set_message(String _message) {
        this._message = _message;
    }

    public void set_data(PaymentDataEntity[] _data) {
        this._data = _data;
    }

    public String get_message() {
        return _message;
    }

    public PaymentDataEntity[] get_data() {
        return _data;
    }
}
