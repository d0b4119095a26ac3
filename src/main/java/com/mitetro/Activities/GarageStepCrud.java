/*
 * Runs a five-page wizard that creates or edits a parking space on the server, one page each for
 * location, basic info, availability, amenities and photos. Swiping is turned off, so the page
 * changes only through the Next, Previous, Publish, home and close controls. Next checks the
 * current page, posts only the fields that page reports as changed, and moves on once the server
 * answers. The shared garage field holds the server's latest copy of the space; each successful
 * create or update replaces it, and each page change copies it into the page being opened. Every
 * request carries the same signed headers and bearer token, and a 401 reply logs the user out and
 * closes the wizard.
 */
package com.mitetro.Activities;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.MyFragmentPagerAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.DepthPageTransformer;
import com.mitetro.CustomClass.MyViewPager;
import com.mitetro.Fragments.GarageStepAmenities;
import com.mitetro.Fragments.GarageStepAvailability;
import com.mitetro.Fragments.GarageStepBasicInfo;
import com.mitetro.Fragments.GarageStepLocation;
import com.mitetro.Fragments.GarageStepPhotoGallery;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.viewpagerindicator.TitlePageIndicator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class GarageStepCrud extends AppCompatActivity {
    /**
     * Server copy of the space being edited. It stays null until a create or load succeeds, and
     * the create-or-update choice on the location page depends on it.
     */
    public GaragesDetails garage = null;
    /**
     * Id from the launching intent in edit mode. A non-empty value lets the reload button fetch
     * the space, and it is cleared once a load succeeds.
     */
    public  String garage_id = "";
    /**
     * Pager adapter that serves the five page fragments in the order they are added in onCreate.
     */
    MyFragmentPagerAdapter adapter;
    MyViewPager pager = null;
    /**
     * The five page fragments are created once with the activity and reused, so the pager index
     * alone picks which one is read or filled.
     */
    GarageStepLocation location = new GarageStepLocation();
    GarageStepBasicInfo basicInfo = new GarageStepBasicInfo();
    GarageStepAvailability availability = new GarageStepAvailability();
    GarageStepAmenities amenities = new GarageStepAmenities();
    GarageStepPhotoGallery photoGallery = new GarageStepPhotoGallery();
    TitlePageIndicator titleIndicator;
    Button btnPublish;
    Button prev, sgte;
    /**
     * Input method service lookup, fetched again by each call that hides the keyboard.
     */
    InputMethodManager imm;
    FragmentManager manager;
    /**
     * Modal spinner that cannot be cancelled, shown for the length of each web request and
     * dismissed by every success and failure callback.
     */
    MaterialDialog MaterialProgressbar;
    private AppPreferences appPreferences;
    /**
     * Action bar title text. It is set in onCreate and only drawn when the options menu is built,
     * so it must be chosen before that.
     */
    String Title;
    ImageView btnReload;
    LinearLayout error_container;
    LinearLayout main_container;
    /**
     * Copy of the garage carrying the current page's edits. A null value means the page has
     * nothing new to send, so the code just moves on or publishes.
     */
    private GaragesDetails garage_aux;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the views and listeners, builds the pager, and switches to edit mode when the
        // intent carries extras.
        Utils.log("GarageStepCrud.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garage_step_crud);
        appPreferences = new AppPreferences(this);
        Title = getString(R.string.garage_crud_title);
        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                // The id is cleared after a successful load, so after that the reload button only
                // hides the error panel.
                if (!garage_id.equals("")) {
                    invokeWS_loadGarage();
                }
            }
        });

        btnPublish = (Button) findViewById(R.id.btnPublish);
        btnPublish.setVisibility(View.GONE);
        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing needs an existing server record and a logged-in user. Without both
                // the tap does nothing.
                if(garage != null && appPreferences.isLogged()) {
                    // Cleared first so a copy left over from an earlier tap is not sent again.
                    garage_aux = null;
                    // Each page first saves its own pending edits together with status ENABLED and
                    // then closes on success. With no pending edits it posts the status alone
                    // through publish().
                    switch (pager.getCurrentItem()) {
                        case 0://location
                            // On the location page only the change flag tells whether coordinates
                            // must be sent.
                            if (location.getInfoChange()) {
                                updateGarageLocation(location.getLocation(), true,"ENABLED");
                            } else {
                                publish();
                            }
                            break;
                        case 1://basic Info
                            garage_aux = basicInfo.getBasicInfo(garage);
                            if (garage_aux != null) {
                                updateGarageBasicInfo(garage_aux, true,"ENABLED");
                            }else {
                                publish();
                            }
                            break;
                        case 2://availability
                            garage_aux = availability.getAvailabilityInfo(garage);
                            if (garage_aux != null) {
                                updateGarageAvailability(garage_aux, true,"ENABLED");
                            }else {
                                publish();
                            }
                            break;
                        case 3://amenities
                            // Amenities come back as a single string. Null or empty means nothing
                            // changed, so only the status is posted.
                            String extra_data = amenities.getAmenitiesInfo();
                            if (extra_data != null && !extra_data.equals("")) {
                                updateGarageAmenities(extra_data, true,"ENABLED");
                            }else {
                                publish();
                            }
                            break;
                        case 4://photo gallery
                            // The photo page has no fields to send from here, so publishing just
                            // posts the status.
                            publish();
                            break;
                    }
                }
            }
        });
        // One progress dialog is built here and reused by every request.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        pager = (MyViewPager) findViewById(R.id.pager);
        pager.setPageTransformer(true, new DepthPageTransformer());
        // Swiping is blocked so that no page can be skipped before the previous page's data is
        // validated and saved.
        pager.setPagingEnabled(false);
        // The add order below fixes the page indexes 0 to 4 that every switch in this class uses.
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(location);
        adapter.addFragment(basicInfo);
        adapter.addFragment(availability);
        adapter.addFragment(amenities);
        adapter.addFragment(photoGallery);
        pager.setAdapter(adapter);
        titleIndicator = (TitlePageIndicator) findViewById(R.id.indicator_checkout);
        titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        titleIndicator.setViewPager(pager);
        titleIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.log("titleIndicator.setOnClickListener");
            }
        });
        // Updates the navigation buttons whenever the page changes. The buttons are looked up just
        // below, which is fine because this listener only runs on later page changes.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both buttons are reset to visible, and the Next label and style are reset here,
                // so the branches below only apply their exceptions.
                prev.setVisibility(View.VISIBLE);
                sgte.setVisibility(View.VISIBLE);
                titleIndicator.setCurrentItem(position);
                sgte.setText(R.string.next);
                sgte.setTextAppearance(getApplicationContext(), R.style.TextAppearanceNext);
                // No Previous and no Publish on the first page: before the location step succeeds
                // in new-space mode there is no record to publish.
                if (position == 0) {
                    prev.setVisibility(View.INVISIBLE);
                    btnPublish.setVisibility(View.GONE);
                } else if (position == 1) {
                    btnPublish.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    btnPublish.setVisibility(View.VISIBLE);
                } else if (position == 3) {
                    btnPublish.setVisibility(View.VISIBLE);
                } else if (position == 4) {
                    btnPublish.setVisibility(View.VISIBLE);
                    sgte.setText(R.string.finish);
                    sgte.setTextAppearance(getApplicationContext(), R.style.TextAppearanceFinish);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        prev = (Button) findViewById(R.id.prev_button);
        sgte = (Button) findViewById(R.id.next_button);
        manager = getFragmentManager();
        manager = getFragmentManager();
        // Previous never saves. It only refills the earlier page from the stored garage.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrevPage();
            }
        });

        sgte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handles Next: validates the current page, sends its changes, and advances only
                // once the request succeeds; pages with no changes advance at once.
                garage_aux = null;
                // Hides the keyboard before a request or page change so it does not stay over the
                // next page.
                hideKeyboard();
                switch (pager.getCurrentItem()) {
                    case 0://location
                        // Creating or changing a space needs a login. Otherwise the login screen
                        // opens with request code 1, and onActivityResult repeats this branch on
                        // return.
                        if (appPreferences.isLogged()) {
                            if (location.getInfoChange()) {
                                // With a changed location, an existing record gets an update and a
                                // missing one gets created.
                                if (garage != null) {
                                    updateGarageLocation(location.getLocation(), false, "");
                                } else {
                                    createGarage(location.getLocation());
                                }
                            } else {
                                // An unchanged location still creates the record when none exists
                                // yet, because every later page needs a garage id.
                                if (garage != null) {
                                    setNextPage();
                                } else {
                                    createGarage(location.getLocation());
                                }
                            }
                        } else {
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            intent.putExtra("from", "garage_step");
                            startActivityForResult(intent, 1);
                        }
                        break;
                    case 1://basic Info
                        // Nothing happens when validation fails, so the page stays put for the
                        // user to fix its fields.
                        if (basicInfo.validateInfo()) {
                            garage_aux = basicInfo.getBasicInfo(garage);
                            if (garage_aux != null) {
                                updateGarageBasicInfo(garage_aux, false, "");
                            } else {
                                setNextPage();
                            }
                        }
                        break;
                    case 2://availability
                        if (availability.validateAvailability()) {
                            garage_aux = availability.getAvailabilityInfo(garage);
                            if (garage_aux != null) {
                                updateGarageAvailability(garage_aux, false, "");
                            } else {
                                setNextPage();
                            }
                        }
                        break;
                    case 3://amenities
                        // Amenities are not validated; any non-empty string is sent.
                        String extra_data = amenities.getAmenitiesInfo();
                        if (extra_data != null && !extra_data.equals("")) {
                            updateGarageAmenities(extra_data, false, "");
                        } else {
                            setNextPage();
                        }
                        break;
                    case 4://photo gallery
                        // The finish screen gets the space's id, address, coordinates, status and
                        // location names as strings, and this wizard then closes with an update
                        // result.
                        Intent intent = new Intent(GarageStepCrud.this, GarageStepsFinish.class);
                        intent.putExtra("garage_id", garage.getId());
                        intent.putExtra("address", garage.getAddress());
                        intent.putExtra("latitude", String.valueOf(garage.getLatitude()));
                        intent.putExtra("longitude", String.valueOf(garage.getLongitude()));
                        intent.putExtra("status", String.valueOf(garage.getStatus()));
                        intent.putExtra("country", String.valueOf(garage.getCountry()));
                        intent.putExtra("state", String.valueOf(garage.getState()));
                        intent.putExtra("city", String.valueOf(garage.getCity()));
                        startActivity(intent);
                        close(true);
                        break;
                }
                // Keeps the title strip in step with the pager after any page change above.
                titleIndicator.notifyDataSetChanged();
            }
        });
        // Logs touches and returns false so the pager still handles the event as usual.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.log("pager.setOnTouchListener");
                return false;
            }
        });


        // Any extras at all mean edit mode: the title changes and navigation stays disabled until
        // a load succeeds and enables it again.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            garage_id = data.getString("garage_id", "");
            Title = getString(R.string.edit_space_text);
            setButtonEnable(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Both OK and CANCELED are handled the same way, so the login state is checked
                // rather than the result code.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    if (appPreferences.isLogged()) {
                        // The pending location step is only resumed if the pager is still on the
                        // first page.
                        if (pager.getCurrentItem() == 0) {
                            if (location.getInfoChange()) {
                                if (garage != null) {
                                    updateGarageLocation(location.getLocation(), false,"");
                                } else {
                                    createGarage(location.getLocation());
                                }
                            } else {
                                if (garage != null) {
                                    setNextPage();
                                } else {
                                    createGarage(location.getLocation());
                                }
                            }
                        }
                    }
                }
                break;

        }
    }

    /**
     * Enables or disables Next and Previous together. Edit mode uses this to block navigation
     * until a garage has loaded.
     */
    public void setButtonEnable(boolean status){
        sgte.setEnabled(status);
        prev.setEnabled(status);
    }

    /**
     * Hides the soft keyboard by the window token of the Next button, which belongs to this
     * activity's window.
     */
    public void hideKeyboard() {
        imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sgte.getWindowToken(), 0);
    }

    /**
     * Gives the page fragments the activity's current server copy of the space.
     */
    public GaragesDetails getGarage() {
        return garage;
    }

    /**
     * Replaces the shared garage and logs its id, so the argument must not be null.
     */
    public void setGarage(GaragesDetails garage) {
        Utils.log("ID GARAGE: " + garage.getId());
        this.garage = garage;
    }

    /**
     * Builds the create request: coordinates as decimal strings plus an optional trimmed promo
     * code. The field location here hides the location fragment, so the fragment is reached
     * through this.location.
     */
    public void createGarage(LatLng location) {
        RequestParams params = new RequestParams();
        // The seller code is only sent when the trimmed text is not empty, so blank input adds no
        // parameter.
        if (!this.location.getPromoCode().trim().isEmpty()) {
            params.put("seller_code", this.location.getPromoCode().trim());
        }
        params.put("latitude", String.valueOf(location.latitude));
        params.put("longitude", String.valueOf(location.longitude));
        invokeWS_InsertGarage(params);
    }

    /**
     * Sends new coordinates for the existing garage. The close flag decides whether a successful
     * reply closes the activity or moves to the next page.
     */
    public void updateGarageLocation(LatLng location, boolean close,String status) {
        Utils.log("updateGarageLocation");
        RequestParams params = new RequestParams();
        params.put("latitude", String.valueOf(location.latitude));
        params.put("longitude", String.valueOf(location.longitude));
        // Status is added only when non-empty. Next passes "" and Publish passes "ENABLED", so a
        // single method serves both.
        if(!status.equals("")) {
            params.put("status",status);
        }
        invokeWS_UpdateGarage(params, close);
    }

    /**
     * Sends the basic-info fields for the existing garage. The garage argument is the edited copy
     * from the page, not the field.
     */
    public void updateGarageBasicInfo(GaragesDetails garage,boolean close,String status) {
        Utils.log("updateGarageBasicInfo");
        // Joins the vehicle types with commas, for example {"car","moto"} gives "car,moto". The
        // flag adds a comma before every item except the first.
        StringBuilder vehicle_types = new StringBuilder();
        boolean foundOne = false;
        // An empty array leaves the builder empty, so the server gets an empty string.
        if(garage.getVehicle_types().length > 0) {
            for (int i = 0; i < garage.getVehicle_types().length; i++) {
                if (foundOne) {
                    vehicle_types.append(",");
                }
                vehicle_types.append(garage.getVehicle_types()[i]);
                foundOne = true;
            }
        }else {
            vehicle_types.append("");
        }
        RequestParams params = new RequestParams();
        params.put("address", String.valueOf(garage.getAddress()));
        params.put("zip", String.valueOf(garage.getZip()));
        params.put("description", String.valueOf(garage.getDescription()));
        // Prices are sent from the fee-less price getters, while the enabled flags below are
        // worked out from the other price getters.
        params.put("price_wofee_hourly", String.valueOf(garage.getPrice_wofee_hourly()));
        params.put("price_wofee_daily", String.valueOf(garage.getPrice_wofee_daily()));
        params.put("price_wofee_monthly", String.valueOf(garage.getPrice_wofee_monthly()));
        params.put("currency", garage.getCurrency());
        params.put("type", garage.getType());
        params.put("numspaces", garage.getNumspaces());
        params.put("vehicle_types", vehicle_types.toString());

        // Each rate type is flagged on only when its price parses to a number above zero. For
        // example "2.50" gives "1", "0" gives "0", and "" or null throw, are caught, and also give
        // "0".
        try {
            if (Double.parseDouble(garage.getPrice()) > 0) {
                params.put("enabled_hourly", "1");
            }else {
                params.put("enabled_hourly", "0");
            }
        }catch (Exception ex) {
            params.put("enabled_hourly", "0");
        }

        try {
            if (Double.parseDouble(garage.getPrice_daily()) > 0) {
                params.put("enabled_daily", "1");
            }else {
                params.put("enabled_daily", "0");
            }
        }catch (Exception ex) {
            params.put("enabled_daily", "0");
        }

        try {
            if (Double.parseDouble(garage.getPrice_monthly()) > 0) {
                params.put("enabled_monthly", "1");
            }else {
                params.put("enabled_monthly", "0");
            }
        }catch (Exception ex) {
            params.put("enabled_monthly", "0");
        }

        // Same status rule as in updateGarageLocation: only a non-empty status is sent.
        if(!status.equals("")) {
            params.put("status",status);
        }
        invokeWS_UpdateGarage(params, close);
    }

    /**
     * Sends the minimum and maximum reservation values as strings. Validation is done by the
     * caller before this runs.
     */
    public void updateGarageAvailability(GaragesDetails garage,boolean close,String status) {
        Utils.log("updateGarageAvailability");
        RequestParams params = new RequestParams();
        params.put("min_reserv", String.valueOf(garage.getMin_reserv()));
        params.put("max_reserv", String.valueOf(garage.getMax_reserv()));
        if(!status.equals("")) {
            params.put("status", status);
        }
        invokeWS_UpdateGarage(params, close);
    }

    /**
     * Sends the amenities string unchanged as one parameter, plus the status when one is given.
     */
    public void updateGarageAmenities(String extra_data,boolean close,String status) {
        Utils.log("updateGarageAmenities");
        RequestParams params = new RequestParams();
        params.put("extra_data",extra_data);
        if(!status.equals("")) {
            params.put("status", status);
        }
        invokeWS_UpdateGarage(params, close);
    }

    /**
     * Only the location page keeps a change flag, so other pages ignore this. The create failure
     * handlers clear the flag, and a failed create is still retried because garage stays null. The
     * update failure handlers keep it set, so the next Next press sends the update again.
     */
    public void setChangeInfo(boolean status){
        switch (pager.getCurrentItem()) {
            case 0://location
                location.isInfoChange = status;
                break;
        }
    }

    /**
     * Builds the menu and then draws the action bar, so the custom title uses whatever Title holds
     * at that point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.garage_step_crud, menu);
        restoreActionBar();
        return true;
    }

    /**
     * Home goes back one page, or leaves on the first page. Close offers to save pending edits
     * before finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Same rule as the system back button: leave from page 0, otherwise step back without
        // saving.
        if (id ==  android.R.id.home) {
            if (pager.getCurrentItem() == 0) {
                onBackPressed();
            } else {
                setPrevPage();
            }
            return true;
        }
        // Close asks to save only when the current page has unsent edits. Yes saves with close
        // set, so the activity finishes only after a successful reply; No finishes without saving.
        if (id == R.id.action_close) {
            garage_aux = null;
            switch (pager.getCurrentItem()) {
                case 0://location
                    if(appPreferences.isLogged()) {
                        // A changed location with no server record closes without creating one,
                        // because the create step is not offered from here.
                        if (location.getInfoChange()) {
                            if (garage != null) {
                                new MaterialDialog.Builder(this)
                                        .title(getString(R.string.close))
                                        .iconRes(R.drawable.ic_info)
                                        .content(getString(R.string.close_step_crud_msg))
                                        .positiveText(getString(R.string.yes))
                                        .negativeText(getString(R.string.no))
                                        .dividerColorRes(R.color.fleck_text_active)
                                        .positiveColorRes(R.color.fleck_text_inactive)
                                        .negativeColorRes(R.color.fleck_text_active)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                // Saves without touching status. On success the
                                                // update callback closes with an update result.
                                                updateGarageLocation(location.getLocation(),true,"");
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                dialog.dismiss();
                                                close(false);
                                            }
                                        })
                                        .show();
                            } else {
                                close(false);
                            }
                        } else {
                            close(false);
                        }
                    }else {
                        close(false);
                    }
                break;
                case 1://basic Info
                    // The edited copy is taken when the menu item is pressed; the dialog's Yes
                    // sends that copy, not a fresh read of the fields.
                    garage_aux = basicInfo.getBasicInfo(garage);
                    if (garage_aux != null) {
                        new MaterialDialog.Builder(this)
                                .title(getString(R.string.close))
                                .iconRes(R.drawable.ic_info)
                                .content(getString(R.string.close_step_crud_msg))
                                .positiveText(getString(R.string.yes))
                                .negativeText(getString(R.string.no))
                                .dividerColorRes(R.color.fleck_text_active)
                                .positiveColorRes(R.color.fleck_text_inactive)
                                .negativeColorRes(R.color.fleck_text_active)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // The save and dismiss happen only when the page's fields
                                        // pass validation.
                                        if(basicInfo.validateInfo()) {
                                            updateGarageBasicInfo(garage_aux, true, "");
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        close(false);
                                    }
                                })
                                .show();
                    } else {
                        close(false);
                    }
                    break;
                case 2://availability
                    garage_aux = availability.getAvailabilityInfo(garage);
                    if (garage_aux != null) {
                        new MaterialDialog.Builder(this)
                                .title(getString(R.string.close))
                                .iconRes(R.drawable.ic_info)
                                .content(getString(R.string.close_step_crud_msg))
                                .positiveText(getString(R.string.yes))
                                .negativeText(getString(R.string.no))
                                .dividerColorRes(R.color.fleck_text_active)
                                .positiveColorRes(R.color.fleck_text_inactive)
                                .negativeColorRes(R.color.fleck_text_active)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // Same as basic info: the save and dismiss only happen
                                        // after availability validation passes.
                                        if(availability.validateAvailability()) {
                                            updateGarageAvailability(garage_aux, true, "");
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        close(false);
                                    }
                                })
                                .show();
                    } else {
                        close(false);
                    }
                    break;
                case 3://amenities
                    // The string is read once here and captured by the dialog's callback below.
                    String extra_data = amenities.getAmenitiesInfo();
                    if (extra_data != null && !extra_data.equals("")) {
                        new MaterialDialog.Builder(this)
                                .title(getString(R.string.close))
                                .iconRes(R.drawable.ic_info)
                                .content(getString(R.string.close_step_crud_msg))
                                .positiveText(getString(R.string.yes))
                                .negativeText(getString(R.string.no))
                                .dividerColorRes(R.color.fleck_text_active)
                                .positiveColorRes(R.color.fleck_text_inactive)
                                .negativeColorRes(R.color.fleck_text_active)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        updateGarageAmenities(extra_data, true, "");
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        close(false);
                                    }
                                })
                                .show();
                    } else {
                        close(false);
                    }
                    break;
                // The photo page keeps no pending edits here, so close finishes right away.
                case 4:
                    close(false);
                    break;

            }
        }

        // Home and close are already handled above, but the call still falls through to the parent
        // for the default result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the current garage as ENABLED with a status-only request. It needs a non-null garage,
     * which the Publish listener checks before calling.
     */
    private void publish() {
        RequestParams params = new RequestParams();
        params.put("status","ENABLED");
        invokeWS_UpdateGarageStatus(params,garage.getId());
    }

    /**
     * Sets the back-arrow drawable as home indicator, icon and logo, then puts in the centered
     * custom title.
     */
    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Replaces the default title with an inflated view laid out to wrap its width, fill the bar's
     * height and sit centered, using a font loaded from assets.
     */
    public void ActionBarCenterTitle(ActionBar actionBar){
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // A missing font asset or layout view throws here and is caught below, which leaves
            // the default title in place.
            Typeface face= Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(Title);
        } catch (Exception ex) {
            Utils.log(""+ex.toString());
        }

    }

    @Override
    public void onBackPressed() {
        // Leaving from the first page returns RESULT_OK with an empty intent, so the caller gets
        // no "status" extra. Other pages step back instead of leaving.
        if (pager.getCurrentItem() == 0) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            super.onBackPressed();
        } else {
            setPrevPage();
        }
    }


    //region WS
    public void invokeWS_InsertGarage(RequestParams params){
        // Creates the space with a POST to /garages. On success it stores the new record and moves
        // to basic info.
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp is used for both the timestamp header and the hash header, so the two
        // always match.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",timeStampHeader);
        // The hash header is the MD5 of the timestamp followed by a fixed suffix, so it changes
        // with every request.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "API_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them, and a 60000 ms socket timeout set on the next
        // line.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The bearer token comes from preferences. An empty token still sends the header, and the
        // server then answers 401.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base)+"/garages", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObj) {
                try {
                    // Navigation is enabled again here as well as after a load, since a successful
                    // create gives a record to move on from.
                    setButtonEnable(true);
                    MaterialProgressbar.dismiss();
                    final Gson gson = new GsonBuilder().create();
                    // The server message is shown as a toast when present. A reply that does not
                    // parse into the generic response is skipped silently so the record is still
                    // processed.
                    try
                    {
                        generic_response r = gson.fromJson(responseObj.toString(),generic_response.class);
                        Toast.makeText(getApplicationContext(),r.get_message(), Toast.LENGTH_LONG).show();
                    }catch (Exception ex){

                    }
                    Utils.log("response: " + responseObj);
                    // The nested restrictions object is swapped for its JSON text, so Gson reads
                    // it into GaragesDetails as a string and not as an object.
                    String restrictions = responseObj.getJSONObject("_data").getJSONObject("restrictions").toString();
                    responseObj.getJSONObject("_data").remove("restrictions");
                    responseObj.getJSONObject("_data").put("restrictions", restrictions);
                    // The owner object is removed before parsing, so it never reaches the stored
                    // garage.
                    responseObj.getJSONObject("_data").remove("owner");
                    // The new record replaces the shared garage, and setNextPage hands it to the
                    // basic-info page.
                    garage = gson.fromJson(responseObj.getJSONObject("_data").toString(),GaragesDetails.class);
                    // Analytics properties come from the new record. Any put that throws is logged
                    // and the event is still sent with whatever was added.
                    JSONObject props = new JSONObject();
                    try {
                        if (garage != null) {
                            props.put("Space Id",garage.getId());
                            props.put("Space Address",garage.getAddress());
                            props.put("Space City",garage.getCity());
                            props.put("Space State",garage.getState());
                            props.put("Space Country",garage.getCountry());
                            props.put("Space Type",garage.getType());
                            props.put("Price hourly",garage.getPrice());
                            props.put("Price diary",garage.getPrice_daily());
                            props.put("Price monthly",garage.getPrice_monthly());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ((ApplicationFleck) getApplication()).sendMixPanelJsonEvent("Add a Space", props);
                    Utils.sendAnalyticsEvent(getApplication(), "Space", "Add a Space", "", "");
                    // Runs only when every step above succeeded. Any exception dismisses the
                    // spinner and leaves the wizard on the location page.
                    setNextPage();
                } catch (Exception ex){
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                // Clears the location change flag, but garage is still null, so the next Next tap
                // tries to create again.
                setChangeInfo(false);
                try

                {
                    final Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(),generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , GarageStepCrud.this);
                }
                catch (Exception ex)
                {
                    Utils.log("Error: " + ex.toString());
                }
                // A 401 means the token is no longer accepted: the user is logged out and the
                // wizard closes without a result.
                if(statusCode == 401){

                    appPreferences.logout();
                    close(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                setChangeInfo(false);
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
                        , GarageStepCrud.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                setChangeInfo(false);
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
                        , GarageStepCrud.this);
            }
        });
    }

    /**
     * Posts changed fields to /garages/{id} using the current garage's id, so it needs a non-null
     * garage. The close flag picks between closing and moving to the next page on success.
     */
    public void invokeWS_UpdateGarage(RequestParams params,boolean close){
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "API_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        Utils.log("URL: "+getString(R.string.ws_url_base)+"/garages/"+garage.getId());
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        // The id is read from the garage when the request is built, so a garage replaced later
        // does not change this request's target.
        client.post(getString(R.string.ws_url_base) + "/garages/" + garage.getId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObj) {
                try {
                    MaterialProgressbar.dismiss();
                    final Gson gson = new GsonBuilder().create();
                    try {
                        generic_response r = gson.fromJson(responseObj.toString(), generic_response.class);
                        Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {

                    }
                    Utils.log("response: " + responseObj);
                    String restrictions = responseObj.getJSONObject("_data").getJSONObject("restrictions").toString();
                    responseObj.getJSONObject("_data").remove("restrictions");
                    responseObj.getJSONObject("_data").put("restrictions", restrictions);
                    responseObj.getJSONObject("_data").remove("owner");
                    // The server's reply becomes the new shared garage, so the next page is filled
                    // from the saved values and not from the local edits.
                    garage = gson.fromJson(responseObj.getJSONObject("_data").toString(), GaragesDetails.class);
                    // Publish and the close dialog pass true and end the wizard with an update
                    // result. Next passes false and advances.
                    if (close) {
                        close(true);
                    } else {
                        setNextPage();
                    }
                } catch (Exception ex) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + ex.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                // The change flag is set back on, so the next Next tap on the location page sends
                // the update again.
                setChangeInfo(true);
                try

                {
                    final Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(),generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , GarageStepCrud.this);
                }
                catch (Exception ex)
                {
                    Utils.log("Error: " + ex.toString());
                }
                // Same 401 handling as the create call: log out and close without a result.
                if (statusCode == 401) {
                    appPreferences.logout();
                    close(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                // The generic-error branches also set the change flag again, so a network failure
                // can be retried the same way.
                setChangeInfo(true);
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
                        , GarageStepCrud.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                setChangeInfo(true);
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
                        , GarageStepCrud.this);
            }
        });
    }

    /**
     * Posts a status-only change to the given id, which hides the field of the same name. A
     * success dialog is shown only when the reply's status is ENABLED.
     */
    public void invokeWS_UpdateGarageStatus(RequestParams params,final String garage_id){
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "API_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        // The target comes from the parameter, not from the garage_id field, which may already be
        // cleared after a load.
        client.post(getString(R.string.ws_url_base)+"/garages/"+garage_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObj) {
                // The spinner is dismissed before parsing, so a parse error below does not leave
                // it on screen.
                MaterialProgressbar.dismiss();
                try {
                    final Gson gson = new GsonBuilder().create();
                    try
                    {
                        generic_response r = gson.fromJson(responseObj.toString(),generic_response.class);
                        Toast.makeText(getApplicationContext(),r.get_message(), Toast.LENGTH_LONG).show();
                    }catch (Exception ex){

                    }
                    Utils.log("response: " + responseObj);
                    String restrictions = responseObj.getJSONObject("_data").getJSONObject("restrictions").toString();
                    responseObj.getJSONObject("_data").remove("restrictions");
                    responseObj.getJSONObject("_data").put("restrictions",restrictions);
                    responseObj.getJSONObject("_data").remove("owner");
                    // The reply is parsed into a local copy only. The shared garage is not changed
                    // by publishing.
                    GaragesDetails _garage= gson.fromJson(responseObj.getJSONObject("_data").toString(),GaragesDetails.class);
                    Utils.log("Garage Status: "+_garage.getStatus());
                    JSONObject props = new JSONObject();
                    try {
                        props.put("Space Id",_garage.getId());
                        props.put("Space Address",_garage.getAddress());
                        props.put("Space City",_garage.getCity());
                        props.put("Space State",_garage.getState());
                        props.put("Space Country",_garage.getCountry());
                        props.put("Space Type", _garage.getType());
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The publish event and the success dialog need the server to report ENABLED;
                    // any other status only shows the toast. A missing status throws and is caught
                    // below.
                    if (_garage.getStatus().equals("ENABLED")) {
                        ((ApplicationFleck) getApplication()).sendMixPanelJsonEvent("Publish a Space", props);
                        Utils.sendAnalyticsEvent(getApplication(), "Space", "Publish a Space", "", "");
                        showSuccessPublishDialog();
                    }
                } catch (Exception ex){
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + ex.getMessage());
                }
            }

            // Unlike the update calls, the status failures leave the change flag alone, since no
            // page data is involved.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try

                {
                    final Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(),generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , GarageStepCrud.this);
                }
                catch (Exception ex)
                {
                    Utils.log("Error: " + ex.toString());
                }
                if(statusCode == 401){

                    appPreferences.logout();
                    close(false);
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
                        , GarageStepCrud.this);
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
                        , GarageStepCrud.this);
            }
        });
    }

    /**
     * Fetches the space named by garage_id with a GET and no parameters. On success it fills the
     * location page and then advances by itself.
     */
    public void invokeWS_loadGarage() {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "API_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        Utils.log(getString(R.string.ws_url_base) + "/garages/" + garage_id);
        client.get(getString(R.string.ws_url_base) + "/garages/" + garage_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObj) {
                try {
                    // Turns navigation back on after the edit-mode lock set in onCreate.
                    setButtonEnable(true);
                    MaterialProgressbar.dismiss();
                    final Gson gson = new GsonBuilder().create();
                    // Restrictions are converted to text as in the other replies. The owner field
                    // is kept here and passed to Gson.
                    String restrictions = responseObj.getJSONObject("_data").getJSONObject("restrictions").toString();
                    responseObj.getJSONObject("_data").remove("restrictions");
                    responseObj.getJSONObject("_data").put("restrictions", restrictions);
                    garage = gson.fromJson(responseObj.getJSONObject("_data").toString(), GaragesDetails.class);
                    // Shows the main content, which the reload path relies on after hiding the
                    // error panel.
                    main_container.setVisibility(View.VISIBLE);
                    // Clearing the id stops the reload button from fetching again once a garage is
                    // in hand.
                    garage_id = "";
                    location.setLocationInfo(garage);
                    location.hidePromoCode();
                    // The loaded location is not marked as changed, so the automatic Next below
                    // goes straight to the next page without sending anything.
                    location.isInfoChange = false;
                    // After 500 ms Next is clicked in code. With a garage and no location change,
                    // that only calls setNextPage and opens basic info filled from the loaded
                    // record.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sgte.callOnClick();
                        }
                    }, 500);
                } catch (Exception ex) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error invokeWS_loadGarage");
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try

                {
                    final Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , GarageStepCrud.this);
                } catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }
                if (statusCode == 401) {
                    appPreferences.logout();
                    close(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
            }
        });
    }

    //endregion

    public void setNextPage() {
        // Moves forward one page, first filling the target page from the shared garage so it shows
        // the server's latest values. Each case sets both the pager and the title strip.
        switch (pager.getCurrentItem()) {
            case 0://location
                basicInfo.setBasicInfo(garage);
                pager.setCurrentItem(1);
                titleIndicator.setCurrentItem(1);
                break;
            case 1://basic Info
                availability.setAvailabilityInfo(garage);
                pager.setCurrentItem(2);
                titleIndicator.setCurrentItem(2);
                break;
            case 2://availability
                amenities.setAmenitiesInfo(garage);
                pager.setCurrentItem(3);
                titleIndicator.setCurrentItem(3);
                break;
            case 3://amenities
                photoGallery.setPhotoGalleryInfo(garage);
                pager.setCurrentItem(4);
                titleIndicator.setCurrentItem(4);
                break;
            // The last page has no page after it, so nothing happens here; Next on that page opens
            // the finish screen instead.
            case 4://photo gallery
                break;
        }
    }

    /**
     * Moves back one page without saving, hiding the keyboard and filling the earlier page from
     * the shared garage. Unsent edits on the page being left are not kept in garage.
     */
    public void setPrevPage() {
        imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sgte.getWindowToken(), 0);
        // Page 0 has no case, so on the first page this method does nothing.
        switch (pager.getCurrentItem()) {
            case 1://basic Info
                location.setLocationInfo(garage);
                pager.setCurrentItem(0);
                titleIndicator.setCurrentItem(0);
                break;
            case 2://availability
                basicInfo.setBasicInfo(garage);
                pager.setCurrentItem(1);
                titleIndicator.setCurrentItem(1);
                break;
            case 3://amenities
                availability.setAvailabilityInfo(garage);
                pager.setCurrentItem(2);
                titleIndicator.setCurrentItem(2);
                break;
            case 4://photo gallery
                amenities.setAmenitiesInfo(garage);
                pager.setCurrentItem(3);
                titleIndicator.setCurrentItem(3);
                break;
        }
    }

    /**
     * Finishes the activity. True returns RESULT_OK with status "update" so the caller can tell
     * the space changed. False leaves the result as it was: unset, or as set by onBackPressed.
     */
    public void close(boolean status) {
        if (status) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("status", "update");
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Tells the user the space is published. Its only button closes with an update result.
     */
    public void showSuccessPublishDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.publish_success_message)
                .setTitle(R.string.publish_success_title);
        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                close(true);
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog cannot be cancelled, so OK is the only way out and the update result is
        // always returned.
        dialog.setCancelable(false);
        dialog.show();
    }
}
