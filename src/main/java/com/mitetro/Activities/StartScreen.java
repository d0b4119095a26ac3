/*
 * Lets the user choose between finding parking, publishing or managing spaces, or skipping, then
 * routes to the matching screen and finishes itself. Every exit path first saves the "don't ask
 * again" checkbox through setPreferences. SplashScreenActivity reads that value as
 * dont_show_start_screen and skips this screen on later launches. Each exit path then swaps the
 * buttons for a progress bar. A stored TOKEN decides both the label of the space button and where
 * it leads.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.facebook.FacebookSdk;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StartScreen extends AppCompatActivity {

    AppPreferences appPreferences;
    Button btnFind;
    Button btnSpace;
    Button btnSkip;
    ProgressBar progressBar;
    CheckBox chkDontAsk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("StartScreen.onCreate");
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_start_screen);

        appPreferences = new AppPreferences(this);
        btnFind = findViewById(R.id.btnFind);
        btnSpace = findViewById(R.id.btnSpace);
        btnSkip = findViewById(R.id.btnSkip);
        chkDontAsk = findViewById(R.id.chkDontAsk);
        progressBar = findViewById(R.id.progressBar);

        // A null TOKEN is treated as not signed in, so the button offers to publish a space
        // instead of managing existing ones.
        if(appPreferences.getString("TOKEN") == null)
            btnSpace.setText(getResources().getString(R.string.publish_a_space));
        else
            btnSpace.setText(getResources().getString(R.string.manage_my_spaces));

        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreferences();
                showProgressBar();
                Intent intent = new Intent(getApplicationContext(), RootActivity.class);
                intent.putExtra("activity_from", "splash");
                startActivity(intent);
                finish();
            }
        });
        btnSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreferences();
                showProgressBar();
                // Without a token, RootActivity opens with QuickAddListing=true, which it forwards
                // to MainActivity. With a token, the first constant of AccountOwnerTabs opens its
                // own screen, and the same activity_from extra is passed in a Bundle.
                if(appPreferences.getString("TOKEN") == null){
                    Intent intent = new Intent(getApplicationContext(), RootActivity.class);
                    intent.putExtra("activity_from", "splash");
                    intent.putExtra("QuickAddListing",true);
                    startActivity(intent);
                } else {
                    AccountOwnerTabs spots = AccountOwnerTabs.values()[0];
                    Bundle extras = new Bundle();
                    extras.putString("activity_from","splash");
                    spots.startActivity(StartScreen.this,extras);
                }
                finish();
            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreferences();
                showProgressBar();
                Intent intent = new Intent(getApplicationContext(), RootActivity.class);
                intent.putExtra("activity_from", "splash");
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Only the find and space buttons are hidden; skip stays visible beside the progress bar.
     */
    public void showProgressBar(){
        btnFind.setVisibility(View.GONE);
        btnSpace.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
    public void setPreferences(){
        // Written on every exit, so an unchecked box also clears an earlier "true".
        appPreferences.setBoolean("dont_show_start_screen",chkDontAsk.isChecked());
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Skip: it saves the preference and continues to RootActivity instead of
        // leaving the app.
        setPreferences();
        showProgressBar();
        Intent intent = new Intent(getApplicationContext(), RootActivity.class);
        intent.putExtra("activity_from", "splash");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
