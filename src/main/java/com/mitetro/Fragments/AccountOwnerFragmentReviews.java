/*
 * Shows the reviews stored for the account id kept in AppPreferences, fetched from the web
 * service's comments-by-user endpoint. onViewCreated only wires the list, its empty view, the
 * progress dialog and pull-to-refresh, and reads the account id that the request path uses; it
 * starts no fetch itself. setMyReviewFirst fetches only while nothing is loaded, setMyReviewAll
 * always refetches, and both go through invokeWS_GetCommentsUser. Its success callback maps the
 * "_data" array into Comments on a new CommentsListAdapter, or falls back to initReview, which
 * binds an empty adapter so the empty view shows.
 */
package com.mitetro.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.CommentsListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Comments;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountOwnerFragmentReviews extends Fragment {

    private AppPreferences appPreferences;
    private String user_id = "", garage_id = "";
    ListView list;
    /**
     * Null until the first response or initReview; setMyReviewFirst reads its count to decide
     * whether a fetch is needed.
     */
    CommentsListAdapter adapter;
    /**
     * Backing list handed to each adapter built here; initReview swaps in a new empty list rather
     * than reusing this one.
     */
    public ArrayList<Comments> CustomListViewValuesArr = new ArrayList<Comments>();
    /**
     * Built in onViewCreated, so calls made before then find it null, which is why every show and
     * dismiss sits in its own try.
     */
    MaterialDialog MaterialProgressbar;
    SwipeRefreshLayout pullToRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_account_owner_fragment_reviews, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentPagerItem.getPosition(getArguments());
        appPreferences = new AppPreferences(getActivity());
        list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.list_empty_view));
        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        // Read once per view creation, so the request path keeps this id until the view is created
        // again.
        user_id = appPreferences.getString("ACCOUNT_ID");
        pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the refetch passes true, so the modal
                // progress dialog shows the loading state instead.
                pullToRefresh.setRefreshing(false);
                setMyReviewAll(true);
            }
        });
        // Only allow pull-to-refresh while the list is scrolled to the very top
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no rows the top counts as 0; if the first row is partly scrolled off, say
                // its top is -12, the refresh gesture is disabled even though firstVisibleItem is
                // 0.
                int topRowVerticalPosition = (list == null || list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();
                pullToRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        Utils.log("Reviews: onViewCreated");
    }

    /**
     * Builds a fresh client per call, signs it with the service headers and the stored bearer
     * token, and GETs the comments for user_id; the list is only touched from the callbacks, after
     * the response arrives.
     */
    public void invokeWS_GetCommentsUser( boolean showLoading) {

        if (showLoading) {
            try {MaterialProgressbar.show();} catch (Exception e) {}
        }
        final AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp value is both sent and hashed, so the key hash always matches the
        // timestamp header of the same request.
        String  timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between attempts, and a 60000 ms socket timeout for each
        // attempt.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // Lets the token lookup work even if this runs before onViewCreated has created the
        // preferences helper.
        if (appPreferences == null)
            appPreferences = new AppPreferences(getActivity());
        // With no stored token the header becomes "bearer " with nothing after it.
        client.addHeader("Authorization", "bearer " + this.appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/comments/user/" + user_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    try {MaterialProgressbar.dismiss();} catch (Exception e) {}
                    // The tab may have left its activity while the request ran.
                    if (!isAdded()) return;
                    // A body without a "_data" array throws JSONException; the catch below only
                    // dismisses the dialog and leaves the current list on screen.
                    JSONArray jsonArray = response.getJSONArray("_data");
                    Comments obj = null;
                    int objectsCount = jsonArray.length();
                    // clear() runs before the loop, so the items added below are the only ones
                    // this adapter is meant to show.
                    adapter = new CommentsListAdapter(getActivity(), CustomListViewValuesArr, getResources());
                    adapter.clear();
                    for (int i = 0; i < objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        final Gson gson = new GsonBuilder().create();
                        // Each element is turned back into a JSON string and mapped by Gson, so
                        // only fields that Comments declares are kept.
                        obj = gson.fromJson(json.toString(), Comments.class);
                        adapter.addItem(obj);
                    }
                    // The adapter is attached only when it has rows; an empty result goes through
                    // initReview so the list's empty view appears.
                    if (adapter.getCount() > 0) {
                        list.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        initReview();
                    }
                } catch (JSONException e) {
                    try {MaterialProgressbar.dismiss();} catch (Exception ex) {}
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Runs when the error body parses as a JSON object; the list is reset before the
                // server's message is shown in a snackbar that stays until OK is tapped.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {MaterialProgressbar.dismiss();} catch (Exception e) {}
                try {
                    initReview();
                    final Gson gson = new GsonBuilder().create();
                    // A null errorResponse throws here; the catch only logs it, so the list is
                    // already empty but no snackbar appears.
                    generic_response obj_response = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getActivity())
                                    .text(obj_response.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , getActivity());
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                try {
                    MaterialProgressbar.dismiss();
                    SnackbarManager.show(
                            Snackbar.with(getActivity())
                                    .text(getActivity().getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , getActivity());
                }catch (Exception e){}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    MaterialProgressbar.dismiss();
                    SnackbarManager.show(
                            Snackbar.with(getActivity())
                                    .text(getActivity().getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , getActivity());
                }catch (Exception e){}
            }
        });
    }

    /**
     * Fetches only while nothing is loaded, so calling it again after reviews are shown does not
     * refetch.
     */
    public void setMyReviewFirst( boolean showLoading ){
        try {
            if (adapter == null || adapter.getCount() <= 0)
                invokeWS_GetCommentsUser( showLoading );
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds an empty adapter over a new list so the empty view takes over; failures, for example
     * when detached from the activity, are swallowed.
     */
    public void initReview(){
        try {
            Utils.log("initReview");
            CustomListViewValuesArr = new ArrayList<Comments>();
            adapter = new CommentsListAdapter(getActivity(), CustomListViewValuesArr, getResources());
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }catch(Exception e){}

    }

    /**
     * Always refetches, whatever is loaded; pull-to-refresh calls this with the dialog enabled.
     */
    public void setMyReviewAll( boolean showLoading ){
        invokeWS_GetCommentsUser( showLoading );

    }
}
