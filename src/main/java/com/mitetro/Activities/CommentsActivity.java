/*
 * Shows a paged list of comments for either a user or a garage, chosen by the ids passed in the
 * launching intent, and finishes when neither id is given. Every fetch goes through loadData,
 * which runs from onCreate, the reload button, pull-to-refresh, and from the list itself through
 * the EndlessListener interface this activity implements. The offset field carries the paging
 * state between calls: an empty string asks for the first page, the string the server returns asks
 * for the next one, and null means no more pages. Each successful answer is turned into Comments
 * objects and appended with list.addNewData, while isLoadingData blocks a pull-to-refresh from
 * starting a second request during one that is running.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.CommentsListItemAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Comments;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.ListViewComments;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registered with the list as its EndlessListener in onCreate, so the list can call loadData to
 * fetch the next page.
 */
public class CommentsActivity extends AppCompatActivity implements ListViewComments.EndlessListener {

    /**
     * Modal spinner that cannot be cancelled by the user; it is shown only for first-page requests
     * (offset empty) and dismissed in every response path.
     */
    MaterialDialog MaterialProgressbar;
    ImageView btnClose;

    private AppPreferences appPreferences;

    /**
     * Shown only when a successful response cannot be read as JSON; the reload button hides it
     * again.
     */
    LinearLayout error_container;
    RelativeLayout main_container;

    String[] reservations_states;

    ImageView btnReload;

    /**
     * Both ids come from the intent extras; when both are set, loadData uses user_id and never
     * requests the garage comments.
     */
    private String user_id = "";
    private String garage_id = "";

    ListViewComments list;
    CommentsListItemAdapter adapter;
    SwipeRefreshLayout pullToRefresh;

    FloatingActionButton fab;

    /**
     * Set before each request and cleared when its answer has come (parsed or failed). It stops a
     * pull-to-refresh from starting a second request while one is running.
     */
    private boolean isLoadingData = false;

    String filter_status = "";
    /**
     * An empty string requests the first page and makes the next success clear the adapter; after
     * a response it holds the server's "_message" value, or null once the server reports no
     * further page.
     */
    String offset = "";
    /**
     * Sent as the "limit" parameter, so each request asks for at most 10 comments.
     */
    String limit = "10";
    public ArrayList<Comments> CustomListViewValuesArr = new ArrayList<Comments>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("CommentsActivity.onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        appPreferences = new AppPreferences(CommentsActivity.this);

        main_container = (RelativeLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);

        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);

                // Resetting to the first page makes the next success clear the adapter before
                // adding rows, so the reloaded list starts over instead of appending.
                offset = "";

                loadData();
            }
        });

        // Not cancelable, so the user cannot dismiss it while a first page is loading; only the
        // response handlers close it.
        MaterialProgressbar = new MaterialDialog.Builder(CommentsActivity.this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        list = (ListViewComments) findViewById(R.id.list);

        // The list shows this view on its own whenever the adapter holds no rows, for example when
        // the first page comes back with an empty "_data" array.
        list.setEmptyView(findViewById(R.id.list_empty_view));

        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);

        fab = (FloatingActionButton) findViewById(R.id.icFabFilter);

        list.setLoadingView(R.layout.loading_layout);

        // The adapter starts empty; rows arrive only through list.addNewData after each response.
        adapter = new CommentsListItemAdapter(CommentsActivity.this, new ArrayList<Comments>(), getResources());

        adapter.clear();
        list.setAdapter(adapter);
        // Hands the list this activity as its listener together with the fab and the refresh
        // layout.
        list.setListener(CommentsActivity.this, fab, pullToRefresh);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running request only stops the spinner; otherwise the list
                // restarts from the first page.
                if (!isLoadingData) {
                    offset = "";

                    loadData();
                } else pullToRefresh.setRefreshing(false);
            }
        });

        fab.hide(false);

        // The button starts hidden and appears 300 ms after creation.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        fab.show(true);
                        // The custom show and hide animations are set only after the first
                        // show(true) call, so that first appearance does not use them.
                        fab.setShowAnimation(AnimationUtils.loadAnimation(CommentsActivity.this, R.anim.show_from_bottom));
                        fab.setHideAnimation(AnimationUtils.loadAnimation(CommentsActivity.this, R.anim.hide_to_bottom));
                    }
                },
                300);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();

        // With no extras finish() is called but the code still reaches loadData below; with both
        // ids empty there, loadData finishes again and returns without sending a request.
        if (extras != null) {
            this.user_id = extras.getString("user_id", "");
            this.garage_id = extras.getString("garage_id", "");
        } else finish();

        loadData();
    }

    @Override
    public void loadData() {
        // Neither a user nor a garage to show, so the activity closes instead of sending a
        // request.
        if (user_id.equals("") && garage_id.equals("")) {
            finish();
            return;
        }

        if (!user_id.equals("")) {
            // The pull-to-refresh spinner is stopped right away; loading is then shown by the
            // progress dialog for a first page or by the list's loading view for later pages.
            pullToRefresh.setRefreshing(false);

            // A null offset means the last response said there is no next page, so the list footer
            // is hidden and no request is sent.
            if (offset != null) {
                isLoadingData = true;

                invokeWS_GetCommentsUser();
            } else list.setShowFooter(false);
        } else {
            pullToRefresh.setRefreshing(false);

            if (offset != null) {
                isLoadingData = true;

                invokeWS_GetCommentsGarage();
            } else list.setShowFooter(false);
        }
    }

    public void invokeWS_GetCommentsUser() {

        // Only a first-page request blocks the screen; requests for later pages run without the
        // dialog.
        if (offset.equals("")) {
            MaterialProgressbar.show();
        }

        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);

        AsyncHttpClient client = new AsyncHttpClient();

        // A fresh timestamp and an MD5 hash of it joined with a fixed salt string are sent as
        // headers on every request.
        String timestamp = Utils.getTimestamp().toString();
        String key = Utils.MD5(timestamp + "YOUR_KEY_HASH_SALT");

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timestamp);
        client.addHeader("X-wskeyhash", key);
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them, and 60000 ms for the socket timeout set on
        // the next line.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        // The user id is appended to the path, and offset and limit go as query parameters.
        client.get(getString(R.string.ws_url_base) + "/comments/user/" + user_id, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                        // Checked before offset is overwritten below, so the adapter is cleared
                        // only when this response answers a first-page request.
                        if (offset.equals("") && adapter != null)
                            adapter.clear();

                        Utils.log("response: " + response);

                        try {
                            // The server sends the next page's offset in "_message".
                            offset = response.getString("_message");
                            // An empty value or the text "null" ends the paging by setting offset
                            // to null, which makes the next loadData hide the footer and send
                            // nothing.
                            if (offset == null || offset.equals("") || offset.equals("null")) {
                                offset = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            MaterialProgressbar.dismiss();

                            main_container.setVisibility(View.VISIBLE);

                            // Each element of "_data" is mapped by Gson onto a Comments object; a
                            // missing "_data" or a non-object element throws JSONException and
                            // shows the error view.
                            JSONArray jsonArray = response.getJSONArray("_data");
                            int objectsCount = jsonArray.length();

                            ArrayList<Comments> result = new ArrayList<>();

                            for (int i = 0; i < objectsCount; i++) {
                                JSONObject json = jsonArray.getJSONObject(i);

                                Gson gson_model = new GsonBuilder().create();

                                Comments g = gson_model.fromJson(json.toString(), Comments.class);

                                result.add(g);
                            }

                            // The new rows are appended after the existing ones; on a first page
                            // the adapter was cleared above, so the result replaces the old list.
                            list.addNewData(result);

                            isLoadingData = false;
                        } catch (JSONException e) {
                            // Shows the error view whose reload button restarts from the first
                            // page; offset may already hold the new value read above.
                            error_container.setVisibility(View.VISIBLE);
                            isLoadingData = false;

                            MaterialProgressbar.dismiss();

                            Utils.log("onSuccess Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        try {
                            Gson gson = new GsonBuilder().create();
                            // The error body is read as generic_response and its message is shown;
                            // if errorResponse is null or does not match, the exception is caught
                            // and only logged, so no snackbar appears.
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext()) // context
                                            .text(r.get_message()) // text to display
                                            .type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }), CommentsActivity.this); // activity where it is displayed

                        } catch (Exception ex) {
                            Utils.log("Error: " + ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        // A plain-text or unparsable error gets the generic server error message;
                        // offset is left as it was, so the same page can be requested again.
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)) // text to display
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }), CommentsActivity.this); // activity where it is displayed
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        // An error body that is a JSON array gets the same generic message and the
                        // same reset of the loading state.
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)) // text to display
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }), CommentsActivity.this); // activity where it is displayed
                    }

                }

        );
    }

    /**
     * Same request and handling as invokeWS_GetCommentsUser, but against the garage path with
     * garage_id; loadData calls it only when user_id is empty.
     */
    public void invokeWS_GetCommentsGarage() {

        if (offset.equals("")) {
            MaterialProgressbar.show();
        }

        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);

        AsyncHttpClient client = new AsyncHttpClient();

        String timestamp = Utils.getTimestamp().toString();
        String key = Utils.MD5(timestamp + "YOUR_KEY_HASH_SALT");

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timestamp);
        client.addHeader("X-wskeyhash", key);
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        client.get(getString(R.string.ws_url_base) + "/comments/garage/" + garage_id, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                        // As in the user request, the clear happens only for a first-page answer,
                        // before offset is replaced.
                        if (offset.equals("") && adapter != null)
                            adapter.clear();

                        Utils.log("response: " + response);

                        try {
                            // Same paging rule: an empty "_message" or the text "null" sets offset
                            // to null and stops further requests.
                            offset = response.getString("_message");
                            if (offset == null || offset.equals("") || offset.equals("null")) {
                                offset = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            MaterialProgressbar.dismiss();

                            main_container.setVisibility(View.VISIBLE);

                            JSONArray jsonArray = response.getJSONArray("_data");
                            int objectsCount = jsonArray.length();

                            ArrayList<Comments> result = new ArrayList<>();

                            for (int i = 0; i < objectsCount; i++) {
                                JSONObject json = jsonArray.getJSONObject(i);

                                Gson gson_model = new GsonBuilder().create();

                                Comments g = gson_model.fromJson(json.toString(), Comments.class);

                                result.add(g);
                            }

                            // Appends the parsed garage comments and ends the loading state on the
                            // next line.
                            list.addNewData(result);

                            isLoadingData = false;
                        } catch (JSONException e) {
                            // A body without a readable "_data" array shows the error view and
                            // clears the loading state.
                            error_container.setVisibility(View.VISIBLE);
                            isLoadingData = false;

                            MaterialProgressbar.dismiss();

                            Utils.log("onSuccess Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        try {
                            Gson gson = new GsonBuilder().create();
                            // A null or mismatched error body is caught and logged without showing
                            // any message.
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext()) // context
                                            .text(r.get_message()) // text to display
                                            .type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }), CommentsActivity.this); // activity where it is displayed

                        } catch (Exception ex) {
                            Utils.log("Error: " + ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        // Plain-text failures show the generic server error message and leave
                        // offset unchanged.
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)) // text to display
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }), CommentsActivity.this); // activity where it is displayed
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        isLoadingData = false;

                        // A JSON array error body is handled like the plain-text case.
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)) // text to display
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }), CommentsActivity.this); // activity where it is displayed
                    }

                }

        );
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
