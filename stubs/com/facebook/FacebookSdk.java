/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (sign-in service, not rebuilt). The
 * stand-in's login needs no set-up, so initializing only records that it happened.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static boolean sInitialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        if (!sInitialized)
            Log.i("FacebookSdk", "sdkInitialize (stand-in) for " + applicationContext.getPackageName());
        sInitialized = true;
    }
}
