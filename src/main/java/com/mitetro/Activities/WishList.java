/*
 * Shows the signed-in user's saved garages as a list, loaded from the web service in one
 * authenticated GET, and lets them open a garage's details or start a booking from it. onCreate
 * wires the toolbar, navigation drawer, progress dialog and endless list view, restores the saved
 * date filter from preferences, then calls setListData, which fires the request. The success
 * handler turns each returned garage into a MarkerItems row and hands the batch to the list view;
 * failures reveal an error panel whose reload button repeats the request. A local broadcast
 * receiver, registered only between onResume and onPause, refreshes the drawer menu when chat
 * messages arrive.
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
import com.mitetro.Adapters.WishListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.FilterDate;
import com.mitetro.Beans.GaragesSimple;
import com.mitetro.Beans.MarkerItems;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.CustomClass.WishListEndlessListView;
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

/**
 * Acts as the drawer's callback target and as the endless list's listener, so the list asks this
 * activity for more rows and the drawer reports item picks and badge toggles here.
 */
public class WishList extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
                                                           WishListEndlessListView.EndlessListener
{
    WishListEndlessListView list;
    LinearLayout main_container;
    LinearLayout error_container;
    ImageView btnReload;
    WishListAdapter adapter;
    /**
     * The same list instance is passed to WishListAdapter's constructor, so it is the backing data
     * the adapter is built on.
     */
    public ArrayList<MarkerItems> CustomListViewValuesArr = new ArrayList<>();
    /**
     * Built once in onCreate with cancelable(false), so the user cannot dismiss it by tapping;
     * each request shows it and every response path dismisses it.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Manages persisting values to user preferences
     */
    private AppPreferences appPreferences;
    /**
     * Holds the booking filter restored from preferences; its type is stamped on every row as the
     * price type and its label goes into the booking analytics event.
     */
    FilterDate filterDate;
    /**
     * Created at the end of onCreate and used later by onCreateOptionsMenu and toggleMenuBadge,
     * which run after onCreate has returned.
     */
    BadgesManager badgesManager;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must run before any findViewById below, and the progress dialog must be
        // built before setListData, because the request shows it straight away.
        Utils.log("WishList.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_list);
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));
        appPreferences = new AppPreferences(this);
        filterDate = new FilterDate();
        // Rebuilds the filter from its stored string form; the empty default is used when no
        // filter was ever saved.
        filterDate.toObject(appPreferences.getString("FILTER_DATE", ""));
        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout)findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding the error panel first means it only reappears if the retried request
                // fails again.
                error_container.setVisibility(View.GONE);
                setListData();
            }
        });
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        list = (WishListEndlessListView) this.findViewById(R.id.list);
        // The list shows its empty view on its own when the adapter holds no rows, e.g. when the
        // server returns an empty _data array.
        list.setEmptyView(findViewById(R.id.list_empty_view));
        list.setLoadingView(R.layout.loading_layout);
        adapter = new WishListAdapter(this, CustomListViewValuesArr, this.getResources());
        adapter.clear();
        list.setAdapter(adapter);
        // Registering this activity makes the list call loadData when the user scrolls to its end.
        list.setListener(this);
        Utils.sendAnalyticsScreenName(getApplication(), "MyFavorites");
        setListData();
        badgesManager = new BadgesManager(this,(Toolbar) findViewById(R.id.main_toolbar), mNavigationDrawerFragment);
    }

    /**
     * The whole wishlist arrives in one request, so there is no further page to fetch; this only
     * switches the list's loading footer off so it does not spin forever.
     */
    @Override
    public void loadData()
    {
        list.setShowLoading(false);
    }

    /**
     * Drawer navigation is delegated to MenuUtils, which is told the current section is "WishList"
     * so it can act relative to this screen.
     */
    public void onNavigationDrawerItemSelected(int position)
    {
        MenuUtils.onSectionAttached("WishList", this, position, appPreferences, null);
    }

    @Override
    public void toggleMenuBadge(boolean show)
    {
        badgesManager.toggleMenuBadge(show);
    }

    /**
     * Signs the user out on the server and then always clears the local session, whatever the
     * outcome of the request.
     */
    public void invokeWS_LogOut()
    {
        MaterialProgressbar.show();
        RequestParams params = new RequestParams();
        // The previous push registration token is sent only when one is stored, wrapped as {"gcm":
        // {"prev_token": "..."}} in the extra_data form field.
        if(appPreferences != null && appPreferences.getString("registration_id", "").equals("") == false)
        {
            String gcm_token = "{\"gcm\": {\"prev_token\": \"" + appPreferences.getString("registration_id", "") + "\"}}";
            params.put("extra_data", gcm_token);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of the same timestamp sent in X-wstimestamp with a fixed suffix
        // appended, so both headers must come from one timeStampHeader value.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between attempts, while setTimeout gives each attempt up to
        // 60000 ms.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/authapi/logout", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    MaterialProgressbar.dismiss();
                    // Local session data is dropped only after the server accepted the logout; if
                    // that throws, the catch still finishes the screen.
                    appPreferences.logout();
                    finish();
                }
                catch (Exception e)
                {
                    finish();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                // The local logout happens before the server message is parsed, so the user is
                // signed out even when parsing fails.
                appPreferences.logout();
                try
                {
                    Gson gson = new GsonBuilder().create();
                    // If errorResponse is null, toString throws, the catch logs it and no snackbar
                    // is shown, but finish below still runs.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener()
                                    {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar)
                                        {
                                            snackbar.dismiss();
                                        }
                                    })
                            ,WishList.this);
                }
                catch (Exception e)
                {
                    Utils.log("Error: " + e.toString());
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A non-JSON error body has no server message to show, so a generic server error
                // text is used; this path logs out locally but does not close the screen.
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener()
                                {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar)
                                    {
                                        snackbar.dismiss();
                                    }
                                })
                        ,WishList.this);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Same handling as the string-body failure: generic message, local logout, and the
                // screen stays open.
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener()
                                {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar)
                                    {
                                        snackbar.dismiss();
                                    }
                                })
                        ,WishList.this);
                MaterialProgressbar.dismiss();
                appPreferences.logout();
            }
        });
    }

    /**
     * Called from onCreateOptionsMenu, so the centred custom title is reapplied whenever the
     * options menu is rebuilt.
     */
    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        ActionBarCenterTitle(actionBar);
    }

    public void ActionBarCenterTitle(ActionBar actionBar)
    {
        try
        {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            // WRAP_CONTENT width with Gravity.CENTER keeps the title centred in the bar rather
            // than starting after the home icon.
            android.support.v7.app.ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // Loading the font from assets can throw if the file is missing; the catch below only
            // logs, leaving the action bar as it was before this call.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);

            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            // The default title is turned off so it does not appear next to the custom centred
            // one.
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent colour resource is used as the icon so no logo shows beside the up
            // arrow.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.my_favorites_title));
        }
        catch (Exception e)
        {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.close_only, menu);
        restoreActionBar();
        badgesManager.initMenuBadge();
        // The menu comes from the close_only resource, so a single close action is expected; badge
        // setup needs the inflated menu, hence it runs after the inflate.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_close)
        {
            finish();
        }
        // Items other than close, such as the home/up button, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records an analytics event with the space id and the current booking type label, then opens
     * Book_Now for that garage.
     */
    public void getBookNow(String id)
    {
        JSONObject params = new JSONObject();
        // If a put fails, the exception is only printed and the event is still sent with whatever
        // keys were added.
        try
        {
            params.put("Space Id", id);
            params.put("Booking type", filterDate.getTypeLabel(getApplicationContext()));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ((ApplicationFleck) getApplication()).sendMixPanelJsonEvent("Book button pressed", params);
        Intent i = new Intent(WishList.this, Book_Now.class);
        i.putExtra("garage_id", id);
        startActivity(i);
    }

    /**
     * The "from" extra tells GarageDetails that it was opened from the saved-spots list; the
     * garage_id extra is the same key Book_Now receives.
     */
    public void getDetail(String id)
    {
        Intent i = new Intent(this, GarageDetails.class);
        i.putExtra("garage_id", id);
        i.putExtra("from", "my_spots");
        startActivity(i);
    }

    /**
     * Single entry point for loading the list, used both by onCreate and by the reload button.
     */
    public void setListData()
    {
        invokeWS_GetWishlist();
    }

    public void invokeWS_GetWishlist()
    {
        // The same headers and timeouts as the logout call: 3 retries 3000 ms apart, 60000 ms per
        // attempt, with the bearer token from preferences.
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        // No query parameters are sent, so the server returns the full wishlist for the token's
        // user in one response.
        client.get(getString(R.string.ws_url_base) + "/wishlists/garages", null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    // The dialog is dismissed before parsing, so it also closes when parsing fails
                    // and the error panel is shown instead.
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.VISIBLE);
                    Utils.log("response favorites: " + response);
                    ArrayList<MarkerItems> result = new ArrayList<>();
                    // Each element of _data wraps the garage under a "garage" key; rows are built
                    // into a local list and only handed to the view after every element parsed.
                    JSONArray jsonArray = response.getJSONArray("_data");
                    int objectsCount = jsonArray.length();
                    for (int i = 0; i < objectsCount; i++)
                    {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Gson maps the nested garage object onto GaragesSimple; fields missing
                        // from the JSON are left at their Java defaults.
                        Gson gson = new GsonBuilder().create();
                        GaragesSimple g = gson.fromJson(json.getJSONObject("garage").toString(), GaragesSimple.class);
                        MarkerItems item = new MarkerItems();
                        item.setId(g.getId());
                        item.setTitle(g.getAddress());
                        item.setDetail(g.getDescription());

                        item.setEnabledHourly(g.getEnabled_hourly());
                        item.setEnabledDaily(g.getEnabled_daily());
                        item.setEnabledMonthly(g.getEnabled_monthly());

                        // Prices that fail to parse stay at 0.0
                        item.setPrice(0.0);
                        try
                        {
                            item.setPrice(Double.parseDouble(g.getPrice()));
                        }
                        catch (Exception e)
                        {

                        }
                        item.setPriceDaily(0.0);
                        try
                        {
                            item.setPriceDaily(Double.parseDouble(g.getPrice_daily()));
                        }
                        catch (Exception e)
                        {

                        }
                        item.setPriceMonthly(0.0);
                        try
                        {
                            item.setPriceMonthly(Double.parseDouble(g.getPrice_monthly()));
                        }
                        catch (Exception e)
                        {

                        }
                        // Every row gets the saved filter's type, so all rows in one load share
                        // the same price type.
                        item.setPriceType(filterDate.getType());
                        // Only the first image's small version is used, and only when it is a
                        // non-empty string; otherwise the row's image is not set.
                        if (g.getImages().length > 0 && g.getImages()[0].getSmall().equals("") == false)
                        {
                            item.setImage(g.getImages()[0].getSmall());
                        }
                        // The rating is turned into text by string concatenation, so a numeric
                        // rating such as 4.5 becomes "4.5".
                        item.setRating("" + g.getRating());
                        // leasable is read from the raw JSON instead of the Gson bean; getBoolean
                        // throws JSONException if the key is absent or not a boolean, which sends
                        // the whole load to the catch below.
                        Boolean leasable = json.getJSONObject("garage").getBoolean("leasable");
                        item.setLeasable(leasable);
                        result.add(item);
                    }
                    // The batch is added only after the loop completes, so one bad garage means no
                    // rows from this response reach the list.
                    list.addNewData(result);
                }
                catch (Exception e)
                {
                    // Any exception while parsing swaps the list for the error panel, whose reload
                    // button calls setListData again.
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
                try
                {
                    // Shows the server's own message when the error body maps onto
                    // generic_response; a null body makes toString throw and only a log line
                    // results.
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener()
                                    {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar)
                                        {
                                            snackbar.dismiss();
                                        }
                                    })
                            ,WishList.this);

                }
                catch (Exception e)
                {
                    Utils.log("Error: " + e.toString());
                }
                // Unauthorized: the session is no longer valid
                if(statusCode == 401)
                {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // A non-JSON error body gives no message to show, so only the error panel appears;
                // the list container's visibility is left unchanged.
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
            }

            // A JSON array error body is handled the same way as a plain-text one.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Reacts to the local broadcast sent when new chat messages arrive, refreshing the drawer menu
     * only when the "ids" extra is non-empty.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(!intent.getStringExtra("ids").equals(""))
            {
                updateMenu();
            }
        }
    };

    @Override
    public void onResume()
    {
        Utils.log("onResume");
        // Registering here and unregistering in onPause keeps the receiver active only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        // Refreshing on every resume picks up message changes broadcast while the screen was
        // paused and the receiver was off.
        updateMenu();
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    public void updateMenu()
    {
        // Delegates to the drawer fragment, which owns the menu items being refreshed.
        mNavigationDrawerFragment.updateMenu();
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Finishes directly without calling super, so the default back handling never runs here.
     */
    public void onBackPressed()
    {
        finish();
    }
}
