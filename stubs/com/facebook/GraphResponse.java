/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse (sign-in service, not rebuilt): the
 * answer of a GraphRequest stand-in.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;

    GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }
}
