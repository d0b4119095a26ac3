/*
 * Tells the user a new app version exists and offers Update and Close. The factory stores a URL, a
 * version and a required flag as arguments; onCreateDialog reads them and builds a dialog with a
 * fixed title, icon and message. Update opens the URL with an ACTION_VIEW intent. For a required
 * update either button then sends the user home and finishes the host activity. On dismissal a
 * host activity implementing MyDialogInterface.OnDismissListener receives the accepted flag.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.CustomClass.MyDialogInterface;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

public class UpdateAppDialog extends DialogFragment {


    /**
     * Taken from the "required" argument in onCreateDialog; decides whether either button also
     * leaves the app.
     */
    boolean req = false;
    /**
     * Set to true when the user taps Update, and passed to the dismiss listener.
     */
    boolean accepted = false;

    /**
     * Arguments are kept across fragment recreation. url must parse as a URI that some installed
     * app can view.
     */
    public static UpdateAppDialog create(String url, boolean req, String version) {
        UpdateAppDialog frag = new UpdateAppDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("version", version);
        args.putBoolean("required", req);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("UpdateAppDialog.onCreateDialog");
        final String url = getArguments().getString("url");
        final String version = getArguments().getString("version");
        req = getArguments().getBoolean("required");


        MaterialDialog dialog =
                new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getString(R.string.new_app_version_title))
                        .iconRes(R.drawable.ic_error)
                        .content(getActivity().getString(R.string.new_app_version_msg))
                        .positiveText(getActivity().getString(R.string.update))
                        .negativeText(getActivity().getString(R.string.close))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_text_active)
                        .negativeColorRes(R.color.fleck_text_inactive)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                accepted = true;
                                // If no installed app can handle the URL, the exception is printed
                                // and the flow goes on, including leaving the app for a required
                                // update.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // For a required update the host activity is finished right after
                                // the link is launched, the same exit that Close uses.
                                if (req) {
                                    Utils.log("Cerrar app");
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                                // Close on an optional update only dismisses the dialog; accepted
                                // stays false.
                                if (req) {
                                    Utils.log("Cerrar app");
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    getActivity().finish();

                                }
                            }
                        })
                        .build();


        return dialog;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Logged on every dismissal, whatever caused it.
        Utils.log("Cerrar app");
        super.onDismiss(dialog);
        Activity act = getActivity();
        if (act instanceof MyDialogInterface.OnDismissListener) {
            ((MyDialogInterface.OnDismissListener) act).onDismiss(dialog, accepted);
        }
    }

    /**
     * Hex string of the color minus its first two digits, the alpha byte when the color is opaque:
     * 0xFF000000 gives "ff000000", then "000000".
     */
    private String colorToHex(int color) {
        return Integer.toHexString(color).substring(2);
    }

    /**
     * Brightness shift in HSV: the value is multiplied by 1.1 when up and 0.9 otherwise, so 0.6
     * becomes 0.66 or 0.54.
     */
    private int shiftColor(int color, boolean up) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= up ? 1.1f : 0.9f;
        color = Color.HSVToColor(hsv);
        return color;
    }
}
