/*
 * Shows an HTML privacy policy in a dialog with Accept and Reject buttons and records the user's
 * choice. The static factory packs the policy HTML, its version and a required flag into the
 * fragment arguments, and onCreateDialog reads them back, builds the dialog and loads the HTML
 * into the embedded WebView. Accept sets the accepted flag and posts the version to the
 * privacy_policy endpoint. Reject on a required policy sends the user to the home screen and
 * finishes the host activity. On dismissal the host activity, if it implements
 * MyDialogInterface.OnDismissListener, is told whether the policy was accepted.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.MyDialogInterface;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyPolicyDialog extends DialogFragment {


    /**
     * Created in onCreateDialog and read by invokeWS_AceptPrivacy for the stored token, so the
     * request can only be sent after the dialog has been built.
     */
    AppPreferences appPreferences;
    /**
     * Copied from the "required" argument in onCreateDialog; when true, Reject leaves the app's
     * screen instead of only closing the dialog.
     */
    boolean req = false;
    /**
     * Stays false unless Accept is tapped and is the value handed to the dismiss listener, so
     * Reject, a back press or any other dismissal reports false.
     */
    boolean accepted = false;

    /**
     * Values go into the arguments bundle because Android keeps a fragment's arguments when it
     * recreates the fragment, while plain fields would be lost. content must be non-null, since
     * onCreateDialog calls replace on it.
     */
    public static PrivacyPolicyDialog create(String content, boolean req, String version) {
        PrivacyPolicyDialog frag = new PrivacyPolicyDialog();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putString("version", version);
        args.putBoolean("required", req);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("PrivacyPolicyDialog.onCreateDialog");
        appPreferences = new AppPreferences(getActivity());
        final String content = getArguments().getString("content");
        final String version = getArguments().getString("version");
        req = getArguments().getBoolean("required");


        View customView;
        try {
            // Inflated with no parent because the view is handed to the dialog as its custom view.
            customView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_privacy_policy, null);
        } catch (InflateException e) {
            // Any inflation failure of the layout becomes an IllegalStateException, so creating
            // the dialog fails outright.
            throw new IllegalStateException("This device does not support Web Views.");
        }

        // Passing false to customView keeps the library from wrapping the custom view in its own
        // scroll view.
        MaterialDialog dialog =
                new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getString(R.string.new_privacy_policy))
                        .customView(customView, false)
                        .positiveText(getActivity().getString(R.string.accept))
                        .negativeText(getActivity().getString(R.string.reject))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_text_active)
                        .negativeColorRes(R.color.fleck_text_inactive)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Set before the dialog is dismissed so the dismiss listener
                                // receives true.
                                accepted = true;
                                RequestParams params = new RequestParams();
                                params.put("version", version);
                                // The post is asynchronous; the dialog closes without waiting for
                                // the server, and a failed request does not reset accepted.
                                invokeWS_AceptPrivacy(params);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                                // For an optional policy Reject only closes the dialog and the
                                // listener receives false.
                                if (req) {
                                    Utils.log("Cerrar app");
                                    // A HOME intent brings the launcher to the front, and
                                    // finishing the host activity afterwards removes it from the
                                    // back stack.
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    getActivity().finish();
                                }
                            }
                        })
                        .build();

        WebView webView = customView.findViewById(R.id.webPolicy);
        // Only an exact empty "<style></style>" tag is replaced, giving the page a light gray
        // background and black justified text; HTML without that tag is shown unchanged.
        String editedContent = content.replace("<style></style>", "<style>body { background-color: #EDEDED; color: #000; text-align:justify;}</style>");
        // With a null base URL the page gets no real origin, so relative links and resources in
        // the HTML do not resolve to a server.
        webView.loadDataWithBaseURL(null, editedContent, "text/html", "UTF-8", null);


        return dialog;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity act = getActivity();
        // Hosts that do not implement the listener get no callback about the outcome.
        if (act instanceof MyDialogInterface.OnDismissListener) {
            ((MyDialogInterface.OnDismissListener) act).onDismiss(dialog, accepted);
        }
    }

    /**
     * Hex string of a color without its first two digits, which for an opaque color are the alpha
     * byte: 0xFFEDEDED gives "ffededed", then "ededed".
     */
    private String colorToHex(int color) {
        return Integer.toHexString(color).substring(2);
    }

    /**
     * Scales the HSV value (brightness) by 1.1 when up and 0.9 otherwise, keeping hue and
     * saturation; a value of 0.5 becomes 0.55 or 0.45.
     */
    private int shiftColor(int color, boolean up) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= up ? 1.1f : 0.9f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Posts params to ws_url_base plus "/privacy_policy" with the web service headers and the
     * stored bearer token. The call returns at once; results arrive in the handler callbacks
     * below, which only log or print.
     */
    public void invokeWS_AceptPrivacy(RequestParams params) {
        String url = "";
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        // The key hash header is the MD5 of the timestamp joined with a fixed salt string, so it
        // must be built from the same timestamp that goes in X-wstimestamp.
        String hash = timeStampHeader + "YOUR_WS_KEY_SALT";
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(hash));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to three retries with three seconds between them; the next line sets the connect and
        // response timeouts to 60 seconds.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        // With no stored token the header is just "bearer " with nothing after it.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        url = getString(R.string.ws_url_base) + "/privacy_policy";

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.log("response: " + response);
                try {
                    Gson gson = new GsonBuilder().create();
                    // Parses the JSON body into generic_response; parse errors are caught and
                    // printed.
                    generic_response data = gson.fromJson(response.toString(), generic_response.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                try {
                    Gson gson = new GsonBuilder().create();
                    // A null errorResponse makes toString throw, and the catch prints that like a
                    // parse error.
                    generic_response data = gson.fromJson(errorResponse.toString(), generic_response.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text and JSON-array error bodies are left to the base handler.
                super.onFailure(statusCode, headers, responseString, throwable);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

        });
    }
}
