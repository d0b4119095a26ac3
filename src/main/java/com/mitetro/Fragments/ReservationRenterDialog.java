/*
 * Shows one reservation to the renter inside a dialog. onCreateDialog binds the views and, given
 * an id from the arguments, starts a GET of the reservation. The success handler fills the views
 * and decides which of the QR, review and cancel buttons appear. Cancelling posts a new status to
 * the same resource; on success the update flag is set and the dialog is dismissed, and onDismiss
 * then tells a listening host. Both requests build their headers and bearer token through
 * getClient, and the hourly cancel cutoff comes from a regional minute count that
 * getMaximumCancelableTime reads from the local database.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.CommentGarageRenter;
import com.mitetro.Activities.DialogMain;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.Money;
import com.mitetro.Beans.ReservationsDetails;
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
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The renter's view of one of his reservations: the space, the vehicle, the times, the price and
 * the status. Depending on the status it offers the QR code to show at the entrance, the
 * cancellation (before the regional cancellation window for hourly bookings) and the review of
 * the space. The twin of ReservationOwnerDialog.
 */
public class ReservationRenterDialog extends DialogFragment {
    /**
     * The dialog returned by onCreateDialog; dismissing it closes the fragment, so onDismiss runs
     * after the close button is pressed and after a successful update.
     */
    private MaterialDialog main_dialog;
    private Button btnQrCode, btnReview, btnCancel;
    private ImageView imgGarage;

    private TextView txtAddress, txtLocation, txtStatus;
    private TextView txtCarDetail1, txtCarDetail2, txtCalDetail, txtPrice;
    ImageView btnClose, btnReload;
    LinearLayout main_container, layLoader, error_container;

    private AppPreferences appPreferences;
    private DatabaseHandler db;
    /**
     * Overwritten on each call to getMaximumCancelableTime; it holds no state between calls.
     */
    private GlobalVariables global_cancelable_time;

    private ResrevationRenterDialogCallbacks mCallbacks;

    /**
     * Set on each successful load. It stays null until the first response is parsed.
     */
    private ReservationsDetails reservation;
    /**
     * The garage's id, read from the raw response (ReservationsDetails keeps none), for the review.
     */
    private String garage_id = "";
    /**
     * Becomes true only after a successful status update. onDismiss reads it to decide whether a
     * non-DialogMain host is told to reload; closing after a plain view leaves it false.
     */
    boolean update=false;
    /**
     * Empty until onCreateDialog copies the argument. Both the load and the update append it to
     * the reservations path.
     */
    private String reservation_id="";
    private ViewGroup mSnackbarContainer;

    /**
     * Implemented by MyRenterReservations to refresh the drawer badges after a load. DialogMain
     * does not implement it, so it is optional here.
     */
    public interface ResrevationRenterDialogCallbacks {
        void getAllBadges();
    }

    public ReservationRenterDialog() {}

    /**
     * The id goes through the arguments Bundle, so it survives fragment recreation. onCreateDialog
     * reads it back. With a null id, nothing is loaded.
     */
    public static ReservationRenterDialog create(String reservation_id) {
        ReservationRenterDialog fragment = new ReservationRenterDialog();
        Bundle args = new Bundle();
        args.putString("reservation_id", reservation_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("ReservationRenterDialog.onCreateDialog");
        // Must be set before getClient runs, because getClient reads the TOKEN preference from it.
        appPreferences = new AppPreferences(getActivity());

        View customView;

        try{
            customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reservation_renter, null);
        } catch (InflateException e){
            throw new IllegalStateException("This device does not support this Views.");
        }

        // Used only by getMaximumCancelableTime to read the cancellation global variable.
        db = new DatabaseHandler(getActivity());

        main_container=(LinearLayout)customView.findViewById(R.id.main_container);
        layLoader = (LinearLayout)customView.findViewById(R.id.layLoader);
        error_container = (LinearLayout)customView.findViewById(R.id.error_container);
        btnReload = (ImageView)customView.findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error panel is hidden before retrying, because a later successful load only
                // shows main_container and never hides the error panel itself.
                error_container.setVisibility(View.GONE);
                invokeWS_loadReservation();
            }
        });

        mSnackbarContainer = (ViewGroup) customView.findViewById(R.id.snackbar_container);

        imgGarage = (ImageView)customView.findViewById(R.id.imgGarage);
        txtAddress = (TextView)customView.findViewById(R.id.txtAddress);
        txtLocation = (TextView)customView.findViewById(R.id.txtLocation);
        txtStatus = (TextView)customView.findViewById(R.id.txtStatus);

        txtCarDetail1 = (TextView)customView.findViewById(R.id.txtCarDetail1);
        txtCarDetail2 = (TextView)customView.findViewById(R.id.txtCarDetail2);
        txtCalDetail = (TextView)customView.findViewById(R.id.txtCalDetail);

        txtPrice = (TextView)customView.findViewById(R.id.txtPrice);

        btnClose = (ImageView)customView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main_dialog.dismiss();
            }
        });

        btnQrCode = (Button)customView.findViewById(R.id.btnQrCode);
        btnReview = (Button)customView.findViewById(R.id.btnReview);
        btnCancel = (Button)customView.findViewById(R.id.btnCancel);

        // The arguments exist when the fragment comes from create. The load starts only after
        // every view field above is bound, since its callbacks and the loader toggle use them.
        String extras = getArguments().getString("reservation_id");
        if(extras!=null){
            reservation_id=extras;
            invokeWS_loadReservation();
        }

        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The QR code holds the reservation id; the owner scans it at the entrance.
                ReservationRenterViewQrCode.create(reservation_id).show(getFragmentManager(), "qr_code");
            }
        });

        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), CommentGarageRenter.class);
                i.putExtra("garage_id", garage_id);
                startActivity(i);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.cancel_reservation).toUpperCase())
                        .iconRes(R.drawable.ic_error)
                        .content(getString(R.string.cancel_reservation_msg))
                        .positiveText(getString(R.string.yes))
                        .negativeText(getString(R.string.cancel))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_salmon)
                        .negativeColorRes(R.color.fleck_text_inactive)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Utils.sendAnalyticsEvent(getActivity().getApplication(),
                                        "Reservation",
                                        "ReservationRenterCancelled",
                                        "", "");

                                // The renter's cancel posts CANCELLED_RENTER, only after the user
                                // confirms.
                                RequestParams params = new RequestParams();
                                params.put("status", "CANCELLED_RENTER");

                                invokeWS_UpdateReservation(params);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });

        // The second argument to customView is false, so the layout is not wrapped in an extra
        // scroll view by MaterialDialogs.
        main_dialog = new MaterialDialog.Builder(getActivity())
                .customView(customView, false)
                .build();

        return main_dialog;
    }

    /**
     * When update is set, an activity implementing OnDismissListener is told, so it can reload. A
     * DialogMain host is always told, so it can close.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for any dismissal, including the one after a successful update at the end of
        // invokeWS_UpdateReservation.
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        if (activity instanceof DialogMain) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
        else if (update && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    private AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The same timestamp string is sent as its own header and hashed into the key hash header,
        // so both headers come from one call to getTimestamp.
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // loopj retries a failed request up to 3 times, with 3000 ms between attempts. The next
        // line sets the connect and response timeout to 60 seconds.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // With no stored token the header is just "bearer " followed by nothing.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        return client;
    }

    /**
     * Turns a JSON error body into a snackbar showing the server's message, with an OK action that
     * closes it.
     */
    private void showSnackbar(JSONObject errorResponse) {
        try{
            Gson gson = new GsonBuilder().create();
            // With a null error body, toString throws; the catch only logs it and no snackbar is
            // shown.
            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

            Snackbar snackbar = Snackbar.with(getActivity())
                    .text(r.get_message())
                    .type(SnackbarType.MULTI_LINE)
                    .actionLabel(getString(R.string.ok))
                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            snackbar.dismiss();
                        }
                    });

            // The container belongs to the dialog's own layout, so the snackbar appears inside the
            // dialog rather than over the activity behind it.
            SnackbarManager.show(snackbar, mSnackbarContainer, true);
        }catch (Exception e){
            Utils.log("Error: " + e.toString());
        }
    }

    /* Start Invoke APIs */
    public void invokeWS_UpdateReservation(RequestParams params){
        // The loader covers the content until one of the four callbacks below hides it again.
        layLoader.setVisibility(View.VISIBLE);
        // Posts to the same URL the load reads from, with the new status as form parameters.
        getClient().post(getString(R.string.ws_url_base) + "/reservations/" + reservation_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                layLoader.setVisibility(View.GONE);
                try{
                    Gson gson = new GsonBuilder().create();
                    // The toast shows the server's message. If parsing fails, only a log line is
                    // written and the dialog still closes.
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getActivity(), r.get_message(), Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    Utils.log("Error: " + e.getMessage());
                }

                // The host reloads its list when the dialog goes away.
                update=true;
                main_dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // loopj calls one of three failure overloads depending on how the body parsed.
                // Only a JSON object body carries a message for the snackbar; string and array
                // bodies get the generic server error toast. The dialog stays open in every
                // failure case.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);
                showSnackbar(errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                layLoader.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the reservation and, on success, renders it and chooses the visible buttons. Any
     * failure, or any exception while rendering, hides the content and shows the error panel,
     * whose reload button calls this method again.
     */
    public void invokeWS_loadReservation(){
        layLoader.setVisibility(View.VISIBLE);

        // A GET with no query parameters; the id is part of the path.
        getClient().get(getString(R.string.ws_url_base) + "/reservations/" + reservation_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    Utils.log("response: " + response);

                    layLoader.setVisibility(View.GONE);

                    // The reservation sits under "_data". If that key is missing, getJSONObject
                    // throws and the catch below shows the error panel.
                    JSONObject json = response.getJSONObject("_data");
                    Gson gson = new GsonBuilder().create();
                    reservation = gson.fromJson(json.toString(), ReservationsDetails.class);
                    // An absent garage id gives "", which keeps the review button hidden below.
                    garage_id = json.getJSONObject("garage").optString("id", "");

                    ReservationsDetails.GarageEntity garage = reservation.getGarage();
                    txtAddress.setText(garage.getAddress());
                    txtLocation.setText(Utils.formatLocation(garage.getCity(), garage.getState(), garage.getCountry()));

                    // Only the first image's small version is loaded. The placeholder also stands
                    // in when the load fails, and with no images the view keeps its layout
                    // default.
                    if (garage.getImages() != null && garage.getImages().length > 0) {
                        Picasso.with(getActivity()).load(garage.getImages()[0].getSmall()).placeholder(R.drawable.ic_placeholder_parking4x).error(R.drawable.ic_placeholder_parking4x).into(imgGarage);
                    }

                    // The server's detail text wins when present and non-empty; otherwise the raw
                    // status code is shown.
                    txtStatus.setText(reservation.getStatus_detail() != null && !reservation.getStatus_detail().equals("")
                            ? reservation.getStatus_detail() : reservation.getStatus());

                    txtCarDetail1.setText(reservation.getVehicle().getFullDescription());
                    txtCarDetail2.setText(reservation.getVehicle().getType());

                    // The total price is formatted first. The open-ended branch below replaces it
                    // with the hourly rate.
                    Money mPrice = new Money(reservation.getCurrency(), reservation.getPrice());
                    txtPrice.setText(mPrice.getISOFormattedValue());

                    // The stored start time is UTC. It is converted to the garage's own time zone,
                    // so the renter sees local time at the space, and the zone name is appended by
                    // the "z" pattern.
                    String tzone = garage.getTimezone();
                    Date reservation_date = Utils.getDateUTCtoTimeZone(reservation.getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss");
                    String detail = Utils.dateToStringTimezone(reservation_date, "dd/MM/yyyy HH:mm z", tzone);

                    // A non-empty end time means a fixed range, shown after the start. Without one
                    // the booking is open-ended, and the price shows the hourly rate.
                    if(reservation.getEnd_time()!=null && !reservation.getEnd_time().equals("")){
                        detail+="\n "+getString(R.string.separate_time_in_search)+" "+ Utils.dateRangeAsString(reservation.getEnd_time(),
                                reservation.getStart_time(), "dd/MM/yyyy HH:mm:ss");
                    }else{
                        mPrice.setValue(reservation.getPrice_perhour());
                        txtPrice.setText(mPrice.getISOFormattedValue()+" "+getActivity().getString(R.string.hourly));
                    }

                    txtCalDetail.setText(detail);

                    // The status codes compared below are the raw status, never the detail text
                    // shown above.
                    String status = reservation.getStatus();

                    // The code is scanned at the entrance, which the owner accepts while the
                    // booking is accepted or paid.
                    btnQrCode.setVisibility(status.equals("ACCEPTED") || status.equals("CHARGED") ? View.VISIBLE : View.GONE);

                    // A finished stay, or one the owner cancelled, can be reviewed.
                    btnReview.setVisibility(!garage_id.equals("") && (status.equals("CHARGED") || status.equals("CHARGE_ACCEPTED")
                            || status.equals("CHARGED_MANUAL") || status.equals("FINISHED") || status.equals("CANCELLED_OWNER")) ? View.VISIBLE : View.GONE);

                    // A request can be withdrawn until the owner answers. An accepted hourly
                    // booking can be cancelled only before its start minus the regional window;
                    // daily and monthly ones at any time.
                    btnCancel.setVisibility(View.GONE);
                    // The cancel button starts hidden on every load, so a reload after a status
                    // change cannot leave a stale button visible.
                    if (status.equals("REQUESTED")) {
                        btnCancel.setVisibility(View.VISIBLE);
                    }
                    else if (status.equals("ACCEPTED")) {
                        if (!reservation.getPeriod().equals("HOURLY")) {
                            btnCancel.setVisibility(View.VISIBLE);
                        }
                        else {
                            // The cutoff is the start time minus the window in milliseconds. For
                            // example, a start at 10:00 with a 60-minute window gives 60 × 60 ×
                            // 1000 = 3,600,000 ms, a cutoff of 09:00. Cancel shows only if the
                            // device clock is still before 09:00; a window of 0 makes the cutoff
                            // the start itself.
                            long cutoff = reservation_date.getTime() - ((long) getMaximumCancelableTime(garage.getCountry(), garage.getState(), garage.getCity()) * 60 * 1000);
                            if (cutoff > new Date().getTime()) {
                                btnCancel.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // The content becomes visible only after every field and button above has been
                    // set without an exception.
                    main_container.setVisibility(View.VISIBLE);

                    // The host's badges refresh only after a successful render, never after a
                    // failure.
                    getAllBadges();
                }catch (Exception e){
                    // Any exception while rendering, such as a missing garage or vehicle, ends
                    // here. The half-filled content is hidden and the error panel offers a reload.
                    layLoader.setVisibility(View.GONE);
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);

                    Utils.log("response: " + response);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The three failure overloads hide the content and show the error panel alike.
                // Only a JSON object body also gets a snackbar with the server's message.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
                showSnackbar(errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                layLoader.setVisibility(View.GONE);
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);
            }
        });
    }

    /* End Invoke APIs */

    /**
     * The cancellation window in minutes from the global variable
     * "minimum_cancel_reservation_minutes": the city's value, else the state's "_default", else
     * the country's "_default", else the plain value. A missing variable means no window.
     */
    public int getMaximumCancelableTime(String country, String state, String city ) {
        // Read from the local SQLite store. Without the variable, no window applies and the cutoff
        // falls on the start time.
        global_cancelable_time = db.getGlobalVariableByName("minimum_cancel_reservation_minutes");
        if (global_cancelable_time == null) {
            return 0;
        }
        String aux;

        try{
            // Each lookup parses extra_data anew and throws if any level is missing. For example,
            // with {"regional":{"US":{"CA":{"_default":"120"}}}} and a city absent under CA, the
            // city lookup throws and the state's "_default" gives 120 minutes. With no state entry
            // either, the country's "_default" is tried, and after that the plain value.
            aux = new JSONObject(global_cancelable_time.getExtra_data()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
        } catch (Exception e) {
            try {
                aux = new JSONObject(global_cancelable_time.getExtra_data()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
            } catch (Exception e1) {
                try{
                    aux = new JSONObject(global_cancelable_time.getExtra_data()).getJSONObject("regional").getJSONObject(country).getString("_default");
                } catch (Exception e2) {
                    aux = global_cancelable_time.getValue();
                }
            }
        }
        // A null or empty value found by the chain also means no window.
        if (aux == null || aux.equals("")) {
            return 0;
        }

        // Fractional minutes are truncated, so "30.5" becomes 30. A non-numeric value throws
        // NumberFormatException to the caller; in the load handler that lands in its catch and
        // shows the error panel.
        return (int)Double.parseDouble(aux);
    }

    //Update badges on drawer
    private void getAllBadges(){
        // A host that does not implement the callbacks leaves mCallbacks null, and the refresh is
        // then skipped.
        if (mCallbacks != null) {
            mCallbacks.getAllBadges();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callbacks are taken from the activity only; a host that does not implement the
        // interface gets no badge refresh.
        if (activity instanceof ResrevationRenterDialogCallbacks) {
            mCallbacks = (ResrevationRenterDialogCallbacks) activity;
        }
    }
}
