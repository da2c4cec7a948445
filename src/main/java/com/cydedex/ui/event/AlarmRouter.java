/*
 * Decides which screen to open for an alarm and starts it. openAlarm first loads the source
 * device; for an owned device with cloud support and no local record it checks CloudDeviceCache
 * and plays cloud playback directly when the service is active. Otherwise routeAlarm chooses from
 * the alarm's fields: cloud_playback 1 or 2 goes through AlarmRouteCallback, alarms without usable
 * media open live view or the hub's passive channel, and the rest open the image or play detail
 * screen. Device lookups are asynchronous, so screens are started from DeviceManager callbacks.
 */
package com.cydedex.ui.event;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.api.CloudApi;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;
import com.cydedex.ui.media.playback.CameraPlayLauncher;

import java.io.Serializable;
import java.util.List;

public class AlarmRouter {

    /**
     * The play detail screen starts only after the device loads and is attached; a null device
     * opens nothing.
     */
    public static void openAlarmPlay(final Context context, final AlarmItem item) {
        final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", item);
        DeviceManager.getInstance().getDeviceAsync(item.from_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                if (deviceItem != null) {
                    intent.putExtra("device_item", deviceItem);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * pos, alarmItems and isPull are only passed on to routeAlarm, where the image detail screen
     * uses them.
     */
    public static void openAlarm(final Context context, final AlarmItem alarm, final int pos,
            final List<AlarmItem> alarmItems, final boolean isPull) {
        DeviceManager.getInstance().getDeviceAsync(alarm.from_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem device) {
                // owned  cvr device
                boolean needRoute = true;
                if (device != null && device.isOwned()
                    // device has cloud service
                    && device.support_cvr == 1
                    // device has NOT local record
                    && device.if_cvr == 0) {

                    // Cloud service state is looked up by the device's physical_id.
                    final CloudDeviceItem cloudDeviceItem = CloudDeviceCache.getInstance().findByPhysicalId(device.physical_id);
                    if (cloudDeviceItem != null) {
                        // cloud service is in effect for status 2 or 6
                        final int cloudStatus = cloudDeviceItem.status;
                        final boolean service = cloudStatus == 2 || cloudStatus == 6;

                        // Both active service and cloud_playback 1 are needed; for example, status
                        // 6 with cloud_playback 2 keeps needRoute true and reaches routeAlarm,
                        // which sends it to openCloudAlarm.
                        if (service && alarm.cloud_playback == 1) {
                            CameraPlayLauncher.playCamera(context, device, 0, 4, 0L);
                            needRoute = false;
                        }
                    } else {
                        // With no cached entry, cloud status is fetched and any returned items are
                        // stored in the cache, and this call returns without routing the alarm.
                        CloudApi.queryCloudStatus(null, (errno, items, status, startDate) -> {
                            if (items != null && items.size() > 0) {
                                CloudDeviceCache.getInstance().setDevices(items);
                            }
                        });
                        return;
                    }
                }

                if (needRoute) {
                    routeAlarm(context, alarm, pos, alarmItems, isPull);
                }
            }
        });
    }

    /**
     * Loads the hub by fromId and launches playback on the channel of each passive device whose
     * physical_id equals passiveId. With no match, or an empty or missing passive list, it plays
     * channel 0; a null hub opens nothing.
     */
    static void openPassiveDevice(final Context context, final String fromId,
            final String passiveId, long time, final int playType, final boolean pull) {
        DeviceManager.getInstance().getDeviceAsync(fromId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                if (deviceItem == null) {
                    return;
                }
                boolean hasMatch = false;
                if (deviceItem.passive_device != null && deviceItem.passive_device.size() > 0) {
                    for (AccessItem access : deviceItem.passive_device) {
                        if (access.physical_id.equals(passiveId)) {
                            hasMatch = true;
                            CameraPlayLauncher.launchCameraPlay(context, deviceItem,
                                    access.channel_id, playType, time, pull);
                        }
                    }
                }
                if (!hasMatch) {
                    CameraPlayLauncher.launchCameraPlay(context, deviceItem, 0, playType, time, pull);
                }
            }
        });
    }

    private static void openCloudAlarm(final Context context, final AlarmItem alarm) {
        DeviceManager.getInstance().getDeviceAsync(alarm.from_id, new AlarmRouteCallback(context, alarm));
    }

    /**
     * Returns without opening anything when the device has no passive devices or none is on the
     * given channel. Otherwise it builds a new AlarmItem that carries only the device, passive
     * device and channel, so the play screen can open that channel.
     */
    public static void openPassiveChannel(Context context, DeviceItem device, int channel) {
        if (device.passive_device == null || device.passive_device == null || device.passive_device.size() <= 0) {
            return;
        }
        AccessItem access = null;
        for (AccessItem item : device.passive_device) {
            if (channel == item.channel_id) {
                access = item;
                break;
            }
        }
        if (access == null) {
            return;
        }
        AlarmItem tmpAlarm = new AlarmItem();
        tmpAlarm.from_id = device.physical_id;
        tmpAlarm.passive_id = access.physical_id;
        tmpAlarm.channel = channel;
        final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", tmpAlarm);
        intent.putExtra("device_item", device);
        context.startActivity(intent);
    }

    private static void openAlarmImageOrPlay(final Context context, final AlarmItem alarm, final int pos,
            final List<AlarmItem> alarmItems, final boolean isPull) {
        Logger.logInfoWithCaller();
        // image alarm when there is no video
        if (alarm.video_last <= 0) {
            final Intent intent = new Intent(context, AlarmDetailImageActivity.class);
            intent.putExtra("extra_alarm_list", (Serializable) alarmItems);
            intent.putExtra("extra_select_index", pos);

            // When isPull is set, the screen waits for the device to load and attaches it;
            // otherwise it starts at once without device_item.
            if (isPull) {
                DeviceManager.getInstance().getDeviceAsync(alarm.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra("device_item", deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        } else {
            final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
            intent.putExtra("extra_alarm_item", alarm);
            if (isPull) {

                DeviceManager.getInstance().getDeviceAsync(alarm.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra("device_item", deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        }
    }

    private static void routeAlarm(final Context context, final AlarmItem alarm, final int pos,
            final List<AlarmItem> alarmItems, final boolean isPull) {
        // Chooses the screen from the alarm's fields. For example, cloud_playback 0, video_last 0,
        // type 0 and no images goes to openDeviceForAlarm, while the same alarm with one image
        // goes to openAlarmImageOrPlay.
        int playback = alarm.cloud_playback;
        if (playback == 1 || playback == 2) {
            openCloudAlarm(context, alarm);
        } else {
            if (alarm.video_last <= 0) {
                // no video and has NO image
                if (alarm.type == 0 && alarm.imageCount() <= 0) {
                    openDeviceForAlarm(context, alarm);
                } else {
                    openAlarmImageOrPlay(context, alarm, pos, alarmItems, isPull);
                }
            } else {
                // Video length is set but both URLs are empty, so live view opens instead of the
                // play screen.
                if (TextUtils.isEmpty(alarm.video_url) && TextUtils.isEmpty(alarm.video_file_url)) {
                    // has NO video url
                    openDeviceForAlarm(context, alarm);
                } else {
                    openAlarmImageOrPlay(context, alarm, pos, alarmItems, isPull);
                }
            }
        }
    }

    /**
     * A device with no hub_id plays live on the alarm's channel. A hub_type of 65535 loads the
     * group and plays live on the group at the member index matching the device. Any other hub
     * goes to openPassiveDevice with play type 0 and pull set.
     */
    private static void openDeviceForAlarm(final Context context, final AlarmItem alarm) {
        Logger.logInfoWithCaller();
        DeviceManager.getInstance().getDeviceAsync(alarm.from_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(final DeviceItem device) {
                if (device != null) {
                    if (TextUtils.isEmpty(device.hub_id)) {
                        // non hub
                        CameraPlayLauncher.playLive(context, device, alarm.channel);
                    } else {
                        // hub acc
                        if (device.hub_type == 65535) {
                            // get hub first
                            DeviceManager.getInstance().getGroupDevice(device.hub_id, new DeviceManager.GroupCallback() {
                                @Override
                                public void onGroupLoaded(DeviceItem group) {
                                    // check which member matches the physical id
                                    for (int i = 0; i < group.members.size(); i++) {
                                        if (device.physical_id.equals(group.members.get(i))) {
                                            CameraPlayLauncher.playLive(context, group, i);
                                            break;
                                        }
                                    }
                                }
                            });
                        } else {
                            openPassiveDevice(context, device.hub_id, alarm.from_id, alarm.create_time, 0, true);
                        }
                    }
                }
            }
        });
    }
}
