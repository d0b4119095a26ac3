/*
 * Lists the garages belonging to the signed-in account, fetched from the web service's /garages
 * endpoint, and lets the owner add a new one. onViewCreated builds a progress dialog, binds the
 * list and pull-to-refresh, then calls setMySpaceFirst. invokeWS_GetGarages sends the
 * authenticated request and maps each returned garage to an AccountItems row. It then rebuilds the
 * adapter through addMyListingsData or initMyListingsData. Pull-to-refresh and a successful return
 * from the add screen (request code 2) both reload through setMySpaceAll, and a 401 response logs
 * out and closes the host activity.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.AccountOwner;
import com.mitetro.Activities.GarageStepCrud;
import com.mitetro.Adapters.MyOwnerAccountListItemAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.GaragesSimple;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountOwnerFragmentMySpots extends Fragment {
    //Dialogs
    MaterialDialog MaterialProgressbar;

    private MyOwnerAccountListItemAdapter   MyListingsAdapter;
    /**
     * Backing list for the adapter. Each successful fetch replaces it with a new list, and the
     * adapter is rebuilt around that list rather than notified of changes.
     */
    private ArrayList<AccountItems>         MyListingsValuesArr = new ArrayList<AccountItems>();
    private AppPreferences                  appPreferences;

    private Button          btnAddListing;
    private ListView        lstMyListings;
    SwipeRefreshLayout      pullToRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_account_owner_fragment_my_spots, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
            .content(getString(R.string.loading_text))
            .cancelable(false)
            .progress(true, 0)
            .build();

        btnAddListing     = (Button) view.findViewById(R.id.btnAddListing);
        lstMyListings     = (ListView) view.findViewById(R.id.lstMyListings);
        // The empty view shows whenever the adapter has no rows, which is how an empty garages
        // response appears.
        lstMyListings.setEmptyView(view.findViewById(R.id.list_empty_view));

        btnAddListing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GarageStepCrud.class);
                // Started from the fragment itself, so the result returns to this fragment's
                // onActivityResult with request code 2.
                startActivityForResult(intent, 2);
            }
        });

        pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the modal progress dialog stands in for it
                // while the request runs.
                pullToRefresh.setRefreshing(false);
                setMySpaceAll((AccountOwner) getActivity());
            }
        });

        lstMyListings.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the list is at its very top: row 0 must be
                // the first visible row and its top edge must not be above the list. For example,
                // with row 0 scrolled 10 pixels up its top is -10, so swiping down scrolls the
                // list instead of refreshing. An empty list yields 0, so refresh stays enabled.
                int topRowVerticalPosition = (lstMyListings == null || lstMyListings.getChildCount() == 0) ? 0 : lstMyListings.getChildAt(0).getTop();
                pullToRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        Utils.log("AccountOwnerFragmentMySpots: onViewCreated");
        // The host activity is cast to AccountOwner, so this fragment must be hosted by that
        // activity.
        setMySpaceFirst((AccountOwner) getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log("AccountOwnerFragmentMySpots - " + "AccountOwnerFragmentMySpots" + " - onActivityResult");
        switch (requestCode) {
            case 2:
                Utils.log("AccountOwnerFragmentMySpots - onActivityResult - IS_FROM_SPACE_EDIT");
                // Only a completed add screen reloads; a cancelled one leaves the list as it is.
                if (resultCode == Activity.RESULT_OK) {
                    Utils.log("AccountOwnerFragmentMySpots - onActivityResult - IS_FROM_SPACE_EDIT - RESULT_OK");
                    setMySpaceAll((AccountOwner) getActivity());
                }
                break;
        }
    }


    /**
     * Replaces the list on success. On failure the list is left unchanged and a snackbar explains
     * the error. Each path dismisses the progress dialog inside its own try, so a dialog error
     * cannot stop the rest of the handler.
     */
    public void invokeWS_GetGarages(final AccountOwner activity) {
        //progress dialog
        try{
            MaterialProgressbar.show();
        }catch (Exception ignored){}

        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of this request's timestamp header followed by a fixed salt
        // string, so the hash always pairs with the X-wstimestamp value sent alongside it.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey","WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        // Up to 3 retries with 3000 ms between them; the following line sets a 30 * 2000 = 60000
        // ms timeout.
        client.setMaxRetriesAndTimeout(3, 3 * 1000);
        client.setTimeout(30 * 2000);

        // Recreated from the passed activity when onCreateView, which normally sets it, has not
        // run.
        if(appPreferences == null) appPreferences = new AppPreferences(activity);

        // The stored login token is sent as a bearer token, defaulting to an empty string when
        // none is stored.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base)+ "/garages", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    try {
                        MaterialProgressbar.dismiss();
                    } catch (Exception e) {}

                    // Garages are read from the response's "_data" array. A missing array throws
                    // JSONException, which is handled below by only dismissing the dialog and
                    // printing the trace.
                    JSONArray response_array = response.getJSONArray("_data");

                    int length = response_array.length();

                    MyListingsValuesArr         = new ArrayList<AccountItems>(length);

                    int coordinatesCount = 0;

                    for (int i = 0; i < length; i++) {
                        coordinatesCount = coordinatesCount + 60;

                        JSONObject gson_json = response_array.getJSONObject(i);
                        Gson gson = new GsonBuilder().create();
                        // Each element is deserialized through Gson and then copied into a list
                        // row. The garage address fills both the title and the address, and the
                        // image is the first image's small version when present and non-empty,
                        // otherwise an empty string.
                        GaragesSimple g = gson.fromJson(gson_json.toString(), GaragesSimple.class);

                        AccountItems newItem = new AccountItems();
                        newItem.setId(g.getId());
                        newItem.setTitle(g.getAddress());
                        newItem.setDetail(g.getDescription());
                        newItem.setStatus(g.getStatus());
                        newItem.setStatusDetail(g.getStatus_detail());
                        newItem.setAddress(g.getAddress());
                        newItem.setImage("");
                        if (g.getImages().length > 0){
                            if (!g.getImages()[0].getSmall().equals("")) newItem.setImage(g.getImages()[0].getSmall());
                        }
                        MyListingsValuesArr.add(newItem);
                    }

                    //invoke
                    if(MyListingsValuesArr.size() > 0) {
                        addMyListingsData();
                    }else{
                        initMyListingsData();
                    }
                }catch(JSONException e){
                    try {
                        MaterialProgressbar.dismiss();
                    } catch (Exception ex) {}
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    MaterialProgressbar.dismiss();
                } catch (Exception ignored) {}
                Utils.log("errorResponse: " + errorResponse);
                try {
                    Gson gson           = new GsonBuilder().create();
                    // The error body is parsed as a generic_response, and its message is shown in
                    // an indefinite snackbar that stays until OK is tapped. When the body is null,
                    // toString throws, so only the trace is printed and no snackbar appears.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                        Snackbar.with(getActivity())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }),
                            getActivity()
                    );
                } catch (Exception e) {e.printStackTrace();}
                // A 401 clears the stored session through logout and closes the host activity.
                if(statusCode == 401){
                    appPreferences.logout();
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // An error body that is plain text rather than JSON lands here and gets the
                // generic server-error message.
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
                            }),
                            getActivity()
                    );
                } catch (Exception ignored) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // An error body that is a JSON array gets the same generic server-error message.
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
                            }),
                            getActivity()
                    );
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Fetches only when nothing is loaded yet, meaning no adapter or an adapter with zero rows, so
     * later calls after a non-empty load send no request. Any exception is swallowed.
     */
    public void setMySpaceFirst(AccountOwner activity) {
        try {
            if (MyListingsAdapter == null || MyListingsAdapter.getCount() <= 0)
                invokeWS_GetGarages(activity);
        }catch (Exception e){}
    }

    /**
     * Unconditional reload, used by pull-to-refresh and after a successful add.
     */
    public void setMySpaceAll(AccountOwner activity) {
        invokeWS_GetGarages(activity);
    }

    public void addMyListingsData(){
        try{
            // A new adapter is built over the current list and attached to the list view,
            // replacing any previous one.
            MyListingsAdapter = new MyOwnerAccountListItemAdapter(getActivity(), MyListingsValuesArr, getResources(), "MyListings");
            lstMyListings.setAdapter(MyListingsAdapter);
            MyListingsAdapter.notifyDataSetChanged();
        }catch(Exception e) {e.printStackTrace();}
    }

    public void initMyListingsData(){
        try{
            // The list is replaced by a fresh empty one, so the new adapter has zero rows and the
            // list view shows its empty view.
            MyListingsValuesArr = new ArrayList<AccountItems>();
            MyListingsAdapter = new MyOwnerAccountListItemAdapter( getActivity(), MyListingsValuesArr, getResources(), "MyListings");
            lstMyListings.setAdapter(MyListingsAdapter);
            MyListingsAdapter.notifyDataSetChanged();
        }catch(Exception e) {e.printStackTrace();}
    }

}
