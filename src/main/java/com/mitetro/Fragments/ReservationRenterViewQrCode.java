/*
 * Shows a reservation id as a QR code image in a minimal dialog with a close button. The factory
 * puts the id in the fragment arguments; onCreateDialog inflates the layout, renders the bitmap
 * with Utils.generateQRCode and wraps the view in a MaterialDialog with no title or buttons.
 */
package com.mitetro.Fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

public class ReservationRenterViewQrCode extends DialogFragment {


    ImageView qrImage;
    /**
     * Filled only when the "reservation_id" argument is non-null.
     */
    String reservation_id;
    ImageView btnClose;

    /**
     * The id is kept in the arguments so it is still there when Android recreates the fragment.
     */
    public static ReservationRenterViewQrCode create(String reservation_id) {
        ReservationRenterViewQrCode frag = new ReservationRenterViewQrCode();
        Bundle args = new Bundle();
        args.putString("reservation_id", reservation_id);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("ReservationRenterViewQrCode.onCreateDialog");

        View customView;
        try {
            customView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_reservation_renter_view_qr, null);
        } catch (InflateException e) {
            // Any layout inflation failure aborts dialog creation with an IllegalStateException.
            throw new IllegalStateException("This device does not support this Views.");
        }
        qrImage = customView.findViewById(R.id.qrImage);
        btnClose = customView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog() returns the dialog built at the end of onCreateDialog; dismissing it
                // also closes this fragment.
                getDialog().dismiss();
            }
        });

        String ReservationRenterViewQrCode = getArguments().getString("reservation_id");
        // With no id, or when generation returns null, the image view keeps what the layout gives
        // it.
        if (ReservationRenterViewQrCode != null) {
            reservation_id = ReservationRenterViewQrCode;
            Bitmap qr = Utils.generateQRCode(getActivity(), reservation_id);
            if (qr != null) {
                qrImage.setImageBitmap(qr);
            }
        }

        return new MaterialDialog.Builder(getActivity())
                .customView(customView, false)
                .build();

    }
}
