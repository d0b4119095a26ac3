package com.mitetro.GCM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mitetro.Utils.Utils;

/**
 * Receives the push intents and hands them to GcmIntentService while holding a wake lock, so the
 * device stays awake until the service has handled the message. GcmIntentService releases the
 * lock with completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("GcmBroadcastReceiver: " + intent.getAction());
        // The same intent, with its extras, is redirected to the service of this package.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        // Push messages come as ordered broadcasts; only those carry a result back.
        if (isOrderedBroadcast())
            setResultCode(Activity.RESULT_OK);
    }
}
