/*
 * Shows a garage owner one reservation fetched from the web service by id, and lets them accept,
 * reject, cancel or terminate it by posting a new status to the same reservation URL.
 * onCreateDialog binds the views, wires the buttons and starts the load. The load's response
 * decides which buttons appear and can switch action_type, which the confirm button reads. For
 * open-ended hourly parking-lot reservations, terminating posts CHARGE_REQUESTED; a background
 * task then waits for a bus event or a timeout, re-reads the reservation and picks a retry,
 * manual-charge or success dialog. Fields such as reservRequest, reques_id, resr_price, update and
 * charge_status carry state between these steps.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.CommentGarageRenter;
import com.mitetro.Activities.DialogMain;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.Money;
import com.mitetro.Beans.PaymentRequest;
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement ResrevationOwnerDialogCallbacks, since onAttach casts it and
 * getAllBadges calls through it after each successful load or charge step.
 */
public class ReservationOwnerDialog extends DialogFragment {
    /**
     * main_dialog wraps the inflated reservation view and is the dialog returned to the framework;
     * the other three are built once in createActionsDialog and are shown only during the charge
     * flow.
     */
    private MaterialDialog main_dialog, actionDialog, actionManualDialog, successDialog;
    /**
     * Non-cancelable waiting dialog shown while the charge outcome is polled; only
     * invokeWS_GetChargeStatus dismisses it.
     */
    private MaterialDialog dialogChargeLoading;
    private Button btnConfirm, btnReview, btnReject, btnCancel;
    private RoundedImageView imgAvatar;

    private TextView txtFullName, txtAddress;
    private RatingBar rbRating;
    private TextView txtCarDetail1, txtCarDetail2, txtCalDetail, txtPrice;
    ImageView btnClose, btnReload;
    /**
     * Three mutually exclusive areas: main_container holds the reservation details, layLoader is
     * shown during every request, and error_container with btnReload is shown when a load or
     * status query fails.
     */
    LinearLayout main_container, layLoader, error_container;

    private AppPreferences appPreferences;
    private DatabaseHandler db;
    /**
     * Holds the last global-variable row read by getMaximumCancelableTime; it is overwritten on
     * each call.
     */
    private GlobalVariables global_cancelable_time;

    /**
     * The polling task started by showChargeLoading; onStop cancels it so that no status query
     * runs after the fragment stops.
     */
    private AsyncTask requestedTask;
    private ResrevationOwnerDialogCallbacks mCallbacks;

    private final String ACTION_CONFIRM="ACTION_CONFIRM", ACTION_TERMINATE="ACTION_TERMINATE";
    /**
     * Starts as ACTION_CONFIRM, so the confirm button accepts the reservation;
     * invokeWS_loadRequest switches it to ACTION_TERMINATE for a started, accepted, hourly PARKLOT
     * reservation, and the confirm click handler branches on it.
     */
    private String action_type=ACTION_CONFIRM;

    /**
     * Replaced by every successful load and by every charge-status query; the click handlers read
     * the renter id and hourly price from whichever copy is current.
     */
    private ReservationsDetails reservRequest;
    private PaymentRequest paymentRequest;
    /**
     * When true, onDismiss forwards the dismissal to a host that listens for it. It is set after a
     * successful status post, when charge polling starts, and when the success dialog is closed.
     */
    boolean update=false;
    String status_prev="";
    /**
     * date_now is taken when the fragment is constructed and is converted to UTC on each load;
     * reservation_date is the reservation start converted into the garage's time zone. The two are
     * compared in milliseconds to decide on cancelling and terminating.
     */
    Date date_now = new Date(), reservation_date;
    /**
     * Minutes before the start during which cancelling an hourly reservation is no longer offered,
     * as computed by getMaximumCancelableTime.
     */
    private int maximum_cancelable_time;
    /**
     * Taken from the "reservation_id" argument and appended to every /reservations/ URL; it stays
     * empty if the argument is missing.
     */
    private String reques_id="";
    /**
     * Uses the same pattern string that is passed to the Utils date conversions, so the formatted
     * date_now can be parsed back by them.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private ViewGroup mSnackbarContainer;
    /**
     * Formatted amount shown in the charge-waiting dialog; it must be set before showChargeLoading
     * runs, because that method copies it into the dialog.
     */
    private String resr_price="";
    /**
     * Sleep per polling tick in milliseconds; with the 20-tick limit in showChargeLoading, the
     * wait is capped at about 20 × 1000 ms = 20 seconds.
     */
    private long timeout_request_charge = 1000;
    /**
     * Set to true by onEventMainThread when a status-change message for this reservation arrives;
     * the polling loop reads it to stop waiting early.
     */
    private boolean charge_status = false;

    /**
     * Single callback that lets the host refresh its badge counts after the reservation changes.
     */
    public interface ResrevationOwnerDialogCallbacks {
        void getAllBadges();
    }

    public ReservationOwnerDialog() {}

    /**
     * Puts the id into the arguments Bundle, which the framework keeps when it recreates the
     * fragment; onCreateDialog reads it back under the same key.
     */
    public static ReservationOwnerDialog create(String reservation_id) {
        ReservationOwnerDialog fragment = new ReservationOwnerDialog();
        Bundle args = new Bundle();
        args.putString("reservation_id", reservation_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * appPreferences and the loader views are set up before invokeWS_loadRequest is called,
     * because that method reads the TOKEN preference and shows layLoader at once. The response
     * arrives later through a callback, after main_dialog and the action dialogs exist.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("ReservationOwnerDialog.onCreateDialog");
        appPreferences = new AppPreferences(getActivity());

        View customView;

        // The view is inflated without a parent, because MaterialDialog attaches it as the custom
        // view below; an inflation failure is rethrown as IllegalStateException, so the dialog is
        // never created.
        try{
            customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reservation_owner, null);
        } catch (InflateException e){
            throw new IllegalStateException("This device does not support this Views.");
        }

        db = new DatabaseHandler(getActivity());

        main_container=(LinearLayout)customView.findViewById(R.id.main_container);
        layLoader = (LinearLayout)customView.findViewById(R.id.layLoader);
        error_container = (LinearLayout)customView.findViewById(R.id.error_container);
        btnReload = (ImageView)customView.findViewById(R.id.btnReload);
        // Retry after a failed load: hides the error area and repeats the same GET, which shows
        // the loader again.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                error_container.setVisibility(View.GONE);
                invokeWS_loadRequest();
            }
        });

        mSnackbarContainer = (ViewGroup) customView.findViewById(R.id.snackbar_container);

        imgAvatar = (RoundedImageView)customView.findViewById(R.id.imgAvatar);

        txtFullName = (TextView)customView.findViewById(R.id.txtFullName);

        txtAddress = (TextView)customView.findViewById(R.id.txtAddress);

        rbRating = (RatingBar)customView.findViewById(R.id.rbRating);

        txtCarDetail1 = (TextView)customView.findViewById(R.id.txtCarDetail1);
        txtCarDetail2 = (TextView)customView.findViewById(R.id.txtCarDetail2);
        txtCalDetail = (TextView)customView.findViewById(R.id.txtCalDetail);

        txtPrice = (TextView)customView.findViewById(R.id.txtPrice);

        btnClose = (ImageView)customView.findViewById(R.id.btnClose);
        // Dismissing main_dialog goes through onDismiss, so the host is notified only if update
        // was set earlier.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main_dialog.dismiss();
            }
        });

        btnConfirm = (Button)customView.findViewById(R.id.btnConfirm);
        btnReview = (Button)customView.findViewById(R.id.btnReview);
        btnReject = (Button)customView.findViewById(R.id.btnReject);
        btnCancel = (Button)customView.findViewById(R.id.btnCancel);

        // Without an id argument no request is made, reques_id stays empty, and the content area
        // keeps the visibility the layout gives it.
        String extras = getArguments().getString("reservation_id");
        if(extras!=null){
            reques_id=extras;
            invokeWS_loadRequest();
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In confirm mode the click accepts the reservation by posting status ACCEPTED; a
                // successful post then dismisses this dialog.
                if(action_type.equals(ACTION_CONFIRM)){
                    RequestParams params = new RequestParams();
                    params.put("status", "ACCEPTED");

                    invokeWS_UpdateRequest(params);

                    Utils.sendAnalyticsEvent(getActivity().getApplication(),
                            "Reservation",
                            "ReservationAccepted",
                            "", "");

                    Utils.sendAnalyticsScreenName(getActivity().getApplication(), "OwnerConfirmation");

                }else if(action_type.equals(ACTION_TERMINATE)){
                    // This branch relies on reservRequest having been loaded, which holds because
                    // action_type becomes ACTION_TERMINATE only inside the load's success handler.
                    // For example, price_perhour "2.5" posts CHARGE_REQUESTED through
                    // invokeWS_ChargeRequest, while "0" posts FINISHED through
                    // invokeWS_UpdateRequest and closes the dialog.
                    RequestParams params = new RequestParams();

                    //Si el precio es 0 se debe enviar finished directamente
                    if(Double.parseDouble(reservRequest.getPrice_perhour())>0){
                        params.put("status", "CHARGE_REQUESTED");
                        invokeWS_ChargeRequest(params);

                    }else{
                        params.put("status", "FINISHED");

                        invokeWS_UpdateRequest(params);
                    }

                }
            }
        });

        // Opens the renter review screen with the renter's id; the load handler shows this button
        // only for CHARGED or CANCELLED_RENTER reservations.
        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), CommentGarageRenter.class);
                i.putExtra("user_id",reservRequest.getRenter().getId());
                startActivity(i);
            }
        });

        // Rejecting needs a second confirmation; only the positive button posts REJECTED, and the
        // negative button just closes the prompt.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.reject_reservation).toUpperCase())
                        .iconRes(R.drawable.ic_error)
                        .content(getString(R.string.reject_reservation_msg))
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
                                        "ReservationRejected",
                                        "", "");

                                RequestParams params = new RequestParams();
                                params.put("status", "REJECTED");

                                invokeWS_UpdateRequest(params);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });

        // Same two-step confirmation as rejecting, but it posts CANCELLED_OWNER; the load handler
        // decides when this button is visible.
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
                                        "ReservationOwnerCancelled",
                                        "", "");

                                RequestParams params = new RequestParams();
                                params.put("status", "CANCELLED_OWNER");

                                invokeWS_UpdateRequest(params);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });

        // The second argument false keeps the custom view out of MaterialDialog's scroll wrapper.
        main_dialog = new MaterialDialog.Builder(getActivity())
                .customView(customView, false)
                .build();

        // Built after the main dialog and before returning, so every response handler that later
        // calls the show helpers finds these dialogs already created.
        createActionsDialog();

        return main_dialog;
    }

    /**
     * Builds the four dialogs of the charge flow. autoDismiss(false) means their buttons do not
     * close them, which is why every callback calls dismiss itself; cancelable(false) stops back
     * presses and outside taps from closing them. Retry restarts polling, Manual charge posts
     * CHARGED_MANUAL, and the success dialog marks update.
     */
    private void createActionsDialog(){

        // The waiting dialog's layout must contain the priceWaiting text view, which
        // showChargeLoading fills with resr_price before each show.
        dialogChargeLoading = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_reservation_terminate_charge, true)
                .cancelable(false)
                .autoDismiss(false)
                .build();
        actionDialog = new MaterialDialog.Builder(getActivity())
            .title("Payment Requested")
            .content("Your request payment has no return")
            .positiveText("Retry")
            .neutralText("Close")
            .autoDismiss(false)
            .cancelable(false)
            .positiveColorRes(R.color.fleck_text_active)
            .callback(new MaterialDialog.ButtonCallback() {
                // Retry closes this prompt and starts another wait-then-query round through
                // showChargeLoading.
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();

                    showChargeLoading();
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    super.onNeutral(dialog);
                    dialog.dismiss();
                }
            })
            .build();

        actionManualDialog = new MaterialDialog.Builder(getActivity())
            .title("Payment Requested")
            .content("Your request payment has no return")
            .negativeText("Manual charge")
            .neutralText("Close")
            .autoDismiss(false)
            .cancelable(false)
            .negativeColorRes(R.color.fleck_text_inactive)
            .callback(new MaterialDialog.ButtonCallback() {
                // The manual charge closes the prompt and posts CHARGED_MANUAL; on success
                // invokeWS_setManualCharge shows successDialog.
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();

                    RequestParams params = new RequestParams();
                    params.put("status", "CHARGED_MANUAL");

                    invokeWS_setManualCharge(params);
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    super.onNeutral(dialog);
                    dialog.dismiss();
                }
            })
            .build();

        successDialog = new MaterialDialog.Builder(getActivity())
            .title("Payment Requested")
            .content("The charge was successful")
            .positiveText("OK")
            .callback(new MaterialDialog.ButtonCallback() {
                // onAny fires for whichever button is pressed, so closing the success dialog
                // always marks update and the host is notified when the main dialog later closes.
                @Override
                public void onAny(MaterialDialog dialog) {

                    update=true;

                    dialog.dismiss();
                    super.onAny(dialog);
                }
            })
            .build();
    }

    /**
     * The first block notifies a listening host only when update is set. The second block notifies
     * a DialogMain host no matter what update is, and any exception from the cast or the call is
     * caught and ignored.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        if (update) {
            if (activity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
            }
        }

        try{
            if(activity instanceof DialogMain) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
            }
        }catch (Exception e){}
    }


    /**
     * Drops the first two hex digits of the ARGB string, which hold the alpha; for example
     * 0xFF3366CC becomes "ff3366cc" and then "3366cc".
     */
    private String colorToHex(int color){
        return Integer.toHexString(color).substring(2);
    }

    /**
     * Scales the HSV brightness by 1.1 or 0.9; a value of 0.5 becomes 0.55 or 0.45. HSVToColor
     * without an alpha argument returns an opaque color.
     */
    private int shiftColor(int color, boolean up) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float factor = up ? 1.1f : 0.9f;
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }


    /* Start Invoke APIs */
    public void invokeWS_UpdateRequest(RequestParams params){
        layLoader.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // The same timestamp string goes into X-wstimestamp and into the hash input of
        // X-wskeyhash, so the two headers must be built from this single value.
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of the timestamp followed by a fixed suffix, so it changes with
        // every request.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them, and a 60-second socket timeout for each
        // attempt.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // Bearer token read from preferences; if no token is saved, the header carries "bearer "
        // followed by an empty string.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/reservations/" + reques_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    layLoader.setVisibility(View.GONE);
                    // The inner try means a body that does not map to generic_response costs only
                    // the toast; the status change is still treated as done.
                    try{
                        Gson gson = new GsonBuilder().create();
                        generic_response r = gson.fromJson(response.toString(), generic_response.class);
                        Toast.makeText(getActivity(), r.get_message(), Toast.LENGTH_LONG).show();
                    }catch (Exception e){}

                    // update is set before the dismiss, because onDismiss runs during
                    // main_dialog.dismiss() and reads it there.
                    update=true;
                    main_dialog.dismiss();

                }catch (Exception e){
                    layLoader.setVisibility(View.GONE);

                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);

                try{
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    Snackbar snackbar = Snackbar.with(getActivity()) // context
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            });

                    SnackbarManager.show(snackbar, mSnackbarContainer, true);

                }catch (Exception e){

                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                layLoader.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar.with(getActivity()) // context
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });

                SnackbarManager.show(snackbar, mSnackbarContainer, true);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar.with(getActivity()) // context
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });

                SnackbarManager.show(snackbar, mSnackbarContainer, true);

            }
        });
    }

    /**
     * Sends the same signed POST as invokeWS_UpdateRequest, but success does not close the main
     * dialog. Instead it shows successDialog, whose button sets update, and refreshes the host's
     * badges; the failure handlers behave like those of the update request.
     */
    public void invokeWS_setManualCharge(RequestParams params){
        layLoader.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/reservations/" + reques_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    layLoader.setVisibility(View.GONE);

                    showSuccessCharge();

                    getAllBadges();

                }catch (Exception e){
                    layLoader.setVisibility(View.GONE);

                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);

                try{
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    Snackbar snackbar = Snackbar.with(getActivity()) // context
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            });

                    SnackbarManager.show(snackbar, mSnackbarContainer, true);

                }catch (Exception e){

                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                layLoader.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar.with(getActivity()) // context
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });

                SnackbarManager.show(snackbar, mSnackbarContainer, true);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar.with(getActivity()) // context
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });

                SnackbarManager.show(snackbar, mSnackbarContainer, true);

            }
        });
    }

    /**
     * GETs the reservation, maps its "_data" object to ReservationsDetails and fills the views. It
     * then chooses which buttons to show and whether confirm means terminate. For a reservation
     * already in CHARGE_REQUESTED, it opens the retry dialog straight away. Any exception while
     * mapping or displaying swaps the content for the error area.
     */
    public void invokeWS_loadRequest(){
        layLoader.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/reservations/"+reques_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    Utils.log("response: " + response);

                    layLoader.setVisibility(View.GONE);

                    // A response without "_data" throws JSONException here, which the outer catch
                    // turns into the error area with its reload button.
                    JSONObject json = response.getJSONObject("_data");
                    Gson gson = new GsonBuilder().create();
                    reservRequest = gson.fromJson(json.toString(), ReservationsDetails.class);

                    txtFullName.setText(reservRequest.getRenter().getFirst_name() + " " + reservRequest.getRenter().getLast_name());
                    txtAddress.setText(Utils.formatLocation(reservRequest.getRenter().getCity(),
                            reservRequest.getRenter().getState(), reservRequest.getRenter().getCountry()) );
                    rbRating.setRating(reservRequest.getRenter().getSum_rating());

                    // The price is first shown as the reservation total; the open-ended branch
                    // below replaces it with the hourly rate.
                    Money mPrice = new Money(reservRequest.getCurrency(), reservRequest.getPrice());
                    txtPrice.setText(mPrice.getISOFormattedValue());
                    
                    txtCarDetail1.setText(reservRequest.getVehicle().getPlate());
                    txtCarDetail2.setVisibility(View.GONE);
                    
                    String tzone = reservRequest.getGarage().getTimezone();

                    // date_now is formatted in the device's default zone and then converted to
                    // UTC, while the start time is converted into the garage's zone; the cancel
                    // and terminate checks below compare the two in milliseconds.
                    date_now = Utils.getDateTimeZoneToUTC(mFormatter.format(date_now), TimeZone.getDefault().getID(), "dd/MM/yyyy HH:mm:ss");
                    reservation_date = Utils.getDateUTCtoTimeZone(reservRequest.getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss");
                    String detail = Utils.dateToStringTimezone(Utils.getDateUTCtoTimeZone(reservRequest.getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"), "dd/MM/yyyy HH:mm z", tzone);

                    // A fixed end time appends the start-to-end range to the date text. An
                    // open-ended reservation instead shows the hourly rate followed by the hourly
                    // label, for example the formatted value of price_perhour "3" plus that label.
                    if(reservRequest.getEnd_time()!=null && !reservRequest.getEnd_time().equals("")){
                        detail+="\n "+getString(R.string.separate_time_in_search)+" "+ Utils.dateRangeAsString(reservRequest.getEnd_time(),
                                reservRequest.getStart_time(), "dd/MM/yyyy HH:mm:ss");
                    }else{
                        mPrice.setValue(reservRequest.getPrice_perhour());
                        txtPrice.setText(mPrice.getISOFormattedValue());
                        txtPrice.setText(txtPrice.getText().toString()+" "+getActivity().getString(R.string.hourly));
                    }

                    txtCalDetail.setText(detail);

                    // Only the first renter image is used, in its small size; the placeholder
                    // covers both loading and load errors.
                    if(reservRequest.getRenter().getImages()!=null) {
                        if (reservRequest.getRenter().getImages().length>0) {
                            Picasso.with(getActivity()).load(reservRequest.getRenter().getImages()[0].getSmall()).placeholder(R.drawable.ic_placeholder_user4x).error(R.drawable.ic_placeholder_user4x).into(imgAvatar);
                        }
                    }

                    // These checks only ever make buttons visible; none of them hides a button.
                    if(reservRequest.getStatus().equals("CHARGED") || reservRequest.getStatus().equals("CANCELLED_RENTER")){
                        btnReview.setVisibility(View.VISIBLE);
                    }
					
					if (reservRequest.getStatus().equals("REQUESTED")) {
                        btnConfirm.setVisibility(View.VISIBLE);
                        btnReject.setVisibility(View.VISIBLE);
                    }

                    if (reservRequest.getStatus().equals("ACCEPTED")) {
                        // time_diff is the start minus the cancel window. For example, a 10:00
                        // start with a 120-minute window gives 08:00; at 07:30 cancel is offered,
                        // and at 08:30 it is offered only if the reservation is not HOURLY.
                        long time_diff = reservation_date.getTime() - ( getMaximumCancelableTime(reservRequest.getGarage().getCountry(), reservRequest.getGarage().getState(), reservRequest.getGarage().getCity()) * 60 * 1000 );
                        if(time_diff>date_now.getTime()){
                            btnCancel.setVisibility(View.VISIBLE);
                        }else{
                            if(!reservRequest.getPeriod().equals("HOURLY"))
                                btnCancel.setVisibility(View.VISIBLE);
                        }
                    }
					//Si no es por hora y ya esta cobrada, se le da al owner la opcion de cancelar la reserva.
                    if(btnCancel.getVisibility()!=View.VISIBLE && !reservRequest.getPeriod().equals("HOURLY") && reservRequest.getStatus().equals("CHARGED")){
                        btnCancel.setVisibility(View.VISIBLE);
                    }

                    if(reservRequest.getPeriod().equals("HOURLY")){

                        // Terminate mode applies only to hourly PARKLOT reservations that are
                        // ACCEPTED and whose start time has passed; action_type changes even when
                        // the button below stays hidden.
                        if(reservRequest.getGarage().getType().equals("PARKLOT") && reservRequest.getStatus().equals("ACCEPTED") && date_now.getTime() > reservation_date.getTime()) {
                            action_type = ACTION_TERMINATE;

                            // The terminate button appears only when no end time is set, since a
                            // fixed-range reservation has nothing left to close.
                            if(reservRequest.getEnd_time()==null || reservRequest.getEnd_time().equals("")){
                                Utils.log("reservRequest.getPrice() = " + reservRequest.getPrice());
                                // The label here and the click handler both decide between
                                // charge and finish from the hourly rate.
                                if(Double.parseDouble(reservRequest.getPrice_perhour())>0){
                                    btnConfirm.setText(getActivity().getString(R.string.terminate_and_charge));
                                }else{
                                    btnConfirm.setText(getActivity().getString(R.string.terminate));
                                }
                                btnConfirm.setVisibility(View.VISIBLE);
                            }
                        }

                        // A reservation already waiting for its charge opens the Retry/Close
                        // dialog at once, showing the total price rather than the hourly rate.
                        if(reservRequest.getGarage().getType().equals("PARKLOT") && reservRequest.getStatus().equals("CHARGE_REQUESTED")){

                            mPrice.setValue(reservRequest.getPrice());

                            resr_price = mPrice.getISOFormattedValue();

                            showActionDialog();
                        }
                    }

                    // The content is shown only after every field and button is set, so a failure
                    // part way through leaves it hidden by the catch below.
                    main_container.setVisibility(View.VISIBLE);

                    getAllBadges();
                }catch (Exception e){
                    layLoader.setVisibility(View.GONE);
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);

                    Utils.log("response: " + response);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);
                main_container.setVisibility(View.GONE);
                error_container.setVisibility(View.VISIBLE);

                try{
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    Snackbar snackbar = Snackbar.with(getActivity()) // context
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            });

                    SnackbarManager.show(snackbar, mSnackbarContainer, true);

                }catch (Exception e){

                    Utils.log("Error: " + e.toString());
                }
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

    /**
     * Posts CHARGE_REQUESTED. Unlike the load, the whole response body is mapped to
     * PaymentRequest, and its data supplies the price to charge. Success then starts the
     * wait-and-query cycle in showChargeLoading and hides the confirm button.
     */
    public void invokeWS_ChargeRequest(RequestParams params){
        layLoader.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/reservations/"+reques_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    layLoader.setVisibility(View.GONE);
                    Utils.log("ChargeRequest Response: " + response);

                    Gson gson = new GsonBuilder().create();
                    paymentRequest = gson.fromJson(response.toString(), PaymentRequest.class);

                    Money mPrice = new Money(paymentRequest.getData().getCurrency(), paymentRequest.getData().getPrice());
                    // resr_price must be set before showChargeLoading, which copies it into the
                    // waiting dialog.
                    resr_price = mPrice.getISOFormattedValue();

                    showChargeLoading();

                    txtPrice.setText(mPrice.getISOFormattedValue());

                    // Hiding confirm stops a second charge request from this view while the first
                    // is pending.
                    btnConfirm.setVisibility(View.GONE);

                    getAllBadges();
                }catch (Exception e){
                    layLoader.setVisibility(View.GONE);

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);

                try{
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    Snackbar snackbar = Snackbar.with(getActivity()) // context
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            });

                    SnackbarManager.show(snackbar, mSnackbarContainer, true);

                }catch (Exception e){

                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                layLoader.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar.with(getActivity()) // context
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });

                SnackbarManager.show(snackbar, mSnackbarContainer, true);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                layLoader.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar.with(getActivity()) // context
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });

                SnackbarManager.show(snackbar, mSnackbarContainer, true);

            }
        });
    }

    /**
     * Sets update, closes both action prompts and, if the waiting dialog is not already open,
     * shows it and starts one background wait. The isShowing guard keeps a second polling task
     * from starting while one is still waiting.
     */
    private void showChargeLoading(){
        update=true;
        actionDialog.dismiss();
        actionManualDialog.dismiss();

        if(!dialogChargeLoading.isShowing()) {
            TextView priceWaiting = (TextView) dialogChargeLoading.getCustomView().findViewById(R.id.priceWaiting);
            priceWaiting.setText(resr_price);

            dialogChargeLoading.show();

            // Wait for a status-change event (or up to 20 ticks), then query the charge status
            requestedTask = new AsyncTask<Integer, Integer, Long>() {

                protected Long doInBackground(Integer... urls) {
                    long return_msg = 0;
                    int x= 0;
                    Utils.log("charge_status: " + charge_status);
                    // Sleeps one tick at a time until 20 ticks pass or charge_status turns true.
                    // An event after 3.2 s ends the loop after the 4th sleep; if charge_status is
                    // already true, the loop ends at once.
                    while (x < 20 && !charge_status) {
                        SystemClock.sleep(timeout_request_charge);
                        x++;
                    }
                    // SystemClock.sleep ignores interrupts, so cancel(true) from onStop does not
                    // cut the loop short; this check is what keeps a cancelled task from
                    // triggering the status query.
                    if (!isCancelled()) {
                        publishProgress();
                    }
                    return return_msg;
                }

                // onProgressUpdate runs on the UI thread, so the status request and the dialogs it
                // opens start from there.
                protected void onProgressUpdate(Integer... progress) {
                    super.onProgressUpdate(progress);
                    getChargeStatus();
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        }
    }

    /**
     * The show helpers skip dialogs that are already open, because the load handler and each
     * status query may request the same dialog again.
     */
    private void showActionDialog(){
        if(!actionDialog.isShowing()) {
            actionDialog.show();
        }
    }

    private void showActionManualDialog(){
        if(!actionManualDialog.isShowing()) {
            actionManualDialog.show();
        }
    }

    private void showSuccessCharge(){
        if(!successDialog.isShowing()) {
            successDialog.show();
        }
    }

    private void getChargeStatus(){
        invokeWS_GetChargeStatus();
    }

    /**
     * EventBus calls this on the main thread for posted String events while the fragment is
     * registered. The message is split on "::" into a type and an id; for example
     * "reserv_status_changed::42" sets charge_status only when reques_id is "42".
     */
    public void onEventMainThread(String gcmMessage) {
        Utils.log("onEventMainThread: " + gcmMessage);
        String type = gcmMessage.split("::")[0];
        String id = gcmMessage.split("::")[1];

        if(type.equals("reserv_status_changed")){
            if(id.equals(reques_id)) {
                charge_status = true;
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registering in onStart and unregistering in onStop means status events are received only
        // while the dialog is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Cancelling here stops a pending wait from querying the server after the fragment stops.
        if(requestedTask!=null) requestedTask.cancel(true);

        super.onStop();
    }

    /**
     * Re-reads the reservation after a charge wait. It closes the waiting dialog first, then, for
     * PARKLOT reservations only, chooses by status: CHARGE_REQUESTED reopens Retry,
     * REJECTED_CARRIER_AUTH opens the manual-charge prompt, and CHARGED_MANUAL or CHARGE_ACCEPTED
     * opens the success dialog. Any other status just shows the content again.
     */
    public void invokeWS_GetChargeStatus(){
        layLoader.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/reservations/" + reques_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The waiting dialog is closed before parsing, so it does not stay open if the
                    // response cannot be mapped.
                    dialogChargeLoading.dismiss();

                    Utils.log("response: " + response);

                    layLoader.setVisibility(View.GONE);

                    JSONObject json = response.getJSONObject("_data");
                    Gson gson = new GsonBuilder().create();
                    reservRequest = gson.fromJson(json.toString(), ReservationsDetails.class);

                    Money mPrice = new Money(reservRequest.getCurrency(), reservRequest.getPrice());

                    if (reservRequest.getGarage().getType().equals("PARKLOT") && reservRequest.getStatus().equals("CHARGE_REQUESTED")) {

                        resr_price = mPrice.getISOFormattedValue();
                        showActionDialog();
                    }

                    if (reservRequest.getGarage().getType().equals("PARKLOT") && reservRequest.getStatus().equals("REJECTED_CARRIER_AUTH")) {
                        resr_price = mPrice.getISOFormattedValue();
                        showActionManualDialog();
                    }

                    if (reservRequest.getGarage().getType().equals("PARKLOT") && (reservRequest.getStatus().equals("CHARGED_MANUAL") || reservRequest.getStatus().equals("CHARGE_ACCEPTED"))) {
                        showSuccessCharge();
                    }

                    main_container.setVisibility(View.VISIBLE);

                    getAllBadges();
                } catch (Exception e) {
                    layLoader.setVisibility(View.GONE);
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);

                    Utils.log("response: " + response);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The failure work is posted through the activity's UI thread so that the dialogs
                // and views are changed from the main thread.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialogChargeLoading.dismiss();
                        layLoader.setVisibility(View.GONE);
                        main_container.setVisibility(View.GONE);
                        error_container.setVisibility(View.VISIBLE);

                        try{
                            Gson gson = new GsonBuilder().create();
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                            Snackbar snackbar = Snackbar.with(getActivity()) // context
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE) // Affects size/padding/position
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    });

                            SnackbarManager.show(snackbar, mSnackbarContainer, true);

                        }catch (Exception e){

                            Utils.log("Error: " + e.toString());
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialogChargeLoading.dismiss();
                        layLoader.setVisibility(View.GONE);
                        main_container.setVisibility(View.GONE);
                        error_container.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialogChargeLoading.dismiss();
                        layLoader.setVisibility(View.GONE);
                        main_container.setVisibility(View.GONE);
                        error_container.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /* End Invoke APIs */

    public int getMaximumCancelableTime(String country, String state, String city ) {
        global_cancelable_time = db.getGlobalVariableByName("minimum_cancel_reservation_minutes");
        String aux;

        try{
            // Each fallback step catches only JSONException, which is what a missing key or a
            // non-object value raises; the next, broader lookup is then tried.
            aux = new JSONObject(global_cancelable_time.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
        } catch (JSONException e) {
            try {
                aux = new JSONObject(global_cancelable_time.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
            } catch (JSONException e1) {
                try{
                    aux = new JSONObject(global_cancelable_time.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getString("_default");
                } catch (JSONException e2) {
                    aux = global_cancelable_time.getValue();
                }
            }
        }

        // The chosen text is stored in maximum_cancelable_time as well as returned; the load
        // handler multiplies it by 60 × 1000 to get milliseconds.
        maximum_cancelable_time = (int)Double.parseDouble(aux);

        return maximum_cancelable_time;
    }

    //Update badges on drawer
    private void getAllBadges(){
        try{
            mCallbacks.getAllBadges();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The cast fails at attach time for a host that does not implement
     * ResrevationOwnerDialogCallbacks, so this dialog cannot run without a badge callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallbacks = (ResrevationOwnerDialogCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }
}
