/*
 * Hosts the schedule editor in a container with save and cancel actions. Once the device named by
 * the intent loads, it shows either ScheduleAddFragment, when edit_isedit is true (the default),
 * or ScheduleNotifyFragment, fed from the schedule_data and schedule_limit extras. The right
 * action asks the fragment for its slice lists and, when there are any, merges them to JSON and
 * sends them with DeviceApi.setSharingUser. On success the lists go back to the caller as the
 * result extra.
 */
package com.cydedex.ui.devset.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScheduleUtils;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

public class ScheduleEditActivity extends ToolbarActivity {

    protected int scheduleType;

    protected Fragment contentFragment;

    protected boolean isEdit;

    protected DeviceItem deviceItem;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() { return ActivityConfig.TransitionMode.FADE; }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);

        scheduleType = getIntent().getIntExtra("schedule_type", -1);
        isEdit = getIntent().getBooleanExtra("edit_isedit", true);

        DeviceManager mgr = DeviceManager.getInstance();
        if (null != mgr) {
            mgr.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if (null != deviceItem) {
                        ScheduleEditActivity.this.deviceItem = deviceItem;
                        // The fragment is built only after the device is known, because both
                        // fragment types take it as an argument.
                        loadFragment();
                        // 设置Toolbar显示
                        showCustomToolbar();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    private void loadFragment() {
        // 设定数据
        List<List<TimeSliceItem>> sliceLists = (List<List<TimeSliceItem>>) getIntent().getSerializableExtra("schedule_data");
        SharingInfo sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        if (isEdit) {
            // 显示编辑界面
            ScheduleAddFragment fragment = ScheduleAddFragment.newInstance(scheduleType, deviceItem);
            fragment.setSliceLists(sliceLists);
            fragment.setSharingInfo(sharingInfo);
            contentFragment = fragment;
        } else {
            // 显示通知详情界面
            List<List<TimeSliceItem>> limits;
            limits = (List<List<TimeSliceItem>>) getIntent().getSerializableExtra("schedule_limit");
            // The notify fragment receives both the current slices and the schedule_limit lists.
            ScheduleSetFragment fragment = ScheduleNotifyFragment.newInstance3(scheduleType, deviceItem);
            fragment.setSlices(sliceLists, limits);
            fragment.setSharingInfo(sharingInfo);
            contentFragment = fragment;
        }

        // 设置内容界面
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // contentFragment is later cast back in onRightClick to the type chosen here by isEdit.
        ft.replace(R.id.fragment_content, contentFragment);
        ft.commit();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // 设置重复时间
        List<List<TimeSliceItem>> sliceLists = null;
        SharingInfo info = null;
        if (isEdit) {
            ScheduleAddFragment fragment = (ScheduleAddFragment) contentFragment;
            sliceLists = fragment.getSliceLists();
            info = fragment.getSharingInfo();
            // In edit mode, null means no repeat day was chosen, so the screen stays open with a
            // tip.
            if (sliceLists == null) {
                AppUtils.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
                return;
            }
        } else {
            ScheduleNotifyFragment fragment = (ScheduleNotifyFragment) contentFragment;
            sliceLists = fragment.getChangedSlices();
            info = fragment.getSharingInfo();
        }

        // Null can reach this point only in notify mode, where it means nothing was removed, so
        // nothing is sent.
        if (sliceLists == null) {
            // 什么都未改变则直接退出
            finish();
        } else {
            // 保存被改变的数据
            submitSchedule(info, sliceLists);
        }
    }

    /**
     * 修改所有被改变的时间计划
     * @param info
     * @param sliceLists
     */
    private void submitSchedule(SharingInfo info, final List<List<TimeSliceItem>> sliceLists) {
        final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        // All changed lists are merged into one JSON string for a single request.
        String strList = ScheduleUtils.toMergedJson(this, sliceLists);
        Logger.logInfo("strList:" + strList);

        // Without sharing info, the user id is sent as null.
        String userId = (info != null ? info.user_id : null);
        DeviceApi.setSharingUser(deviceItem, userId, scheduleType, strList, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                // The dialog is dismissed on every result. On failure the activity stays open and
                // shows the server's error message.
                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(result)) {
                    Intent intent = new Intent();
                    // The lists that were sent are returned to the caller under result with
                    // RESULT_OK.
                    intent.putExtra("result", (Serializable) sliceLists);
                    ScheduleEditActivity.this.setResult(Activity.RESULT_OK, intent);
                    ScheduleEditActivity.this.finish();
                } else {
                    // 修改时间计划出错
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                }
            }
        });
    }
}
