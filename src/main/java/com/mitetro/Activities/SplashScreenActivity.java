/*
 * Shows the splash screen while it starts background refresh work and tries to record a network
 * location, then hands off to either the start screen or RootActivity. onCreate starts the pull
 * services, with extra ones for a logged user: a token refresh when the stored expiration is near
 * and a language update when the device language changed. It then schedules startApp after a delay
 * that depends on whether a location is available. Several delayed runnables and location
 * callbacks can call startApp, so the appStarted flag lets only the first call act. startApp
 * records MixPanel data, seeds first-run flags when secLogin is false, and picks the next screen
 * from dontShowStartScreen.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.appsflyer.AppsFlyerLib;
import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreenActivity extends Activity implements LocationListener {
    private static final long SPLASH_SCREEN_DELAY = 3000;
    AppPreferences appPreferences;
    private LocationManager locationManager;
    private static final long MIN_TIME = 400; // 400 milisegundos
    private static final float MIN_DISTANCE = 1000; // 1000 metros
    private String provider = LocationManager.NETWORK_PROVIDER;
    Location location = null;
    private boolean secLogin = true;
    private boolean dontShowStartScreen = false;
    private final SimpleDateFormat mFormatter = new
            SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Captured once when the activity is constructed and used as "now" for the token-expiration
     * check in onCreate.
     */
    private final Date now = new Date();
    private static final long LOCATION_DELAY = 3000;
    /**
     * 604800000 ms = 7 days × 24 h × 3,600,000 ms per hour; it is a double, so the sum in the
     * expiration check is computed in floating point.
     */
    private final double time_to_refresh = 604800000; //168 horas en milisegundos

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("SplashScreenActivity.onCreate");
        super.onCreate(savedInstanceState);

        AppsFlyerLib.setAppsFlyerKey(getString(R.string.af_key));
        AppsFlyerLib.sendTracking(getApplicationContext());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen_2);

        Intent mServiceIntent1 = new Intent(getApplicationContext(), GlobalVariablesPullService.class);
        startService(mServiceIntent1);
        Intent mServiceIntent2 = new Intent(getApplicationContext(), CurrenciesPullService.class);
        startService(mServiceIntent2);
        Intent mServiceIntent3 = new Intent(getApplicationContext(), AmenitiesPullService.class);
        startService(mServiceIntent3);
        appPreferences = new AppPreferences(this);
        if (appPreferences.isLogged()) {
            Intent mServiceIntent4 = new Intent(getApplicationContext(), PullServiceTokens.class);
            startService(mServiceIntent4);
            Intent mServiceIntent8 = new Intent(getApplicationContext(), BadgesPullService.class);
            startService(mServiceIntent8);
            if (!appPreferences.getString("EXPIRATION", "").equals("")) {
                try {
                    Date aux = mFormatter.parse(appPreferences.getString("EXPIRATION", ""));
                    // The refresh runs when the expiration falls within the next 7 days. With an
                    // expiration 3 days away, now + 7 days is past it and PullServiceRefreshTokens
                    // starts; with one 10 days away nothing starts. A value that does not match
                    // the dd/MM/yyyy HH:mm:ss pattern throws, and the exception is only printed.
                    if (now.getTime() + time_to_refresh > aux.getTime()) {
                        Intent mServiceIntent5 = new Intent(getApplicationContext(), PullServiceRefreshTokens.class);
                        startService(mServiceIntent5);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // UserUpdateService writes deviceLastLanguage only after a successful server update,
            // so this check starts it again on every launch until one update succeeds.
            if (!appPreferences.getString("deviceLastLanguage", "").equals(ApplicationFleck.getDeviceLanguage())) {
                Intent languageChecker = new Intent(getApplicationContext(), UserUpdateService.class);
                startService(languageChecker);
            }
        } else {
            Intent mServiceIntent6 = new Intent(getApplicationContext(), PullServiceTokensNoLogged.class);
            startService(mServiceIntent6);
        }
        secLogin = appPreferences.getBoolean("pref_user_second_login");
        dontShowStartScreen = appPreferences.getBoolean("dont_show_start_screen");
        // Sets the length unit to meters only when no value is stored.
        if (appPreferences.getString("unity_length") == null)
            appPreferences.setString("unity_length","meters");

        appPreferences.remove("FILTER_DATE");

        //TRY TO GET THE LOCATION FROM THE NETWORK PROVIDER IN FASTEST POSSIBLE WAY
        //GET THE LAST KNOWN LOCATION FROM NETWORK
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // The last known location is only requested when the network provider is enabled;
            // otherwise location stays null.
            if (locationManager.isProviderEnabled(provider))
                location = locationManager.getLastKnownLocation(provider);

            if (location != null) { //IF THERE'S A RECENT LOCATION
                onLocationChanged(location); //GET THE LOCATION
            } else if (locationManager.isProviderEnabled(provider)) { //IF NETWORK PROVIDER IS ENABLED
                // With no cached fix, updates are requested and startApp is still scheduled after
                // 6 seconds (twice LOCATION_DELAY), so the splash never waits indefinitely for a
                // fix. A fix that arrives first schedules its own call 3 seconds later.
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startApp();
                    }
                }, LOCATION_DELAY * 2);
            } else { //NO NETWORK AND NO LOCATION :(
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startApp();
                    }
                }, LOCATION_DELAY);
            }
        } catch (Exception e) {
            // Any failure in the location setup, such as a SecurityException when location
            // permission is missing, falls back to starting the app after 3 seconds.
            Utils.log("Error: " + e.toString());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startApp();
                }
            }, LOCATION_DELAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Stops the updates requested in onCreate so no further fixes arrive once the splash
        // leaves the foreground.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    final Handler handler = new Handler();
    /**
     * Guards startApp: the first call sets this flag and every later call returns at once. The
     * next screen therefore opens only once, even when a location fix and a fallback timer both
     * fire.
     */
    private boolean appStarted = false;
    //Control the flow of the screen
    public void startApp() {
        if (appStarted)
            return;
        appStarted = true;
        Intent intent;
        try {
            // The MixPanel alias is set only when an account id is stored; a failure here is
            // printed and does not block navigation.
            if (appPreferences.isLogged() && !appPreferences.getString("ACCOUNT_ID", "").equals("")) {
                ApplicationFleck application = (ApplicationFleck) getApplication();
                application.setAliasMixPanel(appPreferences.getString("ACCOUNT_ID", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When secLogin is false, each per-feature first-time flag is reset to "true" and a "First
        // Run" event is sent.
        if (!secLogin) {
            appPreferences.setString("FIRST_RUN", "true");
            appPreferences.setString("FIRST_LOGIN", "true");
            appPreferences.setString("FIRST_TIME_FIND_PARKING", "true");
            appPreferences.setString("FIRST_SEARCH_RESULTS", "true");
            appPreferences.setString("FIRST_CLICK_MARKER_INFO", "true");
            appPreferences.setString("FIRST_CLICK_DRAWER_LOGGED_IN", "true");


            ApplicationFleck application = (ApplicationFleck) getApplication();
            application.sendMixPanelEvent("First Run", "", "");
        }

        if(dontShowStartScreen)
        {
            // start the validations service after a delay
            Handler handler = new Handler();
            // This local Handler posts the ValidationsPullService start 10 seconds (1000 × 10 ms)
            // later, after this activity has already finished; the service intent uses the
            // application context.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Utils.log("ValidationsPullService in close Splash");
                    Intent mServiceIntent7 = new Intent(getApplicationContext(), ValidationsPullService.class);
                    startService(mServiceIntent7);
                }
            }, 1000 * 10);
            intent = new Intent(SplashScreenActivity.this, RootActivity.class);
            intent.putExtra("activity_from", "splash");
        }else
        {
            intent = new Intent(SplashScreenActivity.this, StartScreen.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish();
        // This one just removes the close animation.
        overridePendingTransition(0, 0);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated by this activity get its
        // configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Location listener methods
     */
    @Override
    public void onLocationChanged(Location location) {
        // Coordinates are stored as strings built by concatenation. Each fix also posts another
        // startApp call, which appStarted turns into a no-op after the first.
        appPreferences.setString("MyLatitude", "" + location.getLatitude());
        appPreferences.setString("MyLongitude", "" + location.getLongitude());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startApp();
            }
        }, LOCATION_DELAY);
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
