package com.mitetro.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows one picture (extra "url", the large size of a garage photo) over the whole screen. A tap
 * on the picture or the close button goes back. Without a url the screen closes at once.
 */
public class FullScreenImage extends AppCompatActivity {
    ImageView imgFullScreen;
    ImageView btnClose;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("FullScreenImage.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        String url = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url", "");
        }
        if (url.equals("")) {
            finish();
            return;
        }

        imgFullScreen = (ImageView) findViewById(R.id.imgFullScreen);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnClose = (ImageView) findViewById(R.id.btnClose);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        btnClose.setOnClickListener(close);
        imgFullScreen.setOnClickListener(close);

        Picasso.with(getApplicationContext())
                .load(url)
                .error(R.drawable.ic_placeholder_parking4x)
                .into(imgFullScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

        Utils.sendAnalyticsScreenName(getApplication(), "FullScreenImage");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
