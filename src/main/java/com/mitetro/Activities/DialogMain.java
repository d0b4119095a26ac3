/*
 * Hosts one of two reservation dialog fragments, chosen by the "class" extra, and closes itself
 * when the dialog is dismissed. "ReservationOwner" opens ReservationOwnerDialog with the
 * "reques_id" extra and "ReservationRenter" opens ReservationRenterDialog with the
 * "reservation_id" extra. Badge refresh requests from either dialog's callbacks are forwarded to
 * BadgesManager with this activity.
 */
package com.mitetro.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.Fragments.ReservationOwnerDialog;
import com.mitetro.Fragments.ReservationRenterDialog;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

public class DialogMain extends AppCompatActivity implements DialogInterface.OnDismissListener,
        ReservationOwnerDialog.ResrevationOwnerDialogCallbacks, ReservationRenterDialog.ResrevationRenterDialogCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("DialogMain.onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validations_main);

        Bundle extras = getIntent().getExtras();

        // The tag check keeps a recreated activity from adding a second dialog, because the
        // fragment manager restores the one added before.
        if (extras != null && getSupportFragmentManager().findFragmentByTag("dialog_reservation") == null) {

            String _class = extras.getString("class", "");

            // Any other "class" value, or missing extras, adds no dialog and leaves only the
            // layout on screen.
            if (_class != null && _class.equals("ReservationOwner")) {
                String reques_id = extras.getString("reques_id", "");

                DialogFragment dialog = ReservationOwnerDialog.create(reques_id);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(dialog, "dialog_reservation");
                // Allowing state loss keeps the commit from throwing if the activity state has
                // already been saved.
                ft.commitAllowingStateLoss();
            } else if (_class != null && _class.equals("ReservationRenter")) {
                String reservation_id = extras.getString("reservation_id", "");

                DialogFragment dialog = ReservationRenterDialog.create(reservation_id);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(dialog, "dialog_reservation");
                ft.commitAllowingStateLoss();
            }

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The activity exists only to host the dialog, so dismissing the dialog closes it.
        finish();
    }

    @Override
    public void getAllBadges() {
        // Called through the dialogs' callback interfaces; the badge update runs with this
        // activity as its context.
        BadgesManager.getAllBadges(this);
    }
}
