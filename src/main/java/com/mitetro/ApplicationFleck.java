/*
 * Sets up app-wide libraries when the process starts and gives the rest of the app one shared
 * place for analytics. onCreate stores the instance for context(), initialises the database,
 * image, font, crash-report and Mixpanel libraries, and records the device language. Every
 * Mixpanel wrapper uses the client created in onCreate. registerProfileMixPanel also saves the
 * people handle that registerPushMixPanel needs, so a push id only reaches Mixpanel after a
 * profile was registered. Google Analytics trackers are created lazily and cached per TrackerName.
 */
package com.mitetro;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.mitetro.Utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ApplicationFleck extends MultiDexApplication {
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Holds one Tracker per TrackerName, filled by getTracker; in this class only that
     * synchronized method reads or writes it.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    private static ApplicationFleck mApp;
    private MixpanelAPI mMixpanel;
    /**
     * Null until registerProfileMixPanel gets through all its calls; while null,
     * registerPushMixPanel registers with GCM but sets no push id.
     */
    private MixpanelAPI.People people;
    private final boolean DEVELOPER_MODE = false;
    /**
     * Static so getDeviceLanguage needs no instance; it stays null until onCreate runs.
     */
    private static String deviceLanguage;

    @Override
    public void onCreate() {
        // Loads AsyncTask early so it is initialised on the main thread.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        // Assigned first, so context() returns a value for the rest of onCreate and afterwards.
        mApp = this;
        super.onCreate();

        ActiveAndroid.initialize(this);

        // SimpleDraweeView (garage rows) needs Fresco set up before any layout inflates it.
        Fresco.initialize(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HelveticaNeueLTStd-Roman.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        Mint.initAndStartSession(this, "MINT_API_KEY");

        // The token comes from a string resource; every tracking method below depends on this
        // client existing.
        mMixpanel = MixpanelAPI.getInstance(this.getApplicationContext(), getResources().getString(R.string.mixpanel_token));

        // Keeps the language part of the locale, for example "en_US" gives "en".
        deviceLanguage = Locale.getDefault().getLanguage();
        Utils.log("deviceLanguage: " + deviceLanguage);
    }

    public void sendMixPanelScreen(String screenName) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("Screen Name", screenName);
            mMixpanel.track("Screen", properties);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static String getDeviceLanguage() {
        return deviceLanguage;
    }

    public void sendMixPanelEvent(String event_category,
                                  String event_action,
                                  String event_label) {
        try {
            JSONObject props = new JSONObject();
            // For example ("Login", "Method", "Email") tracks "Login" with {"Method": "Email"},
            // while ("Login", "", "x") tracks "Login" with no properties; a null action throws, is
            // caught, and nothing is tracked.
            if (!event_action.isEmpty())
                props.put(event_action, event_label);
            mMixpanel.track(event_category, props);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void sendMixPanelJsonEvent(String eventName, JSONObject props) {
        try {
            mMixpanel.track(eventName, props);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void registerPushMixPanel(GoogleCloudMessaging gcm) {
        try {
            // GoogleCloudMessaging.register blocks on the network, so this must not run on the
            // main thread; any failure is only printed.
            String regid = gcm.register(getString(R.string.push_notification_sender_id));

            if (people != null)
                people.setPushRegistrationId(regid);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void registerProfileMixPanel(String profileId,
                                        String email,
                                        String firstName,
                                        String secondName,
                                        String phoneNumber) {
        try {
            // Aliasing the current anonymous distinct id to profileId before identify lets events
            // sent so far join the profile, so this call must come first.
            mMixpanel.alias(profileId, mMixpanel.getDistinctId());
            mMixpanel.identify(profileId);
            mMixpanel.getPeople().identify(profileId);
            mMixpanel.getPeople().set("Id", profileId);
            mMixpanel.getPeople().set("$email", email);
            mMixpanel.getPeople().set("$first_name", firstName);
            mMixpanel.getPeople().set("$last_name", secondName);
            mMixpanel.getPeople().set("$phone", phoneNumber);
            // Saved only after every set call succeeded; if one throws, people keeps its earlier
            // value.
            people = mMixpanel.getPeople();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setAliasMixPanel(String profileId) {
        // Unlike most wrappers here, this has no try/catch, so Mixpanel exceptions reach the
        // caller.
        mMixpanel.alias(profileId, mMixpanel.getDistinctId());
    }

    public void resetMixPanel() {
        mMixpanel.clearSuperProperties();
        mMixpanel.reset();
        mMixpanel.flush();
    }

    @Override
    public void onTerminate() {
        // Flushes queued Mixpanel events on shutdown; Android calls onTerminate only in emulated
        // processes, so real devices never reach this.
        sendToMixPanel();
        super.onTerminate();
    }

    public void sendToMixPanel() {
        try {
            mMixpanel.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the {@link Tracker} for the given id, creating it on first use.
     *
     * @return tracker
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        // The first call for a key creates and stores a tracker, and later calls return that same
        // one; the method lock stops two threads from creating two trackers for one key.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Each TrackerName gets a tracker built with the same id argument, so the keys only
            // keep the instances apart.
            Tracker t = analytics.newTracker("GA_TRACKING_ID");
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes held in secondary dex files can be loaded by the time
        // onCreate runs.
        MultiDex.install(this);
    }

    public static Context context(){
        // Depends on mApp being set in onCreate; called before then, it throws a
        // NullPointerException.
        return mApp.getApplicationContext();
    }
}
