/*
 * Shows a dialog whose spinner lists the vehicles fetched from the web service, for the hosting
 * Book_Now activity. onCreateDialog inflates the layout, builds a progress dialog and the buttons,
 * and starts the request before returning the dialog. The asynchronous GET to "/vehicles" reads
 * the "_data" array, turns each element into a Vehicles object with Gson, and hands the list to
 * the inner adapter, which shows make and model. Each failure callback dismisses the progress
 * dialog. A 401 with a JSON object body logs the user out through AppPreferences, while string or
 * array error bodies show a snackbar that stays until dismissed.
 */
package com.mitetro.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.Book_Now;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Vehicles;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment que permite seleccionar vehiculo disponible para confirmar reserva
 */
public class Vehicles_Confirm_Book extends DialogFragment {
    Book_Now mainActivity;
    /**
     * Kept as a field because the adapter's getView uses it to create rows, so it must be set in
     * onCreateDialog before any adapter is attached.
     */
    LayoutInflater inflater;
    AlertDialog.Builder builder;
    Spinner spVehicles;
    /**
     * Built in onCreateDialog, and shown or dismissed only while the fragment is added and
     * visible.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Replaced by a new instance on each successful load.
     */
    MyVehicleAdapter adapter;
    /**
     * Supplies the TOKEN for the Authorization header and the logout used on a 401 response.
     */
    AppPreferences appPreferences;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("Vehicles_Confirm_Book.onCreateDialog");
        builder = new AlertDialog.Builder(getActivity());

        inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the view is handed to the AlertDialog through setView
        // rather than attached to a parent here.
        View view = inflater.inflate(R.layout.fragment_vehicle_confirm_book, null);
        appPreferences = new AppPreferences(getActivity());

        // Throws ClassCastException if the hosting activity is not a Book_Now.
        mainActivity = (Book_Now) getActivity();
        spVehicles = (Spinner) view.findViewById(R.id.spVehicles);

        builder.setView(view);

        //Material dialog
        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        // The listener body is empty, so a click only closes the dialog, as AlertDialog buttons
        // dismiss by default.
        builder.setPositiveButton(getActivity().getString(R.string.select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        })
                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() dismisses the dialog and also fires its cancel callback, so the
                        // DialogFragment's onCancel runs.
                        dialog.cancel();
                    }
                });

        //Invoke Vehicles List
        RequestParams params = new RequestParams();
        // The spinner already exists from the inflated view, so the response can fill it even if
        // it arrives after the dialog is shown; the empty params add no query parameters.
        invokeWS_LoadVehicles(params);

        return builder.create();
    }


    //Cargar los El listado de vehiculos en un Spinner y permitir la seleccion y obtencion de los parametros necesarios para confirmar reserva
    public void invokeWS_LoadVehicles(RequestParams params) {
        // Shows the progress window only while the fragment is attached and visible, so it is not
        // opened on a detached activity.
        if (isAdded() && isVisible()) {
            MaterialProgressbar.show();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The same timestamp goes into its own header and into the MD5 hash of timestamp plus
        // salt, so the receiver can recompute the hash from the headers.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Retries up to 3 times with 3000 ms between attempts; setTimeout then sets the connection
        // and socket timeouts to 60000 ms.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/vehicles", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (isAdded() && isVisible()) {
                        MaterialProgressbar.dismiss();
                    }
                    // Throws JSONException if "_data" is missing or not an array; the catch below
                    // handles it and no adapter is set.
                    JSONArray jsonArray = response.getJSONArray("_data");
                    int objectsCount = jsonArray.length();

                    List<Vehicles> vehicles = new ArrayList<>();

                    // Each element is turned back into a string and parsed by Gson, keeping server
                    // order: 3 elements give 3 Vehicles, and an empty array gives an empty
                    // spinner.
                    for (int i = 0; i < objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        Gson gson = new GsonBuilder().create();
                        Vehicles v = gson.fromJson(json.toString(), Vehicles.class);

                        vehicles.add(v);
                    }

                    // Any adapter from an earlier load is replaced, not merged.
                    adapter = new MyVehicleAdapter(vehicles);
                    spVehicles.setAdapter(adapter);


                } catch (Exception e) {
                    // Also catches Gson parse failures; the error is only logged, with no message
                    // to the user.
                    if (isAdded() && isVisible()) {
                        MaterialProgressbar.dismiss();
                    }
                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded() && isVisible()) {
                    MaterialProgressbar.dismiss();
                }

                // Only this overload, for failures with a JSON object body, logs out on 401; the
                // other two overloads show a snackbar instead.
                if (statusCode == 401) {
                    appPreferences.logout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Covers failures whose body is plain text rather than JSON.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (isAdded() && isVisible()) {
                    MaterialProgressbar.dismiss();
                }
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
                                }), getActivity());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Covers failures whose body is a JSON array, with the same snackbar as the text
                // case.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded() && isVisible()) {
                    MaterialProgressbar.dismiss();
                }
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
                                }), getActivity());
            }
        });
    }


    //Adaptador para cargar la lista de Vehiculos desde un spinner
    private class MyVehicleAdapter extends BaseAdapter implements SpinnerAdapter {
        /**
         * Positions from the spinner index straight into this list.
         */
        private final List<Vehicles> data;


        public MyVehicleAdapter(List<Vehicles> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the position, as the items carry no id used here.
            return i;
        }

        /**
         * Dropdown rows also come from this method, since BaseAdapter's getDropDownView delegates
         * to getView.
         */
        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            TextView text;
            // A recycled view can be cast to TextView because this adapter only ever creates
            // simple_spinner_item views.
            if (recycle != null) {
                // re-use an old view
                text = (TextView) recycle;
            } else {
                // otherwise re-inflate a new view from the layout xml
                text = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            // Set on every call so a recycled view always gets black text.
            text.setTextColor(Color.BLACK);
            // The label joins make and model: make "Ford" and model "Focus" give "Ford - Focus".
            text.setText(data.get(position).getMake() + " - " + data.get(position).getModel());

            return text;
        }
    }

}
