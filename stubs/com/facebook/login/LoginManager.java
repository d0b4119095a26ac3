/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service, not rebuilt).
 * Logging in succeeds at once as the local test profile (AccessToken.localProfile) with a fresh
 * token valid for 60 days, and calls the registered callback's onSuccess.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null)
            sInstance = new LoginManager();
        return sInstance;
    }

    /**
     * The last registered callback receives the results.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                AccessToken.localProfile, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        if (mCallback != null)
            mCallback.onSuccess(new LoginResult(token));
    }
}
