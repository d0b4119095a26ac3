package com.mitetro.Beans;

/**
 * The signed-in Facebook user (Graph /me fields id, email, first_name, last_name). email is null
 * when the user did not share it.
 */
public class FacebookProfile {
    private String id;
    private String email;
    private String first_name;
    private String last_name;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }
}
