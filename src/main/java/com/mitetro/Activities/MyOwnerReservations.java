/*
 * Shows a paged list of garage reservations, either for one garage or, when no garage id arrives,
 * for all of the signed-in owner's garages. The user can filter the list by status, pull to
 * refresh, scan a reservation QR code and open a reservation in a dialog. Every list load goes
 * through loadData into invokeWS_GetRequests, which sends the shared offset, limit and
 * filter_status fields and then stores the server's next-page cursor back in offset. An empty
 * offset means start over, and a null offset means there are no more pages. A generation counter
 * lets only the newest list request change the rows, while drawer badge counts are refreshed on
 * resume and on a local chat broadcast.
 */
package com.mitetro.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.MyOwnerReservationsListItemAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.Reservations;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.CustomClass.ListViewOwnerReservations;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.Fragments.ReservationOwnerDialog;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.MenuUtils;
import com.mitetro.Utils.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import cz.msebera.android.httpclient.Header;

import info.vividcode.android.zxing.CaptureActivity;
import info.vividcode.android.zxing.CaptureActivityIntents;
import info.vividcode.android.zxing.CaptureResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyOwnerReservations extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, ListViewOwnerReservations.EndlessListener,
        DialogInterface.OnDismissListener, ReservationOwnerDialog.ResrevationOwnerDialogCallbacks {

    /**
     * Set before a page request and cleared when that request ends, whether or not a page was
     * appended. While true, pull-to-refresh just stops the spinner instead of starting another
     * request.
     */
    private boolean isLoadingData = false;
    /**
     * Incremented by every invokeWS_GetRequests call; each response handler keeps the value it
     * started with, and onSuccess drops its answer when a newer request has started since.
     * Example: a refresh starts generation 3 and a filter change then starts 4; when the answer
     * for 3 arrives, 3 != 4, so it neither clears nor appends rows nor moves offset.
     */
    private int requestGeneration = 0;
    /**
     * Becomes true on the first back press of an operator account and is reset 2000 ms later; a
     * second press inside that window leaves to RootActivity.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Indeterminate, non-cancelable dialog built once in onCreate and reused by first-page list
     * loads, QR validation and logout; the handlers of those requests are what dismiss it.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Receives each parsed page through addNewData and, via setListener in onCreate, also holds
     * this activity, the fab and the refresh layout.
     */
    ListViewOwnerReservations lstRequests;
    /**
     * Cleared in onSuccess only when a first-page answer arrives, so the old rows stay on screen
     * until the new ones are ready.
     */
    MyOwnerReservationsListItemAdapter RequestsAdapter;
    /**
     * Status codes sent to the server; the filter dialog shows reservations_states_text and uses
     * its selected index to pick from this array, so both arrays must list the states in the same
     * order.
     */
    String[] reservations_states;
    SwipeRefreshLayout pullToRefresh;
    FloatingActionButton fab;
    /**
     * filter_status "" sends no status filter; offset "" asks for the first page, a server cursor
     * asks for the next one and null marks the end; limit is the page size sent with every list
     * request; garageId "owner" is both the path segment of the owner-wide list and the switch for
     * drawer and menu.
     */
    String filter_status = "", offset = "", limit = "10", garageId = "owner", garageAddress = "";
    RelativeLayout main_container;
    LinearLayout error_container;
    ImageView btnReload;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * onResume calls updateMenu, which reads badges through this object, so it has to exist by the
     * end of onCreate.
     */
    BadgesManager badgesManager;
    /**
     * Source of the bearer TOKEN, the stored registration_id and the ACCOUNT_PROFILE checked on
     * back press.
     */
    private AppPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("MyOwnerReservations.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_owner_reservations);

        // Any exception while reading the extras is swallowed, leaving garageId at "owner" and
        // garageAddress at "".
        try {
            String gId = getIntent().getStringExtra("garage_id");
            // A missing or empty garage_id keeps "owner", so the screen lists reservations of all
            // the owner's garages.
            if (gId != null && !gId.equals(""))
                garageId = gId;
            // Taken as is, so it is null when the extra is absent; it is only used as the action
            // bar subtitle in single-garage mode.
            garageAddress = getIntent().getStringExtra("garage_address");
        } catch (Exception e) {
        }

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // The drawer is set up only in owner mode; for one garage the screen behaves as a child
        // page whose home button finishes it (see onOptionsItemSelected).
        if (garageId.equals("owner"))
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        appPreferences = new AppPreferences(this);

        main_container = (RelativeLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the error panel before the retry; resetting offset makes the answer
                // replace the list instead of extending it.
                error_container.setVisibility(View.GONE);
                offset = "";
                loadData();
            }
        });

        // Built once and reused; cancelable(false) keeps the user from dismissing it while a
        // request runs.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        lstRequests = (ListViewOwnerReservations) findViewById(R.id.lstRequests);
        // The list view shows this view whenever the adapter has no rows, such as before the first
        // answer or after an empty page.
        lstRequests.setEmptyView(findViewById(R.id.list_empty_view));

        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);
        fab = (FloatingActionButton) findViewById(R.id.icFabFilter);

        reservations_states = getResources().getStringArray(R.array.reservations_states);

        lstRequests.setLoadingView(R.layout.loading_layout);
        // Starts from an empty list; rows arrive only through lstRequests.addNewData after a
        // successful request.
        RequestsAdapter = new MyOwnerReservationsListItemAdapter(MyOwnerReservations.this, new ArrayList<AccountItems>(), getResources(), "Requests");
        RequestsAdapter.clear();
        lstRequests.setAdapter(RequestsAdapter);
        // Registers this activity as the list's listener; the fab and the refresh layout are
        // handed over too, so the list view can act on them.
        lstRequests.setListener(this, fab, pullToRefresh);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When no request is running, offset is reset so the answer replaces the list;
                // otherwise the spinner is stopped at once so the gesture does not start a second
                // overlapping request.
                if (!isLoadingData) {
                    offset = "";
                    loadData();
                } else {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });

        /* To hide initially the fab. */
        fab.hide(false);

        // Shows the fab 300 ms after creation; the slide animations are set only after this first
        // show(true), so they apply to later show and hide calls.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show(true);
                fab.setShowAnimation(AnimationUtils.loadAnimation(MyOwnerReservations.this, R.anim.show_from_bottom));
                fab.setHideAnimation(AnimationUtils.loadAnimation(MyOwnerReservations.this, R.anim.hide_to_bottom));
            }
        }, 300);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects index 0 every time it opens, not the filter currently in use.
                new MaterialDialog.Builder(MyOwnerReservations.this)
                        .title(R.string.filter_by)
                        .items(R.array.reservations_states_text)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                Utils.log("Filter status: " + reservations_states[dialog.getSelectedIndex()]);
                                // The selected index picks the raw status code from
                                // reservations_states, not the displayed text.
                                filter_status = reservations_states[dialog.getSelectedIndex()];
                                // Example: choosing the entry whose code is "CANCELLED" sends
                                // status=CANCELLED_OWNER; every other code is sent unchanged.
                                if (filter_status.equals("CANCELLED")) {
                                    filter_status = filter_status + "_OWNER";
                                }
                                // Any filter change restarts paging, so the server answer replaces
                                // the rows rather than being appended.
                                offset = "";
                                loadData();
                                // Returning true lets the dialog accept the choice.
                                return true;
                            }
                        })
                        .positiveText(R.string.filter_accept)
                        .positiveColor(0xFF57B9B6)
                        .neutralText(R.string.clear_filter)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // The neutral button drops the filter and reloads from the first
                                // page.
                                filter_status = "";
                                offset = "";
                                loadData();
                            }
                        })
                        .show();
            }
        });

        Utils.sendAnalyticsScreenName(getApplication(), "MyOwnerReservations");
        // The first load starts before badgesManager is created; loadData and the request code do
        // not use it.
        loadData();

        badgesManager = new BadgesManager(this, null, mNavigationDrawerFragment);
        badgesManager.initMenuBadge();
    }

    @Override
    public void loadData() {
        // The swipe spinner stops as soon as a load begins; the modal progress dialog covers
        // first-page loads instead.
        pullToRefresh.setRefreshing(false);
        // Null means the last answer gave no next cursor, so only the list footer is hidden and no
        // request is sent; isLoadingData is left unchanged on this path.
        if (offset == null) {
            lstRequests.setShowFooter(false);
        } else {
            isLoadingData = true;
            invokeWS_GetRequests();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 12 comes from the QR scan in onOptionsItemSelected; codes 8, 9 and 16 lead
        // to a reload from the first page when the result is RESULT_OK.
        switch (requestCode) {
            case 8:
                if (resultCode == RESULT_OK) {
                    offset = "";
                    loadData();
                }
                break;
            case 9:
                if (resultCode == RESULT_OK) {
                    offset = "";
                    loadData();
                }
                break;
            case 12:
                //QR code scan
                if (resultCode == RESULT_OK) {
                    // Reads the scanned text from the result intent returned by CaptureActivity.
                    CaptureResult captureResult = CaptureResult.parseResultIntent(data);
                    RequestParams params = new RequestParams();
                    // Sends encrypt=0 with the raw scanned text; the server's answer supplies the
                    // reservation id that getDetail opens.
                    params.put("encrypt", 0);
                    params.put("value", captureResult.getContents());
                    invokeWS_ValidationsQR(params);
                }
                break;
            case 16:
                if (resultCode == RESULT_OK) {
                    // For code 16 the list is reloaded only when the returned Status extra equals
                    // "update"; other values leave the rows as they are.
                    if (data.getStringExtra("Status").equals("update")) {
                        offset = "";
                        loadData();
                    }
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog that reports its dismissal here restarts the list from the first page, so
        // changes made in the reservation dialog show up in the rows.
        offset = "";
        loadData();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Navigation for the selected drawer row is handled by MenuUtils, which gets this screen's
        // name, the activity and the preferences.
        MenuUtils.onSectionAttached("MyOwnerReservations", this, position, appPreferences, null);
    }

    @Override
    public void toggleMenuBadge(boolean mostrar) {
        lstRequests.addNewData(new ArrayList<AccountItems>());
        // The visible flag is forwarded to badgesManager after the list call.
        badgesManager.toggleMenuBadge(mostrar);
    }

    public void login(int id) {
        Intent i = new Intent(MyOwnerReservations.this, Login.class);
        startActivityForResult(i, 1);
    }

    /**
     * Posts to /authapi/logout and calls appPreferences.logout in each handler; the activity
     * finishes on success and on a JSON-object error, but stays open after the two other failure
     * kinds, which only show a generic server-error snackbar.
     */
    public void invokeWS_LogOut() {
        MaterialProgressbar.show();
        RequestParams params = new RequestParams();

        // The previous registration id goes out only when one is stored. Example: a stored id abc
        // produces extra_data {"gcm": {"prev_token": "abc"}}.
        if (appPreferences != null && !appPreferences.getString("registration_id", "").equals("")) {
            String gcm_token = "{\"gcm\": {\"prev_token\": \"" + appPreferences.getString("registration_id", "") + "\"}}";
            params.put("extra_data", gcm_token);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // Each call builds its own client, so the timestamp and the X-wskeyhash value are computed
        // fresh; the hash is the MD5 of the timestamp followed by a fixed suffix, so it changes
        // with every request.
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        // loopj retries a failed request up to 3 times, waiting 3000 ms between tries; setTimeout
        // then sets the connect and response timeouts to 60 s.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/authapi/logout", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // finish runs on both branches, so the screen closes even if dismissing
                        // the dialog or clearing the session throws.
                        try {
                            MaterialProgressbar.dismiss();
                            appPreferences.logout();
                            finish();
                        } catch (Exception e) {
                            finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        MaterialProgressbar.dismiss();
                        appPreferences.logout();
                        try {
                            Gson gson = new GsonBuilder().create();
                            // A null errorResponse makes toString throw; the catch logs it, no
                            // snackbar is shown, and finish still runs below.
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                            // LENGTH_INDEFINITE keeps the message up until the OK action dismisses
                            // it.
                            Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                            .text(r.get_message()).type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }); // action button's ActionClickListener

                            SnackbarManager.show(
                                    snackbar,
                                    MyOwnerReservations.this);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }); // action button's ActionClickListener

                        SnackbarManager.show(
                                snackbar,
                                MyOwnerReservations.this);

                        MaterialProgressbar.dismiss();
                        appPreferences.logout();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }); // action button's ActionClickListener

                        SnackbarManager.show(
                                snackbar,
                                MyOwnerReservations.this);

                        MaterialProgressbar.dismiss();
                        appPreferences.logout();
                    }
                });
    }

    /**
     * ActionBarCenterTitle runs last and sets the icon and display flags again, so its values are
     * the ones that remain.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Replaces the standard title with a custom centered view; owner mode inflates a title-only
     * layout, while single-garage mode inflates one with a subtitle showing garageAddress. Any
     * exception, such as a missing view or font asset, is logged and skips the remaining steps.
     */
    public void ActionBarCenterTitle(ActionBar actionBar){
        try{
            View viewActionBar;
            ActionBar.LayoutParams params;
            if (garageId.equals("owner")) {
                viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
                params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            } else {
                viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title_subtitle, null);
                params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                TextView MySubTitle = (TextView)viewActionBar.findViewById(R.id.MySubTitle);
                MySubTitle.setText(garageAddress);
            }
            TextView MyTitle = (TextView)viewActionBar.findViewById(R.id.MyTitle);
            // The font is loaded from assets on every call; there is no cached Typeface.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            // The title text is always the same string resource, whichever layout was inflated.
            MyTitle.setText(getString(R.string.my_reservations_title));
        }
        catch (Exception e){
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Owner mode inflates the reservations_owner menu only while the drawer is closed;
        // single-garage mode never inflates a menu but still gets the custom title.
        if (garageId.equals("owner")) {
            if (!mNavigationDrawerFragment.isDrawerOpen()) {
                // Only show items in the action bar relevant to this screen
                // if the drawer is not showing. Otherwise, let the drawer
                // decide what to show in the action bar.
                getMenuInflater().inflate(R.menu.reservations_owner, menu);
                restoreActionBar();
            }
        } else {
            restoreActionBar();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Utils.log("OptionsSelected: " + id);
        // Starts the scanner with request code 12, which onActivityResult turns into a QR
        // validation call; a result display time of 0 ms returns the result without pausing on it.
        if (id == R.id.action_scan_qr) {
            Intent intent = new Intent(this, CaptureActivity.class);
            CaptureActivityIntents.setPromptMessage(intent, getString(R.string.action_qr_reader));
            CaptureActivityIntents.setResultDisplayDurationInMs(intent, 0L);
            startActivityForResult(intent, 12);
            return true;
        }else if (item.getItemId() == android.R.id.home) {
            if(!garageId.equals("owner")) {
                Utils.log("OptionsSelected: HOME " + id);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * GETs /reservations/garages/{garageId} with offset, limit and status. offset must not be null
     * here, because equals is called on it; loadData ensures this by never calling in with a null
     * offset.
     */
    public void invokeWS_GetRequests() {
        // Captured in a final local so each handler compares against the generation it was started
        // with.
        final int generation = ++requestGeneration;
        // Only first-page loads block the screen with the progress dialog; later pages load behind
        // the list.
        if (offset.equals(""))
            MaterialProgressbar.show();

        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("status", filter_status);

        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/reservations/garages/" + garageId, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A stale answer returns before touching the adapter or offset; the newer
                        // request's handlers dismiss the dialog and reset isLoadingData.
                        if (generation != requestGeneration)
                            return;
                        // Clearing happens here, after the stale check, so an outdated first-page
                        // answer cannot wipe rows from a newer request.
                        if (offset.equals("") && RequestsAdapter != null) {
                            RequestsAdapter.clear();
                        }

                        try {
                            // The server sends the next-page cursor in _message. Example: an
                            // answer with _message 20 makes the next request send offset=20. If
                            // the key is missing, the exception is logged and offset keeps the
                            // value just sent.
                            offset = response.getString("_message");
                            // org.json's getString returns a JSON null as the text "null", so that
                            // text counts as the end of the list as well as an empty string.
                            if (offset == null || offset.equals("") || offset.equals("null"))
                                offset = null;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Dismissed here on every non-stale success, whether or not the
                            // progress dialog was shown for this page.
                            MaterialProgressbar.dismiss();
                            main_container.setVisibility(View.VISIBLE);

                            Utils.log("response: " + response);
                            // Throws JSONException when _data is missing, which skips to the catch
                            // below without adding rows.
                            JSONArray jsonArray = response.getJSONArray("_data");

                            int objectsCount = jsonArray.length();
                            ArrayList<AccountItems> result = new ArrayList<>();
                            int listSize = 0;

                            for (int i = 0; i < objectsCount; ++i) {
                                listSize = listSize + 60;

                                JSONObject json = jsonArray.getJSONObject(i);
                                Gson gson = new GsonBuilder().create();
                                // Each element is mapped by Gson into a Reservations bean and then
                                // copied into an AccountItems row for the adapter.
                                Reservations reserv = gson.fromJson(json.toString(), Reservations.class);

                                AccountItems accountItems = new AccountItems();

                                accountItems.setId(reserv.getId());
                                // The row title is the garage address, so rows from different
                                // garages in owner mode are told apart by it.
                                accountItems.setTitle(reserv.getGarage().getAddress());

                                String tzone = reserv.getGarage().getTimezone();

                                // The UTC start time is converted into the garage's own timezone
                                // and formatted with the zone name, so times read as local to the
                                // garage rather than to the device.
                                String detail = Utils.dateToStringTimezone(Utils.getDateUTCtoTimeZone(reserv.getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"), "dd/MM/yyyy HH:mm z", tzone);
                                // The range text from Utils.dateRangeAsString is appended only
                                // when an end time is present and non-empty.
                                if (reserv.getEnd_time() != null && !reserv.getEnd_time().equals(""))
                                    detail = detail + " " + getString(R.string.separate_time_in_search) + " " + Utils.dateRangeAsString(reserv.getEnd_time(), reserv.getStart_time(), "dd/MM/yyyy HH:mm:ss");

                                accountItems.setDetail(detail);
                                accountItems.setStatus(reserv.getStatus());
                                accountItems.setStatusDetail(reserv.getStatus_detail());
                                accountItems.setImage("");
                                // Uses the small version of the garage's first image when one
                                // exists and is non-empty; otherwise the row keeps the "" set just
                                // above.
                                if (reserv.getGarage().getImages().length > 0 && !reserv.getGarage().getImages()[0].getSmall().equals(""))
                                    accountItems.setImage(reserv.getGarage().getImages()[0].getSmall());

                                result.add(accountItems);
                            }
                            // isLoadingData is reset after the rows are appended, or when
                            // parsing fails.
                            lstRequests.addNewData(result);
                            isLoadingData = false;
                        } catch (JSONException e) {
                            // On a parse failure no rows are added, but offset may already hold
                            // the new cursor read above.
                            isLoadingData = false;
                            MaterialProgressbar.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Unlike onSuccess, the failure handlers do not check the generation, so
                        // any failed request dismisses the dialog and resets isLoadingData.
                        MaterialProgressbar.dismiss();

                        try {
                            Gson gson = new GsonBuilder().create();
                            // The server's JSON error body is mapped to generic_response for its
                            // message; a null body throws inside the try and only logs.
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                            Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                            .text(r.get_message()).type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }); // action button's ActionClickListener

                            SnackbarManager.show(
                                    snackbar,
                                    MyOwnerReservations.this);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reset after the snackbar so pull-to-refresh can start a new request.
                        isLoadingData = false;
                        // 401 clears the stored session and closes the screen.
                        if (statusCode == 401) {
                            appPreferences.logout();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }); // action button's ActionClickListener

                        SnackbarManager.show(
                                snackbar,
                                MyOwnerReservations.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }); // action button's ActionClickListener

                        SnackbarManager.show(
                                snackbar,
                                MyOwnerReservations.this);
                    }
                });
    }

    /**
     * POSTs the scanned value to /validations/qr; on success the id inside _data opens that
     * reservation through getDetail. Only a JSON-object failure with status 401 logs out and
     * closes the screen.
     */
    public void invokeWS_ValidationsQR(RequestParams params) {
        MaterialProgressbar.show();

        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/validations/qr", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Dismissed before getDetail so the reservation dialog does not open
                            // on top of the progress dialog.
                            MaterialProgressbar.dismiss();
                            JSONObject jsonObject = response.getJSONObject("_data");
                            // "Requests" is the only action getDetail acts on.
                            getDetail(jsonObject.getString("id"), "Requests");
                        } catch (Exception e) {
                            // A missing _data or id is only logged; the user sees the progress
                            // dialog close with no dialog and no message.
                            MaterialProgressbar.dismiss();
                            Utils.log("onSuccess Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();

                        try {
                            Gson gson = new GsonBuilder().create();
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                            Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                            .text(r.get_message()).type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }); // action button's ActionClickListener

                            SnackbarManager.show(
                                    snackbar,
                                    MyOwnerReservations.this);
                        } catch (Exception e) {
                            // Used when the error body is null or cannot be mapped, so the user
                            // always sees some message on this path.
                            Utils.log("Error: " + e.toString());
                            Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                            .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }); // action button's ActionClickListener

                            SnackbarManager.show(
                                    snackbar,
                                    MyOwnerReservations.this);
                        }

                        if (statusCode == 401) {
                            appPreferences.logout();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        MaterialProgressbar.dismiss();

                        Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }); // action button's ActionClickListener

                        SnackbarManager.show(
                                snackbar,
                                MyOwnerReservations.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)).type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }); // action button's ActionClickListener

                        SnackbarManager.show(
                                snackbar,
                                MyOwnerReservations.this);
                    }
                });
    }

    /**
     * Opens ReservationOwnerDialog for the given reservation id under the fragment tag "loading";
     * any accion other than "Requests" does nothing. commitAllowingStateLoss lets the transaction
     * run even when the network answer arrives after the activity has saved its state.
     */
    public void getDetail(String item_id, String accion) {
        if (accion.equals("Requests")) {
            DialogFragment loadingDialog = null;
            loadingDialog = ReservationOwnerDialog.create(item_id);

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(loadingDialog, "loading");
            transaction.commitAllowingStateLoss();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Refreshes badge counts when a chat broadcast carries a non-empty ids extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Refresh values menu.
            if (!intent.getStringExtra("ids").equals("")) {
                updateMenu();
            }
        }
    };

    @Override
    public void onResume() {
        Utils.log("onResume");
        // Registered here and unregistered in onPause, so broadcasts are received only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        // Badge counts are read again every time the screen returns to the foreground.
        updateMenu();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    public void updateMenu() {
        badgesManager.readAllBadges();
    }

    @Override
    public void onBackPressed() {
        // Operator accounts must press back twice to leave; other profiles close the screen at
        // once.
        if (appPreferences.getString("ACCOUNT_PROFILE", "").equals("PROFILE_OPERATOR")) {

            if (doubleBackToExitPressedOnce) {
                Intent intent = new Intent(this, RootActivity.class);
                // The flags clear the task so RootActivity starts alone, and the Status extra
                // "finish" is passed for it to read.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("Status", "finish");
                startActivity(intent);
                finish();
                // overridePendingTransition(0, 0) removes the exit animation, to go with
                // FLAG_ACTIVITY_NO_ANIMATION on the start.
                overridePendingTransition(0, 0);

            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
                // After 2000 ms without a second press the flag resets, and the next press shows
                // the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000L);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getAllBadges() {
        // Delegates to badgesManager, which was given the drawer fragment in onCreate.
        badgesManager.getAllBadges();
    }
}
