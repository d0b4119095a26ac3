/*
 * Shows the details of one event: it takes an event id from intent extras or from a viewed link,
 * fetches the event from the web service, and fills in a banner gallery, date text, address and a
 * non-interactive map. onCreate resolves the id, wires up the views, hides both containers and
 * calls invokeWS_getEventDetail. On success that method stores the parsed event in a shared field
 * and calls setPhotosGridView, setMap and restoreActionBar. On failure it shows the error
 * container, whose reload button repeats the request. The parking button reads that same event
 * field, turns its filters into a FilterDate JSON string and opens MainActivity with it.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidmapsextensions.MapView;
import com.mitetro.Adapters.ImagenGalleryAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Events;
import com.mitetro.Beans.FilterDate;
import com.mitetro.Beans.Images;
import com.mitetro.Beans.MyDateTime;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventDetails extends AppCompatActivity {
    /**
     * An empty string means the value is not known yet; a successful response fills any empty name
     * or address, and the parking search uses the address first, then the name.
     */
    String   event_id = "", event_address = "", event_name = "";
    AppPreferences appPreferences;
    /**
     * A spinner that cannot be cancelled, shown when each request starts and dismissed in every
     * response callback.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Holds the reload button; it is shown instead of main_container whenever a request or its
     * parsing fails.
     */
    LinearLayout error_container;
    RelativeLayout main_container;
    ImageView btnReload;

    private MapView mMapView;
    private GoogleMap mMap;
    private Marker marker_map;

    private CardView TabGallery;
    private ViewPager viewPager;
    private CirclePageIndicator mIndicator;

    private ImagenGalleryAdapter adapter;

    private TextView etDateTime, etAddress;
    private Button btnGetParking;

    /**
     * Stays null until the first successful response; setMap and the parking button both read it.
     */
    private Events.DataEntity event;
    /**
     * One listener object is registered on both the pager and the indicator.
     */
    private ViewPager.OnPageChangeListener pc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("EventDetails.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        Bundle extras = getIntent().getExtras();
        Intent intent = getIntent();
        final String action = intent.getAction();
        // A link opened from outside the app may carry no extras at all.
        if (extras == null && Intent.ACTION_VIEW.equals(action))
            extras = new Bundle();

        // For a link such as /event/42, the path segments are ["event", "42"], so index 1 is the
        // id; the name is cleared so the title comes from the server.
        if (extras != null) {
            if (Intent.ACTION_VIEW.equals(action)) {
                List<String> segments = intent.getData().getPathSegments();

                if (intent.getData().getEncodedPath().contains("/event/") && segments.size() > 1) {
                    extras.putString("event_id", segments.get(1));
                    extras.putString("event_name", "");
                }
            }
            event_id = extras.getString("event_id", "");
            event_name = extras.getString("event_name", "");
            event_address = extras.getString("event_address", "");
        } else {
            // Reached only when there are no extras and the intent is not a view action.
            finish();
        }

        appPreferences = new AppPreferences(this);
        main_container = (RelativeLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);

        // Hides both containers so that only the progress dialog shows while the request runs
        // again.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                main_container.setVisibility(View.GONE);
                invokeWS_getEventDetail();
            }
        });

        // progress(true, 0) makes the spinner indeterminate, and cancelable(false) keeps the user
        // from dismissing it while a request is pending.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        mMapView = (MapView) findViewById(R.id.fragment_map);
        // MapView needs onCreate forwarded with the saved state; the lifecycle overrides near the
        // end forward the remaining calls.
        mMapView.onCreate(savedInstanceState);
        TabGallery = (CardView) findViewById(R.id.TabGallery);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        etDateTime = (TextView) findViewById(R.id.etDateTime);
        etAddress = (TextView) findViewById(R.id.etAddress);
        btnGetParking = (Button) findViewById(R.id.btnGetParking);

        btnGetParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are stored as strings, produced by concatenating them with an
                // empty string.
                appPreferences.setString("LastLatitude", event.getLatitude() + "");
                appPreferences.setString("LastLongitude", event.getLongitude() + "");
                String fdJson = null;
                // fdJson is set to "" before anything can throw, so MainActivity receives "" when
                // the event has no filters or when building the filter fails.
                try {
                    fdJson = "";
                    Events.DataEntity.Filters ef = event.getFilters();
                    if( ef != null ) {
                        FilterDate fd = new FilterDate();
                        // The start and end times are each parsed once and reused: the start date
                        // serves as both the daily and the monthly start, and the month count
                        // spans from the start date to the end date.
                        MyDateTime st = new MyDateTime(ef.getStart_time());
                        MyDateTime et = new MyDateTime(ef.getEnd_time());
                        fd.setDiary_start(st.getMyDate());
                        fd.setDiary_end(et.getMyDate());
                        fd.setMonthly_start(st.getMyDate());
                        fd.setMonthly_count( st.getMyDate().getMonthsToDate(et.getMyDate()) );
                        fd.setHourly_start(st);
                        fd.setHourly_end(et);
                        fd.setHourly_end_is_seted(true);
                        fd.setHourly_end_optional(false);

                        // "DAILY" maps to the diary type and "MONTHLY" to the monthly type; any
                        // other period falls to hourly, while a null period throws in the switch
                        // and the catch leaves fdJson as "".
                        switch (ef.getPeriod()) {
                            case "DAILY": fd.setType("FILTER_DATE_DIARY"); break;
                            case "MONTHLY": fd.setType("FILTER_DATE_MONTHLY"); break;
                            default: fd.setType("FILTER_DATE_HOURLY"); break;
                        }
                        fdJson = fd.toString();
                    }
                } catch (Exception e) {

                }


                Intent i = new Intent(EventDetails.this, MainActivity.class);
                // Uses the address when one is known and falls back to the event name when it is
                // empty.
                i.putExtra("SearchLocation", event_address.equals("") ? event_name : event_address);
                i.putExtra("FilterDate", fdJson);
                i.putExtra("IsEvent", true);
                startActivity(i);
            }
        });
        // Both containers stay hidden until the response decides which one to show.
        main_container.setVisibility(View.GONE);
        error_container.setVisibility(View.GONE);
        invokeWS_getEventDetail();
    }

    public void invokeWS_getEventDetail() {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // X-wskeyhash is the MD5 of this same timestamp string followed by a fixed salt, so both
        // headers must be built from ts.
        String ts = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", ts);
        client.addHeader("X-wskeyhash", Utils.MD5(ts + "YOUR_WS_KEY_SALT") );
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Allows up to 3 retries with a 3000 ms pause between them, and a 60 second timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // Sends the stored token as a bearer token; when no token is stored it sends only "bearer
        // ".
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/parkevents/" + event_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Everything is inside the try, so a missing "_data" key or a failed parse
                // switches to the error container.
                try {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.VISIBLE);
                    Utils.log("EventDetail: " + response);
                    Gson gson = new GsonBuilder().create();
                    // The event itself sits under the "_data" key of the response.
                    event = gson.fromJson(response.getJSONObject("_data").toString(), Events.DataEntity.class);

                    // The gallery is filled and shown only when at least one banner image exists.
                    if(event.getBanner() != null && event.getBanner().length > 0) {
                        setPhotosGridView(event.getBanner());
                        TabGallery.setVisibility(View.VISIBLE);
                    }

                    // The two detail strings are joined with a single space.
                    etDateTime.setText(event.getDetail1() + " " + event.getDetail2());
                    etAddress.setText(event.getAddress());
                    setMap();

                    // The server name replaces the title only when the caller passed none, as with
                    // links; the action bar is then rebuilt so it shows that name.
                    if(event_name.equals("")) {
                        event_name = event.getName();
                        restoreActionBar();
                    }
                    // Filling the address here gives the parking button a search location.
                    if(event_address.equals("")) {
                        event_address = event.getAddress();
                    }
                } catch (Exception e) {
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            // A JSON error body is parsed as generic_response to show its message; a null body or
            // a failed parse lands in the catch, which only logs.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);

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
                                    }), EventDetails.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString() + " errorResponse: " + errorResponse);
                }
            }

            // A plain-text error body gets the generic failure message instead of a server
            // message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.failed_send_message))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), EventDetails.this);
            }

            // A JSON array error body is handled the same way as a plain-text one.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.failed_send_message))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), EventDetails.this);
            }
        });
    }

    /**
     * The map is fetched and initialized only once; later calls reuse it and only move the marker
     * and the camera.
     */
    public void setMap() {
        if (mMap == null) {
            mMap = mMapView.getMap();
            try {
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All gestures are disabled so the map works as a static preview, while the map toolbar
        // stays available.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        LatLng point = new LatLng(event.getLatitude(), event.getLongitude());

        // On reload the existing marker is only moved, so its title and snippet keep the values
        // from the first load.
        if (marker_map == null) {
            marker_map = mMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title(event.getAddress())
                    .snippet(event.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_position)));
        } else {
            marker_map.setPosition(point);
        }

        // Zoom level 17 centred on the event.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, 17);
        mMap.animateCamera(cameraUpdate);

        // The map height is the screen height minus the action bar and 330 dp. For example, a 1920
        // px screen at density 3 with a 168 px action bar gives 1920 - 168 - 990 = 762 px, which
        // is more than 250 dp (750 px), so the map becomes 762 px tall.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int ScreenHeight = displaymetrics.heightPixels;

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // actionBarHeight stays 0 when the theme does not define the attribute.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        Resources r = getApplication().getResources();
        int btnBookSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, r.getDisplayMetrics());
        int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());

        // On screens where the result is not above 250 dp, the map keeps the height set in the
        // layout.
        if (ScreenHeight - actionBarHeight - btnBookSize > minHeight) {
            mMapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenHeight - actionBarHeight - btnBookSize));
        }
    }

    /**
     * Uses the mid-size URL of each image, keeping the banner order.
     */
    public void setPhotosGridView(Images[] gallery) {
        String[] urls = new String[gallery.length];
        for (int i = 0; i < gallery.length; i++) {
            urls[i] = gallery[i].getMid();
        }
        List<String> urlsList = Arrays.asList(urls);

        adapter = new ImagenGalleryAdapter(this, urls);
        viewPager.setAdapter(adapter);
        mIndicator.setViewPager(viewPager);

        // Keeps the indicator in step with the selected page, and refreshes it on each selection.
        pc = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mIndicator.setCurrentItem(position);
                mIndicator.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        };
        mIndicator.setOnPageChangeListener(pc);
        viewPager.setOnPageChangeListener(pc);
    }

    /**
     * Called both when the menu is built and after the name arrives, so the title shows whatever
     * event_name holds at that moment.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
            actionBar.setIcon(R.drawable.ic_action_previous_50);
            actionBar.setLogo(R.drawable.ic_action_previous_50);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        // Runs even when the action bar is null; any exception inside the called method is caught
        // and logged there.
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Inflates a custom title view centred in the action bar, applies a font loaded from assets on
     * every call, and hides the default title.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(event_name);
        } catch (Exception e) {
            Utils.log( "" + e.toString() );
        }
    }

    /**
     * Inflates the close-only menu and rebuilds the title each time the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Close and home both finish the activity; home returns true, while close still passes
        // through to super.
        if (id == R.id.action_close) {
            finish();
        } else if( id == android.R.id.home ) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back finishes this activity directly.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map resumes after the activity does, and pauses before it, as shown just below.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Forwards destruction so the map view can release its resources.
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards low-memory callbacks to the map view.
        mMapView.onLowMemory();
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
