/*
 * Lists one device's schedules of a given type in a ScheduleFragment, and its add button opens
 * ScheduleEditActivity in add mode. The device is looked up through DeviceManager by the intent's
 * id, and when that fails the copy saved in onSaveInstanceState is used. An optional "share_info"
 * extra is passed on to the fragment and forwarded to the editor.
 */
package com.cydedex.devset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.StandardActivity;
import com.cydedex.common.ScheduleItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ShareInfo;
import com.cydedex.manager.DeviceManager;

import java.io.Serializable;
import java.util.List;

public class ScheduleActivity extends StandardActivity  {

    protected int scheduleType = -1;

    protected DeviceItem deviceItem;

    protected ShareInfo shareInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActbarStyle(16);
        super.onCreate(savedInstanceState);

        setRBtnDrawable(R.drawable.img_add);

        Intent intent = getIntent();
        scheduleType = intent.getIntExtra("schedule_type", -1);
        
        deviceItem = DeviceManager.getDevice(getIntentExtraId());
            
        if (deviceItem == null && savedInstanceState != null)
            deviceItem = (DeviceItem) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
        
        ScheduleFragment f = ScheduleFragment.newInstance(scheduleType, deviceItem);
        if(intent.hasExtra("share_info"))
        {
            shareInfo = (ShareInfo) intent.getSerializableExtra("share_info");
            f.setShareInfo(shareInfo);
        }
            
        setFragment(f);

        updateTitle();
    }

    /**
     * Types 1, 2, 4 and 8 each choose their own title; any other value, including the -1 default,
     * leaves the title unchanged.
     */
    private void updateTitle() {
        switch (scheduleType)
        {
        case 1:
            setTitle(2131165757);
            break;
        case 2:
            setTitle(2131165755);
            break;
        case 4:
            setTitle(2131165756);
            break;
        case 8:
            setTitle(2131165754);
            break;
        }
    }

    @Override
    protected void onRBtnPressed(View v) {
        ScheduleFragment f = (ScheduleFragment) getCurrentFragment();
        // The fragment's list for false and for true travel separately as "schedule_data" and
        // "schedule_limit"; the editor reads "schedule_limit" only in add mode.
        List<List<ScheduleItem>> sl = f.getScheduleList(false);
        List<List<ScheduleItem>> limitList = f.getScheduleList(true);
        Intent i = new Intent(this, ScheduleEditActivity.class);
        // A false "edit_isedit" makes ScheduleEditActivity build a ScheduleAddFragment; the result
        // comes back under request code 2.
        i.putExtra("edit_isedit", false);
        i.putExtra("schedule_type", scheduleType);
        i.putExtra("device_id", deviceItem.physicalId);
        i.putExtra("schedule_data", (Serializable)sl);
        i.putExtra("schedule_limit", (Serializable)limitList);
        i.putExtra("share_info", f.getShareInfo());
        startActivityForResult(i, 2);

    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("savedInstanceState_deviceitem", deviceItem);
    }

}
