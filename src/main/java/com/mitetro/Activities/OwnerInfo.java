/*
 * Shows an owner's profile from values passed in the launching Intent, then loads that owner's
 * comments from a web service. onCreate binds the views, fills the header fields from the extras
 * with fallback texts, and starts invokeWS_GetComments. Its response handler fills up to three
 * fixed comment slots and, when there are more, opens a dialog with the full list on request. The
 * floating menu dials the number shown in txtPhone, and the action bar gets a centred custom title
 * with garage_name as subtitle. The request handle and the progress dialog are shared with
 * onDestroy, which cancels and dismisses them.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Comments;
import com.mitetro.Beans.generic_response;
import com.mitetro.Fragments.CommentsListDialog;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OwnerInfo extends AppCompatActivity {

    /**
     * Non-cancelable indeterminate progress dialog, shown when the comments request starts and
     * dismissed on success, on every failure path and in onDestroy.
     */
    private MaterialDialog MaterialProgressbar;

    private ScrollView svParent;

    private TextView txtFullName, txtMyAddress, txtDescription, txtPhone, txtLocation;
    FloatingActionMenu menu;

    private RatingBar rbRating;

    private RoundedImageView imgAvatar;

    private RelativeLayout layComm;
    private LinearLayout layComm1, layComm2, layComm3;

    private ImageView btnMoreComments;

    private RatingBar rbRating1, rbRating2, rbRating3;
    private TextView txtText1, txtText2, txtText3, txtCommentBy1, txtCommentBy2, txtCommentBy3;

    /**
     * Stays null until a successful comments response arrives; entries 0, 1 and 2 are copied into
     * the layComm1, layComm2 and layComm3 slots.
     */
    private ArrayList<Comments> CommentsArr = null;

    /**
     * Handle of the in-flight comments request, kept so onDestroy can cancel it.
     */
    private RequestHandle requestHandle;

    /**
     * Both come from the Intent extras: owner_id ends the comments URL and is passed to
     * CommentsListDialog, and garage_name becomes the action bar subtitle.
     */
    private String owner_id, garage_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("OwernInfo.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_info);

        menu = (FloatingActionMenu) findViewById(R.id.menuCall);
        menu.setIconAnimationInterpolator(new OvershootInterpolator());
        menu.getMenuIconView().setImageResource(R.drawable.ic_action_phone_inactive);
        // This fires on both open and close. Each toggle starts the dialer with the text txtPhone
        // shows unless it is the no-phone text, so txtPhone must be filled before the menu is used.
        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {

                // Compared with the localized no-phone text set in onCreate, so an owner without a
                // phone opens no dialer.
                if (txtPhone.getText().toString().equals(getString(R.string.no_phone)))
                    return;
                Intent i = new Intent(Intent.ACTION_DIAL);
                // The tel: scheme makes ACTION_DIAL open the dialer prefilled with the number
                // without placing the call.
                String p = "tel:" + txtPhone.getText().toString();
                i.setData(Uri.parse(p));
                startActivity(i);

            }
        });

        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        svParent = (ScrollView) findViewById(R.id.svParent);
        imgAvatar = (RoundedImageView) findViewById(R.id.imgAvatar);
        txtFullName = (TextView) findViewById(R.id.txtFullName);
        txtMyAddress = (TextView) findViewById(R.id.txtMyAddress);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        rbRating = (RatingBar) findViewById(R.id.rbRating);

        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtPhone = (TextView) findViewById(R.id.txtPhone);

        layComm = (RelativeLayout) findViewById(R.id.layComm);
        layComm1 = (LinearLayout) findViewById(R.id.layComm1);
        txtText1 = (TextView) findViewById(R.id.txtText1);
        txtCommentBy1 = (TextView) findViewById(R.id.txtCommentBy1);
        rbRating1 = (RatingBar) findViewById(R.id.rbRating1);

        layComm2 = (LinearLayout) findViewById(R.id.layComm2);
        txtText2 = (TextView) findViewById(R.id.txtText2);
        txtCommentBy2 = (TextView) findViewById(R.id.txtCommentBy2);
        rbRating2 = (RatingBar) findViewById(R.id.rbRating2);

        layComm3 = (LinearLayout) findViewById(R.id.layComm3);
        txtText3 = (TextView) findViewById(R.id.txtText3);
        txtCommentBy3 = (TextView) findViewById(R.id.txtCommentBy3);
        rbRating3 = (RatingBar) findViewById(R.id.rbRating3);

        btnMoreComments = (ImageView) findViewById(R.id.btnMoreComments);


        Bundle extras = getIntent().getExtras();
        // Each optional extra falls back to a localized placeholder text when it is missing or
        // empty.
        if(extras!=null)
        {
            // Only a non-empty URL is loaded, and Picasso shows the placeholder drawable until the
            // image arrives.
            if(!extras.getString("imgAvatar", "").equals(""))
                Picasso.with(getApplicationContext())
                        .load(extras.getString("imgAvatar", ""))
                        .placeholder(R.drawable.ic_placeholder_user4x)
                        .into(imgAvatar);

            txtFullName.setText(extras.getString("txtFullName", ""));

            if(!extras.getString("txtMyAddress", "").equals(""))
                txtMyAddress.setText(extras.getString("txtMyAddress", ""));
            else
                txtMyAddress.setText(getString(R.string.no_address));

            // The rating arrives as a string and is parsed as a float, so "3.5" gives three and a
            // half stars; an empty value gives 0.
            if(!extras.getString("rbRating", "").equals(""))
                rbRating.setRating(Float.parseFloat(extras.getString("rbRating", "0")));
            else
                rbRating.setRating(0);

            if(!extras.getString("txtDescription", "").equals(""))
                txtDescription.setText(extras.getString("txtDescription", ""));
            else
                txtDescription.setText(getString(R.string.no_descriptions));

            // The no-phone text written here is the value the menu listener checks before dialing.
            if(!extras.getString("txtPhone", "").equals(""))
                txtPhone.setText(extras.getString("txtPhone", ""));
            else
                txtPhone.setText(getString(R.string.no_phone));

            txtLocation.setText(extras.getString("txtLocation", ""));
            // A location that is empty or only whitespace hides the view instead of leaving a
            // blank line.
            if(txtLocation.getText().toString().trim().equals(""))
                txtLocation.setVisibility(View.GONE);

            owner_id = extras.getString("owner_id", "");
            garage_name = extras.getString("garage_name", "");
            Utils.log("owner_id: " + owner_id);

        }
        else
            finish();

        svParent.setVisibility(View.VISIBLE);
        // The request runs after the extras are read, because owner_id must be set before it is
        // appended to the URL.
        invokeWS_GetComments();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Canceling keeps the response callbacks from touching the views of a destroyed activity,
        // and dismissing keeps the dialog window from outliving it.
        if (requestHandle != null)
            requestHandle.cancel(true);
        MaterialProgressbar.dismiss();
        super.onDestroy();
    }

    /**
     * Called from onCreateOptionsMenu, which runs after onCreate, so garage_name is already set
     * when the subtitle is written.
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
     * Replaces the default title with a custom view centred in the bar, using a font loaded from
     * the assets folder. Any exception, such as a missing font asset, is only logged.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title_subtitle, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView)viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            TextView MySubTitle = (TextView)viewActionBar.findViewById(R.id.MySubTitle);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);

            MyTitle.setText(getString(R.string.owner_title));
            MySubTitle.setText(garage_name);

        }
        catch(Exception e) {
            Utils.log("" + e.toString());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The cancel menu item and the home/up arrow both close the screen.
        if (id == R.id.action_cancel || id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void invokeWS_GetComments() {

        MaterialProgressbar.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // The same timestamp string goes into X-wstimestamp and into the hash input, so both
        // headers must be built from this one value.
        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Allows up to three retries with a 3000 ms pause between them; the next line sets the
        // socket timeout separately.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000); // 60 seconds - Timeout for socket

        // The body is expected to be a JSON object whose "_data" array holds the comment objects.
        requestHandle = client.get(getString(R.string.ws_url_base) + "/comments/user/" + owner_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // hide the loader
                    MaterialProgressbar.dismiss();
                    // A missing or non-array "_data" throws JSONException, handled by the catch
                    // below, and the comment slots are left as they were.
                    JSONArray jsonArray = response.getJSONArray("_data");
                    int objectsCount = jsonArray.length();
                    CommentsArr = new ArrayList<Comments>(objectsCount);
                    for (int i=0; i<objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        Gson gson = new GsonBuilder().create();
                        // Each element is mapped onto Comments by Gson using field names.
                        Comments g = gson.fromJson(json.toString(), Comments.class);
                        CommentsArr.add(g);
                    }

                    // Each slot is filled on its own by count. For example, with 2 comments
                    // layComm1 and layComm2 are shown, while layComm3 and the more button are left
                    // untouched.
                    if(CommentsArr.size() > 0) {
                        // The layComm layout is hidden once at least one comment exists.
                        layComm.setVisibility(View.GONE);
                        layComm1.setVisibility(View.VISIBLE);
                        txtText1.setText(CommentsArr.get(0).getText());
                        txtCommentBy1.setText(CommentsArr.get(0).getSender_name());
                        rbRating1.setRating(CommentsArr.get(0).getRating());
                    }

                    if(CommentsArr.size() > 1)
                    {
                        layComm2.setVisibility(View.VISIBLE);
                        txtText2.setText(CommentsArr.get(1).getText());
                        txtCommentBy2.setText(CommentsArr.get(1).getSender_name());
                        rbRating2.setRating(CommentsArr.get(1).getRating());
                    }

                    if(CommentsArr.size() > 2)
                    {
                        layComm3.setVisibility(View.VISIBLE);
                        txtText3.setText(CommentsArr.get(2).getText());
                        txtCommentBy3.setText(CommentsArr.get(2).getSender_name());
                        rbRating3.setRating(CommentsArr.get(2).getRating());
                    }

                    // Only with more than three comments does the button appear, since just three
                    // fit in the fixed slots.
                    if(CommentsArr.size() > 3)
                    {
                        btnMoreComments.setVisibility(View.VISIBLE);
                        btnMoreComments.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                DialogFragment newDialog = CommentsListDialog.create(owner_id, "");
                                FragmentTransaction mFragTransaction = getSupportFragmentManager().beginTransaction();
                                mFragTransaction.add(newDialog, "CommentsListDialog");
                                // commitAllowingStateLoss avoids the IllegalStateException a
                                // normal commit throws if the click arrives after the activity
                                // state was saved.
                                mFragTransaction.commitAllowingStateLoss();

                            }
                        });
                    }


                } catch (JSONException e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("onSuccess Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                try {
                    Gson gson = new GsonBuilder().create();
                    // The message is read through generic_response. If errorResponse is null, for
                    // example when there is no body, toString throws, the catch only logs it, and
                    // no snackbar appears.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    // The snackbar uses an indefinite duration, so it stays until the user taps
                    // OK.
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext()).text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , OwnerInfo.this);
                }
                catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                super.onFailure(statusCode, headers, responseString, throwable);

                // hide the loader
                MaterialProgressbar.dismiss();

                SnackbarManager.show(
                        Snackbar.with(getApplicationContext()).text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , OwnerInfo.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                super.onFailure(statusCode, headers, throwable, errorResponse);

                // hide the loader
                MaterialProgressbar.dismiss();

                SnackbarManager.show(
                        Snackbar.with(getApplicationContext()).text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , OwnerInfo.this);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates. This must happen here, before setContentView runs in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
