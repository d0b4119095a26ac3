/*
 * Shows one garage's photos in a grid loaded from a web service, and lets the user add a photo
 * from the camera or the gallery. The host calls setPhotoGalleryInfo, which stores the garage id
 * and calls invokeWS_loadGarage; that GETs the garage, replaces imageURLs and gives the grid a new
 * ImageAdapter that reads that list. Adding a photo goes through a source dialog, then
 * onActivityResult, which scales the image to three sizes and passes them to
 * invokeWS_UpdateGarageGallery; a successful POST reloads the list. save hands the large URLs back
 * to the host activity and finishes it. The web calls use views, preferences and the progress
 * dialog set up in onCreateView and onViewCreated, so those must run first.
 */
package com.mitetro.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.FullScreenImage;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose shared state is imageURLs: the adapter, the grid's click listener and save all
 * index into it, and each successful load replaces it.
 */
public class GarageStepPhotoGallery extends Fragment {

    /**
     * Rebuilt after each successful load, so it always reads the list that was current when the
     * grid last refreshed.
     */
    private ImageAdapter imageAdapter;
    private GridView gridView;
    LinearLayout error_container;
    RelativeLayout main_container;
    ImageView btnReload;
    /**
     * Indeterminate, non-cancelable dialog built in onViewCreated; every show and dismiss is
     * guarded by isAdded() and isVisible().
     */
    MaterialDialog MaterialProgressbar;
    private AppPreferences appPreferences;

    /**
     * Stays empty until setPhotoGalleryInfo runs or a saved state restores it; with an empty id
     * the request path ends in "/garages/".
     */
    private String garage_id = "";
    /**
     * Each load replaces this with Arrays.asList over the garage's image array, a fixed-size list
     * that is read only by index.
     */
    List<ImagesGarages> imageURLs = new ArrayList<>();

    private Button btnAddPhoto;
    /**
     * Absolute path of the file the camera writes to. createImageFile sets it before the camera
     * starts, and the request-15 result reads it.
     */
    private String mCurrentPhotoPath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be destroyed while the camera app is in front, so the photo path and
        // garage id come back from the saved state here.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            garage_id = savedInstanceState.getString("garage_id", "");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the path is what lets the camera result find its file after the fragment is
        // recreated.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putString("garage_id", garage_id);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_garage_step_photo_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appPreferences = new AppPreferences(getActivity());

        main_container = (RelativeLayout) view.findViewById(R.id.main_container);

        error_container = (LinearLayout) view.findViewById(R.id.error_container);
        btnReload = (ImageView) view.findViewById(R.id.btnReload);
        // Hides the error panel and sends the garage GET again; the load's success or failure
        // decides what shows next.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                invokeWS_loadGarage();
            }
        });

        // progress(true, 0) makes the bar indeterminate, and cancelable(false) keeps the user from
        // dismissing it while a request runs.
        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setFastScrollEnabled(true);

        //Set the Listener for image
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getActivity(), FullScreenImage.class);
                // The position matches imageURLs because the adapter's getCount is that list's
                // size; the large URL is the one shown full screen.
                i.putExtra("url", imageURLs.get(position).getLarge());
                i.putExtra("edit", "ok");
                // Request code 6 has no case in onActivityResult, so whatever FullScreenImage
                // returns is ignored here.
                startActivityForResult(i, 6);
            }
        });

        // Returning true consumes the long press, so no other handling follows it.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return true;
            }
        });

        btnAddPhoto = (Button) view.findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.choose_image_from))
                        .titleColor(R.color.fleck_text_active)
                        .iconRes(R.drawable.ic_action_images)
                        .items(R.array.image_source)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // which is the index into R.array.image_source: 0 starts the
                                // camera, 1 opens the gallery picker, and any other value only
                                // dismisses the dialog.
                                if (which == 0) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // With no camera app able to handle the intent, nothing starts
                                    // and the dialog just closes.
                                    if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        File photoFile = null;
                                        try {
                                            photoFile = createImageFile();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        if (photoFile != null) {
                                            // With EXTRA_OUTPUT the camera writes the full image
                                            // to this file, which is why the request-15 branch
                                            // reads mCurrentPhotoPath rather than the returned
                                            // intent.
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                    Uri.fromFile(photoFile));
                                            startActivityForResult(cameraIntent, 15);
                                        }
                                    }
                                } else if (which == 1) {
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(galleryIntent, 7);
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        Utils.sendAnalyticsScreenName(getActivity().getApplication(), "GarageDetail/Photos");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file_large;
        File file_mid;
        File file_small;
        // Both branches build the same three scaled copies (800x600, 320x240, 160x120) under keys
        // img-0-large, img-0-mid and img-0-small. A copy that comes back null is simply left out
        // of the params.
        switch (requestCode) {

            case 15: {
                Utils.log("Constants.IS_FROM_CAMERA");
                // RESULT_OK is Activity's static constant, read here through the instance; a
                // cancelled capture sends nothing.
                if (resultCode == getActivity().RESULT_OK) {
                    Utils.log("Constants.IS_FROM_CAMERA RESULT_OK");
                    File f = new File(mCurrentPhotoPath);
                    // All three sizes are made from the same saved file, so the path must still
                    // point to the photo the camera wrote.
                    file_large = Utils.getImageFileFromUri(getActivity(), Uri.fromFile(f), 800, 600);
                    file_mid = Utils.getImageFileFromUri(getActivity(), Uri.fromFile(f), 320, 240);
                    file_small = Utils.getImageFileFromUri(getActivity(), Uri.fromFile(f), 160, 120);
                    RequestParams params = new RequestParams();
                    try {
                        if (file_large != null) params.put("img-0-large", file_large);
                        if (file_mid != null) params.put("img-0-mid", file_mid);
                        if (file_small != null) params.put("img-0-small", file_small);
                        // The POST is sent even if all three files came back null, in which case
                        // the params carry no image parts.
                        invokeWS_UpdateGarageGallery(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 7: {
                if (resultCode == getActivity().RESULT_OK) {
                    // A null intent from the picker means there is no URI to read, so nothing is
                    // uploaded.
                    if (data != null) {
                        // The picker returns a content URI for the chosen image, and the same URI
                        // is read three times, once per size.
                        file_large = Utils.getImageFileFromUri(getActivity(), data.getData(), 800, 600);
                        file_mid = Utils.getImageFileFromUri(getActivity(), data.getData(), 320, 240);
                        file_small = Utils.getImageFileFromUri(getActivity(), data.getData(), 160, 120);
                        RequestParams params = new RequestParams();
                        try {
                            if (file_large != null) params.put("img-0-large", file_large);
                            if (file_mid != null) params.put("img-0-mid", file_mid);
                            if (file_small != null) params.put("img-0-small", file_small);
                            invokeWS_UpdateGarageGallery(params);
                        } catch (Exception e) {
                            Utils.log("Error1: " + e.toString());
                        }

                    }
                }
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes in the shared public Pictures directory on external storage, so the camera
        // app can write to it.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // This side effect is what the camera result depends on; the returned File is only used to
        // build the output URI.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Entry point for the host: it takes only the id from the garage details and reloads the
     * photos from the server instead of using the images in the passed object.
     */
    public void setPhotoGalleryInfo(GaragesDetails garage) {
        this.garage_id = garage.getId();
        invokeWS_loadGarage();
    }

    /**
     * Inner class so it can read the fragment's current imageURLs directly; the grid shows as many
     * cells as that list holds.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c) { context = c; }

        public int getCount() {
            return imageURLs.size();
        }

        /**
         * Returns the position boxed, not the image record; callers get the image itself through
         * imageURLs.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;
            // New cells are 100dp square with a black background; recycled cells keep those
            // settings and only get a new image.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(Utils.DpToPixel(100, getActivity()), Utils.DpToPixel(100, getActivity())));
                imageView.setBackgroundColor(context.getResources().getColor(R.color.black_color));
            } else {
                imageView = (ImageView) convertView;
            }

            try {
                // The small URL fills the cell, with the placeholder shown while it loads. An
                // exception thrown while building the request, such as for an unusable URL, falls
                // back to loading the placeholder itself.
                Picasso.with(getActivity()).load(imageURLs.get(position).getSmall()).placeholder(R.drawable.ic_placeholder_parking4x).into(imageView);
            } catch (Exception e) {
                Picasso.with(getActivity()).load(R.drawable.ic_placeholder_parking4x).placeholder(R.drawable.ic_placeholder_parking4x).into(imageView);
            }
            return imageView;
        }
    }

    public void invokeWS_loadGarage() {

        // The dialog is shown only while the fragment is attached and visible, since showing it
        // needs a live activity window.
        if (isAdded() && isVisible()) MaterialProgressbar.show();

        final AsyncHttpClient client = new AsyncHttpClient();
        // The timestamp is sent as a header and also hashed with MD5 together with a fixed salt,
        // so the server can match the hash to that timestamp.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient","ANDROID");
        client.addHeader("X-wsclientversion","1.2.8");
        client.addHeader("X-wstimestamp",timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_API_KEY_SALT"));
        client.addHeader("X-wsapikey","YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them, and a 60000 ms timeout per request.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The bearer token comes from preferences; with no token saved the header is just "bearer
        // ".
        client.addHeader("Authorization", "bearer "+ appPreferences.getString("TOKEN", ""));
        // GET ws_url_base + "/garages/" + garage_id; for id "42" the path ends in "/garages/42".
        // No query parameters are sent.
        client.get(getString(R.string.ws_url_base) + "/garages/"+ garage_id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
                    Gson g = new GsonBuilder().create();
                    // The restrictions object under _data is swapped for its own JSON text, so
                    // Gson sees a string at that key instead of an object. If _data or
                    // restrictions is missing, getJSONObject throws and the catch shows the error
                    // panel.
                    String restrictions = response.getJSONObject("_data").getJSONObject("restrictions").toString();
                    response.getJSONObject("_data").remove("restrictions");
                    response.getJSONObject("_data").put("restrictions",restrictions);
                    GaragesDetails gd = g.fromJson(response.getJSONObject("_data").toString(), GaragesDetails.class);
                    // If the parsed garage has no image array, Arrays.asList throws a
                    // NullPointerException, which lands in the catch below.
                    imageURLs = Arrays.asList(gd.getImages());
                    // A fresh adapter makes the grid redraw with the new list; the old adapter is
                    // dropped.
                    imageAdapter = new ImageAdapter(getActivity());
                    gridView.setAdapter(imageAdapter);
                    main_container.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Handles a failure whose body is a JSON object: the server's message from
                // generic_response goes in a snackbar. A null body makes toString throw, which is
                // only logged, so no snackbar appears.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
                try {
                    Gson g = new GsonBuilder().create();
                    generic_response r = g.fromJson(errorResponse.toString(), generic_response.class);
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
                                    })
                                    , getActivity());
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                // A 401 means the token was rejected: the user is logged out in preferences and
                // the host activity closes, whether or not the snackbar appeared.
                if (statusCode==401) {
                    appPreferences.logout();
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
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
                                })
                        , getActivity());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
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
                                })
                        , getActivity());
            }
        });
    }

    /**
     * Uploads the scaled images in params to the same garage URL by POST, with the same headers,
     * retries and timeouts as the load.
     */
    public void invokeWS_UpdateGarageGallery(RequestParams params) {
        if (isAdded() && isVisible()) MaterialProgressbar.show();
        final AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient","ANDROID");
        client.addHeader("X-wsclientversion","1.2.8");
        client.addHeader("X-wstimestamp",timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_API_KEY_SALT"));
        client.addHeader("X-wsapikey","YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer "+ appPreferences.getString("TOKEN", ""));
        // Because the params hold files, the loopj client sends them as a multipart body.
        client.post(getString(R.string.ws_url_base) + "/garages/" + garage_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
                    // The POST's response body is not read; success just reloads the garage, which
                    // shows the progress dialog again and rebuilds the grid.
                    invokeWS_loadGarage();
                } catch (Exception e) {
                    Utils.log("Error2: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
                // The server's message is shown when the body parses; if it doesn't, for example
                // because the body is null, the generic server-error text is shown instead.
                try {
                    Gson g = new GsonBuilder().create();
                    generic_response r = g.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getActivity()).text(r.get_message()).type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , getActivity());
                } catch (Exception e) {
                    Utils.log("Error3: " + e.toString());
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
                                    })
                            , getActivity());
                }
                // As in the load, a 401 logs the user out and finishes the host activity.
                if (statusCode==401) {
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status","canceled");
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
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
                                })
                        , getActivity());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isAdded() && isVisible()) MaterialProgressbar.dismiss();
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
                                })
                        , getActivity());
            }
        });
    }

    /**
     * Returns the large URL of each loaded image, in list order, to the host as "myImages" with
     * RESULT_OK, then finishes it. Before any load succeeds the list is empty and an empty array
     * is returned.
     */
    public void save() {

        int count = imageURLs.size();
        String[] myImages = new String[count];
        for (int i=0; i<count; i++) myImages[i] = imageURLs.get(i).getLarge();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("myImages",myImages);
        // setResult must come before finish for the caller to receive the array.
        getActivity().setResult(getActivity().RESULT_OK, returnIntent);
        getActivity().finish();
    }
}
