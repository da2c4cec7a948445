/*
 * Shows the alarms passed in the "alarm_list" extra as a selectable list and lets the user delete
 * the selected ones. Tapping a row toggles its selection, the right toolbar text toggles all rows,
 * and each change updates the count shown in the delete bar. Tapping the delete bar asks for
 * confirmation. The positive button sends the selected set to AlarmManager, and on success the
 * deleted ids are removed from the adapter and the screen closes once the list is empty.
 */
package com.cydedex.ui.event;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.session.AlarmManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.event.adapter.AlarmListAdapter;

import java.util.List;
import java.util.Set;

public class AlarmEditActivity extends ToolbarActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PullToRefreshListView listView;
    private DeleteNumView delNumView;
    private AlarmListAdapter adapter;
    private AlarmManager alarmDataManager = null;
    /**
     * Taken from the intent extra and given as-is to the adapter as its data.
     */
    private List<AlarmItem> alarmItems = null;
    /**
     * Created on the first delete and reused, shown again, on later deletes.
     */
    private Dialog progressDialog = null;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle onSavedInstanceState) {
        alarmDataManager = AlarmManager.getInstance();
        alarmItems = (List<AlarmItem>) getSerializeFromExtra("alarm_list");

        setContentView(R.layout.activity_alarmedit_list);
        setTitle(R.string.title_events_edit_select_alarm);
        setRightText(R.string.txt_alert_btn_select);
        // Runs after setContentView because it looks up views in that layout.
        initViews();

        showCustomToolbar();
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.list_fragment);
        delNumView = (DeleteNumView) findViewById(R.id.events_del_viewgroup);
        adapter = new AlarmListAdapter(this, alarmItems, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        delNumView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the delete bar is registered with this listener, so no other view reaches this
        // check.
        if (view.getId() == R.id.events_del_viewgroup) {
            // 删除
            DialogHelper.createResourceDialogWithButtons(this,
                    R.string.txt_events_delete_item,
                    R.string.cancel,
                    R.string.delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive (delete) button starts deletion; cancel leaves the
                            // selection unchanged.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // positive
                                deleteSelectedAlarms();
                            }
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Logger.logInfo("-alarm---pos :" + position);
        // The reported position is shifted down by one before it indexes the adapter; a click at
        // position 0 becomes -1 and is dropped by the range check.
        position--;
        if (position >= 0 && position < adapter.getCount()) {
            adapter.toggleSelection(view, position);
            // The delete bar's count is kept equal to the number of selected alarms after each
            // toggle.
            delNumView.setDeleNum(adapter.getSelectedAlarms().size());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void deleteSelectedAlarms() {
        // The first call only creates the dialog through DialogHelper; later calls show the
        // existing one.
        if (progressDialog == null) {
            progressDialog = DialogHelper.createDefaultLoadingDialog(this);
        } else {
            progressDialog.show();
        }

        // selected items
        Set<AlarmItem> alarmItemList = adapter.getSelectedAlarms();
        // delete items
        alarmDataManager.deleteAlarms(alarmItemList, new AlarmManager.OnAlarmIdsResultListener() {
            @Override
            public void onResult(int result, List<String> ids) {
                // The dialog is dismissed whatever the result; on failure the list and selection
                // stay as they were.
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (ResponseUtils.isSuccess(result)) {
                    // refresh current items
                    adapter.removeByIds(ids);
                    delNumView.setDeleNum(adapter.getSelectedAlarms().size());

                    // Closes the screen once every alarm has been deleted.
                    if (adapter.isEmpty()) finish();
                }
            }
        });
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // Toggles all rows, then updates the count before redrawing the list.
        adapter.toggleSelectAll();
        delNumView.setDeleNum(adapter.getSelectedAlarms().size());
        adapter.notifyDataSetChanged();
    }
}
