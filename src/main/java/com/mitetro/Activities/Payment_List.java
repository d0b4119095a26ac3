/*
 * Shows the signed-in user's saved payment methods from the web service and lets the user add one,
 * delete one or mark one as default. On each resume, setListData calls invokeWS_GetPaymentlist,
 * which fills the ListView through a new PaymentListAdapter. The delete and set-default requests
 * reload that list when they succeed. All requests share one blocking progress dialog, the stored
 * bearer token and a header set signed with a fresh timestamp. A JSON error with status 401 on any
 * list, delete or default call leads to invokeWS_LogOut, which clears the local session and closes
 * the activity.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.PaymentListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.PaymentDataEntity;
import com.mitetro.Beans.PaymentItems;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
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
 * Views and the progress dialog are bound once in onCreate, but data is loaded in onResume, so the
 * list is refetched each time the activity returns to the foreground.
 */
public class Payment_List extends AppCompatActivity {

    /**
     * Rebuilt from scratch on every successful list load rather than updated in place, so it
     * always reflects the latest server response.
     */
    PaymentListAdapter adapter;
    private AppPreferences appPreferences;
    /**
     * One indeterminate dialog shared by every request in this class; each request shows it first
     * and each of its callbacks dismisses it.
     */
    MaterialDialog MaterialProgressbar;
    ListView list;
    /**
     * error_container becomes visible only when a successful list response cannot be turned into
     * rows; main_container is hidden at that moment and shown again after a later load fills the
     * adapter.
     */
    LinearLayout error_container, main_container;
    /**
     * Lets the user retry the list request after the error view has appeared.
     */
    ImageView btnReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("Payment_List.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);
        // Every request reads the TOKEN entry from this object, so it must exist before onResume
        // triggers the first load.
        appPreferences = new AppPreferences(Payment_List.this);

        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden before retrying; if the retry fails to parse again, the
                // success handler makes it visible once more.
                error_container.setVisibility(View.GONE);
                setListData();
            }
        });

        // progress(true, 0) makes the dialog an indeterminate spinner, and cancelable(false) stops
        // the back key from closing it, so only the request callbacks can take it down.
        MaterialProgressbar = new MaterialDialog.Builder(Payment_List.this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        list = (ListView) findViewById(R.id.list);

        // Reports this screen to analytics under the name "Payment".
        Utils.sendAnalyticsScreenName(getApplication(), "Payment");
    }

    /**
     * Posts to /authapi/logout. On success, or on a failure with a JSON object body, it calls
     * appPreferences.logout() and finishes the activity. On a failure with a plain-text or
     * JSON-array body it only shows a snackbar, and the stored session stays as it was.
     */
    public void invokeWS_LogOut() {
        MaterialProgressbar.show();
        RequestParams params = new RequestParams();
        // The push token is sent only when one is stored and non-empty, so the server can drop it;
        // for a stored id abc the extra_data value is {"gcm": {"prev_token": "abc"}}.
        if (appPreferences != null && !appPreferences.getString("registration_id", "").equals("")) {
            String gcm_token = "{\"gcm\": {\"prev_token\": \"" + appPreferences.getString("registration_id", "") + "\"}}";
            params.put("extra_data", gcm_token);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The key hash is the MD5 of this same timestamp string followed by a fixed suffix, so the
        // timestamp and hash headers must both come from this one value for the server to match
        // them.
        String timeStamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStamp);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // The first call allows up to 3 retries with 3000 ms between attempts, and the second sets
        // a 60 second connect and response timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // If no token is stored, the header is sent as "bearer " with an empty value.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        // Because the client is created on the UI thread, its handlers are delivered back on that
        // thread, which lets them dismiss dialogs and finish the activity directly.
        client.post(getString(R.string.ws_url_base) + "/authapi/logout", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    appPreferences.logout();
                    finish();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    finish();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    // If errorResponse is null or cannot be mapped, the exception is caught and
                    // only logged; the local logout below still runs.
                    generic_response resp_status = gson.fromJson(errorResponse.toString(), generic_response.class);
                    // The snackbar is attached to this activity and stays up until its OK action
                    // is tapped, because LENGTH_INDEFINITE never times out on its own.
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(resp_status.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , Payment_List.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }

                // The local session is cleared whatever the server said, so a server-side error
                // cannot keep the user signed in on the device.
                appPreferences.logout();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }
        });
    }

    public void login (int pos ){
        Intent i = new Intent(Payment_List.this, Login.class);
        // Opens the Login screen with request code 1, to be answered through the activity result
        // mechanism.
        startActivityForResult(i, 1);
    }

    /**
     * Called from onCreateOptionsMenu. It sets the back-arrow drawable as the home indicator, icon
     * and logo, then replaces the default title with the centered custom view.
     */
    public void restoreActionBar () {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        //Center title
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Inflates a custom title view, loads its typeface from the app assets and installs it in the
     * action bar, centered with WRAP_CONTENT width and MATCH_PARENT height. Any failure is logged,
     * and the bar keeps its previous look.
     */
    public void ActionBarCenterTitle (ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // Typeface.createFromAsset throws if the asset cannot be read, which lands in the
            // catch below before the custom view is installed.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            // The built-in title is hidden so the payment-methods text is not shown twice.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent color resource is used as the icon so that nothing visible sits beside
            // the up arrow.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.payments_methods));
        } catch (Exception e){
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is configured here rather than in onCreate, so it is redone each time the
        // options menu is created.
        getMenuInflater().inflate(R.menu.add_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add action is handled; PaymentSelect opens on top, and onResume reloads the
        // list when the user comes back.
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(getApplicationContext(), PaymentSelect.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers the delete and set-default actions for the payment method with the given id. Delete
     * first asks for confirmation in a dialog, while set-default sends its request at once.
     */
    public void actionEditablePaymentItem(final String id) {

        new BottomSheet.Builder(this, R.menu.payment_list_actions_editable)
                .setTitle(R.string.actions)
                .setTitleColorRes(R.color.fleck_text_inactive)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown() {}
                    @Override
                    public void onSheetItemSelected(MenuItem menuItem) {
                        int menu_id = menuItem.getItemId();
                        if (menu_id == R.id.action_delete){
                            // Deletion is confirmed first; only the positive button sends the
                            // request, and the negative button just closes the dialog.
                            new MaterialDialog.Builder(Payment_List.this)
                                    .title(getString(R.string.action_delete))
                                    .iconRes(R.drawable.ic_error)
                                    .content(getString(R.string.delete_payment_method_msg))
                                    .positiveText(getString(R.string.yes))
                                    .negativeText(getString(R.string.cancel))
                                    .dividerColorRes(R.color.fleck_text_active)
                                    .positiveColorRes(R.color.fleck_salmon)
                                    .negativeColorRes(R.color.fleck_text_inactive)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // The request starts before this dialog closes, and
                                            // the shared progress dialog takes over the screen
                                            // until the server answers.
                                            invokeWS_DeletePaymentItem(id);
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else if (menu_id == R.id.action_set_default) {
                            invokeWS_SetDefaultPaymentItem(id);
                        }
                    }
                    @Override
                    public void onSheetDismissed() {}
                }).show();
    }

    /**
     * Same bottom-sheet pattern as actionEditablePaymentItem, but this menu only reacts to
     * action_set_default; any other selected item does nothing.
     */
    public void actionDefaultPaymentItem(final String id) {

        new BottomSheet.Builder(this, R.menu.payment_list_actions_default)
                .setTitle(R.string.actions)
                .setTitleColorRes(R.color.fleck_text_inactive)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown() {}
                    @Override
                    public void onSheetItemSelected(MenuItem menuItem) {
                        int menu_id = menuItem.getItemId();
                        if (menu_id == R.id.action_set_default) {
                            invokeWS_SetDefaultPaymentItem(id);
                        }
                    }
                    @Override
                    public void onSheetDismissed() {}
                }).show();
    }

    /**
     * A single entry point used by onResume and the reload button, so both go through the same
     * list request.
     */
    public void setListData(){
        invokeWS_GetPaymentlist();
    }

    /**
     * Sends a GET to /charges/methods with no parameters. Items are kept only if isVisible() is
     * true, and they stay in server order. Any exception while building the rows switches the
     * screen to the error view with its reload button.
     */
    public void invokeWS_GetPaymentlist() {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStamp);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/charges/methods", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Utils.log("response: " + response);
                    Gson gson = new GsonBuilder().create();
                    PaymentItems paymentItems = gson.fromJson(response.toString(), PaymentItems.class);
                    // If the response has no data array, reading its length throws, and the catch
                    // below shows the error view instead of an empty list.
                    int objectsCount = paymentItems.get_data().length;
                    ArrayList<PaymentDataEntity> CustomListViewValuesArr = new ArrayList<PaymentDataEntity>();
                    // For example, three items where only the middle one is not visible give an
                    // adapter with the first and third, in that order.
                    for( int i =0; i < objectsCount ; i++) {
                        PaymentDataEntity obj_i = paymentItems.get_data()[i];
                        if (obj_i.isVisible()) {
                            CustomListViewValuesArr.add(obj_i);
                        }
                    }

                    // The adapter gets this activity as its context, so it can call back into
                    // activity methods such as the bottom-sheet actions.
                    adapter = new PaymentListAdapter(Payment_List.this, CustomListViewValuesArr, getResources());
                    list.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    // Shown only after the adapter is set, so the user never sees a half-filled
                    // list container.
                    main_container.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    // The dialog is dismissed here as well, because the exception may be thrown
                    // before the dismiss at the top of the try block has any effect on the flow
                    // that follows.
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response resp_status = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(resp_status.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , Payment_List.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // After the server's message is shown, a 401 is treated as an expired session and
                // triggers logout, which closes this activity when it completes.
                if (statusCode == 401) {
                    invokeWS_LogOut();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }
        });
    }

    /**
     * Sends a DELETE to /charges/methods/ followed by the id as given. On success it toasts the
     * server's message and reloads the list, so the removed item disappears.
     */
    public void invokeWS_DeletePaymentItem(final String id) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStamp);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.delete(getString(R.string.ws_url_base) + "/charges/methods/"+id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response resp_status = gson.fromJson(response.toString(), generic_response.class);
                    // The server's message is shown as a long toast, which outlasts the progress
                    // dialog that the reload below opens again.
                    Toast.makeText(getApplicationContext(), resp_status.get_message(), Toast.LENGTH_LONG).show();

                    // Reloading runs the whole list request again, including its progress dialog
                    // and visibility handling, rather than removing the row locally.
                    invokeWS_GetPaymentlist();

                } catch (Exception e) {
                    // If the success body cannot be parsed, the list is not reloaded and the
                    // screen keeps showing the old rows.
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response resp_status = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(resp_status.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , Payment_List.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // As with the list request, a 401 with a JSON body ends the session through
                // invokeWS_LogOut.
                if (statusCode == 401) {
                    invokeWS_LogOut();
                }
            }

            // A failure with a non-JSON body only shows the generic server-error snackbar; the
            // list is not reloaded.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }
        });
    }

    /**
     * Posts the form field is_default=1 to /charges/methods/ followed by the id. On success it
     * toasts the server's message and reloads the list so the new default is shown.
     */
    public void invokeWS_SetDefaultPaymentItem(final String id) {

        RequestParams params = new RequestParams();
        // The integer is added to the request as a form parameter, so the server receives it as
        // the text "1".
        params.put("is_default", 1);

        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStamp);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/charges/methods/"+id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response resp_status = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), resp_status.get_message(), Toast.LENGTH_LONG).show();

                    // The list is fetched again, so which item shows as default comes from the
                    // server's answer and not from local state.
                    invokeWS_GetPaymentlist();

                } catch (Exception e) {
                    // If the success body cannot be parsed, the list is not reloaded and the old
                    // default marking stays on screen.
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response resp_status = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(resp_status.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , Payment_List.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A 401 here also ends the session, after the server's message has been shown.
                if (statusCode == 401) {
                    invokeWS_LogOut();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }

            // A failure whose body parses as a JSON array gets the same generic server-error
            // message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , Payment_List.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate on first launch and again after returning from PaymentSelect or
        // Login, so the list always reflects server state when the screen is visible.
        setListData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets custom fonts be applied to views
        // inflated in this activity; it must happen here, before any view is created.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
