/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest (sign-in service, not rebuilt). A
 * "me" request answers from the profile the access token was issued for: its "id" plus the
 * fields named in the "fields" parameter (id and name when none are named).
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers at once: the callback receives the profile fields asked for.
     */
    public void executeAsync() {
        JSONObject object = new JSONObject();
        try {
            JSONObject profile = new JSONObject(mAccessToken.getProfile());
            String fields = mParameters.getString("fields", "name");
            object.put("id", profile.get("id"));
            for (String field : fields.split(",")) {
                field = field.trim();
                if (profile.has(field))
                    object.put(field, profile.get(field));
            }
        } catch (JSONException e) {
            throw new FacebookException("Bad local profile: " + e.getMessage());
        }
        if (mCallback != null)
            mCallback.onCompleted(object, new GraphResponse(object));
    }
}
