/*
 * Stand-in for info.vividcode.android.zxing.CaptureActivity (scanner library not served; a camera
 * scanner is a device): instead of the camera, the code's text is typed into a field. OK returns
 * it as the scan result (RESULT_OK); Back cancels. The screen is built in code.
 */
package info.vividcode.android.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replaces the camera scan with a single-line text field: OK returns the typed text as the scan
 * result, and an empty field still gives RESULT_OK with an empty string.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        String prompt = getIntent().getStringExtra(CaptureActivityIntents.EXTRA_PROMPT_MESSAGE);
        if (prompt != null) {
            TextView promptView = new TextView(this);
            promptView.setText(prompt);
            layout.addView(promptView);
        }

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(input);

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult(input.getText().toString());
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    private void returnResult(String contents) {
        Intent result = new Intent();
        result.putExtra(CaptureActivityIntents.EXTRA_SCAN_RESULT, contents);
        setResult(RESULT_OK, result);
        // With a positive display duration the screen stays open that many milliseconds before
        // closing; zero or no extra closes at once.
        long duration = getIntent().getLongExtra(CaptureActivityIntents.EXTRA_RESULT_DISPLAY_DURATION_MS, 0L);
        if (duration > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, duration);
        } else {
            finish();
        }
    }
}
