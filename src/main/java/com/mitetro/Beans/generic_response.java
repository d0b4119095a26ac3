package com.mitetro.Beans;

/**
 * Plain response envelope, read only for the server message; _data is left unread.
 */
public class generic_response {
    private String _message;

    public String get_message() {
        return _message;
    }
}
