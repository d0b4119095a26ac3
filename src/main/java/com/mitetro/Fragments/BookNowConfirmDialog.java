package com.mitetro.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.Book_Now;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.BudgetTaskData;
import com.mitetro.Beans.PaymentRequest;
import com.mitetro.Beans.generic_response;
import com.mitetro.Beans.login_response;
import com.mitetro.CustomClass.MyDialogInterface;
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
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the quote Book_Now got from /budgets (space, vehicle, times, price) and, on confirm, runs
 * the steps its taskData (BudgetTaskData JSON) asks for, in order:
 * createUser -> POST /authapi/register/express (the anonymous booker's account from user_email,
 * signed in at once); createPayment -> POST /charges/methods with the nonce PaymentSelect got for
 * the card (the backend knows the card's brand and last digits from it); acceptBudget -> POST /budgets/{budgetId}/accept, which books the space (or extends the
 * reservation the quote was made for) and registers a plate given with the quote as one of the
 * user's vehicles. The reservation's status goes to Book_Now.setStatusReservation. On dismiss the
 * host hears "budget_success" once booked, or "register_success" when only the account was made.
 * A failed step can be retried: steps already done are not repeated.
 */
public class BookNowConfirmDialog extends DialogFragment {
    private MaterialDialog main_dialog;
    private ImageView imgGarage, btnClose;
    private TextView txtFullName, txtLocation, txtCarDetail1, txtCarDetail2, txtCalDetail, txtPeriod, txtPrice, txtExchangeInfo;
    private Button btnConfirm, btnCancel;
    private LinearLayout layLoader;
    private ViewGroup mSnackbarContainer;

    private AppPreferences appPreferences;
    private BudgetTaskData taskData;

    private boolean userCreated = false;
    private boolean paymentCreated = false;
    private boolean booked = false;

    public BookNowConfirmDialog() {}

    /**
     * Every value goes through the arguments Bundle, so it survives fragment recreation. type is
     * "GARAGE" (price is the total) or "PARKLOT" (price is per hour, no end set); period is
     * HOURLY, DAILY or MONTHLY; exchangeInfo is "" unless the price is shown converted to USD.
     */
    public static BookNowConfirmDialog create(String garage_id, String budget_id, String imgGarage, String fullName,
                                              String location, String imgCar, String carDetail1, String carDetail2,
                                              String calDetail, String txtPrice, String type, String period,
                                              String price, String taskData, String exchangeInfo) {
        BookNowConfirmDialog fragment = new BookNowConfirmDialog();
        Bundle args = new Bundle();
        args.putString("garage_id", garage_id);
        args.putString("budget_id", budget_id);
        args.putString("imgGarage", imgGarage);
        args.putString("fullName", fullName);
        args.putString("location", location);
        args.putString("imgCar", imgCar);
        args.putString("carDetail1", carDetail1);
        args.putString("carDetail2", carDetail2);
        args.putString("calDetail", calDetail);
        args.putString("txtPrice", txtPrice);
        args.putString("type", type);
        args.putString("period", period);
        args.putString("price", price);
        args.putString("taskData", taskData);
        args.putString("exchangeInfo", exchangeInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("BookNowConfirmDialog.onCreateDialog");
        appPreferences = new AppPreferences(getActivity());
        Bundle args = getArguments();

        taskData = new BudgetTaskData();
        taskData.toObject(args.getString("taskData"));
        // The budget named by the dialog's own argument wins over an empty one in taskData.
        if (taskData.getBudgetId() == null || taskData.getBudgetId().equals("")) {
            taskData.setBudgetId(args.getString("budget_id", ""));
        }

        View customView;
        try{
            customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_book_now_confirm, null);
        } catch (InflateException e){
            throw new IllegalStateException("This device does not support this Views.");
        }

        mSnackbarContainer = (ViewGroup) customView.findViewById(R.id.snackbar_container);
        layLoader = (LinearLayout) customView.findViewById(R.id.layLoader);
        imgGarage = (ImageView) customView.findViewById(R.id.imgGarage);
        btnClose = (ImageView) customView.findViewById(R.id.btnClose);
        txtFullName = (TextView) customView.findViewById(R.id.txtFullName);
        txtLocation = (TextView) customView.findViewById(R.id.txtLocation);
        txtCarDetail1 = (TextView) customView.findViewById(R.id.txtCarDetail1);
        txtCarDetail2 = (TextView) customView.findViewById(R.id.txtCarDetail2);
        txtCalDetail = (TextView) customView.findViewById(R.id.txtCalDetail);
        txtPeriod = (TextView) customView.findViewById(R.id.txtPeriod);
        txtPrice = (TextView) customView.findViewById(R.id.txtPrice);
        txtExchangeInfo = (TextView) customView.findViewById(R.id.txtExchangeInfo);
        btnConfirm = (Button) customView.findViewById(R.id.btnConfirm);
        btnCancel = (Button) customView.findViewById(R.id.btnCancel);

        String image = args.getString("imgGarage", "");
        if (image != null && !image.equals("")) {
            Picasso.with(getActivity()).load(image).placeholder(R.drawable.ic_placeholder_parking4x).error(R.drawable.ic_placeholder_parking4x).into(imgGarage);
        }
        txtFullName.setText(args.getString("fullName", ""));
        txtLocation.setText(args.getString("location", ""));
        txtCarDetail1.setText(args.getString("carDetail1", ""));
        txtCarDetail2.setText(args.getString("carDetail2", ""));
        txtCalDetail.setText(args.getString("calDetail", ""));

        String period = args.getString("period", "");
        String periodText;
        switch (period == null ? "" : period) {
            case "DAILY":
                periodText = getString(R.string.daily);
                break;
            case "MONTHLY":
                periodText = getString(R.string.monthly);
                break;
            default:
                periodText = getString(R.string.hourly);
                break;
        }
        // A PARKLOT quote has no end: the price is per hour and charged when the stay ends.
        if ("PARKLOT".equals(args.getString("type"))) {
            txtPeriod.setText(periodText + " - " + getString(R.string.book_confirm_open_ended));
            txtPrice.setText(args.getString("txtPrice", "") + " " + getString(R.string.hourly));
        } else {
            txtPeriod.setText(periodText);
            txtPrice.setText(args.getString("txtPrice", ""));
        }

        String exchangeInfo = args.getString("exchangeInfo", "");
        if (exchangeInfo != null && !exchangeInfo.equals("")) {
            txtExchangeInfo.setText(exchangeInfo);
            txtExchangeInfo.setVisibility(View.VISIBLE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextStep();
            }
        });

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main_dialog.dismiss();
            }
        };
        btnCancel.setOnClickListener(close);
        btnClose.setOnClickListener(close);

        main_dialog = new MaterialDialog.Builder(getActivity())
                .customView(customView, false)
                .build();

        return main_dialog;
    }

    /**
     * Runs the first step of taskData not done yet; each success comes back here.
     */
    private void nextStep() {
        if (taskData.getCreateUser() && !userCreated) {
            invokeWS_CreateUser();
        }
        else if (taskData.getCreatePayment() && !paymentCreated) {
            invokeWS_CreatePayment();
        }
        else if (taskData.getAcceptBudget() && !booked) {
            invokeWS_AcceptBudget();
        }
        else {
            booked = true;
            main_dialog.dismiss();
        }
    }

    /**
     * Tells the host how the dialog ended: "budget_success" once booked, "register_success" when
     * the account was created but the booking was not made (the host then shows the signed-in
     * state).
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity instanceof MyDialogInterface.OnDismissListener) {
            if (booked) {
                ((MyDialogInterface.OnDismissListener) activity).onDismiss(dialog, "budget_success");
            }
            else if (userCreated) {
                ((MyDialogInterface.OnDismissListener) activity).onDismiss(dialog, "register_success");
            }
        }
    }

    private void setLoading(boolean loading) {
        layLoader.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnConfirm.setEnabled(!loading);
        btnCancel.setEnabled(!loading);
        btnClose.setEnabled(!loading);
    }

    private AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // Read at each call: the token appears once the guest account is created.
        if (appPreferences.isLogged()) {
            client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        }
        return client;
    }

    /**
     * The common failure handling of every step: the server's _message in the dialog's snackbar;
     * a 401 ends the local session.
     */
    private class StepHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            setLoading(false);
            String message = getString(R.string.internal_error_server);
            try {
                Gson gson = new GsonBuilder().create();
                generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                message = r.get_message();
            } catch (Exception e) {
                Utils.log("Error: " + e.toString());
            }
            showSnackbar(message);
            if (statusCode == 401) {
                appPreferences.logout();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            setLoading(false);
            showSnackbar(getString(R.string.internal_error_server));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            setLoading(false);
            showSnackbar(getString(R.string.internal_error_server));
        }
    }

    private void showSnackbar(String text) {
        try {
            Snackbar snackbar = Snackbar.with(getActivity())
                    .text(text)
                    .type(SnackbarType.MULTI_LINE)
                    .actionLabel(getString(R.string.ok))
                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            snackbar.dismiss();
                        }
                    });
            SnackbarManager.show(snackbar, mSnackbarContainer, true);
        } catch (Exception e) {
            Utils.log("Error: " + e.toString());
        }
    }

    /* Start Invoke APIs */

    /**
     * POST /authapi/register/express: an account for the anonymous booker, named by his e-mail. The
     * session it answers (login_response) is stored as a sign-in stores it.
     */
    public void invokeWS_CreateUser() {
        setLoading(true);

        RequestParams params = new RequestParams();
        params.put("email", taskData.getUser_email());
        params.put("client", "ANDROID");
        params.put("timestamp", Utils.getTimestamp());
        params.put("ssign", Utils.getSsign());

        getClient().post(getString(R.string.ws_url_base) + "/authapi/register/express", params, new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // preferences is kept as its JSON text, as Register keeps it.
                    JSONObject data = response.getJSONObject("_data");
                    String preferences = data.has("preferences") ? data.getJSONObject("preferences").toString() : "{}";
                    data.remove("preferences");
                    data.put("preferences", preferences);

                    Gson gson = new GsonBuilder().create();
                    login_response user = gson.fromJson(response.toString(), login_response.class);

                    appPreferences.setString("ACCOUNT_PREFERENCES", preferences);
                    appPreferences.setString("ACCOUNT_ID", user.get_data().getUser());
                    appPreferences.setString("TOKEN", user.get_data().getAccesstoken());
                    appPreferences.setString("TOKEN_REFRESH", user.get_data().getRefresh_token());
                    appPreferences.setString("EXPIRATION", user.get_data().getExpiration());
                    appPreferences.setBoolean("ACCOUNT_ACTIVATED", user.get_data().isActivated());
                    appPreferences.setString("ACCOUNT_EMAIL", user.get_data().getEmail());
                    appPreferences.setString("ACCOUNT_FIRST_NAME", user.get_data().getFirst_name());
                    appPreferences.setString("ACCOUNT_LAST_NAME", user.get_data().getLast_name());
                    appPreferences.setString("ACCOUNT_FULL_NAME", (user.get_data().getFirst_name() + " " + user.get_data().getLast_name()).trim());
                    appPreferences.setString("ACCOUNT_COUNTRY", user.get_data().getCountry());
                    appPreferences.setString("ACCOUNT_STATE", user.get_data().getState());
                    appPreferences.setString("ACCOUNT_CITY", user.get_data().getCity());
                    // The account was made to book a space.
                    appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_RENTER");

                    ((ApplicationFleck) getActivity().getApplication()).sendMixPanelEvent("Create an Account", "", "");
                    Utils.sendAnalyticsEvent(getActivity().getApplication(), "Account", "Create an Account", "", "");

                    userCreated = true;
                    nextStep();
                } catch (Exception e) {
                    setLoading(false);
                    showSnackbar(getString(R.string.internal_error_server));
                    Utils.log("Error: " + e.toString());
                }
            }
        });
    }

    /**
     * POST /charges/methods: stores the card PaymentSelect gave a nonce for; its id becomes the
     * booking's charge method.
     */
    public void invokeWS_CreatePayment() {
        setLoading(true);

        RequestParams params = new RequestParams();
        params.put("ctype", taskData.getPaymentCType());
        params.put("country", taskData.getPaymentCountry());
        params.put("nonce", taskData.getPaymentNonce());
        params.put("title", taskData.getPaymentTitle());
        params.put("is_default", taskData.getPaymentIsDefault());

        getClient().post(getString(R.string.ws_url_base) + "/charges/methods", params, new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    taskData.setBudgetChargeMethod(response.getJSONObject("_data").getString("id"));
                    paymentCreated = true;
                    nextStep();
                } catch (Exception e) {
                    setLoading(false);
                    showSnackbar(getString(R.string.internal_error_server));
                    Utils.log("Error: " + e.toString());
                }
            }
        });
    }

    /**
     * POST /budgets/{id}/accept: books the quote. Answers the reservation (PaymentRequest), whose
     * status is REQUESTED when the owner has to confirm it.
     */
    public void invokeWS_AcceptBudget() {
        setLoading(true);

        RequestParams params = new RequestParams();
        if (taskData.getBudgetChargeMethod() != null && !taskData.getBudgetChargeMethod().equals("")) {
            params.put("charge_method", taskData.getBudgetChargeMethod());
        }
        if (taskData.getBudgetVehicle() != null && !taskData.getBudgetVehicle().equals("")) {
            params.put("vehicle", taskData.getBudgetVehicle());
        }

        getClient().post(getString(R.string.ws_url_base) + "/budgets/" + taskData.getBudgetId() + "/accept", params, new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setLoading(false);
                try {
                    Gson gson = new GsonBuilder().create();
                    PaymentRequest reservation = gson.fromJson(response.toString(), PaymentRequest.class);
                    if (getActivity() instanceof Book_Now) {
                        ((Book_Now) getActivity()).setStatusReservation(reservation.getData().getStatus());
                    }
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                booked = true;
                main_dialog.dismiss();
            }
        });
    }

    /* End Invoke APIs */
}
