/*
 * Loads park events from the web service into a list and starts either an event's detail screen or
 * a parking search in MainActivity preset with that event's dates, and can also log the user out.
 * onCreate wires up the navigation drawer, a blocking progress dialog, an error panel with a
 * reload button and the list with its adapter, then starts the fetch through setListData. The
 * events request and the logout request each build an AsyncHttpClient with the same headers
 * (client tag, timestamp, MD5 key hash, API key, device language and bearer token from
 * preferences). Their callbacks drive the progress dialog, the two containers and snackbars. A
 * local broadcast receiver is registered in onResume and removed in onPause, and it refreshes the
 * drawer menu when a message with non-empty ids arrives.
 */
package com.mitetro.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.EventsListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Events;
import com.mitetro.Beans.FilterDate;
import com.mitetro.Beans.MyDateTime;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.CustomClass.EventsListEndlessListView;
import com.mitetro.Fragments.NavigationDrawerFragment;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventsList extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, EventsListEndlessListView.EndlessListener {
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private AppPreferences appPreferences;
    /**
     * Shared non-cancelable spinner dialog; each request shows it before sending and its callbacks
     * dismiss it.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Receives fetched events through addNewData; its loading indicator is switched off again by
     * loadData.
     */
    EventsListEndlessListView list;
    EventsListAdapter adapter;
    /**
     * error_container is shown when the fetch fails and hidden when reload is pressed;
     * main_container is shown after a successful parse and hidden when parsing fails.
     */
    LinearLayout error_container, main_container;
    ImageView btnReload;
    BadgesManager badgesManager;

    /**
     * Listens on the "event-chat-list-new-message" action, and only while the activity is between
     * onResume and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ids = intent.getStringExtra("ids");
            // An empty ids extra skips the drawer refresh.
            if (!ids.equals(""))
                updateMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("EventsList.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        // The drawer fragment must be set up here because badgesManager, built at the end of
        // onCreate, is handed this same fragment.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        appPreferences = new AppPreferences(this);

        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                error_container.setVisibility(View.GONE);
                // Reload repeats the whole fetch, and the progress dialog covers the screen until
                // one of the callbacks dismisses it.
                setListData();
            }
        });

        // progress(true, 0) makes an indeterminate spinner, and cancelable(false) keeps the user
        // from closing it while a request runs.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        list = (EventsListEndlessListView) this.findViewById(R.id.list);
        // The list shows list_empty_view whenever the adapter holds no items.
        list.setEmptyView(findViewById(R.id.list_empty_view));
        list.setLoadingView(R.layout.loading_layout);
        adapter = new EventsListAdapter(this, new ArrayList(), getResources());
        adapter.clear();
        list.setAdapter(adapter);
        // Registering as EndlessListener lets the list call back into loadData.
        list.setListener(this);

        // The request is asynchronous, so its callbacks run after badgesManager below has been
        // assigned.
        setListData();

        badgesManager = new BadgesManager(this, (Toolbar) findViewById(R.id.main_toolbar), mNavigationDrawerFragment);
    }

    /**
     * The events request sends no paging parameters, so instead of fetching more this only turns
     * off the list's loading indicator.
     */
    @Override
    public void loadData() {
        list.setShowLoading(false);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Drawer selections are handled by MenuUtils with this screen's tag "EventsList" and no
        // extra argument.
        MenuUtils.onSectionAttached("EventsList", this, position, appPreferences, null);
    }

    @Override
    public void toggleMenuBadge(boolean visible) {
        badgesManager.toggleMenuBadge(visible);
    }

    /**
     * pos is not used; Login is started with request code 1.
     */
    public void login(int pos)
    {
        Intent intent = new Intent(EventsList.this, Login.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Posts to /authapi/logout. The success path and each failure overload call
     * appPreferences.logout, so the stored session is cleared even when the server rejects the
     * call or cannot be reached.
     */
    public void invokeWS_LogOut()
    {
        MaterialProgressbar.show();
        RequestParams params = new RequestParams();
        // The previous push token is sent only when a registration id is stored; for a stored id
        // abc the value is {"gcm": {"prev_token": "abc"}}.
        if (appPreferences != null && !appPreferences.getString("registration_id", "").equals("")) {
            String gcm_token = "{\"gcm\": {\"prev_token\": \"" + appPreferences.getString("registration_id", "") + "\"}}";
            params.put("extra_data", gcm_token);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The one timestamp string goes both into X-wstimestamp and into the hash input, so the
        // two values always match.
        String timeStampHeader = Utils.getTimestamp().toString();
        // Request signature: MD5 of the timestamp followed by the shared secret
        String keyHash = Utils.MD5(timeStampHeader + "YOUR_WS_HASH_SECRET");
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", keyHash);
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them, and a 60 second timeout for connecting and
        // for the response.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // With no stored token the header is just "bearer " followed by an empty string.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/authapi/logout", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    // The session is cleared before finish, and the catch still finishes, so a
                    // success response always closes the screen.
                    appPreferences.logout();
                    finish();
                } catch (Exception error) {
                    finish();
                    Utils.log("Error: " + error.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                // Logout happens before the error body is parsed, so a body that cannot be read
                // still leaves the user logged out; the parse failure is only logged.
                appPreferences.logout();
                try {
                    Gson gson = new GsonBuilder().create();
                    // The server's own message from the error body is shown, and the snackbar
                    // stays until OK is pressed.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), EventsList.this);
                } catch (Exception error) {
                    Utils.log("Error: " + error.toString());
                }
                // Runs whether or not the snackbar could be built, so this failure closes the
                // screen.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                    .text(getString(R.string.internal_error_server))
                    .type(SnackbarType.MULTI_LINE)
                    .actionLabel(getString(R.string.ok))
                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            snackbar.dismiss();
                        }
                    }), EventsList.this);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                    .text(getString(R.string.internal_error_server))
                    .type(SnackbarType.MULTI_LINE)
                    .actionLabel(getString(R.string.ok))
                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            snackbar.dismiss();
                        }
                    }), EventsList.this);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
            }
        });
    }

    /**
     * Called from onCreateOptionsMenu so the centred custom title replaces the default one each
     * time the menu is built.
     */
    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        ActionBarCenterTitle(actionBar);
    }

    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            // Inflated with no parent; the LayoutParams built next are what centre it in the bar.
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // The font is loaded from assets on every call; any failure here, such as a missing
            // asset, is caught and logged, leaving the bar as it was.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.events_title));
        } catch (Exception error) {
            Utils.log("" + error.toString());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built after onCreate has finished, so badgesManager already exists when
        // initMenuBadge runs.
        getMenuInflater().inflate(R.menu.close_only, menu);
        restoreActionBar();
        badgesManager.initMenuBadge();
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close finishes the activity, and the item is still passed on to super.
        if (item.getItemId() == R.id.action_close)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the event's coordinates as the last location, turns the event's filters into a
     * FilterDate, and opens MainActivity with search text, the filter string and IsEvent set to
     * true.
     */
    public void getParking(Events.DataEntity event)
    {
        // The coordinates are stored as strings by appending an empty string.
        appPreferences.setString("LastLatitude", event.getLatitude() + "");
        appPreferences.setString("LastLongitude", event.getLongitude() + "");

        String fdJson = null;
        try {
            // fdJson is only replaced at the end of the block, so an event without filters, or one
            // whose filter building throws, sends an empty FilterDate extra.
            fdJson = "";
            Events.DataEntity.Filters ef = event.getFilters();
            if (ef != null) {
                FilterDate fd = new FilterDate();
                // The same start and end values feed the daily, monthly and hourly fields, so the
                // receiver has data for whichever type is set below.
                MyDateTime st = new MyDateTime(ef.getStart_time());
                MyDateTime et = new MyDateTime(ef.getEnd_time());
                fd.setDiary_start(st.getMyDate());
                fd.setDiary_end(et.getMyDate());
                fd.setMonthly_start(st.getMyDate());
                // The monthly count is the number of months from start date to end date as worked
                // out by getMonthsToDate.
                fd.setMonthly_count(st.getMyDate().getMonthsToDate(et.getMyDate()));
                fd.setHourly_start(st);
                fd.setHourly_end(et);
                // The hourly end is marked as given and as required.
                fd.setHourly_end_is_seted(true);
                fd.setHourly_end_optional(false);

                // Map the event period to a filter type; anything else falls back to hourly
                int type = -1;
                // A period such as WEEKLY leaves type at -1 and ends up as FILTER_DATE_HOURLY; a
                // null period makes the string switch throw NullPointerException, which the empty
                // catch swallows, leaving fdJson empty.
                switch (ef.getPeriod()) {
                    case "DAILY":
                        type = 0;
                        break;
                    case "MONTHLY":
                        type = 1;
                        break;
                    default:
                        break;
                }
                switch (type) {
                    case 0:
                        fd.setType("FILTER_DATE_DIARY");
                        break;
                    case 1:
                        fd.setType("FILTER_DATE_MONTHLY");
                        break;
                    default:
                        fd.setType("FILTER_DATE_HOURLY");
                        break;
                }

                // fd.toString() supplies the string that MainActivity receives as FilterDate.
                fdJson = fd.toString();
            }
        } catch (Exception e) {}

        final Intent intent = new Intent(this, MainActivity.class);
        // An empty address falls back to the event name as the search text.
        intent.putExtra("SearchLocation", event.getAddress().equals("") ? event.getName() : event.getAddress());
        intent.putExtra("FilterDate", fdJson);
        intent.putExtra("IsEvent", true);
        startActivity(intent);
    }

    /**
     * Passes only the id, name and address; EventDetails gets the rest by other means.
     */
    public void getDetail(Events.DataEntity event)
    {
        Intent intent = new Intent(this, EventDetails.class);
        intent.putExtra("event_id", event.getId());
        intent.putExtra("event_name", event.getName());
        intent.putExtra("event_address", event.getAddress());
        startActivity(intent);
    }

    /**
     * Single entry point for loading, used by onCreate and by the reload button.
     */
    public void setListData() {
        invokeWS_GetEventslist();
    }

    /**
     * GET on /parkevents with no query parameters and the same header set as the logout request.
     */
    public void invokeWS_GetEventslist() {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        String keyHash = Utils.MD5(timeStampHeader + "YOUR_WS_HASH_SECRET");
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", keyHash);
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/parkevents", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Any exception in this block, including a body that does not map onto Events,
                // hides the list and shows the reload panel.
                try {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.VISIBLE);
                    Utils.log("response events: " + response);
                    Gson gson = new GsonBuilder().create();
                    Events events = gson.fromJson(response.toString(), Events.class);
                    ArrayList<Events.DataEntity> data = new ArrayList<>(events.getData());
                    // The parsed events are appended to the list rather than replacing it.
                    list.addNewData(data);
                } catch (Exception error) {
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + error.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body shows the reload panel together with the server's message.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(r.get_message())
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), EventsList.this);
                } catch (Exception error) {
                    Utils.log("Error: " + error.toString());
                }
                // A 401 means the token was refused, so the session is cleared and the screen
                // closed after the message is queued.
                if (statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds nothing beyond the default behaviour.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onResume() {
        Utils.log("onResume");
        // Registered before super.onResume and paired with the unregister in onPause, so no
        // messages are delivered while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        // Refreshes the drawer on every return, since broadcasts sent while paused were never
        // received.
        updateMenu();
    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
    public void updateMenu() {
        mNavigationDrawerFragment.updateMenu();
    }
    /**
     * Wrapping the context with Calligraphy lets its custom fonts apply to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Back always finishes this activity directly instead of calling super.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
