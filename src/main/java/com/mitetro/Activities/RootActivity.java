/*
 * Acts as a routing activity: on each resume it either forwards to MainActivity or, when asked to
 * finish, closes the whole app. A finish request can arrive in three ways: a "Status" extra of
 * "finish" on the launching intent (read in onCreate and again in onResume), the same extra on a
 * new intent delivered to the running instance, or the "com.package.ACTION_EXIT" broadcast. All
 * three paths end in close_app, which reports to the application's MixPanel hook and finishes the
 * task's activities. The receiver is registered in onCreate and unregistered in onDestroy, so
 * those two calls must stay paired.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

public class RootActivity extends Activity {
    AppPreferences appPreferences;
    private Boolean clickedOnSwitch = false;
    String StatusOnCreate = "";
    boolean quickAddListing = false;

    final Handler handler = new Handler();
    private static final long TIME = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("RootActivity.onCreate");
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_EXIT");
        registerReceiver(mExitApp, intentFilter);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_root);
        appPreferences = new AppPreferences(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String status = extras.getString("Status", "");
            // The status is latched here because onResume checks it too; an extra of "finish"
            // makes the first resume close the app instead of starting it.
            if (status != null && status.equals("finish")) {
                StatusOnCreate = "finish";
            } else {
                StatusOnCreate = "";
            }
            // Only the exact string "true" sets the flag, which later shows the switched-to-driver
            // toast for logged users.
            if (extras.getString("clickedOnSwitch", "").equals("true"))
                clickedOnSwitch = true;
            quickAddListing = extras.getBoolean("QuickAddListing", false);

        }
    }

    // Opens the main screen
    public void startApp() {
        Utils.log("Perfil del usuario: " + appPreferences.getString("ACCOUNT_PROFILE", ""));

        if (appPreferences.isLogged()) {
            Intent intent = new Intent(RootActivity.this, MainActivity.class);
            // Logged users get NEW_TASK and CLEAR_TOP, so an existing MainActivity in the task is
            // brought forward with the activities above it cleared; the logged-out branch launches
            // without these flags.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (quickAddListing)
                intent.putExtra("QuickAddListing", quickAddListing);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            overridePendingTransition(0, 0);

            if (clickedOnSwitch)
                Toast.makeText(getApplicationContext(), getString(R.string.switched_to_driver), Toast.LENGTH_LONG).show();
        } else {

            Intent intent = new Intent(RootActivity.this, MainActivity.class);
            if (quickAddListing)
                intent.putExtra("QuickAddListing", quickAddListing);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
    }

    protected void onNewIntent(Intent intent) {

        // getIntent() keeps returning the original launching intent because setIntent is not
        // called, so a finish request on a later intent has to be handled here.
        String status = intent.getStringExtra("Status");

        if (status != null && status.equals("finish")) {

            close_app();
        }
    }

    protected void onDestroy() {
        unregisterReceiver(mExitApp);
        appPreferences.remove("FILTER_DATE");
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String status = "";
        try {
            // getExtras() returns null when the intent has no extras; the resulting
            // NullPointerException is swallowed and status stays "", which leads to startApp.
            status = getIntent().getExtras().getString("Status", "");
        } catch (Exception e) {
        }

        if (!status.equals("finish") && !StatusOnCreate.equals("finish")) {
            Utils.log("startApp RootActivity");
            startApp();
        } else {
            if (status.equals("finish"))
                Utils.log("finish RootActivity - Intent");
            else if (StatusOnCreate.equals("finish"))
                Utils.log("finish RootActivity - StatusOnCreate");

            // Cleared so the request latched in onCreate is consumed only once.
            StatusOnCreate = "";
            close_app();
        }
    }

    private void close_app() {
        ApplicationFleck application = (ApplicationFleck) getApplication();
        application.sendToMixPanel();
        // finishAffinity finishes this activity and every activity below it in the current task
        // that shares its affinity.
        finishAffinity();

    }
    //Broadcast receiver for the exit function
    private BroadcastReceiver mExitApp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.log("Exit Root in progress");
            close_app();

        }
    };
}
