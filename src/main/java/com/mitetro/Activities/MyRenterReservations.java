/*
 * Shows the signed-in renter's reservations as a paged, filterable list loaded from the web
 * service's /reservations/renter endpoint. onCreate wires the drawer, list, pull-to-refresh and
 * filter button, then calls loadData, which calls invokeWS_GetMyReservations while the offset
 * cursor is non-null. Each response turns its _data entries into AccountItems rows appended to the
 * list and stores the next cursor from _message. Setting offset to "" before loadData restarts
 * from the first page, and the adapter is cleared when that page arrives; offset, filter_status,
 * isLoadingData and currentRequest are the state these calls share. Dialog dismissals, activity
 * results and a local broadcast trigger reloads or badge refreshes, while invokeWS_LogOut posts a
 * logout and clears stored preferences.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.MyRenterReservationsListItemAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.Reservations;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.CustomClass.ListViewRenterReservations;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.Fragments.ReservationRenterDialog;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that acts as the navigation drawer callback, the endless-list listener that asks for
 * more pages, the dismiss listener that reloads after any dialog closes, and the reservation
 * dialog callback target.
 */
public class MyRenterReservations extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, ListViewRenterReservations.EndlessListener, DialogInterface.OnDismissListener, ReservationRenterDialog.ResrevationRenterDialogCallbacks {
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Source of the TOKEN sent as the bearer Authorization header and of registration_id used at
     * logout; logout() on it clears the local session.
     */
    private AppPreferences appPreferences;
    RelativeLayout main_container;
    LinearLayout error_container;
    ListViewRenterReservations lstMyReservations;
    MaterialDialog MaterialProgressbar;
    private DatabaseHandler db;
    MyRenterReservationsListItemAdapter MyReservationsAdapter;
    ImageView btnReload;
    private GlobalVariables global_cancelable_time;
    /**
     * Value sent as the status request parameter; "" means no filter, and choosing CANCELLED is
     * sent as CANCELLED_RENTER.
     */
    String filter_status = "";
    /**
     * Paging cursor: "" asks for the first page, null means the server reported no further pages,
     * and any other value is the token the server returned in _message.
     */
    String offset = "";
    /**
     * Page size, sent as a string request parameter.
     */
    String limit = "10";
    /**
     * Most recent detail dialog created by getDetail; activity results are forwarded to it.
     */
    private DialogFragment itemDetailDialog;
    Date reservation_date, date_now = new Date();
    /**
     * Set before a request starts and cleared when the latest request has finished. While it is set,
     * pull-to-refresh does not start another load.
     */
    private boolean isLoadingData = false;
    /**
     * Number of the latest reservations request. Responses from older requests are ignored.
     */
    private int currentRequest = 0;
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Cached result of the last getMaximumCancelableTime call.
     */
    private int maximum_cancelable_time;
    SwipeRefreshLayout pullToRefresh;
    /**
     * Status codes sent to the server, indexed in step with the labels of reservations_states_text
     * shown in the filter dialog, so a selected index maps directly to a code.
     */
    String[] reservations_states;
    FloatingActionButton fab;
    /**
     * Created at the end of onCreate; onCreateOptionsMenu, updateMenu, toggleMenuBadge and
     * getAllBadges all call into it.
     */
    private BadgesManager badgesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("MyRenterReservation.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_renter_reservations);
        // Set up a Toolbar to be used in place of a traditional Actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // Looks up the drawer fragment declared in the layout and binds it to the DrawerLayout so
        // menu selections reach onNavigationDrawerItemSelected.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        appPreferences = new AppPreferences(this);
        main_container = (RelativeLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Reload hides the error panel and restarts paging from the first page.
        btnReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                offset = "";
                loadData();
            }
        });

        // Blocking indeterminate progress dialog; it cannot be cancelled by the user and is shown
        // only for first-page loads, so each response or failure handler must dismiss it.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        db = new DatabaseHandler(this);

        lstMyReservations = (ListViewRenterReservations) findViewById(R.id.EndLstMyReservations);
        // The list shows list_empty_view whenever the adapter holds no rows, for example after a
        // filter returns nothing.
        lstMyReservations.setEmptyView(findViewById(R.id.list_empty_view));
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);
        fab = (FloatingActionButton)findViewById(R.id.icFabFilter);
        reservations_states = getResources().getStringArray(R.array.reservations_states);

        // Pull-to-refresh restarts from the first page only when no load is running; otherwise it
        // just stops the spinner so two requests are not started side by side.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoadingData) {
                    offset = "";
                    loadData();
                } else {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });

        // Footer view the list shows while the next page is being fetched.
        lstMyReservations.setLoadingView(R.layout.loading_layout);

        // The adapter starts empty; its last argument is the same action string that getDetail
        // checks before opening a reservation dialog.
        MyReservationsAdapter = new MyRenterReservationsListItemAdapter(this, new ArrayList<AccountItems>(), getResources(), "MyReservations");
        MyReservationsAdapter.clear();
        lstMyReservations.setAdapter(MyReservationsAdapter);
        // Hands the list this activity as its endless listener together with the fab and
        // pull-to-refresh views it controls while scrolling.
        lstMyReservations.setListener(this, fab, pullToRefresh);

        // The fab is hidden at once without animation, then shown animated after 300 ms; the slide
        // animations are set only after that first show, so later hides and shows use them.
        fab.hide(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show(true);
                fab.setShowAnimation(AnimationUtils.loadAnimation(MyRenterReservations.this,R.anim.show_from_bottom));
                fab.setHideAnimation(AnimationUtils.loadAnimation(MyRenterReservations.this,R.anim.hide_to_bottom));
            }
        }, 300);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Filter dialog with single choice; the preselected index is always 0, and
                // choosing an item maps its index into reservations_states, resets offset and
                // reloads from the first page.
                new MaterialDialog.Builder(MyRenterReservations.this)
                        .title(R.string.filter_by)
                        .items(R.array.reservations_states_text)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                Utils.log("Filter status: " + reservations_states[dialog.getSelectedIndex()]);
                                filter_status = reservations_states[dialog.getSelectedIndex()];
                                // Example: if the chosen code is CANCELLED, the value sent is
                                // CANCELLED_RENTER; every other code is sent unchanged.
                                if (filter_status.equals("CANCELLED"))
                                    filter_status = filter_status+"_RENTER";
                                offset = "";
                                loadData();
                                return true;
                            }
                        })
                        .positiveText(R.string.filter_accept)
                        .positiveColor(0xFF57B9B6)
                        .neutralText(R.string.clear_filter)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                filter_status = "";
                                offset = "";
                                loadData();

                            }
                        })
                        .show();
            }
        });

        Utils.sendAnalyticsScreenName(this.getApplication(),"MyOwnerReservations");
        // First load; offset is still "" here, so the progress dialog appears.
        loadData();

        badgesManager = new BadgesManager(this, toolbar, mNavigationDrawerFragment);
    }

    /**
     * Stops the pull-to-refresh spinner, then requests the page at offset. When offset is null the
     * last page has already arrived, so the footer is hidden instead. Example: the server returns
     * _message "null", offset becomes null, and the next endless-scroll call only hides the
     * footer.
     */
    public void loadData(){
        pullToRefresh.setRefreshing(false);
        if (offset != null) {
            isLoadingData = true;
            invokeWS_GetMyReservations();
        } else
            lstMyReservations.setShowFooter(false);
    }



    /**
     * Forwards every result to the open detail dialog first, then reloads the first page on
     * RESULT_OK for request codes 8 and 9, and for 16 only when the Status extra equals "update".
     * Request code 1 from login is not in the switch, so it only reaches the dialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log(requestCode + " Braintree");
        if (itemDetailDialog != null) {
            itemDetailDialog.onActivityResult(requestCode, resultCode, data);
            Utils.log(requestCode + " Braintree");
            Utils.log(itemDetailDialog + " - " + itemDetailDialog.isVisible());
            Utils.log(requestCode + " Braintree");
        }
        switch (requestCode) {
            case 8:
                if(resultCode == RESULT_OK){
                    offset = "";
                    loadData();
                }
                break;
            case 9:
                if(resultCode == RESULT_OK){
                    offset = "";
                    loadData();
                }
                break;
            case 16:
                if(resultCode == RESULT_OK){
                    // Expects the returned intent to carry a Status extra for request code 16.
                    if(data.getStringExtra("Status").equals("update")) {
                        offset = "";
                        loadData();
                    }
                }
                break;
        }
    }

    /**
     * Any dismissed dialog triggers a reload from the first page, so changes made in the detail
     * dialog show up in the list.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        offset = "";
        loadData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply custom fonts to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Drawer navigation is handled by MenuUtils, which is told the current section name.
        MenuUtils.onSectionAttached("MyRenterReservations", MyRenterReservations.this, position, appPreferences, null);
    }

    public void login(int pos){
        Intent i = new Intent(this, Login.class);
        // Starts the login screen with request code 1.
        startActivityForResult(i, 1);
    }

    @Override
    public void toggleMenuBadge(boolean badgeVisible) {
        badgesManager.toggleMenuBadge(badgeVisible);
        // Besides updating the badge, passes an empty list to the list view, which adds no rows.
        lstMyReservations.addNewData(new ArrayList<AccountItems>());
    }

    /**
     * Posts a logout to /authapi/logout. On success it clears preferences and finishes. A failure
     * with a JSON object shows the server message, clears preferences and finishes. Failures with
     * a string or array body show a generic error and clear preferences, but the activity stays
     * open.
     */
    public void invokeWS_LogOut(){
        MaterialProgressbar.show();
        RequestParams params = new RequestParams();
        // The previous push token is sent only when a non-empty registration_id is stored.
        if(appPreferences!=null)
            if(!appPreferences.getString("registration_id", "").equals("")){
                // Builds the JSON by hand; for registration_id abc the parameter is {"gcm":
                // {"prev_token": "abc"}}.
                String gcm_token = "{\"gcm\": {\"prev_token\": \""+appPreferences.getString("registration_id","")+"\"}}";
                params.put("extra_data", gcm_token);
            }
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of the timestamp header concatenated with a fixed suffix, so the
        // server can pair it with X-wstimestamp.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them, then a 60 second socket timeout per attempt.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer "+ appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/authapi/logout", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    MaterialProgressbar.dismiss();
                    // Local session data is cleared whether or not the server call succeeded.
                    appPreferences.logout();
                    finish();
                } catch (Exception e) {
                    finish();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
                try {
                    Gson gson = new GsonBuilder().create();
                    // If errorResponse is null, the resulting exception is caught and logged, so
                    // no snackbar appears but finish still runs.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener(){
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),MyRenterReservations.this);
                } catch (Exception e){
                    Utils.log("Error: " + e.toString());
                }

                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A string or array failure body has no server message to show, so a fixed
                // internal-error text is used.
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener(){
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),MyRenterReservations.this);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener(){
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),MyRenterReservations.this);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
            }
        });
    }

    /**
     * Called from onCreateOptionsMenu to install the centered custom title.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        ActionBarCenterTitle(actionBar);

    }

    /**
     * Replaces the action bar title with a centered custom view whose font is loaded from assets.
     * Any exception, such as a missing font asset, is only logged, leaving the bar as it was.
     */
    public void ActionBarCenterTitle(ActionBar actionBar)
    {

        try{
            // Custom Actionbar Label
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face=Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            String n = getString(R.string.my_reservations_title);
            MyTitle.setText(n);
        }catch(Exception e)
        {
            Utils.log(""+e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the close-only menu, then the title and the menu badge; badgesManager must
        // already exist, which onCreate guarantees.
        getMenuInflater().inflate(R.menu.close_only, menu);
        restoreActionBar();
        badgesManager.initMenuBadge();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The close item finishes the activity; the call to super still runs for every item.
        if (id == R.id.action_close) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one page for the current offset, limit and filter_status. Each call takes a new
     * number from currentRequest; responses whose number is no longer current are ignored.
     * Example: a filter change while page 2 is loading makes request 3 current, so the late page 2
     * rows are never added.
     */
    public void invokeWS_GetMyReservations() {
        final int request = ++currentRequest;
        // Only a first-page load blocks the screen; later pages rely on the list footer.
        if(offset.equals(""))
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
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer "+ appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/reservations/renter", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A stale response is dropped without touching isLoadingData, because the newer
                // request is still running.
                if (request != currentRequest)
                    return;
                // Clearing happens before offset is overwritten, while "" still identifies a
                // first-page response.
                if (offset.equals("") && MyReservationsAdapter != null)
                    MyReservationsAdapter.clear();
                try{
                    // The server returns the next cursor in _message; "", "null" or null become
                    // null to mark the last page. If _message is missing, the exception is caught
                    // and offset keeps its previous value.
                    offset = response.getString("_message");
                    if (offset == null || offset.equals("") || offset.equals("null")){
                        Utils.log("offset is null");
                        offset = null;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.VISIBLE);
                    Utils.log("response: " + response);
                    ArrayList<AccountItems> result = new ArrayList<AccountItems>();

                    JSONArray jsonArray = response.getJSONArray("_data");
                    int objectsCount = jsonArray.length();
                    int listSize = 0;
                    for (int i = 0; i < objectsCount; i++) {
                        listSize += 60;
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Each entry is parsed by Gson into a Reservations bean and mapped to a
                        // row: the garage address is the title, and the detail is the start time
                        // converted to the garage time zone.
                        Gson gson = new GsonBuilder().create();
                        Reservations reserv = gson.fromJson(json.toString(), Reservations.class);
                        AccountItems item = new AccountItems();
                        item.setId(reserv.getId());
                        item.setTitle(reserv.getGarage().getAddress());
                        String tzone = reserv.getGarage().getTimezone();
                        // start_time is read with pattern dd/MM/yyyy HH:mm:ss, moved into the
                        // garage's time zone and formatted as dd/MM/yyyy HH:mm followed by the
                        // zone.
                        String detail = Utils.dateToStringTimezone(Utils.getDateUTCtoTimeZone(reserv.getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"), "dd/MM/yyyy HH:mm z", tzone);
                        // When an end time is present, the separator text and a range built from
                        // end and start time are appended to the detail.
                        if (reserv.getEnd_time() != null && !reserv.getEnd_time().equals(""))
                            detail = detail + " "+MyRenterReservations.this.getString(R.string.separate_time_in_search)+" " + Utils.dateRangeAsString(reserv.getEnd_time(), reserv.getStart_time(), "dd/MM/yyyy HH:mm:ss");
                        item.setDetail(detail);
                        item.setStatus(reserv.getStatus());
                        item.setStatusDetail(reserv.getStatus_detail());
                        item.setAction("");
                        item.setImage("");
                        // The row image is the first garage image's small URL only when one exists
                        // and is non-empty; otherwise it stays "".
                        if (reserv.getGarage().getImages().length > 0 && !reserv.getGarage().getImages()[0].getSmall().equals(""))
                            item.setImage(reserv.getGarage().getImages()[0].getSmall());
                        result.add(item);
                    }
                    // Rows are appended to what the list already shows; for a first page the
                    // adapter was cleared above.
                    lstMyReservations.addNewData(result);
                    isLoadingData = false;
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    isLoadingData = false;
                    Utils.log("onSuccess Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The dialog is dismissed for every failure, but only the current request may
                // clear isLoadingData, so an old failure cannot unlock a newer load.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                if (request == currentRequest)
                    isLoadingData = false;
                try {
                    Gson gson = new GsonBuilder().create();
                    // The error body is read as a generic_response so its message can be shown; a
                    // null body leads to the catch and no snackbar.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener(){
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }),MyRenterReservations.this);
                } catch (Exception e){
                    Utils.log("Error: "+e.toString());
                }
                // HTTP 401 clears the stored session and closes the screen.
                if(statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                if (request == currentRequest)
                    isLoadingData = false;
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener(){
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),MyRenterReservations.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                if (request == currentRequest)
                    isLoadingData = false;
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener(){
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),MyRenterReservations.this);
            }
        });

    }

    /**
     * Opens the reservation detail dialog only for the MyReservations action. It is kept in
     * itemDetailDialog for result forwarding and committed allowing state loss, so the call does
     * not throw after the activity state is saved.
     */
    public void getDetail(String item_id, String Accion){
        if (Accion.equals("MyReservations")){
            itemDetailDialog = ReservationRenterDialog.create(item_id);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(itemDetailDialog, "loading");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reads minimum_reservation_minutes from the local database and looks up the most specific
     * value in its extra_data: regional, then country, then state, then city. It falls back to the
     * state's _default, then the country's _default, then the variable's plain value. Example:
     * extra_data {"regional":{"c":{"s":{"x":"45.9"}}}} with city x returns 45, because the text is
     * parsed as a double and truncated. Non-numeric text makes parseDouble throw.
     */
    public int getMaximumCancelableTime(String country, String state, String city){
        String aux;
        global_cancelable_time = db.getGlobalVariableByName("minimum_reservation_minutes");
        try {
            aux = new JSONObject(global_cancelable_time.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
        } catch (JSONException e) {
            try {
                aux = new JSONObject(global_cancelable_time.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
            } catch (JSONException e1) {
                try {
                    aux = new JSONObject(global_cancelable_time.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getString("_default");
                } catch (JSONException e2) {
                    aux = global_cancelable_time.getValue();
                }
            }
        }
        Utils.log("Maximum cancelable time: " + aux);
        maximum_cancelable_time = (int)Double.parseDouble(aux);
        return maximum_cancelable_time;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        Utils.log("onResume");
        // The receiver is registered here and unregistered in onPause, so chat broadcasts are
        // handled only while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        // Badge counts are refreshed every time the screen returns to the foreground.
        updateMenu();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    public void updateMenu(){
        badgesManager.readAllBadges();
    }

    /**
     * Refreshes the badges when a chat message broadcast arrives with a non-empty ids extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra("ids").equals("")) {
                updateMenu();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back always finishes the activity; super is not called, so an open drawer is not closed
        // first.
        finish();
    }

    @Override
    public void getAllBadges() {
        // Badge loading is delegated to BadgesManager.
        badgesManager.getAllBadges();
    }
}
