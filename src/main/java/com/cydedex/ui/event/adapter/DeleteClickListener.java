/*
 * Opens a delete confirmation dialog for one row, passing itself to DeleteConfirmListener so the
 * confirm step can read the adapter and row position.
 */
package com.cydedex.ui.event.adapter;

import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DialogHelper;

class DeleteClickListener implements View.OnClickListener {
    /**
     * Row position captured when the row was bound.
     */
    final int position;
    final AlarmListAdapter2 adapter;

    DeleteClickListener(AlarmListAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        DialogHelper.createResourceDialogWithButtons(
                adapter.context,
                R.string.dlg_delete_alarm_item,
                R.string.cancel,
                R.string.dlg_delete_alarm_item_yes, new DeleteConfirmListener(this));
    }
}
