/*
 * Runs the owner's account screen: a three-page pager (spots list, profile, reviews), a navigation
 * drawer, toolbar badges, and the web-service calls the spots list triggers. Row actions from the
 * spots page arrive through public methods that open bottom sheets; these either start edit,
 * detail or reservation activities, or send status and delete requests to the REST service. Each
 * of the three request methods builds a fresh AsyncHttpClient with the same header set and the
 * stored bearer token, shows the shared progress dialog, and dismisses it in each response
 * callback. Successful changes and editors returning RESULT_OK reload page 0 through
 * setMySpaceAll, while a 401 logs out and closes. The launching intent must carry the "demo" extra
 * naming an AccountOwnerTabs constant, which onCreate reads first to build the toolbar and tab
 * strip.
 */
package com.mitetro.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.Fragments.AccountOwnerFragmentMyProfile;
import com.mitetro.Fragments.AccountOwnerFragmentMySpots;
import com.mitetro.Fragments.AccountOwnerFragmentReviews;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.Fragments.VeryQuicklyAddDialog;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.MenuUtils;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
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

import info.vividcode.android.zxing.CaptureResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owner account screen with the "my spots", profile and reviews tabs and the navigation drawer.
 * The list actions are carried out here with authenticated REST calls.
 */
public class AccountOwner extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks{

    /**
     * Found by id in onCreate, then handed to BadgesManager; onCreateOptionsMenu also asks it
     * whether the drawer is open before inflating this screen's menu.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Preference store that supplies the TOKEN for every request, the FIRST_RUN flag and the
     * account fields passed to settings; its logout() runs after any 401 response.
     */
    private AppPreferences appPreferences;
    /**
     * One modal, non-cancelable, indeterminate progress dialog shared by all three web-service
     * calls. Each call shows it before sending and every response callback dismisses it, so two
     * overlapping requests share a single dialog and the first response to arrive hides it.
     */
    MaterialDialog MaterialProgressbar;
    SmartTabLayout viewPagerTab;
    ViewPager viewPager;
    /**
     * Container into which the tab-strip layout of the chosen AccountOwnerTabs constant is
     * inflated.
     */
    ViewGroup tab;
    /**
     * Page order is fixed in onCreate: 0 is the spots list, 1 the profile and 2 the reviews.
     * onActivityResult, updateMenu and the response handlers reach pages by these indices, and
     * index 1 is cast directly to the profile fragment, so reordering the tabs breaks those casts.
     */
    FragmentPagerItemAdapter adapter;
    FragmentPagerItems pages;
    /**
     * Created at the end of onCreate; toggleMenuBadge, onCreateOptionsMenu and updateMenu all call
     * it, and onResume runs updateMenu, so it must exist before the first resume.
     */
    BadgesManager badgesManager;


    /**
     * Overload without extras; forwards null so the intent carries only the tab name.
     */
    public static void startActivity(Context context, AccountOwnerTabs demo) {
        startActivity(context, demo, null);
    }

    /**
     * Registered in onResume and unregistered in onPause on the "event-chat-list-new-message"
     * action; a non-empty "ids" extra triggers updateMenu, which rereads badges and reloads the
     * spots list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String ids = intent.getStringExtra("ids");
            if(!ids.equals("")){
                updateMenu();
            }
        }
    };

    /**
     * The caller's extras are copied into the intent first and the tab constant's name() is put
     * under KEY_DEMO afterwards, so a "demo" key in the extras is overwritten. getOwnerTabs turns
     * the name back with valueOf, so it must match a constant exactly.
     */
    public static void startActivity(Context context, AccountOwnerTabs demo, Bundle extras) {
        Intent intent = new Intent(context, AccountOwner.class);
        if (extras != null) intent.putExtras(extras);
        intent.putExtra(KEY_DEMO, demo.name());
        context.startActivity(intent);
    }

    /**
     * Intent key under which the AccountOwnerTabs constant name travels.
     */
    private static final String KEY_DEMO = "demo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("AccountOwner.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_owner);
        // Initialize few vars
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        appPreferences = new AppPreferences(this);
        // Built once here and reused by every request; cancelable(false) stops the user from
        // dismissing it mid-request, and progress(true, 0) makes it indeterminate.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        // Init View Pager
        AccountOwnerTabs owner = getOwnerTabs();
        // The toolbar title comes from the titleResId of the tab set named in the intent.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(owner.titleResId);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; any exception here is swallowed so the rest of the
        // setup still runs.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){}
        // Set up the drawer.
        mNavigationDrawerFragment.setUpToolBar(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), getSupportActionBar());
        tab = (ViewGroup) findViewById(R.id.tab);
        // Inflated with attachToRoot false and then added by hand, so the tab-strip layout is
        // attached exactly once.
        tab.addView(LayoutInflater.from(this).inflate(owner.layoutResId, tab, false));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // The tab set configures the SmartTabLayout before the pager is attached to it below.
        owner.setup(viewPagerTab);
        // The first page uses the string tab_owner_2 and the second tab_owner_1, so the resource
        // numbers do not follow the page positions; the third page shows the reviews.
        adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(FragmentPagerItem.of(getString(R.string.tab_owner_2), AccountOwnerFragmentMySpots.class))
                .add(FragmentPagerItem.of(getString(R.string.tab_owner_1), AccountOwnerFragmentMyProfile.class))
                .add(FragmentPagerItem.of(getString(R.string.tab_owner_3), AccountOwnerFragmentReviews.class))
                .create());
        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
        // When the reviews page is selected, its fragment is told to put the owner's own review
        // first. The instanceof check skips the call when the adapter holds no fragment of that
        // type at that position.
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (adapter.getPage(position) instanceof AccountOwnerFragmentReviews) {
                    ((AccountOwnerFragmentReviews) adapter.getPage(position)).setMyReviewFirst(true);
                }
            }
        });
        // With three pages, a limit of 2 keeps every page alive, so getPage(0) and getPage(1),
        // used by result and response handlers, find live fragments while another tab is visible.
        viewPager.setOffscreenPageLimit(2);
        // Always opens on the spots list, position 0.
        viewPager.setCurrentItem(0);

        // The flag is reset to "false" before the database is checked, so one "true" value leads
        // to at most one check even when the config row disables the dialog. The quick-add dialog
        // appears only when first_run_publish equals "ENABLED"; a missing row (null) skips it.
        if(appPreferences.getString("FIRST_RUN", "").equals("true")){
            appPreferences.setString("FIRST_RUN", "false");
            DatabaseHandler db = new DatabaseHandler(this.getApplicationContext());
            String first_run_publish = db.getAppConfigByName("first_run_publish");
            if(first_run_publish != null && first_run_publish.equals("ENABLED")){
                showQuickAddDialog();
            }
        }

        // Needs both the toolbar and the drawer fragment, so it is built after they are set up.
        badgesManager = new BadgesManager(this, toolbar, mNavigationDrawerFragment);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Drawer selections go to the shared menu router with the tag "MyOwnerAccount" and this
        // screen's preferences.
        MenuUtils.onSectionAttached("MyOwnerAccount", this, position, this.appPreferences, null);
    }

    @Override
    public void toggleMenuBadge(boolean visible){
        // Drawer callback forwarded unchanged to the badge manager.
        badgesManager.toggleMenuBadge(visible);
    }

    public void setPage(){
        // Index 1 is the profile page; true scrolls there with animation.
        viewPager.setCurrentItem(1, true);
    }

    private AccountOwnerTabs getOwnerTabs() {
        // valueOf throws NullPointerException when the extra is missing and
        // IllegalArgumentException when it names no constant, so every launch must go through
        // startActivity above or set the same key.
        return AccountOwnerTabs.valueOf(getIntent().getStringExtra(KEY_DEMO));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 2:{ // Return for GarageStepCrud
                if(resultCode == RESULT_OK){
                    // A listing editor or details screen returning RESULT_OK reloads the spots
                    // list on page 0; other result codes change nothing.
                    Fragment fragment = (Fragment) adapter.getPage(0);
                    if (fragment instanceof AccountOwnerFragmentMySpots) {
                        AccountOwnerFragmentMySpots f = (AccountOwnerFragmentMySpots) fragment;
                        f.setMySpaceAll(this);
                    }
                }
            }
            break;
            // A "Status" of "canceled" closes this screen; any other value makes the profile page
            // reload its components. data must be non-null once the result is RESULT_OK, since
            // getExtras is called on it directly.
            case 3:{ // Return for Account Update
                if(resultCode == RESULT_OK) {
                    // Get data from Intent
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String status = data.getStringExtra("Status");
                        if(!status.equals("canceled")) {
                            // Update Account Profile
                            AccountOwnerFragmentMyProfile fragment = (AccountOwnerFragmentMyProfile) adapter.getPage(1);
                            fragment.updateComponents();
                        }else{
                            this.close();
                        }
                    }
                }
            }
            break;
            // The scanned text goes under the "value" parameter to the QR validation endpoint; a
            // cancelled scan sends nothing.
            case 12:{ // Invoke QRCode Reader and return
                if(resultCode == RESULT_OK){
                    CaptureResult result = CaptureResult.parseResultIntent(data);
                    RequestParams rp = new RequestParams();
                    rp.put("value", result.getContents());
                    this.invokeWS_ValidationsQR(rp);
                }
            }
            break;
            // Handled exactly like code 3: refresh the profile on any status except "canceled",
            // which closes the screen.
            case 13:{ // QuickAccount Update
                if(resultCode == RESULT_OK) {
                    // Get data from Intent
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String status = data.getStringExtra("Status");
                        if(!status.equals("canceled")) {
                            // Update Account Profile
                            AccountOwnerFragmentMyProfile fragment = (AccountOwnerFragmentMyProfile) adapter.getPage(1);
                            fragment.updateComponents();
                        }else{
                            this.close();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Only the "MyListings" action type opens the editor; other values do nothing. Code 2 makes a
     * RESULT_OK return reload the spots list.
     */
    public void getRowEdit(String item_id, String accion){
        if(accion.equals("MyListings")) {
            Intent i = new Intent(this, GarageStepCrud.class);
            i.putExtra("garage_id", item_id);
            startActivityForResult(i, 2);
        }
    }

    /**
     * Details also uses request code 2, so a RESULT_OK return from it reloads the list too; "from"
     * tells the details screen it was opened from the owner's spots.
     */
    public void getRowDetail(String item_id, String accion){
        if(accion.equals("MyListings")) {
            Intent i = new Intent(this, GarageDetails.class);
            i.putExtra("garage_id", item_id);
            i.putExtra("from", "my_spots");
            startActivityForResult(i, 2);
        }
    }

    /**
     * Started without a request code, so coming back from the reservations screen does not reload
     * the list beyond what onResume does.
     */
    private void getRowReservations(String item_id, String item_address, String accion){
        if(accion.equals("MyListings")) {
            Intent i = new Intent(this, MyOwnerReservations.class);
            i.putExtra("garage_id", item_id);
            i.putExtra("garage_address", item_address);
            startActivity(i);
        }
    }

    /**
     * Sheet built from the garages_list menu; only the delete item acts, and it sends the DELETE
     * request for this id straight away with no confirmation step.
     */
    public void actionPaymentItem(final String id){
        new BottomSheet.Builder(this, R.menu.garages_list).setTitle(R.string.actions).setTitleColorRes(R.color.fleck_text_inactive).setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {
            }
            @Override
            public void onSheetItemSelected(MenuItem menuItem) {
                int menu_id = menuItem.getItemId();
                if(menu_id ==  R.id.action_delete){
                    invokeWS_DeleteGarage(id);
                }
            }
            @Override
            public void onSheetDismissed() {
            }
        }).show();
    }

    /**
     * Maps the switch state to the status field: true sends "ENABLED", false sends "DISABLED",
     * then posts it for this listing.
     */
    public void ChangeStatusGarage(String item_id, Boolean isChecked){
        // isChecked is boolean, is true if the switch is on, in other way is false.
        RequestParams params = new RequestParams();
        if(isChecked){
            Utils.log("Set ENABLED");
            params.put("status", "ENABLED");
        }else{
            Utils.log("Set DISABLED");
            params.put("status", "DISABLED");
        }
        this.invokeWS_UpdateGarageStatus(params, item_id);
    }

    /**
     * Posts params to /garages/{garage_id}. Every request carries client name and version, a fresh
     * timestamp, an MD5 hash of that timestamp joined to a fixed key string (so the hash changes
     * with each request), the API key, the device language and "bearer " plus the stored TOKEN,
     * which is empty when no token is saved.
     */
    public void invokeWS_UpdateGarageStatus(RequestParams params, final String garage_id) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader+"WS_PRIVATE_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between attempts; setTimeout then sets a 60000 ms connect
        // and response timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base)+"/garages/"+garage_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Hide Progress Dialog
                try {
                    // Dismissed first so a parse failure below cannot leave the dialog up; the
                    // outer catch dismisses again as a fallback.
                    MaterialProgressbar.dismiss();
                    // Process JSON Success Response
                    try {
                        // Convert JSON String to Java Object
                        Gson gson = new GsonBuilder().create();
                        try {
                            // The server message is shown as a toast; if mapping fails the toast
                            // is skipped and processing continues.
                            generic_response r = gson.fromJson(response.toString(), generic_response.class);
                            Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // Do Nothing
                        }
                        Utils.log("response: " + response);
                        // Fix JSON
                        String restrictions = response.getJSONObject("_data").getJSONObject("restrictions").toString();
                        response.getJSONObject("_data").remove("restrictions");
                        response.getJSONObject("_data").put("restrictions", restrictions);
                        // Remove Unnecessary fields
                        response.getJSONObject("_data").remove("owner");
                        // Convert JSON String to Java Object
                        GaragesDetails garage = gson.fromJson(response.getJSONObject("_data").toString(), GaragesDetails.class);
                        // Check data
                        if (garage.getStatus().equals("PENDING_PAYMENT")) {
                            Intent intent = new Intent(getApplicationContext(), PayoutList.class);
                            intent.putExtra("from", "ListingCrud");
                            startActivity(intent);
                        }
                        // Mixpanel properties
                        JSONObject props = new JSONObject();
                        try {
                            props.put("Space Id", garage.getId());
                            props.put("Space Address", garage.getAddress());
                            props.put("Space City", garage.getCity());
                            props.put("Space State", garage.getState());
                            props.put("Space Country", garage.getCountry());
                            props.put("Space Type", garage.getType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // ENABLED sends the publish analytics events and shows the success dialog.
                        // Every other status, including PENDING_PAYMENT and DISABLED, sends the
                        // deactivate events.
                        if (garage.getStatus().equals("ENABLED")) {
                            // Added Mixpanel tracks
                            ((ApplicationFleck) getApplication()).sendMixPanelJsonEvent("Publish a Space", props);
                            // Add Google Analytics tracks
                            Utils.sendAnalyticsEvent(getApplication(), "Space", "Publish a Space", "", "");
                            showSuccessPublishDialog();
                        } else {
                            ((ApplicationFleck) getApplication()).sendMixPanelEvent("Deactivate a Space", "", "");
                            Utils.sendAnalyticsEvent(getApplication(), "Space", "Deactivate a Space", "", "");
                        }
                    } catch (Exception e) {
                        // Do Nothing
                    }
                    // Refresh list
                    if(adapter.getPage(0) instanceof AccountOwnerFragmentMySpots){
                        ((AccountOwnerFragmentMySpots) adapter.getPage(0)).setMySpaceAll(AccountOwner.this);
                    }

                }catch(Exception e){
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try{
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
                                    }), AccountOwner.this);
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                }
                if(statusCode == 401){
                    appPreferences.logout();
                    close();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Show Error Message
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
                                }), AccountOwner.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Hide Progress Dialog
                MaterialProgressbar.dismiss();
                // Show Error Message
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
                                }), AccountOwner.this);
            }
        });
    }

    /**
     * Posts the scanned value to /validations/qr; on success only the dialog is dismissed and the
     * response body is not read.
     */
    public void invokeWS_ValidationsQR(RequestParams params) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader+"WS_PRIVATE_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base)+"/validations/qr", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Hide Progress Dialog
                    MaterialProgressbar.dismiss();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    // Print error details
                    Utils.log("onSuccess Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Hide Progress Dialog
                MaterialProgressbar.dismiss();
                try{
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
                                    }), AccountOwner.this);
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                    // Show Error Message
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
                                    }), AccountOwner.this);
                }
                if(statusCode == 401){
                    appPreferences.logout();
                    close();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON error body: generic message only.
                super.onFailure(statusCode, headers, responseString, throwable);
                // Show Error Message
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
                                }), AccountOwner.this);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // JSON-array error body: generic message only.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Hide Progress Dialog
                MaterialProgressbar.dismiss();
                // Show Error Message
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
                                }), AccountOwner.this);
            }
        });
    }

    /**
     * Showing the dialog is wrapped so a failure there does not stop the request; every callback
     * below dismisses it again in its own try.
     */
    public void invokeWS_DeleteGarage(String id) {
        try{
            MaterialProgressbar.show();
        }catch (Exception e){
            // Do nothing
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_PRIVATE_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        // DELETE on /garages/{id} with no body parameters, using the same headers, retries and
        // timeouts as the other calls.
        client.delete(getString(R.string.ws_url_base) + "/garages/"+id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    // On success the server's message is shown in an indefinite snackbar and page
                    // 0 is reloaded; any error while doing so is printed and swallowed.
                    MaterialProgressbar.dismiss();
                    // Process JSON Success Response
                    try{
                        // Get Response Message
                        Gson gson = new GsonBuilder().create();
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
                                        }), AccountOwner.this);

                        // Refresh list
                        Fragment fragment = (Fragment) adapter.getPage(0);
                        if (fragment instanceof AccountOwnerFragmentMySpots) {
                            AccountOwnerFragmentMySpots f = (AccountOwnerFragmentMySpots) fragment;
                            f.setMySpaceAll(AccountOwner.this);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Hide Progress Dialog
                try{
                    MaterialProgressbar.dismiss();
                }catch (Exception e){
                    // Do nothing
                }
                // The raw error body is logged before mapping; a null body makes the mapping below
                // throw, which is caught, and the 401 check still runs.
                Utils.log("errorResponse: " + errorResponse);
                try{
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
                                    }), AccountOwner.this);
                }catch(Exception e){
                    e.printStackTrace();
                }
                if(statusCode == 401){
                    appPreferences.logout();
                    close();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Dismissal and snackbar share one try, so an error in either is swallowed
                // silently.
                super.onFailure(statusCode, headers, responseString, throwable);
                // Show Error Message
                try {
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
                                    }), AccountOwner.this);
                }catch (Exception e){
                    // Do Nothing
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Same handling as the string-body failure: generic message, errors swallowed, no
                // 401 check.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Hide Progress Dialog
                try {
                    MaterialProgressbar.dismiss();
                    SnackbarManager.show(
                            Snackbar
                                    .with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), AccountOwner.this);
                }catch (Exception e){
                    // Do Nothing
                }
            }
        });
    }

    /**
     * Called each time the options menu is built with the drawer closed; replaces the plain title
     * with the centered custom title view.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Inflates a custom title view, sets its font from the assets folder and shows it in place of
     * the default title. The text is always the tab_owner_2 string, whatever page is showing. Any
     * exception, such as a missing font asset, is only logged and the default title stays.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try{
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The icon is set to a color resource, so no logo image is shown beside the title.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(this.getString(R.string.tab_owner_2));
        }catch (Exception e){
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // The badge is set up on every menu build, before the drawer state decides which menu is
        // inflated.
        badgesManager.initMenuBadge();

        // With the drawer open, the close_only menu and the custom title are skipped and the
        // default handling builds the menu instead.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.close_only, menu);
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Settings opens AccountSettings filled from the stored account fields, with request code
        // 3 so the result is handled in onActivityResult.
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, AccountSettings.class);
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
            i.putExtra("from", "PROFILE_OWNER");
            startActivityForResult(i, 3);
            result = true;
        }else {
            // The close item finishes the screen and still passes the item on to the default
            // handling.
            if (id == R.id.action_close) {
                close();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // EVENT OnBackPressedListener
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * When the launch extras say "activity_from" = "splash", RootActivity is started with the
     * clear-top, new-task and clear-task flags so it replaces the back stack; in all cases this
     * activity then finishes.
     */
    public void close(){
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String activity = extras.getString("activity_from", "");
            if(activity.equals("splash")){
                Intent intent = new Intent(this, RootActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Rereads all badges and reloads the spots list if page 0 holds the spots fragment; called
     * from onResume and from the chat broadcast.
     */
    public void updateMenu(){
        badgesManager.readAllBadges();
        if(adapter.getPage(0) instanceof AccountOwnerFragmentMySpots){
            ((AccountOwnerFragmentMySpots) adapter.getPage(0)).setMySpaceAll(this);
        }
    }

    @Override
    public void onResume(){
        Utils.log("onResume");
        // Registered before super.onResume, and updateMenu runs after it, so changes made on other
        // screens show each time this screen comes back.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        updateMenu();
    }

    @Override
    protected void onPause()
    {
        // Pairs with the registration in onResume, so broadcasts are received only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    public void showQuickAddDialog(){
        // The dialog is added under a fixed tag; commitAllowingStateLoss does not throw when the
        // state is already saved, but then the dialog may be lost.
        DialogFragment very_dialog = VeryQuicklyAddDialog.create();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(very_dialog,"dialog_very_quickly_add");
        fragmentTransaction.commitAllowingStateLoss();
    }
    
    /**
     * Success dialog after a listing is enabled; setCancelable(false) means only the OK button
     * closes it, and that button does nothing else.
     */
    public void showSuccessPublishDialog(){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.publish_success_message)
                .setTitle(R.string.publish_success_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sheet shown for a listing that is not published. Reservations, details and edit act only
     * when type is "MyListings", while publish posts status ENABLED for the id.
     */
    public void actionPublishGarageItem(final String id, final String address, final String type){
        new BottomSheet.Builder(this, R.menu.garages_list_actions_publish).setTitle(null).setTitleColorRes(R.color.fleck_text_inactive).setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {
            }
            @Override
            public void onSheetItemSelected(MenuItem menuItem) {
                int menu_id = menuItem.getItemId();
                // Logs the chosen menu item id.
                Utils.log("Se seleccionó la opción: " +  menu_id);
                switch(menu_id){
                    case R.id.action_view_reservations:
                        getRowReservations(id, address, type);
                        break;
                    case R.id.action_view_details:
                        getRowDetail(id, type);
                        break;
                    case R.id.action_edit:
                        getRowEdit(id, type);
                        break;
                    case R.id.action_publish:
                        ChangeStatusGarage(id, true);
                        break;
                }
            }
            @Override
            public void onSheetDismissed() {
            }
        }).show();
    }

    /**
     * Sheet shown for a published listing; it mirrors the publish sheet, but its deactivate item
     * posts status DISABLED instead.
     */
    public void actionDisableGarageItem(final String id, final String address, final String type){
        new BottomSheet.Builder(this, R.menu.garages_list_actions_disable).setTitle(null).setTitleColorRes(R.color.fleck_text_inactive).setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {
            }
            @Override
            public void onSheetItemSelected(MenuItem menuItem) {
                int menu_id = menuItem.getItemId();
                // Logs the chosen menu item id.
                Utils.log("Se seleccionó la opción: " +  menu_id);
                switch(menu_id){
                    case R.id.action_view_reservations:
                        getRowReservations(id, address, type);
                        break;
                    case R.id.action_view_details:
                        getRowDetail(id, type);
                        break;
                    case R.id.action_deactivate:
                        ChangeStatusGarage(id, false);
                        break;
                    case R.id.action_edit:
                        getRowEdit(id, type);
                        break;
                }
            }
            @Override
            public void onSheetDismissed() {
            }
        }).show();
    }

}
