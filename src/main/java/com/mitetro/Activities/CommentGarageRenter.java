/*
 * Lets the signed-in user rate and comment on either a garage or another user, picked by whichever
 * intent extra is non-empty. onCreate builds the GET endpoint from those extras, fetches the
 * user's existing comment to prefill the form, and links a rating bar, a seek bar and a text label
 * so all three show the same whole-number rating. Publishing posts the rating and text to the
 * comments endpoint. Success shows a thank-you toast and closes the screen; failures show a
 * snackbar. Both requests send the same headers: a timestamp, a hash built from it, and the bearer
 * token kept in preferences.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.CommentsResponse;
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

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CommentGarageRenter extends AppCompatActivity {

    /**
     * Endpoint for fetching the existing comment. It is set in onCreate before invokeWS_GetComment
     * runs and stays null when the activity finishes early.
     */
    private String url_comment;
    /**
     * An empty string means "not given". garage_id wins over user_id both when building the URL
     * and when publishing.
     */
    private String garage_id = "";
    private String user_id = "";

    /**
     * Non-cancelable progress dialog, so the form can't be used while a request runs. Every
     * success and failure callback of both requests dismisses it.
     */
    MaterialDialog MaterialProgressbar;
    LinearLayout main_container;
    LinearLayout error_container;
    ImageView btnReload;
    private RatingBar rbRating;
    private SeekBar sbRating;
    private TextView txtRating;
    private Button btnPublishRating;
    private FloatLabel etComment;

    /**
     * Text placed into the custom centered action bar view by ActionBarCenterTitle.
     */
    private String Title;
    private AppPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("CommentGarageRenter.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_garage);

        appPreferences = new AppPreferences(this);

        Title = getString(R.string.comment_title);

        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user_id = extras.getString("user_id", "");
            garage_id = extras.getString("garage_id", "");

            // With neither id, the screen closes. finish() does not return early, so the rest of
            // onCreate still wires up the views.
            if (user_id.equals("") && garage_id.equals("")){
                finish();
            } else {
                url_comment = getString(R.string.ws_url_base) + "/comments";
                // Example: garage_id "7" and user_id "3" give base + "/comments/garage/7", because
                // the garage branch is tested first.
                if (!garage_id.equals("")) {
                    url_comment += "/garage/" + garage_id;
                    ApplicationFleck applicationFleck = (ApplicationFleck) getApplication();
                    applicationFleck.sendMixPanelEvent("Rank a Space", "", "");
                    // The response handler writes to etComment and rbRating, which are assigned
                    // further down this method. It can do so because the async callback is
                    // delivered on the main thread after onCreate returns.
                    invokeWS_GetComment();

                } else {
                    url_comment += "/user/" + user_id;
                    invokeWS_GetComment();
                }
            }
        } else {
            finish();
        }

        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);

        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Reload only hides the error container; it does not repeat the request.
        btnReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
            }
        });

        etComment = (FloatLabel) findViewById(R.id.etComment);
        rbRating = (RatingBar) findViewById(R.id.rbRating);
        txtRating = (TextView) findViewById(R.id.txtRating);
        sbRating = (SeekBar) findViewById(R.id.sbRating);
        btnPublishRating = (Button) findViewById(R.id.btnPublishRating);

        // Starting rating is 3. The label and seek bar are set to match by hand below, because the
        // listener is not registered yet at this point.
        rbRating.setRating(3);
        rbRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Fractional ratings are cut to whole numbers, for example 3.5 becomes 3. That
                // value is then written back to the bar and copied to the label and seek bar.
                int r = (int)rating;
                rbRating.setRating(r);
                txtRating.setText(""+r);
                sbRating.setProgress(r);
            }
        });
        txtRating.setText("3");
        sbRating.setProgress(3);

        sbRating.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last seek value, shared by onProgressChanged and onStopTrackingTouch.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                String aux = ""+progress;
                try{
                    // Ratings below 1 are clamped. Dragging to 0 sets progress 1, which calls this
                    // method again with 1 and then updates the bar and label, so the lowest
                    // publishable rating is 1.
                    if (progress<1){
                        progress = 1;
                        sbRating.setProgress(progress);
                    } else {
                        rbRating.setRating(progress);
                        txtRating.setText(aux);
                    }
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the same sync when the drag ends, using the last value stored in
                // progress.
                String aux = ""+progress;
                try{
                    if (progress<1){
                        progress = 1;
                        sbRating.setProgress(progress);
                    } else {
                        rbRating.setRating(progress);
                        txtRating.setText(aux);
                    }
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                }
            }
        });

        btnPublishRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendAnalyticsEvent(getApplication(), "Rated", "ExperienceRated",  "", "");
                RequestParams params = new RequestParams();
                // The rating is read from the label, not from the bar. The listeners only ever
                // write whole-number digits there, so "4" parses to 4.
                params.put( "rating", Integer.parseInt(txtRating.getText().toString()));
                params.put( "text", etComment.getEditText().getText().toString());

                // Same priority as onCreate: the garage is sent if present, otherwise the user;
                // with neither, the screen closes without a request.
                if (!garage_id.equals("")){
                    params.put("garage", garage_id);
                    invokeWS_AddComment(params);
                } else if (!user_id.equals("")){
                    params.put("user", user_id);
                    invokeWS_AddComment(params);
                } else {
                    finish();
                }
            }
        });

        main_container.setVisibility(View.VISIBLE);

        Utils.sendAnalyticsScreenName(getApplication(), "RateExperience" );
    }

    /**
     * Fetches the current user's comment on the target (mine=1) from url_comment and, if one
     * exists, prefills the text and rating from the first entry.
     */
    public void invokeWS_GetComment(){
        MaterialProgressbar.show();

        RequestParams params = new RequestParams();
        params.put( "mine", 1);

        AsyncHttpClient client = new AsyncHttpClient();

        // The timestamp is read once, so X-wstimestamp and the hash below use the same value and
        // the server can recompute the hash from the header.
        String timeStamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStamp);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStamp + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");

        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between them; each attempt allows 60000 ms.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        // With no stored token this sends "bearer " followed by nothing.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(url_comment,  params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Utils.log("response: " + response);
                    Gson gson = new GsonBuilder().create();
                    CommentsResponse comment = gson.fromJson(response.toString(), CommentsResponse.class);
                    // Only the first entry is used. An empty array leaves the default rating of 3.
                    // A null array throws and lands in the catch, which still dismisses the
                    // dialog.
                    if (comment.get_data().length > 0){
                        etComment.getEditText().setText(comment.get_data()[0].getText());
                        // setRating fires the rbRating listener, which truncates the value and
                        // syncs txtRating, so the stored rating is what publishing will send.
                        rbRating.setRating(comment.get_data()[0].getRating());
                    }
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            // The three failure overloads cover a JSON object body, a plain string body and a JSON
            // array body. A failed GET is otherwise silent and leaves the form at its defaults.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                Utils.log("errorResponse: " + errorResponse);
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

    /**
     * Posts to the base "/comments" path rather than url_comment. The target comes from the
     * "garage" or "user" entry the caller put in params.
     */
    public void invokeWS_AddComment(RequestParams params){
        MaterialProgressbar.show();

        AsyncHttpClient client = new AsyncHttpClient();

        String timeStamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStamp);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStamp + "YOUR_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");

        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN",""));
        client.post(getString(R.string.ws_url_base) + "/comments", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.thanks_comment), Toast.LENGTH_LONG).show();
                    // Closing after the toast returns the user to the previous screen.
                    finish();
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + e.getMessage());
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();

                try{
                    Gson gson = new GsonBuilder().create();
                    // The server message is shown from the error body. A null body or a failed
                    // parse throws, is logged, and no snackbar appears.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    Snackbar snackbar = Snackbar.with(getApplicationContext())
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
                    // The snackbar is attached to this activity, and the activity finishes below.
                    SnackbarManager.show(snackbar, CommentGarageRenter.this);
                }catch(Exception e){
                    Utils.log("Error: " + e.toString());
                }

                // An unauthorized status also clears the stored session through logout. Every
                // JSON-object failure then closes the screen.
                if (statusCode == 401){
                    appPreferences.logout();
                    finish();
                }

                finish();
            }

            // String and array failures show a generic server error and keep the screen open, so
            // the user can press publish again.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();

                Snackbar snackbar = Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });
                SnackbarManager.show(snackbar, CommentGarageRenter.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();

                Snackbar snackbar = Snackbar.with(getApplicationContext())
                        .text(getString(R.string.internal_error_server))
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });
                SnackbarManager.show(snackbar, CommentGarageRenter.this);
            }
        });
    }

    /**
     * Called from onCreateOptionsMenu. It sets the back arrow drawables and then replaces the
     * title with a centered custom view.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        ActionBarCenterTitle(actionBar);
    }


    /**
     * Inflates the title layout, centers it across the bar and applies a font loaded from assets.
     * Any exception, such as a missing font file, is logged and the bar keeps whatever was set
     * before the failure.
     */
    public void ActionBarCenterTitle(ActionBar actionBar){
        try{
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title,
                    null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView)viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(),"fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent color as the icon keeps an icon from showing beside the centered
            // title.
            actionBar.setIcon(com.mitetro.R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);

            MyTitle.setText(Title);
        }catch(Exception e){
            Utils.log(""+e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu holds a cancel action. Inflating it here is also the point where the action bar
        // gets customized.
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Cancel and home both close the screen. Home returns true to consume the event, while
        // cancel still passes to the superclass.
        if (id == R.id.action_cancel) {
            finish();
        } else if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply custom fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
