/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken (sign-in service, not rebuilt). The
 * stand-in's login signs in as the local test profile held in localProfile (the Graph "me"
 * fields as JSON); tests may replace it before logging in, e.g. with a profile lacking "email".
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {

    public static String localProfile = "{\"id\":\"100000000000001\",\"name\":\"Test User\","
            + "\"first_name\":\"Test\",\"last_name\":\"User\",\"email\":\"test.user@example.com\"}";

    private final String mToken;
    private final String mProfile;
    private final Date mExpires;

    /**
     * Made by the LoginManager stand-in: a token for the given profile JSON.
     */
    public AccessToken(String token, String profile, Date expires) {
        mToken = token;
        mProfile = profile;
        mExpires = expires;
    }

    public String getToken() {
        return mToken;
    }

    public Date getExpires() {
        return mExpires;
    }

    String getProfile() {
        return mProfile;
    }
}
