/*
 * Fills a fixed screen once in onCreate: the app name and the manifest version go into text views,
 * and two underlined labels each start their own activity with a plain Intent. The action bar is
 * set up only when the options menu is created. At that point the close-only menu is inflated and
 * the default title is replaced by a centered custom view. Closing and the up arrow both finish
 * the activity, and the base context is wrapped so Calligraphy's font handling reaches the
 * inflated views.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mitetro.R;
import com.mitetro.Utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * "About us", opened from the account settings: the app's name and version, a few lines about
 * it and links to the terms and conditions and the privacy policy.
 */
public class AboutUs extends AppCompatActivity {
    /**
     * Looked up in onCreate and used there only, for their text, paint flags and click listeners.
     */
    TextView txtAppName, txtVersion, txtTerms, txtPrivacy;

    /**
     * The screen name goes to analytics last, after every view has been filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("AboutUs.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        txtAppName = (TextView) findViewById(R.id.txtAppName);
        txtAppName.setText(getString(R.string.app_name));

        // versionName comes from the manifest; it is left out when the package cannot be read.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        // The version is the format argument of about_version; when the package lookup failed it
        // is the empty string, so only the resource's surrounding text shows.
        txtVersion.setText(getString(R.string.about_version, version));

        txtTerms = (TextView) findViewById(R.id.txtTerms);
        // OR-ing the flag keeps whatever paint flags the view already had and only adds the
        // underline.
        txtTerms.setPaintFlags(txtTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are sent; the new screen opens on top, so going back from it returns
                // here.
                startActivity(new Intent(AboutUs.this, TermsConditions.class));
            }
        });
        txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        txtPrivacy.setPaintFlags(txtPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutUs.this, PrivacyPolicy.class));
            }
        });

        Utils.sendAnalyticsScreenName(getApplication(), "AboutUs");
    }

    /**
     * Runs from onCreateOptionsMenu, so the bar is styled only once the menu exists; the same
     * drawable is set as up indicator, icon and logo before the custom title takes over.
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
     * Any failure here, such as a missing font asset or layout view, is only logged, leaving the
     * bar as restoreActionBar set it with its default title.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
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
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.about_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The close item and the up arrow both just finish, returning to whichever screen started
        // this one; nothing is passed back.
        if (id == R.id.action_close || id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
