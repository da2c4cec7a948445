/*
 * Receives the device that raised a cloud-playback alarm and chooses how to play it. A device with
 * no hub_id starts cloud play at the alarm's creation time. A hub_type of 65535 fetches the hub
 * group and hands off to HubMemberCallback. Any other hub opens the passive channel that matches
 * the alarm's from_id, and a null device opens nothing.
 */
package com.cydedex.ui.event;

import android.content.Context;
import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

class AlarmRouteCallback implements DeviceManager.DeviceItemCallback {

    /**
     * Package-visible so HubMemberCallback can reuse the context and alarm once the group loads.
     */
    final Context context;
    final AlarmItem alarm;

    AlarmRouteCallback(Context context, AlarmItem alarm) {
        this.context = context;
        this.alarm = alarm;
    }

    @Override
    public void onDeviceLoaded(final DeviceItem child) {
        if (child != null) {
            // non hub
            if (TextUtils.isEmpty(child.hub_id)) {
                CameraPlayLauncher.launchCloudPlay(context, child, 0, 2, alarm.create_time, alarm.cloud_playback, false);
            } else {
                if (child.hub_type == 65535) {
                    // hub acc
                    DeviceManager.getInstance().getGroupDevice(child.hub_id, new HubMemberCallback(this, child));
                } else {
                    AlarmRouter.openPassiveDevice(context, child.hub_id, alarm.from_id, alarm.create_time, 2, false);
                }
            }
        }
    }
}
