/*
 * Shows a grid of garage photos and lets the user add more, in one of two modes chosen by the
 * "garage_id" extra. With "-1", images arrive as strings in the "myImages" extra, picked images
 * are appended locally, and leaving hands the list back through save(). With any other non-empty
 * id, isEdit is set and the garage is fetched by invokeWS_loadGarage(); a picked image is resized
 * into three files and posted by invokeWS_UpdateGarage(), whose success reloads the garage. Both
 * modes share imageURLs, which ImageAdapter reads on every draw, so each change to the list is
 * followed by installing a fresh adapter.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.ImagesGarages;
import com.mitetro.Beans.generic_response;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GaragePhotoGallery extends AppCompatActivity {
    private GridView gridView;
    private ImageAdapter mageAdapter;
    /**
     * True only when a real garage id was given; it decides upload versus local append in
     * onActivityResult, which menu is inflated and whether back returns a result.
     */
    private Boolean isEdit = false;
    /**
     * Stays "" until read from the extras; "-1" means there is no server garage, and any other
     * value is put into the request path.
     */
    private String garage_id = "";
    private Button btnAddPhoto;
    private String myVersion = Build.VERSION.RELEASE;
    private int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Supplies the bearer token for both requests and the logout performed on a 401 response.
     */
    private AppPreferences appPreferences;

    /**
     * One non-cancelable indeterminate dialog shared by both web calls; each success and failure
     * callback dismisses it.
     */
    MaterialDialog MaterialProgressbar;
    RelativeLayout main_container;
    /**
     * Shown only when a loaded garage response cannot be parsed; the reload button hides it again.
     */
    LinearLayout error_container;
    ImageView btnReload;

    /**
     * Backing list for the grid; each entry carries small, mid and large strings, and in local
     * mode all three hold the same URI string.
     */
    List<ImagesGarages> imageURLs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("GaragePhotoGallery.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garage_photo_gallery);

        appPreferences = new AppPreferences(this);

        main_container = (RelativeLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the id decision made in onCreate: an empty id closes the screen, "-1"
                // only hides the panel, and any other id fetches the garage again.
                error_container.setVisibility(View.GONE);
                if (garage_id.equals("")) {
                    finish();
                } else if (!garage_id.equals("-1")) {
                    isEdit = true;
                    invokeWS_loadGarage();
                }
            }
        });
        // Built once so both requests show and dismiss the same dialog; being non-cancelable, the
        // user cannot close it while a request is pending.
        MaterialProgressbar = new MaterialDialog.Builder(GaragePhotoGallery.this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        Bundle extras = getIntent().getExtras();
        // Read whether or not the extras exist; it is used below only in local mode.
        String[] aux = getIntent().getStringArrayExtra("myImages");

        // With no extras at all, garage_id stays "" and isEdit false, so the screen stays open
        // with no adapter on the grid.
        if (extras != null) {
            garage_id = extras.getString("garage_id", "");
            if (garage_id.equals("")) {
                finish();
            } else if (!garage_id.equals("-1")) {
                isEdit = true;
                // gridView is only looked up further down; the handler that uses it runs when the
                // response arrives, since the request is sent asynchronously.
                invokeWS_loadGarage();
            }
        }

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opens the tapped image full size using its large URL; onActivityResult acts only
                // on request code 7, so whatever this screen returns is not processed here.
                Intent i = new Intent(getApplicationContext(), FullScreenImage.class);
                i.putExtra("url", imageURLs.get(position).getLarge());
                i.putExtra("edit", "ok");
                startActivityForResult(i, 6);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true marks the long press as handled, so nothing more follows it.
                return true;
            }
        });

        btnAddPhoto = (Button) findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick an image from external storage; the chosen content URI comes
                // back in data.getData() under request code 7.
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 7);
            }
        });
        // The passed-in array is used only in local mode, each string filling all three sizes
        // because only one form exists; for example two URIs give two entries and a two-cell grid.
        // For a real garage the array is ignored and server images are shown.
        if ((aux != null) && (aux.length > 0) && (garage_id.equals("-1"))) {
            int cant = aux.length;
            for (int i = 0; i < cant; i++) {
                ImagesGarages img = new ImagesGarages();
                img.setLarge(aux[i]);
                img.setMid(aux[i]);
                img.setSmall(aux[i]);
                imageURLs.add(img);
            }
            mageAdapter = new ImageAdapter(getApplication());
            gridView.setAdapter(mageAdapter);
        }

        Utils.sendAnalyticsScreenName(getApplication(), "GarageDetail/Photos");

    }

    //<editor-fold desc="WS_responses">
    public void invokeWS_loadGarage() {
        // Fetches the garage with a GET to ws_url_base + "/garages/" + garage_id; the headers
        // match those of invokeWS_UpdateGarage, sending a timestamp and an MD5 hash of that
        // timestamp with a fixed suffix appended.
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between attempts, and a 60000 ms timeout per request.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // With no stored token the header becomes just "bearer ".
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/garages/" + garage_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    GaragesDetails g;
                    Gson gson = new GsonBuilder().create();
                    // "restrictions" arrives as a nested object; it is swapped for its string form
                    // so Gson reads it as a JSON string value rather than an object.
                    String restrictions = response.getJSONObject("_data").getJSONObject("restrictions").toString();
                    response.getJSONObject("_data").remove("restrictions");
                    response.getJSONObject("_data").put("restrictions", restrictions);
                    g = gson.fromJson(response.getJSONObject("_data").toString(), GaragesDetails.class);
                    // Replaces the whole list with the server's images, so the grid shows exactly
                    // what the server holds after each load or upload.
                    imageURLs = Arrays.asList(g.getImages());
                    mageAdapter = new ImageAdapter(getApplication());
                    gridView.setAdapter(mageAdapter);
                    main_container.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any missing key or parse failure lands here, hiding the content and showing
                    // the error panel with its reload button.
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Tries to read the JSON error body as generic_response and show its message; if
                // the body is null or cannot be parsed, the exception is only logged.
                super.onFailure(statusCode, headers, throwable, errorResponse);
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
                                    })
                            , GaragePhotoGallery.this);
                } catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }
                // A 401 clears the session and closes the screen without setting a result.
                if (statusCode == 401) {
                    appPreferences.logout();
                    GaragePhotoGallery.this.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Handles failures whose body is not a JSON object, showing a generic server error
                // message.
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
                                })
                        , GaragePhotoGallery.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Handles failures whose body is a JSON array, with the same generic message.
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
                                })
                        , GaragePhotoGallery.this);
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="------- onActivityResult --------">
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery pick (request code 7) is handled; other codes fall through untouched.
        switch (requestCode) {
            case 7:
                // A cancelled pick or a missing intent does nothing.
                if (resultCode == RESULT_OK && null != data) {
                    if (isEdit) {
                        // The one picked URI is scaled three times, to 800x600, 320x240 and
                        // 160x120, and each file that comes back non-null becomes its own
                        // multipart part.
                        File file_large = Utils.getImageFileFromUri(this, data.getData(), 800, 600);
                        File file_mid = Utils.getImageFileFromUri(this, data.getData(), 320, 240);
                        File file_small = Utils.getImageFileFromUri(this, data.getData(), 160, 120);
                        RequestParams params = new RequestParams();
                        try {
                            if (file_large != null) {
                                params.put("img-0-large", file_large);
                            }
                            if (file_mid != null) {
                                params.put("img-0-mid", file_mid);
                            }
                            if (file_small != null) {
                                params.put("img-0-small", file_small);
                            }
                            // Posted even when every file was null, in which case params carries
                            // no image parts.
                            invokeWS_UpdateGarage(params);
                        } catch (Exception e) {
                            // RequestParams.put with a File declares FileNotFoundException; on any
                            // failure here the error is logged and no upload happens.
                            Utils.log("Error1: " + e.toString());
                        }
                    } else {
                        // In local mode imageURLs is still the ArrayList created at field
                        // initialization, because only the server load replaces it, so appending
                        // here keeps the list growing.
                        ImagesGarages img = new ImagesGarages();
                        img.setSmall(data.getData().toString());
                        img.setMid(data.getData().toString());
                        img.setLarge(data.getData().toString());
                        imageURLs.add(img);
                        // A new adapter is installed rather than notifying the old one, so the
                        // grid redraws from the current list.
                        mageAdapter = new ImageAdapter(getApplication());
                        gridView.setAdapter(mageAdapter);
                    }

                }
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="ImageAdapter">
    public class ImageAdapter extends BaseAdapter {
        /**
         * Used only to create new cell views; images are loaded through the application context.
         */
        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {

            // Read live from imageURLs, so the count follows whatever list the activity currently
            // holds.
            return imageURLs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the image entry; callers use imageURLs directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycles an existing cell when the grid offers one; new cells are 100 dp squares on
            // a black background.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(Utils.DpToPixel(100, getApplication()), Utils.DpToPixel(100, getApplication())));
                imageView.setBackgroundColor(context.getResources().getColor(R.color.black_color));

            } else {
                imageView = (ImageView) convertView;
            }
            try {
                // Loads the small version, showing the parking placeholder until it arrives.
                Picasso.with(getApplicationContext())
                        .load(imageURLs.get(position).getSmall())
                        .placeholder(R.drawable.ic_placeholder_parking4x)
                        .into(imageView);
            } catch (Exception ex) {
                // If looking up or loading the URL throws, the placeholder drawable itself is
                // loaded so the cell is never left blank.
                Picasso.with(getApplicationContext())
                        .load(R.drawable.ic_placeholder_parking4x)
                        .placeholder(R.drawable.ic_placeholder_parking4x)
                        .into(imageView);
            }
            return imageView;
        }
    }
    //</editor-fold>

    //<editor-fold desc="------- Toolbar -------">
    public void restoreActionBar() {
        // Sets up the back arrow and icons, then replaces the default title with the centered
        // custom title view.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            // Inflates a custom title view and centers it through Gravity.CENTER layout
            // parameters.
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            );
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            // Loads the font from assets; any exception in this method, such as a missing font
            // file, is only logged and leaves the default title in place.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.garage_gallery_title));
        } catch (Exception e) {
            com.mitetro.Utils.Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit mode offers only cancel, since each added photo is already uploaded; local mode
        // offers save, which returns the list.
        if (isEdit) {
            getMenuInflater().inflate(R.menu.cancel_only, menu);
        } else {
            getMenuInflater().inflate(R.menu.save_only, menu);
        }
        // Called on each menu creation, so the action bar is configured after the menu exists.
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cancel closes without setting a result, discarding local additions.
        if (id == R.id.action_cancel) {
            this.finish();
        } else if (id == R.id.action_save) {
            save();
        } else if (id == android.R.id.home) {
            // The up button always goes through save(), in both modes, and consumes the event.
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back in local mode returns the list through save(); in edit mode it is an ordinary back
        // with no result.
        if (!isEdit) {
            save();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so inflated views pick up custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void save() {
        // Collects the large string of each entry in list order; for example three entries give a
        // three-element array, and an empty list gives an empty one that is still returned with
        // RESULT_OK.
        int count = imageURLs.size();
        String[] myImages = new String[count];
        for (int i = 0; i < count; i++) {
            myImages[i] = imageURLs.get(i).getLarge();
        }
        Intent returnIntent = new Intent();
        // Uses the same "myImages" key onCreate reads, so the caller can pass the array back when
        // it opens this screen again.
        returnIntent.putExtra("myImages", myImages);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    //</editor-fold>

    //<editor-fold desc="WS_ImageUpload">
    public void invokeWS_UpdateGarage(RequestParams params) {
        // Posts the multipart image parts to the same garage URL, with the same headers, retry
        // policy and timeout as the load request.
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEYHASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/garages/" + garage_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The response body is not read; success dismisses the dialog and then reloads
                    // the garage, which shows it again until the fresh image list arrives.
                    MaterialProgressbar.dismiss();
                    Utils.log("OK");
                    invokeWS_loadGarage();
                } catch (Exception e) {
                    Utils.log("Error2: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    // Logs the raw error body before parsing it as generic_response for the
                    // snackbar message; a null body or bad JSON is only logged.
                    String _message = errorResponse.toString();
                    Utils.log("Error3: " + _message);
                    generic_response r = new GsonBuilder().create().fromJson(_message, generic_response.class);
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
                                    })
                            , GaragePhotoGallery.this);
                } catch (Exception e) {
                    Utils.log("Error4: " + e.toString());
                }
                // On a 401 the session is cleared and, unlike the load request, a RESULT_OK with
                // "Status" set to "canceled" is returned before closing.
                if (statusCode == 401) {
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    GaragePhotoGallery.this.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON error bodies get the generic server error message.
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
                                })
                        , GaragePhotoGallery.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // JSON array error bodies get the same generic message.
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
                                })
                        , GaragePhotoGallery.this);
            }
        });
    }
    //</editor-fold>
}
