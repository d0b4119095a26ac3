/*
 * Shows a paged list of comments for either one user or one garage inside a MaterialDialog built
 * from a custom layout. onCreateDialog wires the views, reads the two ids from the fragment
 * arguments and calls loadData, which picks the user or the garage request. The list calls
 * loadData again through the endless-listener hook when more rows are wanted, and pull-to-refresh
 * and the reload button restart from the first page. Both requests share the offset field as a
 * paging cursor and the isLoadingData flag. Their responses clear the list on the first page,
 * append parsed Comments objects and store the next cursor.
 */
package com.mitetro.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.InflateException;
import android.view.LayoutInflater;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registering as the list's EndlessListener (passed to setListener below) lets the list ask this
 * dialog for the next page through loadData.
 */
public class CommentsListDialog extends DialogFragment implements ListViewComments.EndlessListener {

    ImageView btnClose;
    ImageView btnReload;
    LinearLayout error_container;
    MaterialDialog MaterialProgressbar;

    String[] reservations_states;

    ListViewComments list;

    private AppPreferences appPreferences;
    /**
     * Empty until onCreateDialog copies it from the arguments. When it is non-empty, loadData
     * requests the user's comments and garage_id is ignored.
     */
    private String user_id = "";
    /**
     * Used only when user_id is empty. For example, user_id "" with garage_id "7" requests
     * /comments/garage/7.
     */
    private String garage_id = "";
    private boolean isLoadingData = false;


    FloatingActionButton fab;
    String filter_status = "";

    /**
     * Paging cursor sent as the offset parameter. "" means the first page: the progress dialog is
     * shown and the list is cleared on success. Any other string is the cursor returned by the
     * previous response. null means the server gave no further cursor, so loadData only hides the
     * list footer.
     */
    String offset = "";
    /**
     * Page size, sent as a string request parameter on every call.
     */
    String limit = "10";

    SwipeRefreshLayout pullToRefresh;


    RelativeLayout main_container;


    /**
     * Builds the fragment with both ids stored in its arguments bundle, which the framework keeps
     * when it recreates the fragment. onCreateDialog reads them back under the same keys, so the
     * key strings must match.
     */
    public static CommentsListDialog create(String user_id, String garage_id) {

        CommentsListDialog dialog = new CommentsListDialog();
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("garage_id", garage_id);
        dialog.setArguments(args);
        return dialog;
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log( "CommentsListDialog.onCreateDialog");

        View customView;
        appPreferences = new AppPreferences( getActivity());
        try {
            // Inflated with no parent because the view is handed to the dialog builder below,
            // which attaches it. An inflation failure becomes an IllegalStateException, so the
            // dialog is never built without its views.
            customView =  LayoutInflater.from(getActivity()).inflate(R.layout.activity_comments, null);
        }catch(InflateException e1){
            throw new IllegalStateException("This device does not support this Views.");
        }



        // The second argument false keeps the custom view out of a scroll view, so the list does
        // its own scrolling.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(customView, false)

                .build();

        appPreferences = new AppPreferences(getActivity());

        //MAPING CONTROLS


        main_container = (RelativeLayout) customView.findViewById(R.id.main_container);
        error_container = (LinearLayout) customView.findViewById(R.id.error_container);
        btnReload = (ImageView) customView.findViewById(R.id.btnReload);
        // Reload is reached from the error panel. It resets offset to "" so the request starts
        // again from the first page, and the success handler then clears the old rows.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                offset = "";
                loadData();
            }
        });

        // Non-cancelable indeterminate spinner, shown only while a first page loads. Every
        // response handler dismisses it.
        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        list                    = (ListViewComments) customView.findViewById(R.id.list);
        list.setEmptyView(customView.findViewById(R.id.list_empty_view));


        pullToRefresh = (SwipeRefreshLayout) customView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);


        fab = (FloatingActionButton) customView.findViewById( R.id.icFabFilter );


        list.setLoadingView(R.layout.loading_layout);


        // Starts with an empty backing list. Rows reach it through list.addNewData in the response
        // handlers, and first-page responses call adapter.clear() before adding.
        adapter = new CommentsListItemAdapter( getActivity(), new ArrayList<Comments>(), getResources() );

        adapter.clear();

        list.setAdapter(adapter);
        // set listener for load more data
        list.setListener(this,  fab, pullToRefresh);

        // A swipe restarts from the first page only when no request is running. Otherwise the
        // spinner is stopped at once, so a swipe never starts an overlapping request.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoadingData) {
                    offset = "";
                    loadData();
                }
                else {
                    pullToRefresh.setRefreshing(false);
                }

            }
        } );


        //Fab
        fab.hide(false);

        // The button is first hidden without animation and then shown, animated, 300 ms later. The
        // slide animations are attached after that first show, so they govern later show and hide
        // calls.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show(true);
                fab.setShowAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bottom));
                fab.setHideAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_bottom));
            }
        }, 300);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        btnClose = (ImageView) customView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        // These are the keys written by create(); a dialog built any other way has no such
        // arguments.
        user_id = getArguments().getString("user_id");
        garage_id = getArguments().getString("garage_id");

        // The dialog is closed here only when both ids came back null.
        if (user_id == null && garage_id == null ) {
            dismiss();
        }


        // Starts the first request with offset still "", which shows the progress dialog.
        loadData();



        return dialog;
    }

    /**
     * Chooses the endpoint by which id is set, checking user_id first. A non-null offset starts
     * the next request. A null offset means the last response carried no cursor, so nothing is
     * requested and the footer is hidden. Both branches stop the swipe spinner right away.
     */
    @Override
    public void loadData() {
        // With both ids empty there is nothing to request, so the dialog is dismissed.
        if (user_id.equals("") && garage_id.equals("") ) {
            dismiss();
        }

        if (!user_id.equals(""))
        {
            pullToRefresh.setRefreshing(false);
            if (offset !=null) {
                // Cleared when the answer comes, whatever it is; pull-to-refresh checks it to
                // avoid overlapping requests.
                isLoadingData = true;
                invokeWS_GetCommentsUser();
            } else list.setShowFooter(false);
        } else {
            pullToRefresh.setRefreshing(false);
            if (offset !=null) {
                isLoadingData = true;
                invokeWS_GetCommentsGarage();
            } else list.setShowFooter(false);
        }
    }
    CommentsListItemAdapter adapter;
    public ArrayList<Comments>  CustomListViewValuesArr = new ArrayList();

    /**
     * Requests one page of the user's comments. Precondition: offset is non-null, since it is
     * compared with "" first; loadData only calls this after checking that.
     */
    public void invokeWS_GetCommentsUser(){
        // The blocking spinner appears only for the first page; later pages are fetched without
        // it.
        if (offset.equals("")) {
            MaterialProgressbar.show();
        }
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);

        AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp feeds both the timestamp header and the hash input, so the two headers
        // always describe the same instant; computing them from separate calls could make them
        // disagree.
        String tmsp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", tmsp);
        client.addHeader("X-wskeyhash", Utils.MD5(tmsp + "YOUR_API_SIGNATURE") );
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        // Up to 3 retries with 3000 ms between them, and 60 seconds for the connect and response
        // timeouts.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);

        // For example, user_id "42" on the first page sends a GET to the base URL plus
        // /comments/user/42 with offset empty and limit 10 as query parameters.
        client.get(getString(R.string.ws_url_base)+"/comments/user/"+ user_id, params ,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // This check must run before offset is overwritten from the response just below.
                // Only a first-page response (offset still "") clears the old rows, so a refresh
                // replaces the list while later pages append.
                if (offset.equals("") && adapter != null ) adapter.clear();
                Utils.log("response: " + response);

                try{
                    // The server returns the next cursor in "_message"; an empty value or the text
                    // "null" becomes null, which ends paging. For example, "_message":"10" makes
                    // the next request send offset=10, while "_message":"null" makes the next
                    // loadData just hide the footer. If the key is missing, the exception is
                    // printed and offset keeps its old value.
                    offset = response.getString("_message");
                    if (offset == null || offset.equals("") || offset.equals("null")  ) offset = null;
                } catch (Exception e) {e.printStackTrace();}

                try {

                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.VISIBLE);
                    // Each element of "_data" is turned back into a string and parsed by Gson into
                    // a Comments object. A missing "_data" or a non-object element throws
                    // JSONException, handled below.
                    JSONArray jsonArray     = response.getJSONArray("_data");
                    int objectsCount        = jsonArray.length();
                    ArrayList<Comments> result = new ArrayList<>();
                    for (int i = 0; i < objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        Comments g = gson.fromJson(json.toString(), Comments.class);
                        result.add(g);
                    }
                    // isLoadingData is cleared only after the page has been handed to the list, so
                    // a swipe during parsing is still refused.
                    list.addNewData(result);
                    isLoadingData = false;

                }  catch (JSONException e) {

                    // A malformed body shows the error panel, whose reload button restarts from
                    // the first page.
                    error_container.setVisibility(View.VISIBLE);
                    isLoadingData = false;
                    MaterialProgressbar.dismiss();
                    Utils.log("onSuccess Error: " + e.getMessage());

                }
            }




            // Runs when the error body is a JSON object. It is parsed into generic_response and
            // its message is shown in a snackbar that stays until OK is tapped. A null body or a
            // parse failure throws inside the try and is only logged.
            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                isLoadingData = false;
                try {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson           = builder.create();
                    generic_response r  = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with( getActivity() ) // context
                                    .text( r.get_message() ) // text to display
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok)) // action button label
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), getActivity());

                } catch ( Exception e ) {
                    Utils.log("Error: " + e.toString() );
                }
            }

            // Runs when the error body is not JSON or there is no response at all, for instance
            // after the retries run out. A generic server-error message is shown instead of a
            // server text.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                isLoadingData = false;
                // Nothing is shown once the dialog has been closed. Otherwise it stays until the
                // user taps OK.
                if (!isAdded()) return;
                SnackbarManager.show(
                        Snackbar.with( getActivity() ) // context
                                .text( getString(R.string.internal_error_server) ) // text to display
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok)) // action button label
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), getActivity());
            }

            // Same generic message when the error body is a JSON array, with the same check that
            // the fragment is still attached.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                isLoadingData = false;
                if (!isAdded()) return;
                SnackbarManager.show(
                        Snackbar.with( getActivity() ) // context
                                .text( getString(R.string.internal_error_server) ) // text to display
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok)) // action button label
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), getActivity());
            }
        });

    }

    /**
     * Follows the same flow as invokeWS_GetCommentsUser, with garage_id in the path. It also needs
     * a non-null offset and shares offset, isLoadingData and the adapter with the user request.
     */
    public void invokeWS_GetCommentsGarage(){
        if (offset.equals("")) {
            MaterialProgressbar.show();
        }
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        params.put("limit", limit);

        AsyncHttpClient client = new AsyncHttpClient();
        String tmsp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", tmsp);
        client.addHeader("X-wskeyhash", Utils.MD5(tmsp + "YOUR_API_SIGNATURE") );
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);

        // For example, garage_id "7" sends a GET to the base URL plus /comments/garage/7 with the
        // same offset and limit parameters.
        client.get(getString(R.string.ws_url_base)+"/comments/garage/"+ garage_id , params ,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // As in the user request, this reads offset before the response cursor replaces
                // it, so only a first-page answer clears the list.
                if (offset.equals("") && adapter != null ) adapter.clear();
                Utils.log("response: " + response);

                try{
                    // "_message" carries the next cursor; a null value, "" or "null" ends paging,
                    // and a missing key leaves offset unchanged.
                    offset = response.getString("_message");
                    if (offset == null || offset.equals("") || offset.equals("null")  ) offset = null;
                } catch (Exception e) {e.printStackTrace();}

                try {

                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.VISIBLE);
                    JSONArray jsonArray     = response.getJSONArray("_data");
                    int objectsCount        = jsonArray.length();
                    ArrayList<Comments> result = new ArrayList<>();
                    // One Comments object is built per element of "_data", in server order; an
                    // empty array adds nothing to the list.
                    for (int i = 0; i < objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        Comments g = gson.fromJson(json.toString(), Comments.class);
                        result.add(g);
                    }
                    // The flag is cleared only after the rows reach the list, matching the user
                    // request.
                    list.addNewData(result);
                    isLoadingData = false;

                }  catch (JSONException e) {

                    // The error panel shows and the spinner closes, so the reload button can
                    // restart from the first page.
                    error_container.setVisibility(View.VISIBLE);
                    isLoadingData = false;
                    MaterialProgressbar.dismiss();
                    Utils.log("onSuccess Error: " + e.getMessage());

                }
            }




            // The server's own message from the JSON object body is shown until OK is tapped; a
            // null or unparsable body is only logged.
            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                isLoadingData = false;
                try {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson           = builder.create();
                    generic_response r  = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with( getActivity() ) // context
                                    .text( r.get_message() ) // text to display
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok)) // action button label
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), getActivity());

                } catch ( Exception e ) {
                    Utils.log("Error: " + e.toString() );
                }
            }

            // No server text is available here, so the generic internal-error string is shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                isLoadingData = false;
                if (!isAdded()) return;
                SnackbarManager.show(
                        Snackbar.with( getActivity() ) // context
                                .text( getString(R.string.internal_error_server) ) // text to display
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok)) // action button label
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), getActivity());
            }

            // Handles a JSON array error body the same way as the string case above.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                isLoadingData = false;
                if (!isAdded()) return;
                SnackbarManager.show(
                        Snackbar.with( getActivity() ) // context
                                .text( getString(R.string.internal_error_server) ) // text to display
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok)) // action button label
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), getActivity());
            }
        });

    }

}
