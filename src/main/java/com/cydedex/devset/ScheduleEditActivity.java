/*
 * Hosts either a ScheduleEditFragment or a ScheduleAddFragment, depending on the "edit_isedit"
 * extra, and saves its schedules through ChartApi.setSchedule. Both fragments receive the
 * "schedule_data" list and the share info from the intent, and the add fragment also gets
 * "schedule_limit". Pressing save reads the data back from whichever fragment was built, formats
 * it with TimeFormatter, and sends it with a loading dialog that SaveScheduleListener receives.
 */
package com.cydedex.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.SaveCancelActivity;
import com.cydedex.api.ChartApi;
import com.cydedex.common.ScheduleItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ShareInfo;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.utils.DialogUtils;
import com.cydedex.support.utils.ToastUtils;

import java.util.List;

public class ScheduleEditActivity extends SaveCancelActivity {

    protected Fragment contentFragment;

    protected int scheduleType;

    protected DeviceItem deviceItem;

    protected boolean isEdit;
    /**
     * contentFragment keeps the fragment built here, so onRBtnPressed can cast it to the same type
     * that isEdit selected.
     */
    private void initFragment() {
        List<List<ScheduleItem>> data = (List<List<ScheduleItem>>) getIntent().getSerializableExtra("schedule_data");
        ShareInfo share = (ShareInfo) getIntent().getSerializableExtra("share_info");
        if (isEdit) {
            ScheduleEditFragment f = ScheduleEditFragment.newInstance(scheduleType, deviceItem);
            f.setScheduleList(data);
            f.setShareInfo(share);
            contentFragment = f;
        }
        else
        {
            List<List<ScheduleItem>> limitList = (List<List<ScheduleItem>>) getIntent().getSerializableExtra("schedule_limit");
            ScheduleAddFragment f = ScheduleAddFragment.newInstance(scheduleType, deviceItem);
            f.setScheduleList(data, limitList);
            f.setShareInfo(share);
            contentFragment = f;
        }

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.content, contentFragment);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_default);
        setRightButtonText(R.string.save);
        scheduleType = getIntent().getIntExtra("schedule_type", -1);
        // When the extra is missing, isEdit defaults to true, so the edit fragment is built.
        isEdit = getIntent().getBooleanExtra("edit_isedit", true);
        deviceItem = DeviceManager.getDevice(getIntentExtraId());
        initFragment();
    }

    /**
     * The user id is sent only for a shared schedule and is null otherwise; the listener gets the
     * dialog and the unformatted data to finish the save.
     */
    private void saveSchedule(final ShareInfo share, final List<List<ScheduleItem>> data) {
        final Dialog dialog = DialogUtils.showLoading (this);

        final String params = TimeFormatter.format(this, data);
        ChartApi.setSchedule(deviceItem, (share != null ? share.userId : null),
                scheduleType, params, new SaveScheduleListener(this, dialog, data));

    }

    @Override
    protected void onRBtnPressed(View v) {
        ShareInfo share;
        List<List<ScheduleItem>> data;

        // Edit mode blocks saving with a toast when checkMaxTime fails or the list is null. In add
        // mode a null list closes the screen without sending anything.
        if (isEdit) {
            ScheduleEditFragment f = (ScheduleEditFragment) contentFragment;
            if(!f.checkMaxTime())
            {
                ToastUtils.show(this, R.string.schedule_out_of_max_time_toast);
                return;
            }
            data = f.getScheduleList();
            share = f.getShareInfo();
            if(data == null)
            {
                ToastUtils.show(this, R.string.schedule_saved_with_no_date);
                return;
            }
        }
        else
        {
            ScheduleAddFragment f = (ScheduleAddFragment) contentFragment;
            data = f.getScheduleList();
            share = f.getShareInfo();
        }
        if (data == null) {
            finish();
            return;
        }

        saveSchedule(share, data);
    }
}
