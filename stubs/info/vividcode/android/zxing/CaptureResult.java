/*
 * Stand-in for info.vividcode.android.zxing.CaptureResult (scanner library not served): the text
 * the CaptureActivity stand-in returned.
 */
package info.vividcode.android.zxing;

import android.content.Intent;

public final class CaptureResult {

    private final String mContents;

    private CaptureResult(String contents) {
        mContents = contents;
    }

    public static CaptureResult parseResultIntent(Intent intent) {
        return new CaptureResult(intent.getStringExtra(CaptureActivityIntents.EXTRA_SCAN_RESULT));
    }

    public String getContents() {
        return mContents;
    }
}
