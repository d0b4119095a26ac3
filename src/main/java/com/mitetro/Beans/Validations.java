/*
 * Pairs a message string with a ValidationsData object; the underscore-prefixed accessors store
 * and return both as given, and both start as null.
 */
package com.mitetro.Beans;

public class Validations {
    private String _message;
    private ValidationsData _data;

    public void set_message(String message) {
        this._message = message;
    }

    public void set_data(ValidationsData data) {
        this._data = data;
    }

    public String get_message() {
        return this._message;
    }

    public ValidationsData get_data() {
        return this._data;
    }
}
