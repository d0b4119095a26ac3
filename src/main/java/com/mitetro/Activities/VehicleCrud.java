/*
 * Lets a signed-in user create a vehicle, or edit an existing one, through a remote web service.
 * onCreate wires the form and the type spinner. If the launch intent carries extras, onCreate
 * reads vehicle_id, switches the title and lets invokeWS_loadVehicle fill the form; otherwise the
 * empty form is shown at once. The photo button starts a gallery pick, and onActivityResult keeps
 * the chosen image's URI in imgVehicleUrl. The save button packs the form fields and scaled copies
 * of that image into RequestParams, then sends them to invokeWS_InsertVehicle or
 * invokeWS_UpdateVehicle depending on whether vehicle_id is empty. Each request builds its own
 * client with the same signed headers and bearer token and shares one progress dialog; insert and
 * update report a status extra to the caller through setResult.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Cars;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Componente que permite a los usuarios añadir y editar vehículos en su plataforma
 */
public class VehicleCrud extends AppCompatActivity {
    /*--------------------
        GLOBAL VARIABLES
    ----------------------*/
    MaterialDialog MaterialProgressbar;
    /**
     * Text for the custom action-bar title. It starts as the add title and is swapped to the edit
     * title when extras arrive. ActionBarCenterTitle only reads it when the options menu is built,
     * so any change must happen before that point.
     */
    private String Title;
    /**
     * An empty string selects insert mode; a non-empty value is appended to the /vehicles/ URL for
     * both load and update. The reload button also checks it, so in add mode a tap on reload
     * refetches nothing.
     */
    private String vehicle_id = "";
    private FloatLabel etPlate;
    private Spinner spType;
    private FloatLabel etNotes;
    private ImageView imgVehicle;
    /**
     * String form of the content URI picked in the gallery; empty means no photo was picked on
     * this screen, so save sends no image parts. An image shown by invokeWS_loadVehicle is never
     * stored here, so it is not sent again on update.
     */
    private String imgVehicleUrl = "";
    private Button btnAddPhoto;
    private Button btnSave;
    /**
     * The form is kept hidden in edit mode until the vehicle data has been applied, so the user
     * never edits half-filled fields.
     */
    ScrollView main_container;
    /**
     * Panel shown by the load failure paths and the load parse error; the reload button hides it
     * again.
     */
    LinearLayout error_container;
    ImageView btnReload;
    /**
     * Supplies the bearer TOKEN for every request and performs logout when a JSON error response
     * carries status 401.
     */
    private AppPreferences appPreferences;
	/*------------------------
        TYPES OF VEHICLES
    --------------------------*/
    String[] vehicle_types;
    /**
     * Built from vehicle_types, so spinner positions equal array indices; getValuePos depends on
     * this to map a server type string back to a selection.
     */
    ArrayAdapter<String> spinnerArrayAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("VehicleCrud.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_crud);

        // Must exist before invokeWS_loadVehicle runs further down in onCreate, because every
        // request reads the TOKEN from it.
        appPreferences = new AppPreferences(this);

        Title = getString(R.string.add_vehicle_title);

        main_container = (ScrollView) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Retry hook for the load path only: it hides the error panel and refetches only when an
        // id is present. In add mode the tap just hides the panel.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                if (!vehicle_id.equals(""))
                    invokeWS_loadVehicle();
            }
        });

        // One non-cancelable, indeterminate dialog shared by all three requests. It blocks input
        // while a call is in flight, and every success and failure handler dismisses it.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        //--------------------
        //LOAD VIEW ELEMENTS
        //--------------------
        imgVehicle = (ImageView) findViewById(R.id.imgVehicle);
        etPlate = (FloatLabel) findViewById(R.id.etPlate);
        etNotes = (FloatLabel) findViewById(R.id.etNotes);

        //---------------------
        //LOAD TYPES OF CARS
        //---------------------
        spType = (Spinner) findViewById(R.id.spType);
        // The same string array feeds the spinner and getValuePos. The selected label text is what
        // save sends as the type field, so server values must match these labels exactly to be
        // reselected on edit.
        vehicle_types = getResources().getStringArray(R.array.vehicle_types);

        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vehicle_types);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(spinnerArrayAdapter);

        //-------------
        //LOAD DATA?
        //-------------
        Bundle extras = getIntent().getExtras();
        // Any extras at all switch the screen to edit mode. Here main_container stays hidden and
        // is only revealed by the load success handler. If the vehicle_id key is missing, the id
        // falls back to an empty string while the title still says edit.
        if (extras != null) {
            vehicle_id = extras.getString("vehicle_id", "");
            Title = getString(R.string.edit_vehicle_title);
            invokeWS_loadVehicle();
        } else {
            //Show main container
            main_container.setVisibility(View.VISIBLE);
        }

        //-------------
        //BTN SAVE
        //-------------
        btnSave = (Button) findViewById(R.id.btnSave);
        // Builds the request from the current widget state each time it is tapped, so edits made
        // after loading are what get sent.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // The spinner's visible label is sent as is, not its position; for example,
                // selecting the third entry sends vehicle_types[2].
                params.put("type", spType.getSelectedItem().toString());
                params.put("plate", etPlate.getEditText().getText().toString());
                params.put("notes", etNotes.getEditText().getText().toString());

                // Images are only attached when a photo was picked on this screen; otherwise only
                // type, plate and notes are sent.
                if (!imgVehicleUrl.equals("")) {
                    try {

                        // The same picked image is scaled to three sizes: 800x600, 320x240 and
                        // 160x120. All three are built before any is added, so an exception in any
                        // one stops the save and shows an error to the user. A null result just
                        // drops that one size.
                        File file_large = Utils.getImageFileFromUri(getApplicationContext(), Uri.parse(imgVehicleUrl), 800, 600);
                        File file_mid = Utils.getImageFileFromUri(getApplicationContext(), Uri.parse(imgVehicleUrl), 320, 240);
                        File file_small = Utils.getImageFileFromUri(getApplicationContext(), Uri.parse(imgVehicleUrl), 160, 120);
                        // Each size goes under its own part name (large, mid, small).
                        // RequestParams carrying File values are sent as a multipart body.
                        if (file_large != null)
                            params.put("img-0-large", file_large);
                        if (file_mid != null)
                            params.put("img-0-mid", file_mid);
                        if (file_small != null)
                            params.put("img-0-small", file_small);
                    } catch (Exception e) {
                        Utils.log("Error1: " + e.toString());
                        // The error stays on screen until the user taps the action, because the
                        // duration is indefinite.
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
                                }), VehicleCrud.this);
                        // Leaving here means no request is sent, the progress dialog is never
                        // shown, and the form keeps its contents so the user can retry.
                        return;
                    }
                }

                //IF vehicle_id EXISTS, UPDATE ELSE INSERT
                if (!vehicle_id.equals("")) {
                    // Screen names are sent on the tap, before the request result is known; the
                    // insert path also logs an event only after success.
                    Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/EditVehicle");
                    invokeWS_UpdateVehicle(params);
                    Utils.log("UPDATE VEHICLE! --> id: " + vehicle_id);
                } else {
                    Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/AddVehicle");
                    invokeWS_InsertVehicle(params);
                    Utils.log("INSERT GARAGE!");
                }

            }
        });

        //-------------
        //BTN PHOTO
        //-------------
        btnAddPhoto = (Button) findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open intent
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The request code 7 must match the case in onActivityResult, or the picked image
                // would be ignored.
                startActivityForResult(i, 7);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 7 is handled; any other code passes through untouched after the super
        // call.
        switch (requestCode) {
            case 7: {
                //Si se esta pasando desde la seleccion de foto del album
                if (resultCode == RESULT_OK) {
                    // A cancelled pick gives a result other than RESULT_OK, and a null intent is
                    // skipped. In both cases the earlier imgVehicleUrl and preview stay as they
                    // were.
                    if (data != null) {
                        //Luego, coloco la nueva imagen como imagen del vehículo
                        Picasso.with(getApplicationContext())
                                .load(data.getData())
                                .placeholder(R.drawable.ic_placeholder_car).into(imgVehicle);
                        // The URI is kept as a string and parsed again in the save handler for
                        // each of the three scaled copies.
                        imgVehicleUrl = data.getData().toString();
                    }
                }
            }
            break;
        }
    }

    public void invokeWS_loadVehicle() {
        // Shown before the client is built, so the user is blocked for the whole load, including
        // all retries.
        MaterialProgressbar.show();
        //Instancio el cliente
        AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp value feeds both the X-wstimestamp header and the X-wskeyhash input, so
        // the hash and the header always describe the same instant.
        String timeStampHeader = Utils.getTimestamp().toString();

        //Creo las cabeceras antes de invocar al WS
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of the timestamp string with a fixed suffix appended.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them. The following setTimeout gives each attempt
        // 60 * 1000 = 60000 ms, so a dead server can keep the dialog up for several minutes.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        // If no token is stored, the header is just "bearer " with nothing after it, and the
        // server's answer decides what happens next.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        // GET /vehicles/{vehicle_id} with no query parameters; the handler methods run back on the
        // UI thread, so they touch views directly.
        client.get(getString(R.string.ws_url_base) + "/vehicles/" + vehicle_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    //_data
                    Utils.log("getJSONObject: " + response.getJSONObject("_data").toString());
                    MaterialProgressbar.dismiss();

                    Gson gson = new GsonBuilder().create();
                    // Gson maps the _data object onto Cars. Fields absent from the JSON remain at
                    // their Java defaults.
                    Cars g = gson.fromJson(response.getJSONObject("_data").toString(), Cars.class);
                    // A type not found in vehicle_types, or a null type, falls back to position 0
                    // through getValuePos.
                    spType.setSelection(getValuePos(g.getType()));
                    etPlate.getEditText().setText(g.getPlate());
                    etNotes.getEditText().setText(g.getNotes());
                    // Both a null array and an empty array skip the image, leaving the placeholder
                    // from the layout. Only the first image's mid-size URL is displayed.
                    if (g.getImages() != null)
                        if (g.getImages().length > 0) {
                            Picasso.with(getApplicationContext())
                                    .load(g.getImages()[0].getMid())
                                    .placeholder(R.drawable.ic_placeholder_car).into(imgVehicle);
                        }

                    //Show main container
                    main_container.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error body: its message is shown to the user. If errorResponse is null,
                // toString throws, the catch only logs, and no snackbar appears.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
                try {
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
                            }), VehicleCrud.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // Checked after the message attempt and whatever parsing did: a 401 clears the
                // session and closes the screen.
                if (statusCode == 401) {
                    //Logout
                    appPreferences.logout();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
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
                        }), VehicleCrud.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                error_container.setVisibility(View.VISIBLE);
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
                        }), VehicleCrud.this);
            }
        });
    }

    //------------------------
    //RETURN POS OF A VALUE
    //------------------------
    public int getValuePos(String val) {
        // Linear search where the first equal entry wins, with 0 as the fallback. For example,
        // with types {"A","B","C"}, "C" gives 2, while "D" or null gives 0, so the first type is
        // silently selected.
        int pos = 0;
        for (int i = 0; i < vehicle_types.length; i++) {
            if (vehicle_types[i].equals(val)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Creates a vehicle with a POST to /vehicles using the params built by the save handler. The
     * headers are set up the same way as in invokeWS_loadVehicle.
     */
    public void invokeWS_InsertVehicle(final RequestParams params) {
        MaterialProgressbar.show();
        //Instancio el cliente
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        //Creo las cabeceras antes de invocar al WS
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/vehicles", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Analytics event sent only on success, before the screen finishes.
                    Utils.sendAnalyticsEvent(getApplication(), "Vehicle", "VehicleAdded", "", "");
                    MaterialProgressbar.dismiss();

                    Intent returnIntent = new Intent();
                    // The "insert" status extra lets the caller tell a new vehicle from an edit
                    // under the same RESULT_OK.
                    returnIntent.putExtra("status", "insert");
                    setResult(RESULT_OK, returnIntent);
                    // finish runs after setResult, so the caller receives the result; reversing
                    // the two could lose it.
                    finish();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // None of the insert failure paths touch error_container, so the filled form stays
                // visible and save can simply be tapped again.
                MaterialProgressbar.dismiss();
                try {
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
                            }), VehicleCrud.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // The same 401 rule as the load path: logout, then finish without setting a
                // result.
                if (statusCode == 401) {
                    //Logout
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
                        }), VehicleCrud.this);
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
                        }), VehicleCrud.this);
            }
        });
    }

    /**
     * Updates the vehicle with a POST (not a PUT) to /vehicles/{vehicle_id}, with the same fields
     * and image parts as insert. This depends on vehicle_id being non-empty, which the save
     * handler guarantees.
     */
    public void invokeWS_UpdateVehicle(RequestParams params) {
        MaterialProgressbar.show();
        //Instancio el cliente
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();

        //Creo las cabeceras antes de invocar al WS
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/vehicles/" + vehicle_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();

                    Intent returnIntent = new Intent();
                    // Returns the "update" status with RESULT_OK. Unlike insert, no analytics
                    // event is sent here, only the screen name sent on the tap.
                    returnIntent.putExtra("status", "update");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // As with insert, failures leave the form visible and only show a snackbar, so the
                // user can correct it and save again.
                MaterialProgressbar.dismiss();
                try {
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
                            }), VehicleCrud.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                if (statusCode == 401) {
                    //Logout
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
                        }), VehicleCrud.this);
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
                        }), VehicleCrud.this);
            }
        });
    }

    //--------------------------------------------
    //ACTION BAR
    //--------------------------------------------
    public void restoreActionBar() {
        // Configures the support action bar, then hands over to ActionBarCenterTitle, which
        // replaces the plain title with a centered custom view.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Any exception, such as a missing font asset or layout view, is only logged. The action bar
     * then keeps whatever state it had reached before the failing step.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            //Load custom view for header
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            // WRAP_CONTENT width with CENTER gravity places the title in the middle of the bar
            // instead of next to the up arrow.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // The font is loaded from assets every time the menu is created; a missing file throws
            // and skips the rest of this method.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            //-------------------------------------
            //REMOVE ICON FOR TRANSPARENT ICON
            //-------------------------------------
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            //Put the title
            MyTitle.setText(Title);
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first, and then the action bar is rebuilt here rather than in
        // onCreate, once Title has its final value.
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel finishes without returning true, so it still passes through to the super call.
        // Home returns true right away.
        if (id == R.id.action_cancel) {
            finish();
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller sees a cancelled result, as with the
        // cancel and home items.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper must be applied in attachBaseContext so that custom fonts reach
        // views inflated from XML layouts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
