/*
 * Stand-in for info.vividcode.android.zxing.CaptureActivityIntents (scanner library not served; a
 * camera scanner is a device): puts the scanner options into the Intent that starts the
 * CaptureActivity stand-in.
 */
package info.vividcode.android.zxing;

import android.content.Intent;

public final class CaptureActivityIntents {

    static final String EXTRA_PROMPT_MESSAGE = "info.vividcode.android.zxing.PROMPT_MESSAGE";
    static final String EXTRA_RESULT_DISPLAY_DURATION_MS = "info.vividcode.android.zxing.RESULT_DISPLAY_DURATION_MS";
    static final String EXTRA_SCAN_RESULT = "info.vividcode.android.zxing.SCAN_RESULT";

    private CaptureActivityIntents() {
    }

    /**
     * The text shown above the input.
     */
    public static void setPromptMessage(Intent intent, String message) {
        intent.putExtra(EXTRA_PROMPT_MESSAGE, message);
    }

    /**
     * How long the read text stays on screen before the result is returned; 0 returns at once.
     */
    public static void setResultDisplayDurationInMs(Intent intent, long durationMs) {
        intent.putExtra(EXTRA_RESULT_DISPLAY_DURATION_MS, durationMs);
    }
}
