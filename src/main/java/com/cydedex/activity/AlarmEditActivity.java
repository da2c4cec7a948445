/*
 * Lists the alarms from the "alarm_list" extra in a selectable list and deletes the selected ones
 * as one batch. The right action-bar button toggles select-all and refreshes the count on the
 * delete view. Tapping that view opens a confirmation handled by ConfirmDeleteListener, and
 * deleteSelected hands the selected set to the shared AlarmController.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.adapter.AlarmListAdapter;
import com.cydedex.adapter.SelectableAdapter;
import com.cydedex.data.AlarmItem;
import com.cydedex.device.AlarmController;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.DeleteNumView;

import java.util.List;
import java.util.Set;

/**
 * Activity for editing alarm items (selection and batch delete)
 */
public class AlarmEditActivity extends SaveCancelActivity implements View.OnClickListener {
    protected AlarmController alarmController = null;

    private ListView listView;
    DeleteNumView deleteNumView;
    SelectableAdapter adapter;

    private void initViews(List<AlarmItem> alarmList) {
        listView = (ListView) findViewById(R.id.lv_alarm_list);
        deleteNumView = (DeleteNumView) findViewById(R.id.del_num_view);
        // Held as a SelectableAdapter for the selection calls; the cast below throws
        // ClassCastException unless AlarmListAdapter also extends BaseAdapter.
        adapter = new AlarmListAdapter(this, alarmList, true);
        listView.setAdapter((BaseAdapter) adapter);
        deleteNumView.setOnClickListener(this);
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    /**
     * Deletes all selected alarm items
     */
    protected void deleteSelected() {
        Set<AlarmItem> items = adapter.getSelectedItems();
        // The outcome arrives in BatchDeleteCallback; this method does not change the list itself.
        alarmController.deleteAlarms(items, new BatchDeleteCallback(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del_num_view:
                DialogUtils.showConfirm(this, R.string.alarm_del_rev, R.string.common_cancel, R.string.common_delete,
                    new ConfirmDeleteListener(this));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // alarmController is fetched before initViews so that deleteSelected can use it.
        alarmController = AlarmController.getInstance();

        List<AlarmItem> alarmList = (List<AlarmItem>) getSerializeFromExtra("alarm_list");
        setContentView(R.layout.alarm_edit);
        setRightButtonText(R.string.common_selectall);

        initViews(alarmList);
    }

    @Override
    protected void onRBtnPressed(View view) {
        adapter.toggleSelectAll();
        // The count is read back from the adapter after toggling, so it matches the actual
        // selection.
        deleteNumView.setDeleNum(adapter.getSelectedItems().size());
    }
}
