/*
 * After the hub's group loads, finds the member slot whose id equals the child device's
 * physical_id. It then launches camera playback on the hub at that slot index with play type 2 and
 * the alarm's creation time from AlarmRouteCallback. With no matching member, nothing is launched.
 */
package com.cydedex.ui.event;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

class HubMemberCallback implements DeviceManager.GroupCallback {
    final AlarmRouteCallback routeCallback;
    final DeviceItem childDevice;

    HubMemberCallback(AlarmRouteCallback routeCallback, DeviceItem childDevice) {
        this.routeCallback = routeCallback;
        this.childDevice = childDevice;
    }

    @Override
    public void onGroupLoaded(DeviceItem hub) {
        // check which member matches the physical id
        for (int i = 0; i < hub.members.size(); i++) {
            if (childDevice.physical_id.equals(hub.members.get(i))) {
                CameraPlayLauncher.launchCameraPlay(routeCallback.context, hub, i, 2, routeCallback.alarm.create_time, false);
                break;
            }
        }
    }
}
