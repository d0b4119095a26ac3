/*
 * Lets a garage owner list the garage's opening restrictions and create, edit or toggle them.
 * onCreate reads garage_id, builds the views and starts a GET of every restriction. Each response
 * rebuilds the list from the entries with allow true. Edits come back from
 * CalendarRestrictionsOpen through setRules, and toggles come from the adapter through
 * setEnableRules. Both funnel into invokeWS_InsertRules, whose POST is followed by another full
 * load, so the list always shows what the server returned last. A progress dialog covers each
 * request, and a 401 on any JSON error response logs the user out and closes the screen.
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
import com.mitetro.Adapters.RestrictionsOpenListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.ItemRestrictionsOpen;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Owner's list of a garage's weekly opening rules (extra garage_id): add and edit them through
 * CalendarRestrictionsOpen and switch each on or off. The twin of RestrictionsCloseList, on the same
 * /garages/{id}/restrictions resource, keeping the entries with allow true.
 */
public class RestrictionsOpenList extends AppCompatActivity {

    /**
     * Part of every request URL, so it must be set before any request. onCreate finishes the
     * activity while it is still empty.
     */
    private String garage_id="";
    private FragmentManager fragmentManager;
    private AppPreferences appPreferences;
    private ListView list;
    private RestrictionsOpenListAdapter adapter;
    /**
     * The adapter is built over this list, and each load wraps the same list in a new adapter
     * before refilling it, so the list and the adapter stay in step.
     */
    public ArrayList<ItemRestrictionsOpen> CustomListViewValuesArr = new ArrayList<ItemRestrictionsOpen>();
	/**
	 * Shown at the start of each request and dismissed in every success and failure callback. A
	 * load that follows a save shows it again right after the save dismisses it.
	 */
	MaterialDialog MaterialProgressbar;
    /**
     * This container and the error one below swap visibility: a successful load shows this one,
     * and any failed or unreadable load shows the error container with its reload button.
     */
    LinearLayout main_container;
    LinearLayout error_container;
    ImageView btnReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("RestrictionsOpenList.onCreate");
        super.onCreate(savedInstanceState);

        // The early return is needed because finish() does not stop onCreate. Without it,
        // setContentView and the first request would run with no garage id.
        Bundle b = getIntent().getExtras();
        if(b!=null){
            garage_id = b.getString("garage_id","");
        }
        if(b==null || garage_id.equals("")){
            finish();
            return;
        }

        setContentView(R.layout.activity_restrictions_list);

        appPreferences = new AppPreferences(this);

        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);

        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Hides the error panel before retrying. If the retry fails again, the failure callbacks
        // show it again.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                invokeWS_loadRules();
            }
        });

        // Indeterminate and not cancelable, so the screen cannot be touched while a request is
        // running.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0).build();


        // Used to show the CalendarRestrictionsOpen dialog for both adding and editing.
        fragmentManager         = getSupportFragmentManager();

        Resources res           = getResources();
        list = (ListView) findViewById(R.id.list);
        // Starts empty. Rows appear only after invokeWS_loadRules succeeds.
        adapter = new RestrictionsOpenListAdapter( this, CustomListViewValuesArr,res );
        list.setAdapter( adapter );

        // load the opening rules
        invokeWS_loadRules();
    }




    /**
     * Runs from onCreateOptionsMenu, so the bar is styled when the menu is created, not in
     * onCreate. It sets the back arrow and then puts in the centred custom title.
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
     * Replaces the default title with a centred custom view using the title font from the assets.
     * Any exception here, such as a missing font file, is only logged, and the bar keeps whatever
     * settings were applied before the exception.
     */
    public void ActionBarCenterTitle(ActionBar mActionBar){
        try {
            View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView)mCustomView.findViewById(R.id.MyTitle);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(myTypeface);
            mActionBar.setCustomView(mCustomView, layoutParams);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent colour as the icon hides the icon while the home button stays enabled.
            mActionBar.setIcon(R.color.caldroid_transparent);
            mActionBar.setHomeButtonEnabled(true);

            MyTitle.setText(getString(R.string.open_hours_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add_only supplies the action_add item handled below.
        getMenuInflater().inflate(R.menu.add_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // After break, control falls to the super call, which handles anything not consumed
            // here.
            case R.id.action_add:
                // Without an item set, the dialog adds a new opening rule.
                CalendarRestrictionsOpen calendar = new CalendarRestrictionsOpen();
                calendar.show(fragmentManager, "Calendar");
                break;

            // The up button only closes this screen. Nothing is saved or reloaded.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changes only the rule's enabled flag, with no detail, by posting to that rule's URL. For
     * example, allow false sends enabled=0, and the reload after the response shows the new state.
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

    /**
     * Giving the dialog an item makes it edit that rule. Its Id then comes back to setRules, so
     * the update goes to the rule's own URL.
     */
    public void editRules(ItemRestrictionsOpen item){
        CalendarRestrictionsOpen calendar = new CalendarRestrictionsOpen();
        calendar.item = item;
        calendar.show(fragmentManager, "Calendar");
    }

    /**
     * Saves one weekly opening rule from CalendarRestrictionsOpen: timeFrom and timeTo as "HH:mm",
     * the ticked day codes (MON..SUN) and, for a date range, dateFrom and dateTo as "d/M/yyyy"
     * ("" for both when the rule applies always). Times are stored as "HH:mm:00" and "HH:mm:59",
     * so "00:00" to "23:59" covers the whole day, and dates as "dd/MM/yyyy". allow is sent as 1
     * because the list below keeps only restrictions whose allow flag is true.
     */
    public void setRules(String timeFrom, String timeTo, String[] days, String dateFrom, String dateTo, String Id){
        // Example: timeFrom "08:30", timeTo "17:00" and days {"MON","FRI"} give days
        // ["MON","FRI"], time_starts ["08:30:00"] and time_ends ["17:00:59"].
        RequestParams params = new RequestParams();
        try {
            JSONObject value = new JSONObject();
            JSONArray jsDays = new JSONArray();
            // A null days array, or a date that does not parse, throws inside this try. The error
            // is logged and no request is sent, so the dialog's input is dropped without any
            // message to the user.
            for (String day : days) {
                jsDays.put(day);
            }
            value.put("days", jsDays);
            value.put("time_starts", new JSONArray().put(timeFrom + ":00"));
            value.put("time_ends", new JSONArray().put(timeTo + ":59"));
            JSONArray dateStarts = new JSONArray();
            JSONArray dateEnds = new JSONArray();
            // An empty date pair means the rule has no date range, so both arrays stay empty.
            if (!dateFrom.equals("") && !dateTo.equals("")) {
                // Parsing with one pattern and formatting with the other adds leading zeros to a
                // one-digit day or month.
                SimpleDateFormat dialogFormat = new SimpleDateFormat("d/M/yyyy", Locale.US);
                SimpleDateFormat serverFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                dateStarts.put(serverFormat.format(dialogFormat.parse(dateFrom)));
                dateEnds.put(serverFormat.format(dialogFormat.parse(dateTo)));
            }
            value.put("date_starts", dateStarts);
            value.put("date_ends", dateEnds);
            // detail is sent as a JSON text form field, not as a nested object. It holds
            // {"values":[value]}, so each saved rule carries exactly one time window.
            params.put("detail", new JSONObject().put("values", new JSONArray().put(value)).toString());
        } catch (Exception e) {
            Utils.log("Error: " + e.toString());
            return;
        }
        // Every rule saved here is re-enabled and given the same order and type, even when an
        // existing rule that was switched off is edited.
        params.put("allow", 1);
        params.put("enabled", 1);
        params.put("order", 1);
        params.put("type", "WEEKDAY");

        String url = "";
        // Id must be non-null. An empty Id creates a new rule on the collection URL, and any other
        // value updates that rule. Both cases are sent as a POST by invokeWS_InsertRules.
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
		// Dismissed in each of the four callbacks below.
		MaterialProgressbar.show();

    	// A new client is built for each call. The key hash is the MD5 of the timestamp sent in
    	// the header with a fixed suffix appended, so the two headers must come from the same
    	// timestamp string.
    	AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to three retries with 3000 ms between them, and a 60 s timeout for each attempt.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        Utils.log(getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions");
        // Create, update and enable/disable are all sent as POST; only the URL separates them.
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {

                try{

                    MaterialProgressbar.dismiss();

                    Utils.log("response: " + response);

                    // The list is not changed locally. Reloading brings in any server-side changes
                    // as well, such as a newly assigned rule id.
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

                // errorResponse can be null or lack a message. In that case the exception is only
                // logged, and no snackbar appears.
                try{

                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    showMessage(r.get_message());
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                }
                // Runs after the message so the snackbar is queued before the activity closes.
                if ( statusCode == 401 ){
                    appPreferences.logout();
                    finish();
                }
            }

            // Plain-text or JSON-array errors do not trigger a reload and never log the user out,
            // so the list keeps its earlier rows.
            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure( statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                    showMessage(getString(R.string.internal_error_server));


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure( statusCode, headers, throwable, errorResponse );

                MaterialProgressbar.dismiss();

                    showMessage(getString(R.string.internal_error_server));
            }

        });


    }

    /**
     * Fetches all restrictions of the garage and fills the list with the opening ones. It runs on
     * start, after each change and from the reload button.
     */
    public void invokeWS_loadRules(){

        // The same dialog is reused, so a load started while a save is still running shares one
        // dialog with it.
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

        // The headers match the ones in invokeWS_InsertRules. A new timestamp and hash are made
        // for each call.
        client.get(getString(R.string.ws_url_base) + "/garages/" + garage_id + "/restrictions", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {

                try{

                    MaterialProgressbar.dismiss();


                    // A response without _data.restrictions throws here and takes the error branch
                    // below, which shows the reload button instead of an empty list.
                    JSONArray jsArray = response.getJSONObject("_data").getJSONArray("restrictions");
                    int iTotal = jsArray.length();

                    // Refilling starts with adapter.clear(), so rows from an earlier load are not
                    // kept next to the new ones.
                    adapter                 = new RestrictionsOpenListAdapter( RestrictionsOpenList.this, CustomListViewValuesArr,getResources() );
                    adapter.clear();
                    for( int i=0; i<iTotal; ++i ){

                        JSONObject json    = jsArray.getJSONObject( i );
                        Gson gson = new GsonBuilder().create();
                        // Each entry is parsed on its own, so fields that ItemRestrictionsOpen
                        // does not declare are ignored by Gson.
                        ItemRestrictionsOpen r = gson.fromJson(json.toString(), ItemRestrictionsOpen.class);
						Utils.log("RestrictionsOpenList: " + json.toString());
                        // Only restrictions with allow true are opening rules. Closing entries
                        // (allow false) belong to RestrictionsCloseList and are not shown here.
                        if ( r.isAllow() ){
                            adapter.addItem( r );
                            list.setAdapter(adapter);
                        }
                    }
                    // Shown even when no opening rule was found, which leaves the list empty
                    // instead of showing the error panel.
                    main_container.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();

                }catch( Exception e ){
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error1: " + e.getMessage());
                }

            }

            // Unlike a failed save, a failed load does not retry. The user retries with btnReload.
            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse ) {
                super.onFailure( statusCode, headers, throwable, errorResponse );
                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
                try{
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    showMessage(r.get_message());
                }catch(Exception e){
                    Utils.log("Error2: " + e.toString());
                }
                // Clears the stored session and closes this screen, so no further requests go out
                // with the rejected token.
                if ( statusCode == 401 ){
                    appPreferences.logout();
                    finish();
                }
            }

            // Covers non-JSON bodies such as a proxy error page or no body at all, with a generic
            // server-error message.
            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure( statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);

                showMessage(getString(R.string.internal_error_server));


            }

            // A JSON array error body carries no message field to parse, so the generic text is
            // shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure( statusCode, headers, throwable, errorResponse );

                MaterialProgressbar.dismiss();
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);

                showMessage(getString(R.string.internal_error_server));
            }

        });
    }

    /**
     * Stays until the user taps OK, because LENGTH_INDEFINITE never times out. It is attached to
     * this activity, so it closes when the activity does.
     */
    private void showMessage(String text) {
        SnackbarManager.show(
                Snackbar.with(getApplicationContext())
                        .text(text)
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        })
                , RestrictionsOpenList.this);
    }

    /**
     * The Calligraphy wrapper must be applied here, before any view is inflated, for its fonts to
     * apply to this screen's layout.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
