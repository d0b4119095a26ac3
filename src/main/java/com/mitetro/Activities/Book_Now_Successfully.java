/*
 * Shows the confirmation screen after a booking and offers a route to the booked garage. onCreate
 * fills the message and coordinates from intent extras, or finishes when there are none. The map
 * button then opens a Google Maps directions link through an ACTION_VIEW intent. Creating the
 * options menu inflates cancel_only and hides the action bar.
 */
package com.mitetro.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetro.R;
import com.mitetro.Utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Book_Now_Successfully extends AppCompatActivity {

    private ImageView btnClose;
    private TextView txtMsgDetail;
    private TextView btnViewMap;
    /**
     * Kept as strings from the extras and placed unchanged in the maps URL; empty when the extra
     * is absent.
     */
    private String latitude;
    private String longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("Book_Now_Successfully.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_successfully_booked);

        btnClose = (ImageView) findViewById(R.id.btnClose);
        txtMsgDetail = (TextView) findViewById(R.id.txtMsgDetail);
        btnViewMap = (TextView) findViewById(R.id.btnViewMap);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            txtMsgDetail.setText(extras.getString("txtMsgDetail", ""));
            latitude = extras.getString("latitude", "");
            longitude = extras.getString("longitude", "");
        } else {
            // finish() does not stop onCreate, so the listeners below are still set.
            finish();
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnViewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendAnalyticsScreenName(Book_Now_Successfully.this.getApplication(), "RouteToGarage");

                // daddr sets the route destination; for example, latitude "19.4" and longitude
                // "-99.1" give "...daddr=19.4,-99.1".
                String geoUriString = "http://maps.google.com/maps?&daddr=" + latitude + "," + longitude;
                final Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUriString));
                mapsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // When no installed app can open the link, a toast asks the user to install a maps
                // app instead of letting the exception end the activity.
                try {
                    startActivity(mapsIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.install_map_app), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Configures the home icon and logo, then hides the action bar, so these settings are not seen
     * while it stays hidden.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        actionBar.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        // Called after inflating, so the bar is hidden whenever the menu is created.
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
