/*
 * Shows a garage's closing restrictions, which are date ranges stored with allow false, and lets
 * the user add, edit and enable or disable them through a web service. onCreate reads the garage
 * id, builds the views and the shared progress dialog, then calls invokeWS_loadRules. That call
 * fills the list with the restrictions whose allow flag is false. setRules and setEnableRules
 * build request parameters and send them through invokeWS_InsertRules, which reloads the list on
 * success and on most JSON errors. Every request uses garage_id, appPreferences and
 * MaterialProgressbar, so onCreate must set them before any web-service method runs.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.RestrictionsCloseListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.ItemRestrictionsClose;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RestrictionsCloseList extends AppCompatActivity {

    /**
     * Stays empty when the launching intent has no "garage_id" extra, and onCreate then closes the
     * screen; otherwise it is part of every request URL.
     */
    private String garage_id="";
    private FragmentManager fragmentManager;
    private AppPreferences appPreferences;
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private ListView list;
    private RestrictionsCloseListAdapter adapter;
    /**
     * Backing list that every adapter built here is given; invokeWS_loadRules reuses it each time
     * it builds a new adapter.
     */
    public ArrayList<ItemRestrictionsClose> CustomListViewValuesArr = new ArrayList<ItemRestrictionsClose>();
	/**
	 * One indeterminate, non-cancelable dialog built once in onCreate and shared by both
	 * web-service methods; each shows it, and every callback path dismisses it.
	 */
	MaterialDialog MaterialProgressbar;
    private DatabaseHandler                 db;
    LinearLayout main_container;
    LinearLayout error_container;
    ImageView btnReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("RestrictionsCloseList.onCreate");
        super.onCreate(savedInstanceState);

        // The screen needs a garage id, so a missing bundle or an empty id finishes the activity
        // before any view or client is set up.
        Bundle b = getIntent().getExtras();
        if(b!=null){
            garage_id = b.getString("garage_id","");
        }
        if(b==null || garage_id.equals("")){
            finish();
            // Without this return, onCreate would go on to inflate the layout and start a load
            // with no garage id.
            return;
        }

        setContentView(R.layout.activity_restrictions_list);

        appPreferences = new AppPreferences(this);

        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);

        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Retry after a failed load: hides the error panel and runs the same GET again; a failing
        // load makes the panel visible again.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                invokeWS_loadRules();
            }
        });

        // cancelable(false) stops the user from dismissing the dialog while a request is running;
        // progress(true, 0) makes it indeterminate.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0).build();


        fragmentManager         = getSupportFragmentManager();

        Resources res           = getResources();
        list = (ListView) findViewById(R.id.list);
        // Starts with an empty adapter; rows only appear after invokeWS_loadRules swaps in a
        // filled one.
        adapter = new RestrictionsCloseListAdapter( this, CustomListViewValuesArr,res );
        list.setAdapter( adapter );

        // load the closing restrictions
        invokeWS_loadRules();
    }




    /**
     * Called from onCreateOptionsMenu, so the action bar is styled when the menu is built, not in
     * onCreate.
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
     * Replaces the standard title with an inflated view holding a centered title in a font loaded
     * from assets. Any exception, such as a missing font file, is only logged, and the bar keeps
     * whatever setup was done before the failure.
     */
    public void ActionBarCenterTitle(ActionBar mActionBar){
        try {
            View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            // WRAP_CONTENT width with Gravity.CENTER centers the title view in the bar;
            // MATCH_PARENT height fills the bar vertically.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView)mCustomView.findViewById(R.id.MyTitle);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(myTypeface);
            mActionBar.setCustomView(mCustomView, layoutParams);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // Uses a transparent color resource as the icon, so no icon is drawn beside the custom
            // title.
            mActionBar.setIcon(R.color.caldroid_transparent);
            mActionBar.setHomeButtonEnabled(true);

            MyTitle.setText(getString(R.string.closed_days_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Opens the calendar dialog with no item set, which is the create path; editRules
            // opens the same dialog with an item.
            case R.id.action_add:
                CalendarRestrictionsClose calendar = new CalendarRestrictionsClose();
                calendar.show(fragmentManager, "Calendar");
                break;

            case android.R.id.home:
                // Returns true so the home press is handled here and the super call below is
                // skipped.
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends only the enabled flag to the item URL of one restriction. For example, allow true with
     * id "7" posts enabled=1 to the base URL + "/garages/<garage_id>/restrictions/7". A null allow
     * fails when the Boolean is unboxed.
     */
    public void setEnableRules(String id,Boolean allow){
        RequestParams params = new RequestParams();
        if ( allow ){
            params.put("enabled", 1);
        }else{
            params.put("enabled", 0);
        }
        invokeWS_InsertRules( params, getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions/" + id );
    }

    public void editRules(ItemRestrictionsClose item){
        CalendarRestrictionsClose calendar = new CalendarRestrictionsClose();
        // The item is assigned before show so the dialog opens with the existing restriction.
        calendar.item = item;
        calendar.show(fragmentManager, "Calendar");
    }

    public void setRules(String dateFrom,String dateTo,String Id){
        RequestParams params = new RequestParams();
        // The single range goes in as a JSON string, e.g. dateFrom "A" and dateTo "B" give
        // {"values":[{"start":"A","end":"B"}]}; the date texts are inserted exactly as passed.
        params.put("detail", "{\"values\":[{\"start\":\"" + dateFrom + "\",\"end\":\"" + dateTo + "\"}]}");
        // allow 0 marks the entry as a closing restriction, which is the only kind
        // invokeWS_loadRules keeps in the list.
        params.put("allow", 0);
        params.put("enabled", 1);
        params.put("order", 1);
        params.put("type", "DATETIME");

        String url = "";
        // An empty Id posts to the collection URL to create a restriction; any other Id posts to
        // that restriction's own URL to update it.
        if ( Id.equals("") ){
            url = getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions";
        }else{
            url = getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions/" + Id;
        }

        invokeWS_InsertRules(  params, url  );
    }

    /**
     * Shared by create, update and enable/disable requests. A JSON error response other than a 401
     * reloads the list, while success also reloads it.
     */
    public void invokeWS_InsertRules(RequestParams params, String url){
		// Shown here and dismissed in each response callback, including before the reload, which
		// shows the same dialog again.
		MaterialProgressbar.show();

    	AsyncHttpClient client = new AsyncHttpClient();
        // The timestamp is read once per request, so the timestamp header and the hash built from
        // it always match.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Retries up to 3 times with 3000 ms between tries; setTimeout then sets a 60-second
        // timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        // Uses the stored token, or an empty one when none is saved.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        Utils.log(getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions");
        // Create, update and enable/disable all use POST; only the URL and parameters differ.
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {

                try{

                    MaterialProgressbar.dismiss();

                    Utils.log("response: " + response);

                    // The list is rebuilt from the server after each successful change instead of
                    // being patched in place.
                    invokeWS_loadRules();

                }catch( Exception e ){
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + e.getMessage());
                }

            }

            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse ) {
                super.onFailure( statusCode, headers, throwable, errorResponse );

                MaterialProgressbar.dismiss();
                // Even a rejected change triggers a reload, so the list goes back to the state the
                // server holds. A 401 closes the screen below instead, so no reload is started.
                if ( statusCode != 401 ){
                    invokeWS_loadRules();
                }

                try{

                    Gson gson = new GsonBuilder().create();
                    // The server's error body is read as a generic_response for its message. A
                    // null or unparsable body throws here, so the exception is only logged and no
                    // snackbar appears.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text( r.get_message() )
                                    .type( SnackbarType.MULTI_LINE )
                                    .actionLabel(getString(R.string.ok))
                                    .duration( Snackbar.SnackbarDuration.LENGTH_INDEFINITE )
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , RestrictionsCloseList.this);
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                }
                // Runs after the snackbar attempt: a 401 clears the session through logout and
                // closes the screen.
                if ( statusCode == 401 ){
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure( statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text( getString(R.string.internal_error_server) )
                                    .type( SnackbarType.MULTI_LINE )
                                    .actionLabel(getString(R.string.ok))
                                    .duration( Snackbar.SnackbarDuration.LENGTH_INDEFINITE )
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , RestrictionsCloseList.this);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure( statusCode, headers, throwable, errorResponse );

                MaterialProgressbar.dismiss();

                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text( getString(R.string.internal_error_server) )
                                    .type( SnackbarType.MULTI_LINE )
                                    .actionLabel(getString(R.string.ok))
                                    .duration( Snackbar.SnackbarDuration.LENGTH_INDEFINITE )
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , RestrictionsCloseList.this);
            }

        });


    }

    /**
     * Fetches every restriction of the garage and rebuilds the list. It expects a body shaped like
     * {"_data":{"restrictions":[...]}}.
     */
    public void invokeWS_loadRules(){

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
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {

                try{

                    MaterialProgressbar.dismiss();


                    // A missing "_data" or "restrictions" key throws JSONException, which the
                    // catch below turns into the error panel.
                    JSONArray jsArray = response.getJSONObject("_data").getJSONArray("restrictions");
                    int iTotal = jsArray.length();

                    // A fresh adapter over the same backing list is cleared before the loop, so
                    // repeated loads start from the server's current set rather than adding to old
                    // rows.
                    adapter                 = new RestrictionsCloseListAdapter( RestrictionsCloseList.this, CustomListViewValuesArr,getResources() );
                    adapter.clear();
                    for( int i=0; i<iTotal; ++i ){

                        JSONObject json    = jsArray.getJSONObject( i );
                        Gson gson = new GsonBuilder().create();
                        ItemRestrictionsClose r = gson.fromJson(json.toString(), ItemRestrictionsClose.class);
						Utils.log("RestrictionsOpenList: " + json.toString());
                        // Keeps only entries with allow false. For example, three restrictions
                        // with allow true, false, false give two rows.
                        if ( !r.isAllow() ){
                            adapter.addItem( r );
                            list.setAdapter(adapter);
                        }
                    }
                    // The list panel is shown even when no entries match, giving an empty list
                    // rather than the error panel.
                    main_container.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();

                }catch( Exception e ){
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error1: " + e.getMessage());
                }

            }

            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse ) {
                super.onFailure( statusCode, headers, throwable, errorResponse );
                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
                try{
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text( r.get_message() )
                                    .type( SnackbarType.MULTI_LINE )
                                    .actionLabel(getString(R.string.ok))
                                    .duration( Snackbar.SnackbarDuration.LENGTH_INDEFINITE )
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , RestrictionsCloseList.this);
                }catch(Exception e){
                    Utils.log("Error2: " + e.toString());
                }
                if ( statusCode == 401 ){
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure( statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);

                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text( getString(R.string.internal_error_server) )
                                .type( SnackbarType.MULTI_LINE )
                                .actionLabel(getString(R.string.ok))
                                .duration( Snackbar.SnackbarDuration.LENGTH_INDEFINITE )
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                    }
                                })
                        , RestrictionsCloseList.this);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure( statusCode, headers, throwable, errorResponse );

                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);

                SnackbarManager.show(
						Snackbar.with(getApplicationContext())
								.text( getString(R.string.internal_error_server) )
								.type( SnackbarType.MULTI_LINE )
								.actionLabel(getString(R.string.ok))
								.duration( Snackbar.SnackbarDuration.LENGTH_INDEFINITE )
								.actionListener(new ActionClickListener() {
									@Override
									public void onActionClicked(Snackbar snackbar) {
										snackbar.dismiss();
									}
								})
						, RestrictionsCloseList.this);
            }

        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy makes the font setup apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
