/*
 * Shows parking garages around a position, fetched from the web service with the user's filters,
 * and keeps the map, the list and the selected-garage card in step. onCreate restores the place
 * text, date filter and position from the intent extras and AppPreferences and runs
 * refreshGarageList; setMyPosition runs the first search when no position was stored. Each search
 * is numbered by searchRequest. Its garage answer replaces the stored markers, then
 * invokeWS_getClusters adds clusters, and garagesLoaded hands the result to the map either at once
 * or, while paused, from onPostResume. Filter answers arrive as an EventBus string and the date
 * filter through setFilterDate; both start a new search. The map calls back into
 * updateFragmentList, showInfo and hideInfo.
 */
package com.mitetro.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mitetro.Adapters.MakerRecyclerAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.FilterDate;
import com.mitetro.Beans.MyDateTime;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.DBObject.dbClusterItems;
import com.mitetro.DBObject.dbMarkerItems;
import com.mitetro.Fragments.GoogleMapsFragment;
import com.mitetro.Fragments.NavigationDrawerFragment;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.MenuUtils;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.model.LatLng;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The map screen: the garages around the user's position (GoogleMapsFragment), the same garages
 * as a list, the selected garage's card, a floating menu (filters, list/map) and the side menu.
 * It searches the server for the garages and clusters around the position with the current
 * filters, stores them in dbMarkerItems/dbClusterItems and posts "updateGarages" on the EventBus
 * for the map to draw them.
 * Extras: SearchLocation (place text), FilterDate (FilterDate JSON), IsEvent (from the events
 * screens, which also store LastLatitude/LastLongitude) and QuickAddListing (opens the quick
 * listing dialog).
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Text of the searched place, shown on the map's place button.
     */
    public String FindParkingLocation = "";
    /**
     * The date filter as text, shown on the map's date button.
     */
    public String search_text = "";
    /**
     * Distance slider of Filter (0..10): the search radius is (progressDistance + 10) / 2 miles.
     */
    public int progressDistance = 10;
    /**
     * The other values of Filter: maximum hourly price, garage type id ("" for any) and the
     * amenity codes, comma separated ("" for any).
     */
    int progressPrice = 500;
    /**
     * Sent as garage_type only when not empty.
     */
    String filterGarageType = "";
    /**
     * Sent as amenities only when not empty, with one trailing comma cut.
     */
    String filterAmenities = "";

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private GoogleMapsFragment mapFragment;
    private AppPreferences appPreferences;
    private FilterDate filterDate;
    private BadgesManager badgesManager;
    /**
     * Also tells onDestroy whether badgesManager was registered on the EventBus.
     */
    private boolean menuBadgeReady = false;
    /**
     * Null until readPosition finds a stored position or the map reports one through
     * setMyPosition.
     */
    private LatLng myPosition;
    private RecyclerView garageList;
    private RecyclerView garageInfo;
    /**
     * Both adapters have the same class: this one lists every garage the map drew, and infoAdapter
     * holds only the selected garage.
     */
    private MakerRecyclerAdapter listAdapter;
    private MakerRecyclerAdapter infoAdapter;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabList;
    /**
     * Number of the latest search, so an older answer arriving late is ignored.
     */
    private int searchRequest = 0;
    /**
     * A search answered while the screen was not resumed; the map is told on resume.
     */
    private boolean garagesPending = false;
    /**
     * True from onPostResume until onPause; garagesLoaded reads it.
     */
    private boolean resumed = false;
    /**
     * The last searched place as stored in the preferences; FindParking changes it.
     */
    private String lastSearchPlace = "";

    /**
     * Registered in onResume and unregistered in onPause, so the drawer menu is refreshed only
     * while this screen is in front. A missing or empty "ids" extra is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ids = intent.getStringExtra("ids");
            if (ids != null && !ids.equals(""))
                mNavigationDrawerFragment.updateMenu();
        }
    };

    /**
     * The extras are read before loadFilterDate, so a FILTER_DATE from the intent is the one
     * loaded. Both adapters exist before refreshGarageList starts a request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("MainActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        appPreferences = new AppPreferences(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String place = extras.getString("SearchLocation", "");
            if (!place.equals("")) {
                FindParkingLocation = place;
                // Stored before lastSearchPlace is computed at the end of this block, so
                // onPostResume sees no change for the place the intent brought.
                appPreferences.setString("LastLocationText", place);
            }
            String fdJson = extras.getString("FilterDate", "");
            if (!fdJson.equals(""))
                appPreferences.setString("FILTER_DATE", fdJson);
            if (extras.getBoolean("IsEvent", false))
                ((ApplicationFleck) getApplication()).sendMixPanelEvent("Search parking for event", "Place", place);
        }
        // Fallback order: LastLocationText, then MyLocationText, then the point_location_title
        // string.
        if (FindParkingLocation.equals(""))
            FindParkingLocation = appPreferences.getString("LastLocationText",
                    appPreferences.getString("MyLocationText", getString(R.string.point_location_title)));
        loadFilterDate();
        myPosition = readPosition();
        lastSearchPlace = currentSearchPlace();

        listAdapter = new MakerRecyclerAdapter(this);
        garageList = (RecyclerView) findViewById(R.id.garage_list);
        garageList.setLayoutManager(new LinearLayoutManager(this));
        garageList.setAdapter(listAdapter);
        infoAdapter = new MakerRecyclerAdapter(this);
        garageInfo = (RecyclerView) findViewById(R.id.garage_info);
        garageInfo.setLayoutManager(new LinearLayoutManager(this));
        garageInfo.setAdapter(infoAdapter);

        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        FloatingActionButton fabFilter = (FloatingActionButton) findViewById(R.id.fab_filter);
        fabFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(false);
                openFilter();
            }
        });
        fabList = (FloatingActionButton) findViewById(R.id.fab_list);
        fabList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(false);
                showGarageList(garageList.getVisibility() != View.VISIBLE);
            }
        });

        mapFragment = (GoogleMapsFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        // Null only on a first creation. After a recreation the fragment manager restores the map,
        // so it is not added twice.
        if (mapFragment == null) {
            mapFragment = new GoogleMapsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }

        // Registered for the whole life of the screen: Filter posts its values while this screen
        // is stopped behind it.
        EventBus.getDefault().register(this);
        badgesManager = new BadgesManager(this, toolbar, mNavigationDrawerFragment);

        // Opens the quick listing the same way choosing drawer item 1 does.
        if (extras != null && extras.getBoolean("QuickAddListing", false))
            MenuUtils.onSectionAttached("MainActivity", this, 1, appPreferences, getSupportFragmentManager());

        // Searches at once only when a position was stored; otherwise it waits for setMyPosition.
        refreshGarageList();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        MenuUtils.onSectionAttached("MainActivity", this, position, appPreferences, getSupportFragmentManager());
    }

    @Override
    public void toggleMenuBadge(boolean visible) {
        // badgesManager is created only near the end of onCreate, after the drawer's setUp, so it
        // can still be null here.
        if (badgesManager != null)
            badgesManager.toggleMenuBadge(visible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // initMenuBadge registers on the EventBus, which allows one registration only.
        if (!menuBadgeReady) {
            // onCreateOptionsMenu can run more than once, and the flag keeps initMenuBadge to a
            // single call.
            menuBadgeReady = true;
            badgesManager.initMenuBadge();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Filter's answer: "setFilterValues::distance::price::garageType::amenities". The garage type
     * is Filter's placeholder text when none was chosen.
     */
    public void onEventMainThread(String event) {
        // Every String posted on the bus arrives here, including the "updateGarages" this class
        // posts itself, and anything else is dropped.
        if (!event.startsWith("setFilterValues::"))
            return;
        // The limit -1 keeps trailing empty parts. Example: "setFilterValues::6::300::::" gives
        // ["setFilterValues","6","300","",""], so values[4] is "". Without it, the empties are
        // dropped and values[3] would be out of range.
        String[] values = event.split("::", -1);
        // On a failure, the fields assigned before the failing one keep their new values and no
        // search runs.
        try {
            progressDistance = Integer.parseInt(values[1]);
            progressPrice = Integer.parseInt(values[2]);
            filterGarageType = values[3].equals(getString(R.string.filter_placeholder)) ? "" : values[3];
            filterAmenities = values[4];
        } catch (Exception e) {
            Utils.log("Error setFilterValues: " + e.toString());
            return;
        }
        // The circle is resized only once the map has created it.
        if (mapFragment != null && mapFragment.circle_map != null)
            mapFragment.setCircleRadius();
        refreshGarageList();
    }

    private void openFilter() {
        // Started without a result; Filter answers through the setFilterValues event.
        Intent intent = new Intent(this, Filter.class);
        intent.putExtra("distance", progressDistance);
        intent.putExtra("price", progressPrice);
        intent.putExtra("amenities", filterAmenities);
        intent.putExtra("garage_type", filterGarageType);
        startActivity(intent);
    }

    /**
     * Called by FilterAvailableDialog (shown by the map with the tag "Calendar"): true when a
     * check-in or check-out time was chosen, which becomes the hourly date filter; false goes back
     * to the default filter. The map's buttons and the garages follow the new filter.
     */
    public void setFilterDate(boolean dateSet) {
        // With dateSet false this default FilterDate is stored as is.
        FilterDate newFilter = new FilterDate();
        // If the dialog is gone or of another type, the default filter is stored even when dateSet
        // is true.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("Calendar");
        if (dateSet && dialog instanceof FilterAvailableDialog) {
            Date checkIn = ((FilterAvailableDialog) dialog).date1;
            Date checkOut = ((FilterAvailableDialog) dialog).date2;
            newFilter.setType("FILTER_DATE_HOURLY");
            // A missing time keeps the default one: now for check-in, two hours later for
            // check-out.
            if (checkIn != null)
                newFilter.setHourly_start(toMyDateTime(checkIn));
            if (checkOut != null) {
                newFilter.setHourly_end(toMyDateTime(checkOut));
            } else if (checkIn != null) {
                // Example: check-in 14:30 with no check-out gives an end of 16:30.
                MyDateTime end = toMyDateTime(checkIn);
                end.addHoursToDateObj(2);
                newFilter.setHourly_end(end);
            }
            newFilter.setHourly_end_optional(false);
            newFilter.setHourly_end_is_seted(true);
        }
        // Stored and then reloaded, so filterDate and search_text come from the same text a later
        // onCreate would read.
        appPreferences.setString("FILTER_DATE", newFilter.toString());
        loadFilterDate();
        if (mapFragment != null && mapFragment.btnDate != null) {
            mapFragment.btnDate.setText(search_text);
            mapFragment.setMapFilterType();
        }
        // The list rows redraw with the new filter at once, before the new search answers.
        listAdapter.notifyDataSetChanged();
        refreshGarageList();
    }

    private static MyDateTime toMyDateTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH counts from 0, so March is 2 and becomes 3 here.
        return new MyDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private void loadFilterDate() {
        filterDate = new FilterDate();
        filterDate.toObject(appPreferences.getString("FILTER_DATE", ""));
        try {
            // If the placeholder cannot be built, the date button shows "".
            search_text = filterDate.getRangePlaceHolder();
        } catch (Exception e) {
            search_text = "";
            e.printStackTrace();
        }
    }

    /**
     * The booking type of the date filter as shown to the user (hourly, daily, monthly).
     */
    public String getFilterTypeLabel() {
        return filterDate.getTypeLabel(this);
    }

    /**
     * The condition on the stored garages the map shows: those offering the booking type of the
     * date filter.
     */
    public String getFilter() {
        // FILTER_DATE_DIARY means daily and FILTER_DATE_MONTHLY monthly; any other type,
        // FILTER_DATE_HOURLY included, means hourly.
        switch (filterDate.getType()) {
            case "FILTER_DATE_DIARY":
                return "EnabledDaily = 1";
            case "FILTER_DATE_MONTHLY":
                return "EnabledMonthly = 1";
            default:
                return "EnabledHourly = 1";
        }
    }

    public void setMyPosition(LatLng latLng) {
        // Only the first position starts a search. Later ones just replace myPosition for the next
        // search.
        boolean first = myPosition == null;
        myPosition = latLng;
        // Refreshed so onPostResume does not mistake this move for a new place found by
        // FindParking.
        lastSearchPlace = currentSearchPlace();
        // Without a position no search could run yet.
        if (first)
            refreshGarageList();
    }

    /**
     * Searches the garages around the position with the current filters, then the clusters
     * around it, and hands both to the map.
     */
    public void refreshGarageList() {
        if (myPosition == null) {
            Utils.log("refreshGarageList: no position yet");
            return;
        }
        // Example: search 1 is pending when a filter change starts search 2; when answer 1
        // arrives, 1 != 2, so it is dropped and its cluster request never runs.
        final int request = ++searchRequest;
        RequestParams params = new RequestParams();
        params.put("latlon", myPosition.latitude + "," + myPosition.longitude);
        // The radius of the map's circle, in miles.
        params.put("maxdst", String.valueOf(.5f * (progressDistance + 10)));
        putFilterDate(params);
        params.put("max_price", progressPrice);
        if (!filterGarageType.equals(""))
            params.put("garage_type", filterGarageType);
        if (!filterAmenities.equals(""))
            params.put("amenities", filterAmenities.endsWith(",") ? filterAmenities.substring(0, filterAmenities.length() - 1) : filterAmenities);

        AsyncHttpClient client = newClient();
        client.get(getString(R.string.ws_url_base) + "/garages/search", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (request != searchRequest)
                    return;
                try {
                    // getJSONArray throws before the deletes when _data is missing, so the old
                    // garages stay stored. The clusters are still requested and the map redrawn.
                    JSONArray garages = response.getJSONArray("_data");
                    dbMarkerItems.deleteAll();
                    dbClusterItems.deleteAll();
                    dbMarkerItems.addAll(garages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Chained after the garage write, so clusters are added only after the cluster
                // table was emptied above, and carry the same request number.
                invokeWS_getClusters(request);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // An expired or refused token signs the user out and refreshes the drawer. The
                // search is not retried.
                if (statusCode == 401) {
                    appPreferences.logout();
                    mNavigationDrawerFragment.updateMenu();
                }
                try {
                    Gson gson = new GsonBuilder().create();
                    // A null errorResponse throws on toString, and the fixed server-error text is
                    // shown instead.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    showMessage(r.get_message());
                } catch (Exception e) {
                    showMessage(getString(R.string.internal_error_server));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                showMessage(getString(R.string.internal_error_server));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showMessage(getString(R.string.internal_error_server));
            }
        });
    }

    /**
     * The server's clusters of spaces around the position; the map draws those outside the
     * search circle. The garages are shown whatever this answers.
     */
    private void invokeWS_getClusters(final int request) {
        // Clusters are asked for by position only; the filters are not sent.
        RequestParams params = new RequestParams();
        params.put("latlon", myPosition.latitude + "," + myPosition.longitude);

        AsyncHttpClient client = newClient();
        client.get(getString(R.string.ws_url_base) + "/clusters", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (request != searchRequest)
                    return;
                try {
                    dbClusterItems.addAll(response.getJSONArray("_data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Draws even if the cluster list failed to parse, since the garages are already
                // stored.
                garagesLoaded();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("Clusters - Error code: " + statusCode + " errorResponse: " + errorResponse);
                // Each failure still draws the stored garages, but only for the latest request.
                if (request == searchRequest)
                    garagesLoaded();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("Clusters - Error code: " + statusCode + " responseString: " + responseString);
                if (request == searchRequest)
                    garagesLoaded();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("Clusters - Error code: " + statusCode + " errorResponse: " + errorResponse);
                if (request == searchRequest)
                    garagesLoaded();
            }
        });
    }

    /**
     * While not in front, only a flag is set; onPostResume does the drawing.
     */
    private void garagesLoaded() {
        if (!resumed) {
            garagesPending = true;
            return;
        }
        showGarages();
    }

    /**
     * The map drops its markers (it only adds positions it has not drawn) and redraws from the
     * stored garages; it then calls updateFragmentList.
     */
    private void showGarages() {
        // Cleared first, so onPostResume does not draw the same result twice.
        garagesPending = false;
        // Markers are cleared only while the fragment is attached. A failure there is caught, so
        // the redraw event is still posted.
        if (mapFragment != null && mapFragment.isAdded()) {
            try {
                mapFragment.clearMarkers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The selected garage's card is closed whenever the markers are redrawn.
        hideInfo();
        // The map redraws from dbMarkerItems under getFilter. This class's own onEventMainThread
        // also receives the text and ignores it.
        EventBus.getDefault().post("updateGarages");
    }

    /**
     * The period and times of the date filter, as Book_Now sends them for a quote.
     */
    private void putFilterDate(RequestParams params) {
        // A failure, such as a missing start date, is caught. The params keep what was put before
        // it, and the search is still sent.
        try {
            switch (filterDate.getType()) {
                case "FILTER_DATE_HOURLY":
                    params.put("period", "HOURLY");
                    params.put("start_time", filterDate.getHourly_start().getDateTimeForServer());
                    // end_time goes out when the end is required or was chosen: optional false, or
                    // optional true with it set; optional true and unset leaves it out.
                    if (!filterDate.getHourly_end_optional() || filterDate.getHourly_end_is_seted())
                        params.put("end_time", filterDate.getHourly_end().getDateTimeForServer());
                    break;
                case "FILTER_DATE_DIARY":
                    params.put("period", "DAILY");
                    params.put("start_time", filterDate.getDiary_start().getStartDateTimeForServer());
                    params.put("end_time", filterDate.getDiary_end().getEndDateTimeForServer());
                    break;
                default:
                    params.put("period", "MONTHLY");
                    params.put("start_time", filterDate.getMonthly_start().getStartDateTimeForServer());
                    params.put("months", filterDate.getMonthly_count());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same headers as Login's client, plus the bearer token, which is "bearer " with nothing
     * after it when no TOKEN is stored.
     */
    private AsyncHttpClient newClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        return client;
    }

    /**
     * LENGTH_LONG lets the message go away on its own, unlike Login's indefinite one.
     */
    private void showMessage(String text) {
        SnackbarManager.show(Snackbar.with(getApplicationContext())
                .text(text)
                .type(SnackbarType.MULTI_LINE)
                .actionLabel(getString(R.string.ok))
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        snackbar.dismiss();
                    }
                }), MainActivity.this);
    }

    /**
     * The garages the map drew, for the list.
     */
    public void updateFragmentList(List<dbMarkerItems> markers) {
        // The adapter gets its own copy, so later changes to the map's list do not reach it; null
        // becomes an empty list.
        listAdapter.updateList(markers != null ? new ArrayList<>(markers) : new ArrayList<dbMarkerItems>());
    }

    public void showInfo(String id) {
        showInfo(id, false);
    }

    /**
     * Shows the card of the selected garage; fromUser is true when the user tapped its marker.
     */
    public void showInfo(String id, boolean fromUser) {
        // An id no longer stored leaves the card as it was.
        dbMarkerItems garage = dbMarkerItems.getGarageById(id);
        if (garage == null)
            return;
        ArrayList<dbMarkerItems> selected = new ArrayList<>();
        selected.add(garage);
        infoAdapter.updateList(selected);
        garageInfo.setVisibility(View.VISIBLE);
        // Only taps on a marker are sent to analytics.
        if (fromUser)
            ((ApplicationFleck) getApplication()).sendMixPanelEvent("Marker clicked", "Space Id", id);
    }

    public void hideInfo() {
        garageInfo.setVisibility(View.GONE);
    }

    public void hideFloatingMenuOptions() {
        // Closed with animation, and only when open.
        if (fabMenu.isOpened())
            fabMenu.close(true);
    }

    public void setFloatingMenuBottomPaddingDp(int dp) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fabMenu.getLayoutParams();
        // The margin is converted from dp to pixels for this device.
        lp.bottomMargin = Utils.DpToPixel(dp, getApplication());
        fabMenu.setLayoutParams(lp);
    }

    private void showGarageList(boolean show) {
        garageList.setVisibility(show ? View.VISIBLE : View.GONE);
        // The label names the view the button switches to: while the list shows, it offers the
        // map.
        fabList.setLabelText(getString(show ? R.string.main_show_map : R.string.main_show_list));
        if (show)
            hideInfo();
    }

    public void getBookNow(String id) {
        // A failure here leaves the analytics object partly filled, but the event is still sent
        // and Book_Now still opens.
        JSONObject params = new JSONObject();
        try {
            params.put("Space Id", id);
            params.put("Booking type", filterDate.getTypeLabel(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ApplicationFleck) getApplication()).sendMixPanelJsonEvent("Book button pressed", params);
        Intent i = new Intent(MainActivity.this, Book_Now.class);
        i.putExtra("garage_id", id);
        startActivity(i);
    }

    public void getDetail(String id) {
        Intent i = new Intent(this, GarageDetails.class);
        i.putExtra("garage_id", id);
        i.putExtra("from", "map");
        startActivity(i);
    }

    /**
     * The stored position: the last searched place, else the user's own one; null when unknown.
     */
    private LatLng readPosition() {
        try {
            // Latitude and longitude fall back separately. With only LastLatitude stored, the
            // latitude comes from the last search and the longitude from MyLongitude. A missing
            // value fails to parse and gives null.
            return new LatLng(Double.parseDouble(appPreferences.getString("LastLatitude", appPreferences.getString("MyLatitude"))),
                    Double.parseDouble(appPreferences.getString("LastLongitude", appPreferences.getString("MyLongitude"))));
        } catch (Exception e) {
            return null;
        }
    }

    private String currentSearchPlace() {
        // Joins latitude, longitude and place text as "lat,lon,text"; the result changes when any
        // of the three changes.
        return appPreferences.getString("LastLatitude", "") + "," + appPreferences.getString("LastLongitude", "")
                + "," + appPreferences.getString("LastLocationText", "");
    }

    @Override
    public void onResume() {
        Utils.log("onResume");
        // Registered on every resume and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("event-chat-list-new-message"));
        super.onResume();
        // The drawer menu is refreshed each time the screen comes back.
        mNavigationDrawerFragment.updateMenu();
    }

    /**
     * Runs once the fragments are resumed too, so the map is ready.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set here, not in onResume, so garagesLoaded draws directly only once the map fragment is
        // resumed too.
        resumed = true;
        // FindParking stores the place it found as the last searched one.
        String place = currentSearchPlace();
        // Only the place text is handed to the map; myPosition itself is not re-read here.
        if (!place.equals(lastSearchPlace)) {
            lastSearchPlace = place;
            FindParkingLocation = appPreferences.getString("LastLocationText", FindParkingLocation);
            mapFragment.updateMyLocation(FindParkingLocation);
        }
        // Draws a search that was answered while the screen was away.
        if (garagesPending)
            showGarages();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so answers arriving from now on are deferred.
        resumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // badgesManager is unregistered only when initMenuBadge registered it.
        EventBus.getDefault().unregister(this);
        if (menuBadgeReady)
            EventBus.getDefault().unregister(badgesManager);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then the list, and only then leaves the screen.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        } else if (garageList.getVisibility() == View.VISIBLE) {
            showGarageList(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
