/*
 * Shows the renter's account as three swipeable tabs (profile, vehicles, reviews) on a screen with
 * a navigation drawer, and routes the results of the screens it launches back into those tabs.
 * onCreate builds the toolbar, drawer, tab strip and pager. Later code reaches tab fragments
 * through adapter.getPage with fixed indexes 0, 1 and 2, so the page order in the adapter is
 * shared state. Vehicle deletion and QR validation use two HTTP calls with the same signed
 * headers, one shared blocking progress dialog and Snackbar messages. A scanned code flows from
 * the scanner result through invokeWS_ValidationsQR to getDetail and the booking dialog.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.Fragments.AccountRenterFragmentMyProfile;
import com.mitetro.Fragments.AccountRenterFragmentMyVehicles;
import com.mitetro.Fragments.AccountRenterFragmentReviews;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.Fragments.ReservationOwnerDialog;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.MenuUtils;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import cz.msebera.android.httpclient.Header;

import info.vividcode.android.zxing.CaptureActivity;
import info.vividcode.android.zxing.CaptureActivityIntents;
import info.vividcode.android.zxing.CaptureResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two callback interfaces are answered by onNavigationDrawerItemSelected, toggleMenuBadge and
 * getAllBadges, which forward to MenuUtils and BadgesManager.
 */
public class AccountRenter extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ReservationOwnerDialog.ResrevationOwnerDialogCallbacks {
    /**
     * Intent extra key whose value is the name of an AccountRenterTabs constant, written by
     * startActivity and read back by getRenterTabs.
     */
    private static final String KEY_DEMO = "demo";
    /**
     * Pages sit at fixed positions: 0 is the profile, 1 the vehicles and 2 the reviews.
     * onPageSelected, onActivityResult and the delete success path all rely on these indexes, so
     * reordering the pages in onCreate breaks them.
     */
    FragmentPagerItemAdapter adapter;
    private AppPreferences appPreferences;
    /**
     * One non-cancelable dialog is shared by both web calls. Each call shows it before sending,
     * and every response path dismisses it; a path that skips the dismiss leaves the screen
     * blocked.
     */
    MaterialDialog MaterialProgressbar;
    SmartTabLayout viewPagerTab;
    /**
     * Created at the end of onCreate and used by onCreateOptionsMenu and toggleMenuBadge.
     */
    BadgesManager badgesManager;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    ViewPager viewPager;
    ViewGroup tab;

    /**
     * Stores the enum's name rather than the enum itself, because getRenterTabs turns the string
     * back into a constant with valueOf.
     */
    public static void startActivity(Context context, AccountRenterTabs demo) {
        Intent intent = new Intent(context, AccountRenter.class);
        intent.putExtra(KEY_DEMO, demo.name());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("AccountRenter.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_renter);

        // The drawer fragment comes from the inflated layout. It must be found before setUpToolBar
        // and before BadgesManager is built, since both receive it.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        appPreferences = new AppPreferences(this);
        // progress(true, 0) makes the dialog indeterminate. cancelable(false) keeps the user from
        // dismissing it while a request is still running.
        MaterialProgressbar = new MaterialDialog.Builder(this).content(getString(R.string.loading_text)).cancelable(false).progress(true, 0).build();


        // The chosen constant supplies both the toolbar title and the tab-strip layout used below.
        AccountRenterTabs demo = getRenterTabs();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(demo.titleResId);
        setSupportActionBar(toolbar);

        // Any exception from setting the up button is ignored, so the rest of the setup still
        // runs.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e) {}

        // This must follow setSupportActionBar, because it is handed the action bar that call
        // installs.
        mNavigationDrawerFragment.setUpToolBar(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                getSupportActionBar()
        );


        tab = (ViewGroup) findViewById(R.id.tab);
        // Inflating with attachToRoot false and then calling addView attaches the tab-strip layout
        // exactly once.
        tab.addView(LayoutInflater.from(this).inflate(demo.layoutResId, tab, false));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // The only constant does not override setup, so this call currently does nothing.
        demo.setup(viewPagerTab);

        // Three pages whose titles are the same strings, in the same order, that
        // AccountRenterTabs.tab3 returns.
        adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(FragmentPagerItem.of(getString(R.string.tab_renter_1), AccountRenterFragmentMyProfile.class))
                .add(FragmentPagerItem.of(getString(R.string.tab_renter_2), AccountRenterFragmentMyVehicles.class))
                .add(FragmentPagerItem.of(getString(R.string.tab_renter_3), AccountRenterFragmentReviews.class))
                .create());

        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
        // With three pages, a limit of 2 keeps both neighbouring pages of any page alive. Once
        // created, all three fragments therefore stay reachable through getPage.
        viewPager.setOffscreenPageLimit(2);

        // The listener is set on the tab layout, which passes on the pager's page events after
        // setViewPager.
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the vehicles tab calls setMyCarsFirst, and selecting the reviews tab
                // calls setMyReviewFirst(true); page 0 gets no call. Each instanceof test is false
                // for null, so a page that does not exist yet is skipped.
                if(position == 1)
                {
                    if(adapter.getPage(position) instanceof AccountRenterFragmentMyVehicles) {
                        ((AccountRenterFragmentMyVehicles)adapter.getPage(position)).setMyCarsFirst();
                    }
                } else if(position == 2) {
                    if(adapter.getPage(position) instanceof AccountRenterFragmentReviews) {
                        ((AccountRenterFragmentReviews)adapter.getPage(position)).setMyReviewFirst(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Needs the toolbar and the drawer fragment, so it is built only after both are set up.
        badgesManager = new BadgesManager(this, toolbar, mNavigationDrawerFragment);

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Forwards the drawer position to MenuUtils with this screen's section tag
        // "MyRenterAccount".
        MenuUtils.onSectionAttached("MyRenterAccount", this, position, appPreferences, null);
    }

    @Override
    public void toggleMenuBadge(boolean flag) {
        badgesManager.toggleMenuBadge(flag);
    }

    private AccountRenterTabs getRenterTabs() {
        // Precondition: the activity must be started through startActivity. valueOf throws
        // IllegalArgumentException for an unknown name.
        return AccountRenterTabs.valueOf(getIntent().getStringExtra(KEY_DEMO));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 comes from the settings menu item, 5 from getDetail's vehicle branch and
        // 12 from the QR scanner. Code 13 is handled the same way as 3.
        switch(requestCode) {
            case (3): {
                // Back to MyProfile from Profile Settings
                if (resultCode == Activity.RESULT_OK) {
                    // An intent with no extras returns without doing anything. A "Status" of
                    // "canceled" closes this screen; any other value refreshes the profile page,
                    // which sits at index 0.
                    Bundle extras = data.getExtras();
                    if (extras == null) {
                        return;
                    }
                    if(!data.getStringExtra("Status").equals("canceled")) {
                        ((AccountRenterFragmentMyProfile) adapter.getPage(0)).updateComponents();
                    } else {
                        this.finish();
                    }
                }
                break;
            }
            case (5): {
                // Back to MyRenterAccount tab number 2 from VehicleCrud
                if (resultCode == Activity.RESULT_OK) {
                    // After the vehicle screen returns OK, the vehicle list on page 1 is reloaded.
                    Fragment page = adapter.getPage(1);
                    if(page instanceof AccountRenterFragmentMyVehicles) {
                        ((AccountRenterFragmentMyVehicles) page).setMyCarsAll();
                    }
                }
                break;
            }
            case (12): {
                //QR scanner back
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text is sent as the form parameter "value" to the QR validation
                    // endpoint.
                    CaptureResult res = CaptureResult.parseResultIntent(data);
                    RequestParams params = new RequestParams();
                    params.put("value", res.getContents());
                    invokeWS_ValidationsQR(params);
                }
                break;
            }
            case (13): {
                // Same handling as request code 3: no extras returns, "canceled" finishes,
                // anything else refreshes the profile page.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras == null) {
                        return;
                    }
                    if (!data.getStringExtra("Status").equals("canceled")) {
                        ((AccountRenterFragmentMyProfile) adapter.getPage(0)).updateComponents();
                    } else {
                        this.finish();
                    }
                }
                break;
            }
        }
    }
    /**
     * Called from onCreateOptionsMenu only while the drawer is closed, so the centered custom
     * title is put back each time the menu is rebuilt.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * An accion value other than the two below does nothing.
     */
    public void getDetail(String item_id, String accion) {
        // "MyCars" opens the vehicle; "Requests" (a QR code the space's owner scanned) shows the booking to the owner.
        if(accion.equals("MyCars")) {
            //Go to VehicleCrud
            Intent i = new Intent(AccountRenter.this, VehicleCrud.class);
            // Launched with request code 5, so onActivityResult reloads the vehicle list when this
            // screen returns OK.
            i.putExtra("vehicle_id", item_id);
            startActivityForResult(i, 5);
        } else if(accion.equals("Requests")) {
            // The dialog is shown under the fragment tag "loading".
            ReservationOwnerDialog.create(item_id).show(getSupportFragmentManager(), "loading");
        }
    }

    /**
     * Shows a confirmation dialog. Only the positive button sends the delete request; the dialog
     * closes right after the request starts, and the progress dialog then takes over.
     */
    public void DeleteVehicle(final String item_id) {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.del_vehicle_title).toUpperCase())
                .iconRes(R.drawable.ic_error)
                .content(getString(R.string.del_vehicle_msg))
                .positiveText(getString(R.string.yes))
                .negativeText(getString(R.string.cancel))
                .dividerColorRes(R.color.fleck_text_active)
                .positiveColorRes(R.color.fleck_salmon)
                .negativeColorRes(R.color.fleck_text_inactive)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override public void onPositive(MaterialDialog dialog) {
                        invokeWS_DeleteVehicle(item_id);
                        dialog.dismiss();
                    }
                    @Override public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sends DELETE {ws_url_base}/vehicles/{id}. On success it shows the server's message and
     * reloads the vehicle tab. On failure it shows the server's message or a generic error, and on
     * a 401 with a JSON object body it logs the user out.
     */
    public void invokeWS_DeleteVehicle(String id) {
        //Show the loading bar
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // The same timestamp string goes into X-wstimestamp and into the input of X-wskeyhash, so
        // both headers must be built from this single value.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_API_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Allows 3 retries with 3000 ms between them; setTimeout then sets the connect and
        // response timeouts to 60000 ms.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000); // 1 min as a timeout
        // The bearer token is read from preferences. When none is stored, the header becomes
        // "bearer " followed by nothing.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        // The request is sent with no parameters; the vehicle id travels only in the path.
        client.delete(getString(R.string.ws_url_base) + "/vehicles/" + id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //Hiding the loading bar
                try {
                    MaterialProgressbar.dismiss();
                    try{
                        Gson gson = new GsonBuilder().create();
                        // The JSON body is mapped onto generic_response, and its message becomes
                        // the Snackbar text.
                        generic_response r = gson.fromJson(response.toString(), generic_response.class);
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext())
                                        .text(r.get_message())
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }),
                                AccountRenter.this);
                        // Reloads page 1 so the deleted vehicle disappears from the list.
                        if(adapter.getPage(1) instanceof AccountRenterFragmentMyVehicles) {
                            ((AccountRenterFragmentMyVehicles) adapter.getPage(1)).setMyCarsAll();
                        }
                    }catch(Exception e) {
                        // The inner catch only prints the stack trace. The progress dialog has
                        // already been dismissed above.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // The outer catch dismisses the dialog again in case the exception came from
                    // the first dismiss.
                    MaterialProgressbar.dismiss();
                    Utils.log("onSuccess Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Used when the error body is a JSON object.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    // If errorResponse is null or cannot be mapped, an exception is thrown here,
                    // and the catch shows the generic server error text instead.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),
                            AccountRenter.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),
                            AccountRenter.this);
                }
                // This runs after the message is shown: a 401 clears the stored session through
                // logout and closes this screen.
                if(statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Used when the body is not JSON. It always shows the generic error and does not
                // check for a 401.
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),
                        AccountRenter.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Used when the error body is a JSON array. It shows the generic error and does
                // not check for a 401.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),
                        AccountRenter.this);
            }
        });
    }

    /**
     * Sends POST /validations/qr with the same signed headers as the delete call. On success,
     * _data.id is treated as a booking id and passed to getDetail as "Requests", which shows it.
     */
    public void invokeWS_ValidationsQR(RequestParams params) {
        //Show the loading bar
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // The timestamp and key-hash pairing works the same way as in invokeWS_DeleteVehicle.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_API_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000); // 1 min as a timeout
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        // params holds only "value", set from the scan result in onActivityResult.
        client.post(getString(R.string.ws_url_base) + "/validations/qr", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //Hiding the loading bar
                try {
                    MaterialProgressbar.dismiss();
                    // If "_data" or "id" is missing, a JSONException is thrown. The catch below
                    // logs it, and no dialog opens.
                    String booking_id = response.getJSONObject("_data").getString("id");
                    getDetail(booking_id, "Requests");
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("onSuccess Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Used when the error body is a JSON object; a body that is null or cannot be
                // mapped falls back to the generic error text.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),
                            AccountRenter.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),
                            AccountRenter.this);
                }
                // A 401 here also logs the user out and finishes the screen after the message is
                // shown.
                if(statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure: only the generic error is shown, with no 401 handling.
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),
                        AccountRenter.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // JSON array failure: only the generic error is shown, with no 401 handling.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),
                        AccountRenter.this);
            }
        });
    }

    /**
     * Replaces the default toolbar title with a centered custom view and sets its typeface from an
     * asset font. Any failure, such as a missing asset, is only logged, and the steps already
     * applied stay in place.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            // Wrap-content width, full height and center gravity keep the title in the middle of
            // the bar.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // The typeface is loaded from assets again on every call.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            // Hides the built-in title so it does not show next to the custom one.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.account_renter_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res;
        // The menu badge is set up each time the menu is built, before the drawer state is
        // checked.
        badgesManager.initMenuBadge();
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.account, menu);
            restoreActionBar();
            res = true;
        } else {
            // While the drawer is open, this screen adds none of its own menu items.
            res = super.onCreateOptionsMenu(menu);
        }

        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch(item.getItemId()) {
            case (R.id.action_scan_qr): {
                // The scanned text comes back with request code 12.
                Intent intent = new Intent(this, CaptureActivity.class);
                // The scanner shows this prompt, and its result comes back to onActivityResult
                // with request code 12.
                CaptureActivityIntents.setPromptMessage(intent, getString(R.string.action_qr_reader));
                startActivityForResult(intent, 12);
                res = true;
                break;
            }
            case (R.id.action_settings): {
                //Go to AccountSettings
                Intent i = new Intent(this, AccountSettings.class);
                // Copies the stored account fields into the settings screen. "from" marks the
                // caller as the renter profile, and request code 3 sends the result back to
                // refresh or close this screen.
                i.putExtra("Id", appPreferences.getString("ACCOUNT_ID"));
                i.putExtra("Email", appPreferences.getString("ACCOUNT_EMAIL"));
                i.putExtra("FirstName", appPreferences.getString("ACCOUNT_FIRST_NAME"));
                i.putExtra("LastName", appPreferences.getString("ACCOUNT_LAST_NAME"));
                i.putExtra("Description", appPreferences.getString("ACCOUNT_DESCRIPTION"));
                i.putExtra("Phone", appPreferences.getString("ACCOUNT_PHONE"));
                i.putExtra("Address", appPreferences.getString("ACCOUNT_ADDRESS"));
                i.putExtra("Country", appPreferences.getString("ACCOUNT_COUNTRY"));
                i.putExtra("State", appPreferences.getString("ACCOUNT_STATE"));
                i.putExtra("City", appPreferences.getString("ACCOUNT_CITY"));
                i.putExtra("from", "PROFILE_RENTER");
                startActivityForResult(i, 3);
                res = true;
                break;
            }
            default: {
                res = super.onOptionsItemSelected(item);
            }
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the activity.
        this.finish();
    }

    public void updateMenu()
    {
        mNavigationDrawerFragment.updateMenu();
    }

    @Override
    public void onResume() {
        Utils.log("onResume");
        // Registering in onResume and unregistering in onPause keeps exactly one registration
        // while the screen is visible. The menu is refreshed after super.onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        updateMenu();
    }
    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Unregistering before super.onPause means no broadcast reaches this screen once it is
        // hidden.
        super.onPause();
    }
    /**
     * Listens for "event-chat-list-new-message" broadcasts and refreshes the drawer menu when the
     * "ids" extra is not empty.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String extra = intent.getStringExtra("ids");
            // An empty "ids" string means there is nothing new to show, so the menu is left as it
            // is.
            if(!extra.equals("")) {
                updateMenu();
            }
        }
    };

    @Override
    public void getAllBadges() {
        // Delegates to the static BadgesManager call with this activity as its context.
        BadgesManager.getAllBadges(this);
    }
}
