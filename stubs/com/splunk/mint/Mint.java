/*
 * Stand-in for Splunk MINT's com.splunk.mint.Mint (not served; a crash-report service): writes
 * what it is handed to the log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "initAndStartSession " + context.getPackageName() + " key=" + apiKey);
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "logException", exception);
    }

    public static void logExceptionMessage(String key, String value, Exception exception) {
        Log.e(TAG, "logExceptionMessage " + key + "=" + value, exception);
    }
}
