/*
 * A dialog click listener that ignores every click it receives.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;

class NoopDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
