/*
 * Deletes the row's alarm once the delete confirmation dialog is confirmed.
 */
package com.cydedex.ui.event.adapter;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button deletes; cancel and any other button leave the list unchanged.
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                clickListener.adapter.deleteItem(clickListener.adapter.getItem(clickListener.position), clickListener.position);
                break;
            default:
                break;
        }
    }
}
