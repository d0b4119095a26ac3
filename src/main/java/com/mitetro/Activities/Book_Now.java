/*
 * Drives booking a parking space, or extending an existing reservation, from one screen. onCreate
 * reads "garage_id" or "reservation_id" from the intent. A garage id starts a chain of web calls:
 * load the garage, then payment methods (logged-in users only), then vehicles. A reservation id
 * loads the reservation, locks its vehicle and start time, then loads payment methods. On confirm,
 * confirm_action gathers the vehicle, payment method and time filter into request params and posts
 * them to /budgets or /reservations/{id}/extend. The quote is turned into display strings for
 * BookNowConfirmDialog, which reports back through onDismiss; shared fields such as garage,
 * paymentsList, payment_selected and the vehicle-layout visibility carry state between these
 * steps.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.PaymentsMaterialSimpleListAdapter;
import com.mitetro.Adapters.SpecialOptionListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.BudgetResponse;
import com.mitetro.Beans.BudgetTaskData;
import com.mitetro.Beans.GaragesAllDetails;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.ItemRestrictionsClose;
import com.mitetro.Beans.ItemRestrictionsOpen;
import com.mitetro.Beans.Money;
import com.mitetro.Beans.MyDate;
import com.mitetro.Beans.MyDateTime;
import com.mitetro.Beans.PaymentCache;
import com.mitetro.Beans.PaymentDataEntity;
import com.mitetro.Beans.PaymentItems;
import com.mitetro.Beans.PaymentsMaterialSimpleListItem;
import com.mitetro.Beans.ReservationsDetails;
import com.mitetro.Beans.Vehicles;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.FilterAvailable;
import com.mitetro.CustomClass.MyDialogInterface;
import com.mitetro.Fragments.BookNowConfirmDialog;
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

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements MyDialogInterface.OnDismissListener so dialogs can report back with a string tag.
 * onDismiss(dialog, from) acts on "budget_success" and "register_success".
 */
public class Book_Now extends AppCompatActivity implements MyDialogInterface.OnDismissListener {

    /**
     * One indeterminate, non-cancelable progress dialog shared by every web call. The loaders and
     * the budget calls show it. It is dismissed by showMainContent(true), by a successful vehicle
     * load, or by any failure handler.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Holds the chosen booking period and its dates. Its getFilterDate().getType() decides whether
     * confirm_action sends an HOURLY, DAILY or MONTHLY request.
     */
    FilterAvailable filterAvailable;
    private Button btnPaymentItem;
    private TextView tvPaymentMethod;
    private FrameLayout layPaymentMethod;
    private LinearLayout layAddVehicle;
    private LinearLayout layMyVehicles;
    /**
     * Filled by invokeWS_LoadGarage, or built by invokeWS_LoadReservation from the reservation's
     * garage. confirm_action, the budget handlers, setAvailabilityInfo and the payment builders
     * all dereference it, so it must be loaded before any of them run.
     */
    GaragesDetails garage;
    /**
     * Set only on the extension path. confirm_action reads its garage timezone when building the
     * extend request.
     */
    ReservationsDetails reservation;
    private Spinner spVehicles;
    private Spinner spVehicleTypes;
    /**
     * Kept as a field so that onActivityResult can forward request code 18 results to the dialog
     * that started that request.
     */
    DialogFragment bookNowConfirm;
    private ImageView imgGarage;
    private TextView txtFullName;
    private TextView txtLocation;
    private EditText etPromoCode;
    private TextView txtPromoCodeAction;
    private LinearLayout layPromoCode;
    private Button btnConfirm;
    private Button btnSpecialOption;
    private TextView labelSpecialOption;
    private EditText etUserEmail;
    private TextView labelEmail;
    private EditText etVehicle;
    Context mContex;
    private TextView txtOpen;
    private TextView etAvailabilityOpen;
    private TextView txtClose;
    private TextView etAvailabilityClose;
    private TextView txtIsRented;
    private TextView txtNoAvailable;
    private DatabaseHandler db;
    private AppPreferences appPreferences;

    /**
     * Shown when a load fails. The reload button hides it and repeats the same dispatch that
     * onCreate performs.
     */
    LinearLayout error_container;
    ImageView btnReload;
    ScrollView main_container;
    LinearLayout layBtnBookNow;
    /**
     * Starts at 120 minutes. getMinimumReservationTime replaces it with the regional value once a
     * garage or reservation has loaded.
     */
    private int minimum_reservation_time = 120;
    private GlobalVariables minimum_reservation_minutes;

    /**
     * An empty string means "not supplied". onCreate and the reload button test garage_id first,
     * so a garage id wins when both are present.
     */
    private String garage_id = "";
    private String reservation_id = "";
    /**
     * Stays "UTC" until a garage or reservation loads. Both budget handlers copy it into tzone to
     * format the quoted start time in the garage's local time.
     */
    String garage_timezone = "UTC";

    VehicleAdapter spAdapterType;
    List<Vehicles> vehicles;
    MyVehicleAdapter adapter;
    /**
     * The latest quote. onDismiss reads its price for the analytics events after the booking
     * succeeds.
     */
    private BudgetResponse budgetResponse;
    ArrayList<GaragesAllDetails> subspacesList;
    /**
     * Becomes true once the vehicle section is ready: a vehicle list was loaded, the add-vehicle
     * form was shown, or the reservation's own vehicle was set. invokeWS_GetPaymentlist checks it
     * to decide whether to fetch vehicles next or just reveal the screen.
     */
    private boolean isVehicleLoader = false;
    /**
     * Used only for users who are not logged in. It is filled from the "payment_cache" string that
     * PaymentSelect returns, then turned into a one-item payment list.
     */
    PaymentCache paymentCache;
    /**
     * The visible payment methods, in the same order as the rows of paymentDialog. Because the
     * "add payment method" row is appended last, its row index equals paymentsList.size().
     */
    ArrayList<PaymentDataEntity> paymentsList;
    /**
     * Tracks the chosen method's title and its index into paymentsList. An empty title means
     * nothing is selected; the index starts at 0.
     */
    PaymentItemSelected payment_selected = new PaymentItemSelected();
    MaterialDialog paymentDialog;
    MaterialDialog specialOptionDialog;
    /**
     * The id sent as the "garage" param. It stays null when the garage has no subspaces, and then
     * confirm_action sends garage_id instead.
     */
    String subspace_selected;

    DateFormat df = DateFormat.getTimeInstance();
    /**
     * Replaced through setStatusReservation. A value of "REQUESTED" makes onDismiss show the
     * "requested" message instead of the "booked" one.
     */
    private String status_reservation = "INITIATED";

    /**
     * Binds the views and wires the listeners, then dispatches on the intent extras. If there are
     * no extras at all, nothing loads and the layout stays as inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Utils.log("Book_Now.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_book_now);

        mContex = this;
        main_container = (ScrollView)findViewById(R.id.main_container);
        layBtnBookNow = (LinearLayout)findViewById(R.id.layBtnBookNow);
        error_container = (LinearLayout)findViewById(R.id.error_container);
        btnReload = (ImageView)findViewById(R.id.btnReload);

        // Repeats onCreate's dispatch. With no ids the screen closes; a garage id reloads the
        // garage; a reservation id reloads only for a logged-in user and closes otherwise.
        btnReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                if (garage_id.equals("") && reservation_id.equals("")) {
                    finish();
                }
                else if (!garage_id.equals("")) {
                    invokeWS_LoadGarage();
                }
                else if (!reservation_id.equals("")) {
                    if (appPreferences.isLogged()) {
                        invokeWS_LoadReservation();
                    }
                    else {
                        finish();
                    }
                }
            }
        });

        // cancelable(false) stops the user from dismissing it while a request is in flight.
        // progress(true, 0) makes it an indeterminate spinner.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        appPreferences = new AppPreferences(this);

        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The filter builds its pickers through the fragment manager and window. The hourly end
        // starts out as required; invokeWS_LoadGarage makes it optional for PARKLOT garages.
        filterAvailable = new FilterAvailable();
        filterAvailable.create(this, getSupportFragmentManager(), getWindow(), this);
        filterAvailable.setOptionalHourlyEnd(false);

        imgGarage = (ImageView) findViewById(R.id.imgGarage);
        txtFullName = (TextView) findViewById(R.id.txtFullName);
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        etPromoCode = (EditText) findViewById(R.id.etPromoCode);
        txtPromoCodeAction = (TextView) findViewById(R.id.txtPromoCodeAction);
        layPromoCode = (LinearLayout) findViewById(R.id.layPromoCode);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnPaymentItem = (Button) findViewById(R.id.btnPaymentItem);
        labelSpecialOption = (TextView) findViewById(R.id.labelSpecialOption);
        btnSpecialOption = (Button) findViewById(R.id.btnSpecialOption);
        layAddVehicle = (LinearLayout) findViewById(R.id.layAddVehicle);
        layMyVehicles = (LinearLayout) findViewById(R.id.layMyVehicles);
        etUserEmail = (EditText) findViewById(R.id.etUserEmail);
        etVehicle = (EditText) findViewById(R.id.etVehicle);
        spVehicles = (Spinner) findViewById(R.id.spVehicles);
        spVehicleTypes = (Spinner) findViewById(R.id.spVehicleTypes);
        labelEmail = (TextView) findViewById(R.id.labelEmail);

        // paymentDialog is null until invokeWS_GetPaymentlist or setPaymentToAnonymousUser builds
        // it, so taps made before then do nothing.
        btnPaymentItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (paymentDialog != null) {
                    paymentDialog.show();
                }
            }
        });

        labelSpecialOption.setVisibility(View.VISIBLE);
        btnSpecialOption.setVisibility(View.VISIBLE);
        // specialOptionDialog exists only when makeSpecialOptionsList finds subspaces. Otherwise
        // the button is visible but inert.
        btnSpecialOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (specialOptionDialog != null) {
                    specialOptionDialog.show();
                }
            }
        });

        etAvailabilityOpen = (TextView) findViewById(R.id.etAvailabilityOpen);
        etAvailabilityClose = (TextView) findViewById(R.id.etAvailabilityClose);
        txtOpen = (TextView) findViewById(R.id.txtOpen);
        txtClose = (TextView) findViewById(R.id.txtClose);
        txtIsRented = (TextView) findViewById(R.id.txtIsRented);
        txtNoAvailable = (TextView) findViewById(R.id.txtNoAvailable);

        db = new DatabaseHandler(this);

        // Toggles the promo code input. confirm_action sends "promocode" only when that field is
        // non-blank, whether or not it is visible.
        txtPromoCodeAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (layPromoCode.getVisibility() == View.VISIBLE) {
                    layPromoCode.setVisibility(View.GONE);
                } else {
                    layPromoCode.setVisibility(View.VISIBLE);
                }
            }
        });

        tvPaymentMethod = (TextView) findViewById(R.id.tvPaymentMethod);
        layPaymentMethod = (FrameLayout) findViewById(R.id.layPaymentMethod);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            garage_id = extras.getString("garage_id", "");
            reservation_id = extras.getString("reservation_id", "");

            Utils.log("garage_id: " + garage_id + " - reservation_id: " + reservation_id);

            // Both ids empty closes the screen. garage_id takes precedence over reservation_id.
            // Extending a reservation requires a logged-in user, because every reservation call
            // sends the stored bearer token.
            if (garage_id.equals("") && reservation_id.equals("")) {
                finish();
            }
            else if (!garage_id.equals("")) {
                invokeWS_LoadGarage();
            }
            else if (!reservation_id.equals("")) {
                if (appPreferences.isLogged()) {
                    // Promo codes are not offered when extending, so the toggle is hidden before
                    // the reservation loads.
                    txtPromoCodeAction.setVisibility(View.GONE);
                    invokeWS_LoadReservation();
                }
                else {
                    finish();
                }
            }
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm_action();
            }
        });
    }

    /**
     * "budget_success" means the booking was confirmed: send analytics, then open the success
     * screen. "register_success" means an anonymous user now has an account, so the email fields
     * are hidden and payment methods are reloaded from the server.
     */
    public void onDismiss(DialogInterface dialog, String from) {

        if (from.equals("budget_success")) {
            JSONObject params = new JSONObject();
            String price="";
            // A missing budget or filter is caught here, so the analytics events are still sent;
            // price then stays "" and the params may be partly filled.
            try {
                price = String.valueOf(budgetResponse.get_data().getPrice());
                params.put("Amount", price);
                params.put("Booking type", filterAvailable.getFilterDate().getTypeLabel(this));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            //enviamos el evento mixPanel
            ((ApplicationFleck) getApplication()).sendMixPanelJsonEvent("Book a Space", params);

            //Eventos de GoogleAnalytics
            Utils.sendAnalyticsEvent(
                    getApplication(),
                    "Book",
                    "Book a Space",
                    "Amount",
                    price
            );

            // The success screen gets a message line: the status message, the garage address and
            // the filter's range text, joined with a period and a blank line. It also gets the
            // garage coordinates. finish() keeps Back from returning to this booking form.
            Intent i = new Intent(Book_Now.this, Book_Now_Successfully.class);
            Utils.log("Reservation status3: "+status_reservation);
            String msg;
            // For example, with status_reservation "REQUESTED" the requested-booking text is used;
            // "INITIATED" or any other value gives the booked text.
            if (status_reservation.equals("REQUESTED")) {
                msg = getString(R.string.confirm_requested_booked_msg);
            }
            else {
                msg = getString(R.string.confirm_successfully_booked_msg);
            }
            i.putExtra("txtMsgDetail", "" + msg + " " + garage.getAddress() + ".\n\n" + filterAvailable.getFilterDate().getRangePlaceHolder());
            i.putExtra("latitude", garage.getLatitude());
            i.putExtra("longitude", garage.getLongitude());
            startActivity(i);
            finish();

        }
        else if (from.equals("register_success")) {
            etUserEmail.setVisibility(View.GONE);
            labelEmail.setVisibility(View.GONE);
            // Resetting the flag makes invokeWS_GetPaymentlist continue on to
            // invokeWS_LoadVehicles for the newly registered user.
            isVehicleLoader = false;
            invokeWS_GetPaymentlist();
        }

    }

    /**
     * The boolean-tagged callback of the listener interface; this screen does nothing with it.
     */
    public void onDismiss(DialogInterface dialog, boolean close_activity) {
    }

    /**
     * Builds and sends a quote request. With a garage id it validates the payment method, vehicle
     * and (for anonymous users) email, adds the period fields and calls invokeWS_GetBudget. With a
     * reservation id it sends only a new end time to invokeWS_GetBudgetExtend.
     */
    public void confirm_action() {

        if (!garage_id.equals("")) {

            // A chosen subspace id replaces the garage id. When the special-option list exists, it
            // defaults to the garage's own id.
            RequestParams params = new RequestParams();
            if (subspace_selected != null) {
                params.put("garage", subspace_selected);
            }
            else {
                params.put("garage", garage_id);
            }

            // Clears a stale selection. For example, with two methods and pos 2 the title becomes
            // "", so the check below asks the user to pick a method.
            if (paymentsList.size() == 0 || paymentsList.size() <= payment_selected.getPos()) {
                payment_selected.setTitle("");
                btnPaymentItem.setText("");
            }
            // A method is required only while the payment row is visible. invokeWS_LoadGarage
            // shows that row when the price for the loaded filter type is above zero.
            if (tvPaymentMethod.getVisibility() == View.VISIBLE && payment_selected.getTitle().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.select_payment_method), Toast.LENGTH_LONG).show();
            }
            else {
                // Logged-in users book with a saved vehicle from the spinner, or a new plate and
                // type from the add form. Whichever layout is visible decides which params are
                // sent; if neither is visible, the user is asked to choose a vehicle.
                if (appPreferences.isLogged()) {

                    try {
                        if (layMyVehicles.getVisibility() == View.VISIBLE) {
                            if (adapter.getCount() <= 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.select_vehicle), Toast.LENGTH_LONG).show();
                                return;
                            }
                            else {
                                params.put("vehicle", ((Vehicles) spVehicles.getSelectedItem()).getId());
                            }
                        }
                        else if (layAddVehicle.getVisibility() == View.VISIBLE) {
                            if (etVehicle.getText().toString().trim().equals("")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.select_vehicle), Toast.LENGTH_LONG).show();
                                return;
                            }
                            else {
                                params.put("vplate", etVehicle.getText().toString().trim());
                                params.put("vtype", spVehicleTypes.getSelectedItem().toString());
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.select_vehicle), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The charge_method id is sent for every method except "ANDROID_PAY". If
                        // pos is outside paymentsList, get throws IndexOutOfBoundsException, which
                        // is reported below as a missing payment method.
                        if (!paymentsList.get(payment_selected.getPos()).getCtype().equals("ANDROID_PAY")) {
                            params.put("charge_method", paymentsList.get(payment_selected.getPos()).getId());
                        }
                    } catch (IndexOutOfBoundsException ob) {
                        Toast.makeText(getApplicationContext(), getString(R.string.select_payment_method), Toast.LENGTH_LONG).show();
                        ob.printStackTrace();
                        return;
                    } catch (NullPointerException ne) {
                        Toast.makeText(getApplicationContext(), getString(R.string.select_vehicle), Toast.LENGTH_LONG).show();
                        ne.printStackTrace();
                        return;
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), getString(R.string.verifique_datos), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                        return;
                    }
                } else {
                    //CON ESTOS CAMPOS TB SE GENERA EL USER
                    if (etVehicle.getText().toString().trim().equals("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.select_vehicle), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        params.put("vplate", etVehicle.getText().toString().trim());
                        params.put("vtype", spVehicleTypes.getSelectedItem().toString());
                    }

                    if (etUserEmail.getText().toString().trim().equals("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.email_not_empty), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                //SE DETECTA EL FILTRO DE TIEMPO QUE SE SELECCIONO
                try {
                    // HOURLY sends a start time, plus an end time when the end is required, or
                    // when it is optional but was set. DIARY sends DAILY with start-of-day and
                    // end-of-day times. Any other type sends MONTHLY with a start and a month
                    // count. An exception here only skips the remaining time fields; the request
                    // is still sent.
                    switch (filterAvailable.getFilterDate().getType()) {
                        case "FILTER_DATE_HOURLY":
                            params.put("period", "HOURLY");
                            params.put("start_time", filterAvailable.getFilterDate().getHourly_start().getDateTimeForServer());
                            Utils.log("start_time: " + filterAvailable.getFilterDate().getHourly_start().getDateTimeForServer());

                            if (!filterAvailable.getFilterDate().getHourly_end_optional()) {
                                params.put("end_time", filterAvailable.getFilterDate().getHourly_end().getDateTimeForServer());
                                Utils.log("end_time: " + filterAvailable.getFilterDate().getHourly_end().getDateTimeForServer());
                            }
                            else if (filterAvailable.getFilterDate().getHourly_end_is_seted()) {
                                params.put("end_time", filterAvailable.getFilterDate().getHourly_end().getDateTimeForServer());
                                Utils.log("end_time: " + filterAvailable.getFilterDate().getHourly_end().getDateTimeForServer());
                            }

                            break;
                        case "FILTER_DATE_DIARY":
                            params.put("start_time", filterAvailable.getFilterDate().getDiary_start().getStartDateTimeForServer());
                            params.put("end_time", filterAvailable.getFilterDate().getDiary_end().getEndDateTimeForServer());
                            params.put("period", "DAILY");
                            break;
                        default:
                            params.put("start_time", filterAvailable.getFilterDate().getMonthly_start().getStartDateTimeForServer());
                            params.put("months", filterAvailable.getFilterDate().getMonthly_count());
                            params.put("period", "MONTHLY");
                            break;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // The server interprets the times in the garage's timezone.
                params.put("timezone", garage.getTimezone());

                //CAMPOS CON LOS DATOS BASES
                if (!etPromoCode.getText().toString().trim().equals("")) {
                    params.put("promocode", etPromoCode.getText().toString().trim());
                }

                Utils.log("garage: "+ garage_id);
                Utils.log("TimeZone: "+ garage.getTimezone());
                Utils.log("PromoCode: "+ etPromoCode.getText().toString().trim());

                invokeWS_GetBudget(params);
            }
        }
        else if (!reservation_id.equals("")) {
            // An extension changes only the end time. The start, vehicle and payment method stay
            // with the reservation.
            RequestParams params = new RequestParams();
            try {
                params.put("end_time", filterAvailable.getFilterDate().getHourly_end().getDateTimeForServer());
                Utils.log("end_time: " + filterAvailable.getFilterDate().getHourly_end().getDateTimeForServer());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            params.put("timezone", reservation.getGarage().getTimezone());
            Utils.log("TimeZone: "+ reservation.getGarage().getTimezone());
            invokeWS_GetBudgetExtend(params);
        }
    }

    //guarda el estado de la reservacion que se muestra al confirmar
    public void setStatusReservation(String _status) {
        // onDismiss compares this value with "REQUESTED" when it picks the success message, so it
        // has to be set before "budget_success" arrives.
        Utils.log("Reservation status2: "+_status);
        status_reservation = _status;
    }

    /**
     * Three request codes are handled. 5 reloads vehicles after an "insert". 18 is forwarded to
     * the open confirm dialog on RESULT_OK. 19 is the PaymentSelect result requested by
     * addPaymentMethod. A null data intent or missing extra throws, and the exception is caught
     * and logged below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case 5:
                    if (resultCode == RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            if (data.getStringExtra("status").equals("insert")) {
                                invokeWS_LoadVehicles();
                            }
                        }
                    }
                    break;
                case 18:
                    if (resultCode == RESULT_OK) {
                        bookNowConfirm.onActivityResult(requestCode, resultCode, data);
                    }
                    else {
                        Utils.log("Cancelo AndroidPay");
                    }
                    break;
                case 19:
                    if (resultCode == RESULT_OK) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            if (data.getStringExtra("Status").equals("payment_added")) {
                                // Logged-in users refetch their methods from the server. Anonymous
                                // users get the returned "payment_cache" string parsed into a
                                // PaymentCache, which becomes their one-item list.
                                if (appPreferences.isLogged()) {
                                    invokeWS_GetPaymentlist();
                                }
                                else if (!data.getStringExtra("payment_cache").equals("")) {
                                    paymentCache = new PaymentCache();
                                    paymentCache.toObject(data.getStringExtra("payment_cache"));
                                    setPaymentToAnonymousUser();
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreateOptionsMenu. It sets the back icon in every slot the action bar may draw
     * from, then replaces the title with a centred custom view.
     */
    public void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true); // to enable "up" navigation
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        ActionBarCenterTitle(actionBar);
    }

    /**
     * Inflates a custom title view, centres it and sets a font loaded from assets. If inflation or
     * font loading fails, the error is logged and the default title is left in place.
     */
    public void ActionBarCenterTitle(android.support.v7.app.ActionBar actionBar) {
        try {

            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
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
            // Passing a transparent colour resource as the icon hides it, leaving only the up
            // arrow and the centred title.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);

            MyTitle.setText(getString(R.string.book_now_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }


    /**
     * The menu holds only a cancel action. The action bar is restyled each time the menu is
     * created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both cancel and up close the screen. Only up reports the event as handled; cancel also falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_cancel) {
            finish();
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * GETs the garage with its subspaces, fills the header, filters, availability and special
     * options, and then starts loading payment methods. Anonymous users get a local payment list
     * and the add-vehicle form instead. Any parse error shows the reload panel.
     */
    public void invokeWS_LoadGarage() {

        MaterialProgressbar.show();

        // Each request carries the same header set: client name and version, a timestamp, an MD5
        // of that timestamp joined to a fixed suffix, an API key and the device language. The
        // server can pair the hash with the timestamp.
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        // Retries up to 3 times, waiting 3000 ms between attempts. setTimeout then sets the socket
        // timeout to 60 seconds.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        // The token is sent only when logged in, because anonymous users may also view and book a
        // garage.
        if (appPreferences.isLogged()) {
            client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        }

        String wsUrl = getString(R.string.ws_url_base) + "/garages/" + garage_id + "?subs=1";
        Utils.log(wsUrl);

        client.get(wsUrl, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //Creamos instancia al objeto Gson
                try {
                    Gson gson = new GsonBuilder().create();

                    //setting restrictions
                    setRestrictionsToString(response.getJSONObject("_data"));

                    //convert all object in _data.subspaces to string value
                    if (response.getJSONObject("_data").has("subspaces")) {
                        // If walking the subspace array throws, the array is removed so the garage
                        // still parses without special options. setRestrictionsToString catches
                        // its own errors: a subspace with no restrictions shows the reload panel,
                        // but the loop continues.
                        try {
                            int subspacesCount = response.getJSONObject("_data").getJSONArray("subspaces").length();
                            if (subspacesCount > 0) {
                                for (int i = 0; i < subspacesCount; i++) {
                                    setRestrictionsToString(response.getJSONObject("_data").getJSONArray("subspaces").getJSONObject(i));
                                }
                            }
                        }
                        catch (Exception e) {
                            response.getJSONObject("_data").remove("subspaces");
                        }
                    }

                    garage = gson.fromJson(response.getJSONObject("_data").toString(), GaragesDetails.class);

                    System.out.println(response.getJSONObject("_data").toString());

                    garage_timezone = garage.getTimezone();

                    txtFullName.setText(garage.getAddress());
                    txtLocation.setText(String.format("%s %s", garage.getCity(), garage.getCountry()));

                    // Needs country, state and city, so it can run only after the garage is
                    // parsed.
                    getMinimumReservationTime(garage.getCountry(), garage.getState(), garage.getCity());

                    if (garage.getImages().length > 0) {
                        Picasso.with(getApplicationContext())
                                .load(garage.getImages()[0].getSmall())
                                .placeholder(R.drawable.ic_placeholder_parking4x)
                                .into(imgGarage);
                    }

                    //si el tipo de lugar es PARKLOT la hora de finalizacion es opcional
                    if (garage.getType().equals("PARKLOT")) {
                        filterAvailable.getFilterDate().setHourly_end_is_seted(false);
                        filterAvailable.setOptionalHourlyEnd(true);
                    }

                    //si las reservaciones por mes no estan habilitadas el button queda deshabilitado
                    if (!garage.isEnabled_monthly()) {
                        filterAvailable.setEnableBtnMonthly(false);
                    }

                    //si las reservaciones por hora no estan habilitadas el button queda deshabilitado
                    if (!garage.isEnabled_hourly()) {
                        filterAvailable.setEnableBtnHourly(false);
                    }

                    //si las reservaciones por dia no estan habilitadas el button queda deshabilitado
                    if (!garage.isEnabled_daily()) {
                        filterAvailable.setEnableBtnDaily(false);
                    }

                    //setting the payment-method row layout
                    switch (filterAvailable.getFilterDate().getType()) {
                        case "FILTER_DATE_HOURLY":
                            if (Double.parseDouble(garage.getPrice()) <= 0) {
                                tvPaymentMethod.setVisibility(View.GONE);
                                layPaymentMethod.setVisibility(View.GONE);
                            } else {
                                tvPaymentMethod.setVisibility(View.VISIBLE);
                                layPaymentMethod.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "FILTER_DATE_DIARY":
                            if (Double.parseDouble(garage.getPrice_daily()) <= 0) {
                                tvPaymentMethod.setVisibility(View.GONE);
                                layPaymentMethod.setVisibility(View.GONE);
                            } else {
                                tvPaymentMethod.setVisibility(View.VISIBLE);
                                layPaymentMethod.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "FILTER_DATE_MONTHLY":
                            if (Double.parseDouble(garage.getPrice_monthly()) <= 0) {
                                tvPaymentMethod.setVisibility(View.GONE);
                                layPaymentMethod.setVisibility(View.GONE);
                            } else {
                                tvPaymentMethod.setVisibility(View.VISIBLE);
                                layPaymentMethod.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    setAvailabilityInfo();

                    // Logged-in users continue to payment methods and then vehicles, and the
                    // screen is revealed at the end of that chain. Anonymous users get the email
                    // field, a cached or empty payment list and the add-vehicle form, and the
                    // screen is revealed at once.
                    if (appPreferences.isLogged()) {
                        invokeWS_GetPaymentlist();
                    } else {
                        etUserEmail.setVisibility(View.VISIBLE);
                        labelEmail.setVisibility(View.VISIBLE);
                        setPaymentToAnonymousUser();
                        showMainContent(true);
                        enableAddVehicle(true);
                    }

                    makeSpecialOptionsList();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    error_container.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);

                try {
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), Book_Now.this);
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }

                if (statusCode == 401) {
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * GETs the reservation with the stored token. It copies the garage fields this screen reads
     * into a fresh GaragesDetails and locks the vehicle and filter to the reservation. Then it
     * loads payment methods; because isVehicleLoader is set first, the vehicle list is not
     * fetched.
     */
    public void invokeWS_LoadReservation() {

        MaterialProgressbar.show();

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

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        Utils.log(getString(R.string.ws_url_base) + "/reservations/" + reservation_id);

        client.get(getString(R.string.ws_url_base) + "/reservations/" + reservation_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //Creamos instancia al objeto Gson
                try {
                    Gson gson = new GsonBuilder().create();
                    // The reservation's garage fills only images, address, coordinates and
                    // restrictions of the shared garage field. Restrictions are taken as raw JSON
                    // text, which is the form setAvailabilityInfo parses.
                    reservation = gson.fromJson(response.getJSONObject("_data").toString(), ReservationsDetails.class);

                    //copiar según la clase GaragesDetails
                    garage = new GaragesDetails();
                    garage.setImages(reservation.getGarage().getImages());
                    garage.setAddress(reservation.getGarage().getAddress());
                    garage.setLatitude(reservation.getGarage().getLatitude());
                    garage.setLongitude(reservation.getGarage().getLongitude());
                    garage.setRestrictions(response.getJSONObject("_data").getJSONObject("garage").getJSONObject("restrictions").toString());

                    txtFullName.setText(reservation.getGarage().getAddress());
                    txtLocation.setText(String.format("%s %s", reservation.getGarage().getCity(), reservation.getGarage().getCountry()));

                    if (reservation.getGarage().getImages().length > 0) {
                        Picasso.with(getApplicationContext())
                                .load(reservation.getGarage().getImages()[0].getSmall())
                                .placeholder(R.drawable.ic_placeholder_parking4x)
                                .into(imgGarage);
                    }

                    getMinimumReservationTime(reservation.getGarage().getCountry(), reservation.getGarage().getState(), reservation.getGarage().getCity());

                    garage_timezone = reservation.getGarage().getTimezone();

                    // The reservation's own vehicle is the only spinner entry. The spinner is
                    // disabled below, so it cannot be changed.
                    vehicles = new ArrayList<Vehicles>();
                    Vehicles v = reservation.getVehicle();
                    vehicles.add(v);
                    adapter = new MyVehicleAdapter(Book_Now.this, vehicles);
                    spVehicles.setAdapter(adapter);

                    String[] dates;
                    String[] times;
                    String start_date_time;

                    // An extension continues from the current end. The start time is used only
                    // when the reservation has no end.
                    if (reservation.getEnd_time() != null) {
                        start_date_time = reservation.getEnd_time();
                    } else {
                        start_date_time = reservation.getStart_time();
                    }
                    // The server's time is UTC; the pickers show the garage's wall time.
                    start_date_time = Utils.dateToStringTimezone(Utils.getDateUTCtoTimeZone(start_date_time, reservation.getGarage().getTimezone(), "dd/MM/yyyy HH:mm:ss"), "dd/MM/yyyy HH:mm:ss", reservation.getGarage().getTimezone());

                    // Splits "dd/MM/yyyy HH:mm:ss" into parts: the date parts are day, month, year
                    // at indices 0, 1, 2, and a time "18:30:00" gives hour 18 and minute 30.
                    // Seconds are dropped.
                    dates = start_date_time.split(" ")[0].split("/");
                    times = start_date_time.split(" ")[1].split(":");

                    int year = Integer.parseInt(dates[2]);
                    int month = Integer.parseInt(dates[1]);
                    int day_of_month = Integer.parseInt(dates[0]);
                    int hour_of_day = Integer.parseInt(times[0]);
                    int minute = Integer.parseInt(times[1]);

                    //Deshabilitamos la seleccion de vehiculo
                    spVehicles.setEnabled(false);

                    // Marking vehicles as loaded makes invokeWS_GetPaymentlist reveal the screen
                    // instead of fetching the vehicle list.
                    isVehicleLoader = true;
                    showMainContent(true);

                    //Filter
                    if (reservation.getGarage().getType().equals("PARKLOT")) {
                        filterAvailable.setOptionalHourlyEnd(false);
                    }
                    // All period buttons are disabled and all period layouts hidden. Then only the
                    // layout for the reservation's period is shown, so the user cannot switch
                    // period.
                    filterAvailable.setEnableBtnDaily(false);
                    filterAvailable.setEnableBtnMonthly(false);
                    filterAvailable.setEnableBtnHourly(false);
                    filterAvailable.hiddenLayouts();

                    // Start and end are both set to the current end, so the end picker opens
                    // there. Monthly has only a start.
                    switch (reservation.getPeriod()) {
                        case "HOURLY":
                            filterAvailable.getFilterDate().setHourly_start(new MyDateTime(year, month, day_of_month, hour_of_day, minute));
                            filterAvailable.getFilterDate().setHourly_end(new MyDateTime(year, month, day_of_month, hour_of_day, minute));
                            filterAvailable.showLayout(filterAvailable.getLayHourly());
                            break;
                        case "DAILY":
                            filterAvailable.getFilterDate().setDiary_start(new MyDate(year, month, day_of_month));
                            filterAvailable.getFilterDate().setDiary_end(new MyDate(year, month, day_of_month));
                            filterAvailable.showLayout(filterAvailable.getLayDiary());
                            break;
                        case "MONTHLY":
                            filterAvailable.getFilterDate().setMonthly_start(new MyDate(year, month, day_of_month));
                            filterAvailable.showLayout(filterAvailable.getLayMonthly());
                            break;
                    }
                    // The start picker is locked, so only the end can be changed.
                    filterAvailable.disabledStartTime();

                    setAvailabilityInfo();
                    invokeWS_GetPaymentlist();

                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);

                try {
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), Book_Now.this);
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }

                if (statusCode == 401) {
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * GETs the user's charge methods with the stored token. Each call in this class comes from a
     * logged-in path. It rebuilds paymentsList and the selection dialog, then fetches vehicles or
     * reveals the screen depending on isVehicleLoader.
     */
    public void invokeWS_GetPaymentlist() {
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

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/charges/methods", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Utils.log("response: " + response);
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    PaymentItems items = gson.fromJson(response.toString(), PaymentItems.class);

                    // Only visible methods enter both paymentsList and the adapter, which keeps
                    // list index and dialog row aligned. Each is enabled only for the garage's
                    // currency. The last default method becomes the selection; if none is default,
                    // payment_selected keeps its earlier title and index.
                    int objectsCount = items.get_data().length;
                    paymentsList = new ArrayList<PaymentDataEntity>();

                    final PaymentsMaterialSimpleListAdapter adapter = new PaymentsMaterialSimpleListAdapter(mContex);
                    for (int i = 0; i < objectsCount; i++) {
                        PaymentDataEntity item = items.get_data()[i];
                        // For example, data [A hidden, B visible default, C visible] gives
                        // paymentsList [B, C], a selection of B at pos 0, and dialog rows B, C,
                        // then "add".
                        if (item.isVisible()) {
                            boolean enabled = item.isEnabledForCurrency(garage.getCurrency());

                            paymentsList.add(item);

                            if (item.isIs_default()) {
                                payment_selected.setTitle(item.getTitle());
                                payment_selected.setPos(paymentsList.size() - 1);
                            }

                            adapter.add(new PaymentsMaterialSimpleListItem.Builder(mContex)
                                    .content(item.getTitle())
                                    .icon(item.getImageIcon())
                                    .backgroundColor(Color.WHITE)
                                    .setEnabled(enabled)
                                    .build());
                        }
                    }

                    btnPaymentItem.setText(payment_selected.getTitle());

                    // The add row comes after every method, so its row index is
                    // paymentsList.size(). onSelection relies on this to tell it apart.
                    adapter.add(new PaymentsMaterialSimpleListItem.Builder(mContex)
                            .content(R.string.bt_add_payment_method)
                            .icon(R.drawable.ic_add_round)
                            .backgroundColor(Color.WHITE)
                            .setEnabled(true)
                            .build());

                    paymentDialog = new MaterialDialog.Builder(mContex)
                            .title(R.string.payments_methods)
                            .adapter(adapter, new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(final MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // Any row at or past the list size opens PaymentSelect. An
                                    // enabled row becomes the selection and closes the dialog. A
                                    // disabled row, such as a method for another currency, shows a
                                    // toast and leaves the dialog open.
                                    if (paymentsList.size() <= which) {
                                        addPaymentMethod();
                                    }
                                    else if (((PaymentsMaterialSimpleListItem)adapter.getItem(which)).isEnabled()) {
                                        payment_selected.setTitle(paymentsList.get(which).getTitle());
                                        payment_selected.setPos(which);
                                        btnPaymentItem.setText(payment_selected.getTitle());
                                        dialog.dismiss();
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.payment_method_not_available), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).build();

                    // The vehicle load dismisses the progress dialog when it finishes. The other
                    // branch dismisses it through showMainContent(true).
                    if (!isVehicleLoader) {
                        invokeWS_LoadVehicles();
                    }
                    else {
                        showMainContent(true);
                    }
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    showMainContent(false);
                    error_container.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                try {
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), Book_Now.this);
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Book_Now.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Book_Now.this);
            }
        });
    }


    /**
     * GETs the user's saved vehicles. A non-empty result fills the spinner and shows the
     * saved-vehicles layout; an empty one shows the add-vehicle form. Failures reset
     * isVehicleLoader so a later payment load retries.
     */
    public void invokeWS_LoadVehicles() {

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

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/vehicles", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MaterialProgressbar.dismiss();

                // Set before parsing, so even a parse failure below counts as loaded. That failure
                // shows the reload panel.
                isVehicleLoader = true;

                try {
                    JSONArray jsonArray = response.getJSONArray("_data");
                    int objectsCount = jsonArray.length();
                    vehicles = new ArrayList<Vehicles>();

                    //Recorremos todos los objetos
                    for (int i = 0; i < objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        //Creamos instancia al objeto Gson
                        Gson gson = new GsonBuilder().create();
                        //interceptamos los datos json y obtenemos un objeto Vehicles
                        Vehicles v = gson.fromJson(json.toString(), Vehicles.class);


                        vehicles.add(v);

                    }

                    // The order matters. confirm_action and the budget handler pick the vehicle
                    // source from whichever of layMyVehicles and layAddVehicle is visible.
                    if (vehicles.size() > 0) {
                        //Creamos el adaptador
                        adapter = new MyVehicleAdapter(Book_Now.this, vehicles);
                        spVehicles.setAdapter(adapter);

                        layMyVehicles.setVisibility(View.VISIBLE);
                    } else {
                        enableAddVehicle(true);
                        layMyVehicles.setVisibility(View.GONE);
                    }

                    showMainContent(true);
                } catch (Exception e) {
                    error_container.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                isVehicleLoader = false;

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);

                try {
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), Book_Now.this);
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // A 401 logs the user out and closes the screen, without setting a result.
                if (statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                isVehicleLoader = false;

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                isVehicleLoader = false;

                MaterialProgressbar.dismiss();

                error_container.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * POSTs the booking params to /budgets, sending the token only when logged in so anonymous
     * quotes work. The quote is turned into display strings and a BudgetTaskData that tells
     * BookNowConfirmDialog which user, vehicle, payment and charge steps to run, and the dialog is
     * then opened.
     */
    public void invokeWS_GetBudget(RequestParams params) {

        MaterialProgressbar.show();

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

        if (appPreferences.isLogged()) {
            client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        }

        client.post(getString(R.string.ws_url_base) + "/budgets", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();

                    String tzone = garage_timezone;

                    Utils.log("Budget: " + response.toString());
                    // extra_data is pulled out as JSON text before Gson runs and set back
                    // afterwards, so BudgetResponse stores it as a string. It is parsed again
                    // below to read the exchange rate.
                    String edata = response.getJSONObject("_data").getJSONObject("extra_data").toString();
                    response.getJSONObject("_data").remove("extra_data");

                    Gson gson = new GsonBuilder().create();
                    budgetResponse = gson.fromJson(response.toString(), BudgetResponse.class);
                    budgetResponse.get_data().setExtra_data(edata);

                    imgGarage = (ImageView) findViewById(R.id.imgGarage);
                    txtFullName = (TextView) findViewById(R.id.txtFullName);
                    txtLocation = (TextView) findViewById(R.id.txtLocation);

                    String _garage_id;
                    String _imgGarage;
                    String _imgCar;
                    String _txtFullName;
                    String _txtLocation;
                    String _txtCarDetail1;
                    String _txtCarDetail2;
                    String _txtPrice;
                    String _txtCalDetail;
                    String _type;
                    String _budget;
                    String _price;
                    String _taskData;
                    String _whatformat;

                    _garage_id = garage_id;
                    _imgCar = _txtCarDetail1 = _txtCarDetail2 = "";
                    _budget = budgetResponse.get_data().getId();

                    if (garage.getImages().length > 0) {
                        _imgGarage = garage.getImages()[0].getSmall();
                    } else {
                        _imgGarage = "";
                    }

                    _txtFullName = txtFullName.getText().toString();
                    _txtLocation = txtLocation.getText().toString();

                    // Vehicle lines come from whichever layout is visible: the saved vehicle's
                    // description and type, or the typed plate and chosen type.
                    if (layMyVehicles.getVisibility() == View.VISIBLE) {
                        _imgCar = "";
                        _txtCarDetail1 = ((Vehicles) spVehicles.getSelectedItem()).getFullDescription();
                        _txtCarDetail2 = ((Vehicles) spVehicles.getSelectedItem()).getType();
                    } else if (layAddVehicle.getVisibility() == View.VISIBLE) {
                        _imgCar = "";
                        _txtCarDetail1 = etVehicle.getText().toString().trim();
                        _txtCarDetail2 = spVehicleTypes.getSelectedItem().toString();
                    }

                    // A daily or monthly quote, or an hourly one with an end, gives the dialog the
                    // total price as "GARAGE" plus a duration line. An hourly one without an end
                    // gives it the per-hour price as "PARKLOT" and only the start time.
                    if (filterAvailable.getFilterDate().getHourly_end_is_seted() || !budgetResponse.get_data().getPeriod().equals("HOURLY")){
                        Money mPrice = new Money(budgetResponse.get_data().getCurrency(), budgetResponse.get_data().getPrice());
                        _type = "GARAGE";
                        _price = budgetResponse.get_data().getPrice();
                        _txtPrice = mPrice.getISOFormattedValue();

                        // The server's UTC start is shifted into the garage timezone and shown as
                        // "MM/dd/yyyy HH:mm z". The duration text comes from the raw end and start
                        // strings.
                        String mDate = Utils.dateToStringTimezone(
                                Utils.getDateUTCtoTimeZone(
                                        budgetResponse.get_data().getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"
                                ),
                                "MM/dd/yyyy HH:mm z",
                                tzone
                        );

                        _txtCalDetail = mDate + "\n"
                                + getString(R.string.separate_time_in_search) + " "
                                + Utils.dateRangeAsString(budgetResponse.get_data().getEnd_time(), budgetResponse.get_data().getStart_time(), "dd/MM/yyyy HH:mm:ss");
                    }
                    else {
                        Money mPrice = new Money(budgetResponse.get_data().getCurrency(), budgetResponse.get_data().getPrice_perhour());
                        _type = "PARKLOT";
                        _price = budgetResponse.get_data().getPrice_perhour();
                        _txtPrice = mPrice.getISOFormattedValue();

                        String mDate = Utils.dateToStringTimezone(
                                Utils.getDateUTCtoTimeZone(
                                        budgetResponse.get_data().getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"
                                ),
                                "MM/dd/yyyy HH:mm z",
                                tzone
                        );

                        _txtCalDetail = mDate;
                    }

                    BudgetTaskData taskData = new BudgetTaskData();

                    // Uses the index that confirm_action checked. An out-of-range index throws,
                    // and the catch at the end closes the progress dialog without opening the
                    // dialog.
                    taskData.setPaymentCType(paymentsList.get(payment_selected.getPos()).getCtype());
                    taskData.setPaymentTitle(paymentsList.get(payment_selected.getPos()).getTitle());

                    // Anonymous bookings ask the dialog to create an account with the typed email.
                    if (!appPreferences.isLogged()) {
                        taskData.setCreateUser(true);
                        taskData.setUser_email(etUserEmail.getText().toString().trim());
                    }

                    // A quote without a vehicle means a new plate was sent, so the dialog is told
                    // to create that vehicle from the form values.
                    if (budgetResponse.get_data().getVehicle() == null) {
                        taskData.setCreateVehicle(true);
                        taskData.setVehiclePlate(etVehicle.getText().toString().trim());
                        taskData.setVehicleType(spVehicleTypes.getSelectedItem().toString());
                    }

                    // With no charge method on the quote, a saved or cached method is created from
                    // the selection, using its id as the nonce and making it default.
                    // "ANDROID_PAY" instead requests a charge of the quoted price labelled "USD",
                    // but only when an hourly end is set; otherwise it requests nothing.
                    if (budgetResponse.get_data().getCharge_method() == null) {
                        if (paymentsList.get(payment_selected.getPos()).getCtype().equals("ANDROID_PAY")) {
                            //verificamos si la reservacion es por hora (si tiene un hora de inicio y finalizacion)
                            if (filterAvailable.getFilterDate().getHourly_end_is_seted()) {
                                taskData.setCreatePayment(false);
                                taskData.setRequestCharge(true);
                                taskData.setRequestDescription("Parking tariff");
                                taskData.setRequestAmount(budgetResponse.get_data().getPrice());
                                taskData.setRequestCurrency("USD");
                            }
                            else {
                                taskData.setCreatePayment(false);
                                taskData.setRequestCharge(false);
                            }
                        } else {
                            taskData.setCreatePayment(true);
                            taskData.setRequestCharge(false);

                            taskData.setPaymentCType(paymentsList.get(payment_selected.getPos()).getCtype());
                            taskData.setPaymentCountry(paymentsList.get(payment_selected.getPos()).getCountry());
                            taskData.setPaymentNonce(paymentsList.get(payment_selected.getPos()).getId());
                            taskData.setPaymentTitle(payment_selected.getTitle());
                            taskData.setPaymentIsDefault(1);
                        }
                    }
                    else {
                        if (paymentsList.get(payment_selected.getPos()).getCtype().equals("ANDROID_PAY")) {
                            //verificamos si la reservacion es por hora (si tiene un hora de inicio y finalizacion)
                            if (filterAvailable.getFilterDate().getHourly_end_is_seted()) {
                                taskData.setCreatePayment(false);
                                taskData.setRequestCharge(true);
                                taskData.setRequestDescription("Parking tariff");
                                taskData.setRequestAmount(budgetResponse.get_data().getPrice());
                                taskData.setRequestCurrency("USD");
                            }
                            else {
                                taskData.setCreatePayment(false);
                                taskData.setRequestCharge(false);
                            }
                        } else {
                            taskData.setCreatePayment(false);
                            taskData.setRequestCharge(false);
                        }
                    }
                    taskData.setAcceptBudget(true);
                    Utils.log("setRequestCharge true");
                    taskData.setBudgetId(_budget);

                    _whatformat=budgetResponse.get_data().getPeriod();

                    // Monthly quotes replace the price shown and sent with price_monthly.
                    if (_whatformat.equals("MONTHLY")) {
                        Money mPrice = new Money(budgetResponse.get_data().getCurrency(), budgetResponse.get_data().getPrice_monthly());
                        _price = budgetResponse.get_data().getPrice_monthly();
                        _txtPrice = mPrice.getISOFormattedValue();
                    }

                    _taskData = taskData.toString();

                    // The rate is read from extra_data.exchange.rate. If the key is missing or
                    // unparsable, exRate stays 0 and no exchange line is added.
                    JSONObject eData = new JSONObject(budgetResponse.get_data().getExtra_data());
                    float exRate = 0;
                    try {
                        Utils.log("ExtraData: " + eData.toString());
                        exRate = Float.parseFloat(eData.getJSONObject("exchange").getString("rate"));
                    } catch (Exception e) {
                    }

                    String _exchangeInfo = "";
                    if (exRate > 0) {
                        // The USD amount is price divided by rate; for example, a price of 1500 at
                        // rate 750 gives 2.0. Rates of 1000 or more are shown rounded to whole
                        // units, so 3650.7 becomes "3651". Smaller rates keep 4 significant
                        // digits, so 17.2345 becomes "17.23".
                        float exValue = (Float.parseFloat(_price) / exRate);

                        String strExRate;
                        if (exRate >= 1000) {
                            strExRate = String.valueOf(Math.round(exRate));
                        }
                        else {
                            BigDecimal bd = new BigDecimal(exRate);
                            bd = bd.round(new MathContext(4));
                            strExRate = bd.toString();
                        }

                        Money mPrice = new Money("USD", String.valueOf(exValue));

                        _exchangeInfo = getString(R.string.ammount_to_be_charge)
                                + "\n" + mPrice.getISOFormattedValue()
                                + "\n" + "1 USD = "
                                + budgetResponse.get_data().getCurrency()
                                + " " + strExRate;
                    }

                    bookNowConfirm = BookNowConfirmDialog.create(
                            _garage_id,
                            _budget,
                            _imgGarage,
                            _txtFullName,
                            _txtLocation,
                            _imgCar,
                            _txtCarDetail1,
                            _txtCarDetail2,
                            _txtCalDetail,
                            _txtPrice,
                            _type,
                            _whatformat,
                            _price,
                            _taskData,
                            _exchangeInfo
                    );

                    // commitAllowingStateLoss lets the dialog open even if the response arrives
                    // after the activity saved its state. The tag "loading" names the fragment.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(bookNowConfirm, "loading");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                try {
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), Book_Now.this);
                    //si la respuesta incliuye NO_DEFAULT_CHARGE_METHOD, abrimos la interfaz paymentSelect
                    try {
                        if (!errorResponse.getJSONObject("_data").getString("NO_DEFAULT_CHARGE_METHOD").equals("")) {
                            addPaymentMethod();
                        }
                    }
                    catch (Exception e) {}
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                if (statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Book_Now.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Book_Now.this);
            }
        });
    }

    /**
     * POSTs the new end time to /reservations/{id}/extend with the stored token, then builds the
     * same confirm dialog as invokeWS_GetBudget. Here the dialog is told not to create a user,
     * vehicle or payment. The response is parsed whole, without separating extra_data first.
     */
    public void invokeWS_GetBudgetExtend(RequestParams params) {

        MaterialProgressbar.show();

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

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/reservations/" + reservation_id + "/extend", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();

                    String tzone = garage_timezone;

                        Gson gson = new GsonBuilder().create();
                        budgetResponse = gson.fromJson(response.toString(), BudgetResponse.class);

                        imgGarage = (ImageView) findViewById(R.id.imgGarage);
                        txtFullName = (TextView) findViewById(R.id.txtFullName);
                        txtLocation = (TextView) findViewById(R.id.txtLocation);

                        String _garage_id;
                        String _imgGarage;
                        String _imgCar;
                        String _txtFullName;
                        String _txtLocation;
                        String _txtCarDetail1;
                        String _txtCarDetail2;
                        String _txtPrice;
                        String _txtCalDetail;
                        String _type;
                        String _budget;
                        String _price;
                        String _taskData;
                        String _whatformat;

                        _garage_id = garage_id;
                        _imgCar = _txtCarDetail1 = _txtCarDetail2 = "";
                        _budget = budgetResponse.get_data().getId();

                        if (garage.getImages().length > 0) {
                            _imgGarage = garage.getImages()[0].getSmall();
                        } else {
                            _imgGarage = "";
                        }

                        _txtFullName = txtFullName.getText().toString();
                        _txtLocation = txtLocation.getText().toString();

                        if (layMyVehicles.getVisibility() == View.VISIBLE) {
                            _imgCar = "";
                            _txtCarDetail1 = ((Vehicles) spVehicles.getSelectedItem()).getFullDescription();
                            _txtCarDetail2 = ((Vehicles) spVehicles.getSelectedItem()).getType();
                        } else if (layAddVehicle.getVisibility() == View.VISIBLE) {
                            _imgCar = "";
                            _txtCarDetail1 = etVehicle.getText().toString().trim();
                            _txtCarDetail2 = spVehicleTypes.getSelectedItem().toString();
                        }

                        if (filterAvailable.getFilterDate().getHourly_end_is_seted() || !budgetResponse.get_data().getPeriod().equals("HOURLY")){
                            Money mPrice = new Money(budgetResponse.get_data().getCurrency(), budgetResponse.get_data().getPrice());
                            _type = "GARAGE";
                            _price = budgetResponse.get_data().getPrice();
                            _txtPrice = mPrice.getISOFormattedValue();

                            // Unlike the booking quote, the start here is formatted as "dd/MM/yyyy
                            // HH:mm z" in the garage timezone.
                            String mDate = Utils.dateToStringTimezone(
                                    Utils.getDateUTCtoTimeZone(
                                            budgetResponse.get_data().getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"
                                    ),
                                    "dd/MM/yyyy HH:mm z",
                                    tzone
                            );

                            _txtCalDetail = mDate + "\n"
                                    + getString(R.string.separate_time_in_search) + " "
                                    + Utils.dateRangeAsString(budgetResponse.get_data().getEnd_time(), budgetResponse.get_data().getStart_time(), "dd/MM/yyyy HH:mm:ss");
                        }
                        else {
                            Money mPrice = new Money(budgetResponse.get_data().getCurrency(), budgetResponse.get_data().getPrice_perhour());
                            _type = "PARKLOT";
                            _price = budgetResponse.get_data().getPrice_perhour();
                            _txtPrice = mPrice.getISOFormattedValue();

                            String mDate = Utils.dateToStringTimezone(
                                    Utils.getDateUTCtoTimeZone(
                                            budgetResponse.get_data().getStart_time(), tzone, "dd/MM/yyyy HH:mm:ss"
                                    ),
                                    "dd/MM/yyyy HH:mm z",
                                    tzone
                            );

                            _txtCalDetail = mDate;
                        }

                        BudgetTaskData taskData = new BudgetTaskData();

                        taskData.setPaymentCType(paymentsList.get(payment_selected.getPos()).getCtype());
                        taskData.setPaymentTitle(paymentsList.get(payment_selected.getPos()).getTitle());

                        taskData.setCreateUser(false);
                        taskData.setCreateVehicle(false);
                        taskData.setCreatePayment(false);

                        // An "ANDROID_PAY" selection requests a charge whether or not an end flag
                        // is set; other methods request none.
                        if (paymentsList.get(payment_selected.getPos()).getCtype().equals("ANDROID_PAY")) {
                            taskData.setRequestCharge(true);
                        }
                        else {
                            taskData.setRequestCharge(false);
                        }
                        taskData.setAcceptBudget(true);
                        taskData.setBudgetId(_budget);

                        _taskData = taskData.toString();

                        _whatformat=budgetResponse.get_data().getPeriod();

                        if (_whatformat.equals("MONTHLY")) {
                            Money mPrice = new Money(budgetResponse.get_data().getCurrency(), budgetResponse.get_data().getPrice_monthly());
                            _price = budgetResponse.get_data().getPrice_monthly();
                            _txtPrice = mPrice.getISOFormattedValue();
                        }

                        budgetResponse.get_data().getPrice_monthly();
                        JSONObject eData = new JSONObject(budgetResponse.get_data().getExtra_data());
                        float exRate = 0;
                        try {
                            Utils.log("ExtraData: " + eData.toString());
                            exRate = Float.parseFloat(eData.getJSONObject("exchange").getString("rate"));
                        } catch (Exception e) {
                        }

                        String _exchangeInfo = "";
                        if (exRate > 0) {
                            float exValue = (Float.parseFloat(_price) / exRate);

                            String strExRate;
                            if (exRate >= 1000) {
                                strExRate = String.valueOf(Math.round(exRate));
                            }
                            else {
                                BigDecimal bd = new BigDecimal(exRate);
                                bd = bd.round(new MathContext(4));
                                strExRate = bd.toString();
                            }

                            Money mPrice = new Money("USD", String.valueOf(exValue));

                            _exchangeInfo = getString(R.string.ammount_to_be_charge)
                                    + "\n" + mPrice.getISOFormattedValue()
                                    + "\n" + "1 USD = "
                                    + budgetResponse.get_data().getCurrency()
                                    + " " + strExRate;
                        }

                        bookNowConfirm = BookNowConfirmDialog.create(_garage_id, _budget, _imgGarage, _txtFullName, _txtLocation, _imgCar, _txtCarDetail1, _txtCarDetail2, _txtCalDetail, _txtPrice, _type, _whatformat, _price, _taskData, _exchangeInfo);

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(bookNowConfirm, "loading");
                        transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: "+e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                try {
                    //Creamos instancia al objeto Gson
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                            .text(r.get_message())
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), Book_Now.this);
                    //si la respuesta incliuye NO_DEFAULT_CHARGE_METHOD, abrimos la interfaz paymentSelect
                    try {
                        if (!errorResponse.getJSONObject("_data").getString("NO_DEFAULT_CHARGE_METHOD").equals("")) {
                            addPaymentMethod();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                if (statusCode == 401) {
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Book_Now.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                SnackbarManager.show(Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Book_Now.this);
            }
        });
    }

    /**
     * Spinner adapter over the user's vehicles. getItem returns the Vehicles object itself, which
     * is why callers can cast getSelectedItem() to Vehicles. Only getView is overridden, and
     * BaseAdapter's drop-down view uses it, so the closed spinner and the list look the same.
     */
    private class MyVehicleAdapter extends BaseAdapter implements SpinnerAdapter {

        private Activity activity;
        private final List<Vehicles> data;

        public MyVehicleAdapter(Activity activity, List<Vehicles> data) {
            this.activity = activity;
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
            return i;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            TextView text;
            // Recycled views are reused as the TextView this method inflated earlier. Each row
            // shows the vehicle's full description in gray.
            if (recycle != null) {
                text = (TextView) recycle;
            } else {
                text = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            Vehicles vehicle = data.get(position);

            text.setText(vehicle.getFullDescription());

            text.setTextColor(activity.getResources().getColor(R.color.gray));
            return text;
        }
    }

    /**
     * Spinner adapter over the vehicle_types string array. getItem returns the String, so
     * getSelectedItem().toString() gives exactly the type sent as "vtype".
     */
    private class VehicleAdapter extends BaseAdapter implements SpinnerAdapter {

        private Activity activity;
        private final String[] data;

        public VehicleAdapter(Activity activity, String[] data) {
            this.activity = activity;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            TextView text;
            if (recycle != null) {
                text = (TextView) recycle;
            } else {
                text = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            text.setText(data[position]);

            text.setTextColor(activity.getResources().getColor(R.color.gray));
            return text;
        }
    }

    /**
     * Holds the current payment choice. The title is shown on btnPaymentItem and checked for
     * emptiness in confirm_action; pos indexes paymentsList.
     */
    private class PaymentItemSelected {
        String title = "";
        int pos = 0;

        public String getTitle() {
            return title;
        }

        public void setTitle(String _title) {
            this.title = _title;
        }

        public int getPos() {
            return pos;
        }

        public void setPos(int _pos) {
            this.pos = _pos;
        }
    }

    /**
     * When the garage has subspaces, builds the special-option dialog. Row 0 is the garage itself,
     * wrapped in GaragesAllDetails, followed by each subspace. subspace_selected starts at the
     * garage id. With no subspaces the dialog stays null and subspace_selected stays unset.
     */
    private void makeSpecialOptionsList() {

        GaragesAllDetails[] subspaces = garage.getSubspaces();

        if (subspaces != null) {
            if (subspaces.length > 0) {
                Utils.log("SUBSPACES: " + subspaces.length);
                int objectsCount = subspaces.length;
                subspacesList = new ArrayList<GaragesAllDetails>();

                //agregamos la opcion por defecto (el lugar normal)
                subspacesList.add(new GaragesAllDetails(garage));
                subspace_selected = garage.getId();

                //agregamos los subspacios a la lista
                for (int i = 0; i < objectsCount; i++) {
                    GaragesAllDetails item = subspaces[i];
                    subspacesList.add(item);
                }

                final SpecialOptionListAdapter adapter = new SpecialOptionListAdapter(mContex, subspacesList);

                specialOptionDialog = new MaterialDialog.Builder(mContex)
                        .title(R.string.select_an_option)
                        .adapter(adapter, new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(final MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (subspacesList.size() <= which) {
                                    Utils.log("SUBSPACES: El item no existe");
                                }
                                else {
                                    // For example, with two subspaces the list has three rows, and
                                    // choosing row 2 sends the second subspace's id as "garage".
                                    // Row 0 restores the normal label and the garage id. An index
                                    // past the list only logs, and the dialog closes either way.
                                    if (which == 0) {
                                        btnSpecialOption.setText(R.string.special_option_normal);
                                        subspace_selected = garage.getId();
                                    }
                                    else {
                                        btnSpecialOption.setText(subspacesList.get(which).getDescription());
                                        subspace_selected = subspacesList.get(which).getId();
                                    }
                                }
                                dialog.dismiss();
                            }
                        }).build();
            }
            else {
                Utils.log("No hay SUBSPACES");
            }
        }
        else {
            Utils.log("No hay SUBSPACES");
        }
    }

    /**
     * Opens PaymentSelect with request code 19; onActivityResult handles the outcome. The "from"
     * extra tells that screen which caller opened it.
     */
    private void addPaymentMethod() {
        Intent intent = new Intent(Book_Now.this, PaymentSelect.class);
        intent.putExtra("from", "Confirm_Book_Now");
        startActivityForResult(intent, 19);
    }

    /**
     * Builds the payment list for a user who is not logged in. With a cached method, it becomes
     * the single entry at index 0, selected, with the cache's nonce as its id. Without one, the
     * list is empty and the dialog offers only the add row.
     */
    private void setPaymentToAnonymousUser() {

        final PaymentsMaterialSimpleListAdapter adapter = new PaymentsMaterialSimpleListAdapter(mContex);
        PaymentDataEntity item = new PaymentDataEntity();

        paymentsList = new ArrayList<PaymentDataEntity>();

        if (paymentCache != null) {
            item.setCtype(paymentCache.getCtype());
            item.setCountry(paymentCache.getCountry());
            item.setId(paymentCache.getPayment_method_nonce());
            item.setTitle(paymentCache.getTitle());
            item.setIs_default(true);

            // As for saved methods, the cached method is enabled only if it supports the garage's
            // currency. A disabled entry is still selected here, but the dialog will refuse to
            // re-select it.
            boolean enabled = item.isEnabledForCurrency(garage.getCurrency());

            paymentsList.add(item);
            adapter.add(new PaymentsMaterialSimpleListItem.Builder(mContex)
                    .content(item.getTitle())
                    .icon(item.getImageIcon())
                    .backgroundColor(Color.WHITE)
                    .setEnabled(enabled)
                    .build());

            payment_selected.setTitle(paymentCache.getTitle());
            payment_selected.setPos(paymentsList.size() - 1);
            btnPaymentItem.setText(payment_selected.getTitle());
        }

        adapter.add(new PaymentsMaterialSimpleListItem.Builder(mContex)
                .content(R.string.bt_add_payment_method)
                .icon(R.drawable.ic_add_round)
                .backgroundColor(Color.WHITE)
                .setEnabled(true)
                .build());

        paymentDialog = new MaterialDialog.Builder(mContex)
                .title(R.string.payments_methods)
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(final MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (paymentsList.size() <= which) {
                            addPaymentMethod();
                        }
                        else if (((PaymentsMaterialSimpleListItem)adapter.getItem(which)).isEnabled()) {
                            payment_selected.setTitle(paymentsList.get(which).getTitle());
                            payment_selected.setPos(which);
                            btnPaymentItem.setText(payment_selected.getTitle());
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.payment_method_not_available), Toast.LENGTH_LONG).show();
                        }
                    }
                }).build();
    }

    /**
     * true shows the add-vehicle form and fills the type spinner, then marks vehicles as ready so
     * the payment load will not fetch them. false fetches the saved vehicles instead.
     */
    private void enableAddVehicle(boolean enabled) {

        if (enabled) {
            layMyVehicles.setVisibility(View.GONE);
            layAddVehicle.setVisibility(View.VISIBLE);
            isVehicleLoader = true;

            spAdapterType = new Book_Now.VehicleAdapter(Book_Now.this, getResources().getStringArray(R.array.vehicle_types));
            spVehicleTypes.setAdapter(spAdapterType);
        }
        else {
            invokeWS_LoadVehicles();
        }
    }

    /**
     * Showing the content also dismisses the progress dialog. Hiding it leaves the progress dialog
     * as it was.
     */
    private void showMainContent(boolean enabled) {

        if (enabled) {
            MaterialProgressbar.dismiss();
            main_container.setVisibility(View.VISIBLE);
            layBtnBookNow.setVisibility(View.VISIBLE);
        }
        else {
            main_container.setVisibility(View.GONE);
            layBtnBookNow.setVisibility(View.GONE);
        }
    }

    public void getMinimumReservationTime(String country, String state, String city) {
        // Busca el valor por ciudad, luego el "_default" del estado, luego el del pais
        // y por ultimo el valor global de la variable minimum_reservation_minutes

        minimum_reservation_minutes = db.getGlobalVariableByName("minimum_reservation_minutes");
        if (minimum_reservation_minutes != null) {
            String aux;
            try {
                // For example, a city missing under a state that has "_default": "60" gives 60. A
                // state missing under its country falls back to the country's "_default".
                aux = new JSONObject(minimum_reservation_minutes.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString(city);
            } catch (JSONException e) {
                try {
                    aux = new JSONObject(minimum_reservation_minutes.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getJSONObject(state).getString("_default");
                } catch (JSONException e1) {
                    try {
                        aux = new JSONObject(minimum_reservation_minutes.getExtra_data().toString()).getJSONObject("regional").getJSONObject(country).getString("_default");
                    } catch (JSONException e2) {
                        aux = minimum_reservation_minutes.getValue();
                    }
                }
            }

            minimum_reservation_time = (int) Double.parseDouble(aux);
        } else {
            minimum_reservation_time = (int) Double.parseDouble("120");
        }
    }

    /**
     * Parses garage.getRestrictions() as an object holding a "restrictions" array and makes two
     * passes over it. Enabled openings (allow true) are listed under "open" with days, date range
     * and hours; enabled closures (allow false) are listed under "close". Entries whose end has
     * passed are skipped. Without any opening, only the "no availability" text shows.
     */
    private void setAvailabilityInfo() {
        SimpleDateFormat mFormatterTimeShow = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat mFormatterOpenServer = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat mFormatterOpenShow = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat mFormatterCloseServer = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat mFormatterCloseShow = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);

        StringBuilder item = new StringBuilder();
        StringBuilder item_close;
        boolean showAvailability = false;
        int objectsCount;

        // Everything is hidden and cleared first, so a parse failure leaves the section empty
        // instead of showing stale text.
        txtOpen.setVisibility(View.GONE);
        etAvailabilityOpen.setText("");
        etAvailabilityOpen.setVisibility(View.GONE);
        txtClose.setVisibility(View.GONE);
        etAvailabilityClose.setText("");
        etAvailabilityClose.setVisibility(View.GONE);

        try {
            Utils.log("Restrictions: " + garage.getRestrictions());

            JSONObject jsonObject = new JSONObject(garage.getRestrictions());
            JSONArray jsonArray = jsonObject.getJSONArray("restrictions");
            objectsCount = jsonArray.length();

            //Recorremos todos los objetos
            for (int i = 0; i < objectsCount; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Gson gson = new GsonBuilder().create();

                //valores abiertos
                ItemRestrictionsOpen o = gson.fromJson(json.toString(), ItemRestrictionsOpen.class);
                if ((!o.isAllow()) || (!o.isEnabled())) {
                    continue;
                }

                String iniDate;
                String endDate;
                String iniTime;
                String endTime;
                String[] days;

                try {
                    // Only the first detail value is read. Missing days default to the full week.
                    days = o.getDetail().getValues()[0].getDays();
                } catch (Exception e) {
                    days = new String[]{"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
                }

                /* Strings dates */
                try {
                    // Server dates "dd/MM/yyyy" are shown as "MM/dd/yyyy". A missing or bad date
                    // becomes "".
                    iniDate = mFormatterOpenShow.format(mFormatterOpenServer.parse(o.getDetail().getValues()[0].getDate_starts()[0]));
                } catch (Exception e) {
                    iniDate = "";
                }

                try {
                    endDate = mFormatterOpenShow.format(mFormatterOpenServer.parse(o.getDetail().getValues()[0].getDate_ends()[0]));
                    // An opening whose end date is before now is dropped. This continue runs
                    // inside the try, after endDate was computed.
                    if (mFormatterOpenServer.parse(o.getDetail().getValues()[0].getDate_ends()[0]).before(new Date())) {
                        continue;
                    }
                } catch (Exception e) {
                    endDate = "";
                }

                String Date;
                // With no dates at all the entry reads as the "always" string. If only one side is
                // missing, that side of the "to" is left blank.
                if (iniDate.equals("") && endDate.equals("")) {
                    Date = getString(R.string.always);
                } else {
                    Date = iniDate + " to " + endDate;
                }

                /* Strings times */
                try {
                    // The first five characters "HH:mm" are parsed on a fixed day and shown as
                    // "hh:mm a". For example, "18:30:00" becomes "06:30 PM", with the AM/PM text
                    // from the default locale. Missing times fall back to the start and end of the
                    // day.
                    iniTime = o.getDetail().getValues()[0].getTime_starts()[0].substring(0, 5);
                    iniTime = mFormatterTimeShow.format(mFormatterCloseServer.parse("01/01/2000 " + iniTime + ":00"));
                } catch (Exception e) {
                    iniTime = "00:00 AM";
                }

                try {
                    endTime = o.getDetail().getValues()[0].getTime_ends()[0].substring(0, 5);
                    endTime = mFormatterTimeShow.format(mFormatterCloseServer.parse("01/01/2000 " + endTime + ":00"));
                } catch (Exception e) {
                    endTime = "11:59 PM";
                }

                // Arrays.toString gives "[MON, TUE]", and stripping the brackets leaves "MON,
                // TUE".
                item.append("- " + Arrays.toString(days).replace("[", "").replace("]",""));
                item.append("\n");
                item.append("    " + Date);
                item.append("\n");
                item.append("     " + "(" + iniTime + " - " + endTime + ")");
                item.append("\n");
            }

            //si hay algun item
            if (!item.toString().equals("")) {
                showAvailability = true;
                txtOpen.setVisibility(View.VISIBLE);
                etAvailabilityOpen.setVisibility(View.VISIBLE);
                etAvailabilityOpen.setText(item.toString());
            }
            else {
                txtOpen.setVisibility(View.GONE);
                etAvailabilityOpen.setVisibility(View.GONE);
            }

            item_close = new StringBuilder();
            //Recorremos todos los objetos nuevo valor
            for (int i = 0; i < objectsCount; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Gson gson = new GsonBuilder().create();

                //valores cerrados
                ItemRestrictionsClose c = gson.fromJson(json.toString(), ItemRestrictionsClose.class);
                //solo se muestran los cierres habilitados
                if ((c.isAllow()) || (!c.isEnabled())) {
                    continue;
                }

                String startTime = "";
                try {
                    // Closure bounds are full "dd/MM/yyyy HH:mm:ss" strings shown in US
                    // month-first order with AM/PM. An unparsable bound stays "".
                    startTime = mFormatterCloseShow.format(mFormatterCloseServer.parse(c.getDetail().getValues()[0].getStart()));
                } catch (Exception e) {
                }

                String endTime = "";
                try {
                    endTime = mFormatterCloseShow.format(mFormatterCloseServer.parse(c.getDetail().getValues()[0].getEnd()));
                    Utils.log("endTime:"+endTime);
                    // A closure that already ended is dropped. If the end cannot be parsed, the
                    // entry is kept with a blank end.
                    if (mFormatterCloseServer.parse(c.getDetail().getValues()[0].getEnd()).before(new Date())) {
                        Utils.log("hoy:"+mFormatterCloseShow.format(new Date()));
                        continue;
                    }
                } catch (Exception e) {
                }

                item_close.append("- " + startTime + " to " + endTime);
                item_close.append("\n");
            }

            // Closures are listed only when at least one opening exists. Otherwise the "no
            // availability" text replaces the whole section.
            if (showAvailability) {
                txtNoAvailable.setVisibility(View.GONE);

                //si hay algun item
                if (!item_close.toString().equals("")) {
                    txtClose.setVisibility(View.VISIBLE);
                    etAvailabilityClose.setVisibility(View.VISIBLE);
                    etAvailabilityClose.setText(item_close.toString());
                } else {
                    txtClose.setVisibility(View.GONE);
                    etAvailabilityClose.setVisibility(View.GONE);
                }
            }
            else {
                txtNoAvailable.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces obj's nested "restrictions" object with its JSON text. For example,
     * {"restrictions":{"restrictions":[...]}} becomes {"restrictions":"{\"restrictions\":[...]}"}.
     * Gson can then fill a String field, and setAvailabilityInfo later parses that text. A missing
     * key shows the reload panel but does not throw.
     */
    private void setRestrictionsToString(JSONObject obj){
        try {
            //convierte el JSONObject de restrictions a string
            String restrictions = obj.getJSONObject("restrictions").toString();
            obj.remove("restrictions");
            obj.put("restrictions", restrictions);
        }
        catch (Exception e) {
            MaterialProgressbar.dismiss();
            error_container.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Wrapping the base context lets Calligraphy apply its configured fonts to the views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
