package com.mitetro.CustomClass;

import android.content.DialogInterface;

/**
 * Callbacks a dialog fragment makes on its host activity when it goes away.
 */
public interface MyDialogInterface {

    interface OnDismissListener {
        /**
         * accepted tells whether the user accepted what the dialog asked.
         */
        void onDismiss(DialogInterface dialog, boolean accepted);

        /**
         * from names the outcome, such as "budget_success".
         */
        void onDismiss(DialogInterface dialog, String from);
    }
}
