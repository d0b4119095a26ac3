/*
 * Keeps one list that shows either the recent places or the suggestions for the typed text. The
 * places field and the adapter rows are always in the same order, so a row position picks its
 * place. Typing restarts a 300 ms delay on a main-thread Handler before an AutocompleteTask runs;
 * only the latest task is kept, and it is cancelled when a newer search starts, the text is
 * cleared or the screen is destroyed. Choosing a row, or the search key, starts a DetailsTask
 * whose coordinates savePlace writes before finishing. Both tasks fetch through readUrl on a
 * worker thread and report failure as null, which shows a snackbar.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitetro.Beans.Places;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Picks the place to search parking around. The typed text is completed with the place
 * autocomplete service (the same requests VeryQuicklyAddDialog makes, at R.string.places_url_base);
 * a chosen place is resolved to its coordinates with the place details service. The place is
 * handed back the way the map reads it: LastLatitude, LastLongitude and LastLocationText, which
 * MainActivity compares when it comes back to the front. "My location" stores the
 * point_location_title text, for which the map moves to the device's position. The recent places
 * are kept in ACCOUNT_HISTORIC_SEARCH_PLACES and shown while nothing is typed.
 */
public class FindParking extends AppCompatActivity {
    /**
     * The recent list holds at most this many places; savePlace drops the oldest beyond it.
     */
    private static final int MAX_HISTORIC_PLACES = 10;

    /**
     * Holds the values the map reads and the JSON of the recent places.
     */
    private AppPreferences appPreferences;
    EditText etSearch;
    TextView btnMyLocation, txtListTitle;
    ProgressBar progressBar;
    ListView list;
    /**
     * Holds only the descriptions; the Places behind each row live in places at the same index.
     */
    ArrayAdapter<String> adapter;
    /**
     * The places shown, in the order of the list rows.
     */
    private ArrayList<Places> places = new ArrayList<Places>();
    /**
     * The text the shown places were found for; empty while the recent places are shown.
     */
    private String placesQuery = "";
    /**
     * Created with the activity on the UI thread, so the delayed searches run there and can touch
     * the views.
     */
    private Handler handler = new Handler();
    /**
     * The one delayed search not yet run; each keystroke removes it before posting a new one.
     */
    private Runnable pendingSearch;
    /**
     * The latest suggestion request. Once it is cancelled, AsyncTask skips its onPostExecute, so
     * an older answer cannot replace a newer list.
     */
    private AsyncTask<String, Void, ArrayList<Places>> autocompleteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("FindParking.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_parking);
        appPreferences = new AppPreferences(this);

        etSearch = (EditText) findViewById(R.id.etSearch);
        btnMyLocation = (TextView) findViewById(R.id.btnMyLocation);
        txtListTitle = (TextView) findViewById(R.id.txtListTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        list = (ListView) findViewById(R.id.list);
        // With no rows the empty view shows instead, for example when a search finds nothing or no
        // place has been chosen yet.
        list.setEmptyView(findViewById(R.id.list_empty_view));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes places directly, which holds because showPlaces refills the
                // rows from that same list in order.
                selectPlace(places.get(position));
            }
        });

        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map moves to the device's own position when it reads this text.
                appPreferences.setString("LastLocationText", getString(R.string.point_location_title));
                // LastLatitude and LastLongitude keep their previous values; only the text
                // changes.
                Utils.sendAnalyticsEvent(getApplication(), "Search", "FindParking", "MyLocation", "");
                finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Waits for a short pause in the typing before asking the service.
                if (pendingSearch != null)
                    handler.removeCallbacks(pendingSearch);
                // Typing "par" quickly posts three runnables, but each one removes the one before
                // it, so only search("par") runs, 300 ms after the last key. Clearing the field
                // shows the recent places at once and leaves nothing pending.
                final String text = s.toString().trim();
                if (text.equals("")) {
                    showHistoricPlaces();
                    return;
                }
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        search(text);
                    }
                };
                handler.postDelayed(pendingSearch, 300);
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key takes the first suggestion.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String typed = etSearch.getText().toString().trim();
                    // Acts only when the shown suggestions were found for exactly this text: with
                    // "Madri" typed and results still for "Madr", the key does nothing. The key is
                    // consumed either way.
                    if (!typed.equals("") && typed.equals(placesQuery) && places.size() > 0) {
                        selectPlace(places.get(0));
                    }
                    return true;
                }
                return false;
            }
        });

        showHistoricPlaces();
        Utils.sendAnalyticsScreenName(getApplication(), "FindParking");
    }

    /**
     * Shows the places chosen before, newest first.
     */
    private void showHistoricPlaces() {
        // Cancelling keeps a late answer for the old text from replacing the recent places, and
        // the empty placesQuery makes the search key do nothing.
        if (autocompleteTask != null)
            autocompleteTask.cancel(true);
        progressBar.setVisibility(View.GONE);
        txtListTitle.setText(getString(R.string.find_parking_recent));
        placesQuery = "";
        showPlaces(getHistoricPlaces());
    }

    private void showPlaces(ArrayList<Places> items) {
        // The list is replaced rather than copied, so places and the rows always match in count
        // and order.
        places = items;
        adapter.clear();
        for (Places p : items) {
            adapter.add(p.getDescription());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from the Handler on the main thread. The title switches at once, but the rows stay as
     * they were until the new answer arrives.
     */
    private void search(String text) {
        if (autocompleteTask != null)
            autocompleteTask.cancel(true);
        progressBar.setVisibility(View.VISIBLE);
        txtListTitle.setText(getString(R.string.find_parking_results));
        autocompleteTask = new AutocompleteTask();
        autocompleteTask.execute(text);
    }

    private void selectPlace(Places place) {
        // The progress bar stays on until the details answer comes back. On success the screen
        // finishes; on failure showError hides the bar.
        progressBar.setVisibility(View.VISIBLE);
        new DetailsTask(place).execute();
    }

    /**
     * Stores the chosen place for the map and in the recent places, then closes.
     */
    private void savePlace(Places place, double latitude, double longitude) {
        // Stored as decimal text by string concatenation, so 40.4168 becomes "40.4168".
        appPreferences.setString("LastLatitude", "" + latitude);
        appPreferences.setString("LastLongitude", "" + longitude);
        appPreferences.setString("LastLocationText", place.getDescription());

        // Entries with the same description, or with none, are removed before the new place goes
        // to the front. With 10 stored and a new place, 11 remain and the last is dropped.
        // Choosing the place at index 4 again only moves it to index 0.
        ArrayList<Places> historic = getHistoricPlaces();
        for (int i = historic.size() - 1; i >= 0; i--) {
            if (historic.get(i).getDescription() == null || historic.get(i).getDescription().equals(place.getDescription()))
                historic.remove(i);
        }
        historic.add(0, place);
        while (historic.size() > MAX_HISTORIC_PLACES)
            historic.remove(historic.size() - 1);
        appPreferences.setString("ACCOUNT_HISTORIC_SEARCH_PLACES", new Gson().toJson(historic));

        Utils.sendAnalyticsEvent(getApplication(), "Search", "FindParking", place.getDescription(), "");
        finish();
    }

    private ArrayList<Places> getHistoricPlaces() {
        // Returns the stored array, or an empty list when nothing usable is stored. A missing key
        // reads as "[]", malformed JSON is caught and logged, and a stored "null" parses to null,
        // which is replaced below.
        ArrayList<Places> historic = null;
        try {
            historic = new Gson().fromJson(appPreferences.getString("ACCOUNT_HISTORIC_SEARCH_PLACES", "[]"),
                    new TypeToken<ArrayList<Places>>() {
                    }.getType());
        } catch (Exception e) {
            Utils.log("Error: " + e.toString());
        }
        if (historic == null)
            historic = new ArrayList<Places>();
        return historic;
    }

    private void showError() {
        // Used by both tasks, with the same message for a failed connection and for an answer that
        // could not be parsed.
        progressBar.setVisibility(View.GONE);
        SnackbarManager.show(
                Snackbar.with(getApplicationContext())
                        .text(getString(R.string.error_getting_location_info_msg))
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), FindParking.this);
    }

    /**
     * GETs the url and returns the body, or null when the connection fails. Runs on a worker
     * thread.
     */
    private static String readUrl(String address) {
        // Reads the body in 1024-char chunks decoded as UTF-8. An HTTP error status makes
        // getInputStream throw an IOException, so that case also yields null. The connection is
        // disconnected in finally on every path.
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            char[] buff = new char[1024];
            int read;
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (IOException e) {
            Utils.log("Error connecting to Places API");
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonResults.toString();
    }

    /**
     * The suggestions for a text: predictions[].description and place_id.
     */
    private class AutocompleteTask extends AsyncTask<String, Void, ArrayList<Places>> {
        /**
         * Set from the input in the background and read back in onPostExecute to check whether the
         * answer is still for the field's text.
         */
        private String query;

        @Override
        protected ArrayList<Places> doInBackground(String... input) {
            query = input[0];
            try {
                // The text is URL-encoded, so "Gran Via" is sent as "Gran+Via".
                String address = getString(R.string.places_url_base) + "/autocomplete/json"
                        + "?sensor=false&key=" + getString(R.string.google_maps_key)
                        + "&input=" + URLEncoder.encode(query, "utf8");
                String body = readUrl(address);
                if (body == null)
                    return null;
                // A missing predictions array or member throws, and the null returned shows the
                // error. An empty array gives an empty list and the empty view.
                JSONArray predsJsonArray = new JSONObject(body).getJSONArray("predictions");
                ArrayList<Places> result = new ArrayList<Places>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    result.add(new Places(predsJsonArray.getJSONObject(i).getString("description"),
                            predsJsonArray.getJSONObject(i).getString("place_id")));
                }
                return result;
            } catch (Exception e) {
                Utils.log("Cannot process JSON results: " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Places> result) {
            // An answer for a text that was changed meanwhile is dropped.
            if (!query.equals(etSearch.getText().toString().trim()))
                return;
            progressBar.setVisibility(View.GONE);
            if (result == null) {
                showError();
                return;
            }
            // placesQuery changes only when suggestions arrive, and that value is what the search
            // key compares against.
            placesQuery = query;
            showPlaces(result);
        }
    }

    /**
     * The coordinates of a chosen place: result.geometry.location.lat/lng.
     */
    private class DetailsTask extends AsyncTask<Void, Void, double[]> {
        /**
         * The place whose place_id is looked up; savePlace stores it together with the
         * coordinates.
         */
        private Places place;

        DetailsTask(Places place) {
            this.place = place;
        }

        @Override
        protected double[] doInBackground(Void... voids) {
            try {
                String address = getString(R.string.places_url_base) + "/details/json"
                        + "?sensor=false&key=" + getString(R.string.google_maps_key)
                        + "&placeid=" + URLEncoder.encode(place.getPlaceId(), "utf8");
                String body = readUrl(address);
                if (body == null)
                    return null;
                JSONObject location = new JSONObject(body).getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                // lat and lng are read as text and parsed, so both a JSON number and a numeric
                // string work. A missing level of result.geometry.location throws and returns
                // null.
                return new double[]{Double.parseDouble(location.getString("lat")), Double.parseDouble(location.getString("lng"))};
            } catch (Exception e) {
                Utils.log("Cannot process JSON results: " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(double[] position) {
            if (position == null) {
                showError();
                return;
            }
            // Index 0 is the latitude and index 1 the longitude, in the order doInBackground built
            // the array.
            savePlace(place, position[0], position[1]);
        }
    }

    /**
     * Runs from onCreateOptionsMenu, so the bar is styled once the cancel menu has been inflated.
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
     * Failures such as a missing font asset or title view are only logged, and the default title
     * stays.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.find_parking_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cancel and up finish without writing any preference, so the map finds the values it
        // already had.
        if (id == R.id.action_cancel || id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending search keeps it from starting a task after the screen is gone, and
        // the running suggestion task is cancelled for the same reason.
        if (pendingSearch != null)
            handler.removeCallbacks(pendingSearch);
        if (autocompleteTask != null)
            autocompleteTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
