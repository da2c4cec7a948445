package com.cydedex.ui.scene;

import android.content.DialogInterface;

/**
 * interface definition for a callback to be invoked when a button of certain Dialog is clicked.
 */
class ConflictDialogListener implements DialogInterface.OnClickListener {

    final AddScheduleCallback callback;

    ConflictDialogListener(AddScheduleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Restores the local-time day mask once the conflict is confirmed. Otherwise the next save
        // would shift days starting from the UTC mask.
        if ( which == DialogInterface.BUTTON_POSITIVE ) {
            dialog.dismiss();

            // rollback
            callback.fragment.repeatDays = callback.previousDays;
        }
    }
}
