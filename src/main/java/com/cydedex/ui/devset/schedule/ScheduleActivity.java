/*
 * Loads the device named by the intent's id extra through DeviceManager and, once it arrives,
 * shows a ScheduleSetFragment built from the schedule_type extra, passing it the share_info extra
 * when one is present. The activity finishes instead when there is no DeviceManager instance or
 * the callback delivers a null device.
 */
package com.cydedex.ui.devset.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;

public class ScheduleActivity extends StandardActivity {

    private DeviceItem deviceItem;
    private SharingInfo sharingInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceManager mgr = DeviceManager.getInstance();
        if (null != mgr) {
            mgr.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if (null != deviceItem) {
                        ScheduleActivity.this.deviceItem = deviceItem;
                        Intent intent = getIntent();
                        // A missing schedule_type extra yields -1, which reaches the fragment
                        // unchanged.
                        ScheduleSetFragment fragment = ScheduleSetFragment.newInstance(intent.getIntExtra("schedule_type", -1),
                                ScheduleActivity.this.deviceItem);
                        if (intent.hasExtra("share_info")) {
                            sharingInfo = (SharingInfo) intent.getSerializableExtra("share_info");
                            fragment.setSharingInfo(sharingInfo);
                        }

                        ScheduleActivity.this.showFragment(fragment, true);
                    } else {
                        // A null device leaves nothing to configure, so the screen closes.
                        ScheduleActivity.this.finish();
                    }
                }
            });
        } else {
            finish();
        }
    }
}
