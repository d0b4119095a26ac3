/*
 * Stand-in for AppsFlyer's com.appsflyer.AppsFlyerLib static API (the served 4.8.x lacks it; an
 * attribution service): writes what it is handed to the log.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    private static String sKey;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        sKey = key;
        Log.i(TAG, "setAppsFlyerKey " + key);
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "sendTracking " + context.getPackageName() + " key=" + sKey);
    }
}
