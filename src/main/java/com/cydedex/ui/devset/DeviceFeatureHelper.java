/*
 * Dispatches the device settings screen's row actions by an integer key. applyDeviceSetting sends
 * a toggle to the device through DeviceManager behind a loading dialog. Only after a successful
 * callback does it write the new value into the shared DeviceItem and ask a DeviceSettingFragment
 * host to redraw the row at position. openDeviceFeature opens the screen for a key, either as an
 * Activity intent or through fragment.startFragment, and picks the target or the id to pass from
 * item.type(). The static muteBusy flag is the only state kept between calls, and both methods
 * first send a device info request for an offline device of device_type 36, whose reply is
 * ignored.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.cruise.CruiseSettingActivity;
import com.cydedex.cruise.CruiseIntervalFragment;
import com.cydedex.cruise.OnvifActivity;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devadd.view.AddedDeviceFragment;
import com.cydedex.ui.devset.accessory.AccessoryListFragment;
import com.cydedex.ui.devset.bluetooth.PivotBluetoothFragment;
import com.cydedex.ui.devset.bluetooth.PtBluetoothSettingFragment;
import com.cydedex.ui.devset.buzzer.BuzzerSettingFragment;
import com.cydedex.ui.devset.preset.PivotPresetFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.zonedetection.PowerManagementFragment;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDetectionSettingsFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.light.LightNightVisionScheduleActivity;
import com.cydedex.ui.light.LightScheduleActivity;
import com.cydedex.ui.light.NightLightSetFragment;
import com.cydedex.ui.media.doorbell.VoiceMessageSetFragment;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import org.json.JSONObject;

public class DeviceFeatureHelper {

    /**
     * Set to true from the moment a mute request is sent until its callback runs. While it is set,
     * further mute calls return at once with no dialog and no request. Because it is static, it is
     * shared by every caller, and it is cleared only inside the callback.
     */
    private static boolean muteBusy;

    /**
     * Applies the toggle named by key to item. value is the switch state from the UI and is
     * reduced to the device's encoding per key; position is the row to refresh, and unknown keys
     * do nothing. Each request dismisses its own dialog in the callback whatever the result. item
     * is changed only on success, so a failure keeps the old value and shows the error message for
     * the status.
     */
    public static void applyDeviceSetting(BaseFragment2 fragment, Context context, int position, int key, final DeviceItem item, int value) {

        // For an offline device_type 36 device, a device info request is sent and its answer
        // dropped; the switch below does not wait for it.
        if (item.device_type == 36){
            if (!item.isOnline()){
                DeviceApi.getDeviceInfo(item.physical_id, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int statusCode, JSONObject response) {

                    }
                });
            }
        }

        // Each case builds its own final dialog and value because the anonymous callbacks can only
        // capture final or effectively final locals.
        switch (key) {
            case 0:  // light_switch
                // Offline devices are rejected with a toast, except device_type 36, which passes
                // while offline. Only types 15 and 16 send a request; any other online type does
                // nothing at all.
                if (item.isOnline() || item.device_type == 36) {
                    if (item.type() == 15 || item.type() == 16){
                        final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                        // Any non-zero value means on: a value of 5 becomes 1, and 0 stays 0.
                        final int val = (value == 0)?0:1;
                        DeviceManager.getInstance().setHubDeviceAttribute(item, "light_switch", val, new HttpCallbacks.ResultCallback() {
                            public void onResult(int result) {
                                loadingDialog.dismiss();
                                if (ResponseUtils.isSuccess(result)) {
                                    item.light_switch = val;
                                    if (fragment instanceof DeviceSettingFragment) {
                                        ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                                    }
                                    // Event code 8 carrying the updated item is posted after the
                                    // light, pilot, siren and package switches succeed. It is not
                                    // posted after mute, flip, chime, night vision or microwave.
                                    PermissionResultPoster.postResult(new EventMessage(8, item));
                                } else {
                                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                                }
                            }
                        });
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.device_is_offline);
                }
                break;

            case 1: // mute
                // A tap that arrives while a mute request is pending is dropped, and the row is
                // not refreshed.
                if(muteBusy) return;
                muteBusy = true;

                final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                // Unlike the other switches, only a positive value means 1 here, so a negative
                // value maps to 0.
                final int _val = (value > 0)?1:0;
                if (_val == 1){
                    // When mute is set to 1 without the permissions in mask 16, a permission
                    // request is started. setMute below is still sent at once and does not wait
                    // for that request's result.
                    boolean hasPermissions = PermissionUtils.hasPermissions(context, 16);
                    if (!hasPermissions){
                        PermissionUtils.requestFragmentPermissionsByMask(fragment, 16, 0);
                    }
                }
                DeviceManager.getInstance().setMute(item, _val, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // Dismissed before the result is checked, so success and failure both
                        // close the dialog.
                        loadingDialog.dismiss();
                        // On failure a toast is shown, item.mute keeps its old value and the row is
                        // refreshed.
                        if (ResponseUtils.isSuccess(result)) {

                            item.mute = _val;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                            }
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                            // On failure the row is still refreshed, so the switch redraws from
                            // the unchanged item.mute.
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                            }
                        }
                        // Reset after both branches so the next mute tap is accepted.
                        muteBusy = false;
                    }
                });
                break;

            case 2: // flip
                final Dialog loadingDialog1 = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                // The device encodes flip on as 3, not 1: a value of 1 sends 3, and 0 sends 0.
                final int val = (value == 0?0:3);
                DeviceManager.getInstance().setHubDeviceAttribute(item, "imageflip", val, new HttpCallbacks.ResultCallback() {
                    public void onResult(int result) {
                        loadingDialog1.dismiss();
                        if (ResponseUtils.isSuccess(result)) {
                            item.imageflip = val;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                            }
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                        }
                    }
                });
                break;

            case 3: // chime
                final Dialog dialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                final int val3 = (value == 0)?0:1;
                DeviceManager.getInstance().setChime(item, val3, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        dialog.dismiss();
                        if (ResponseUtils.isSuccess(result)) {
                            item.chime = val3;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                            }
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                        }
                    }
                });
                break;

            case 4: // nightvision
                final Dialog nightvisionloadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                // Ignores value and toggles from the item's current state. A stored nightvision of
                // 1 sends 3, and any other stored value, such as 3 or 0, sends 1. This key goes
                // through setDeviceSetting rather than setHubDeviceAttribute.
                final int val4 = item.nightvision == 1 ? 3 : 1;
                DeviceManager.getInstance().setDeviceSetting(item, "nightvision", val4, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        nightvisionloadingDialog.dismiss();
                        if (ResponseUtils.isSuccess(result)) {
                            item.nightvision = val4;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                            }

                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                        }
                    }
                });
                break;

            case 5: // microwave_switch
                // A stored microwave_switch of -1 makes this key a no-op: no dialog, no request
                // and no toast.
                if (item.microwave_switch != -1) {
                    final Dialog loadingDialog5 = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                    final int val5 = (value == 0)?0:1;
                    DeviceManager.getInstance().setHubDeviceAttribute(item, "microwave_switch", val5, new HttpCallbacks.ResultCallback() {
                        public void onResult(int result) {
                            loadingDialog5.dismiss();
                            if (ResponseUtils.isSuccess(result)) {
                                // Success is recorded through setDetect instead of assigning
                                // microwave_switch directly.
                                item.setDetect(val5);
                                if (fragment instanceof DeviceSettingFragment) {
                                    ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                                }
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                            }
                        }
                    });
                }
                break;

            case 6: // device_pilot
                final Dialog loadingDialog6 = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                final int valpilot = (value == 0)?0:1;
                DeviceManager.getInstance().setHubDeviceAttribute(item, "device_pilot", valpilot, new HttpCallbacks.ResultCallback() {
                    public void onResult(int result) {
                        loadingDialog6.dismiss();
                        if (ResponseUtils.isSuccess(result)) {
                            item.device_pilot = valpilot;
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                            }
                            PermissionResultPoster.postResult(new EventMessage(8, item));
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                        }
                    }
                });
                break;

            case 7: // siren_switch
                {
                    final Dialog loadingDialog7 = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                    final int valsiren = (value == 0)?0:1;
                    DeviceManager.getInstance().setHubDeviceAttribute(item, "siren_switch", valsiren, new HttpCallbacks.ResultCallback() {
                        public void onResult(int result) {
                            loadingDialog7.dismiss();
                            if (ResponseUtils.isSuccess(result)) {
                                // Bit 7 of capacity_setting_switch_status mirrors the siren state.
                                // Turning the siren on from 0 gives 128 (0x80), and turning it off
                                // clears only that bit, so 0x81 becomes 0x01.
                                if (valsiren>0){
                                    item.capacity_setting_switch_status |=(0x01<<7);
                                } else {
                                    item.capacity_setting_switch_status &=~(0x01<<7);
                                }
                                item.siren_switch = valsiren;
                                if (fragment instanceof DeviceSettingFragment) {
                                    ((DeviceSettingFragment)fragment).notifyItemChanged(position);
                                }
                                PermissionResultPoster.postResult(new EventMessage(8, item));
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                            }
                        }
                    });
                }
                break;
            case 8: // package_motion
                {
                    final Dialog loadingDialog8 = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
                    final int val8 = (value == 0)?0:1;
                    DeviceManager.getInstance().setHubDeviceAttribute(item, "package_motion", val8, new HttpCallbacks.ResultCallback() {
                        public void onResult(int result) {
                            loadingDialog8.dismiss();
                            if (ResponseUtils.isSuccess(result)) {
                                // Same pattern on bit 8: turning it on sets 0x100, so a status of
                                // 0x80 becomes 0x180, and turning it off clears only bit 8. Siren
                                // and package state therefore never overwrite each other.
                                if (val8>0){
                                    item.capacity_setting_switch_status |=(0x01<<8);
                                } else {
                                    item.capacity_setting_switch_status &=~(0x01<<8);
                                }
                                item.package_motion = val8;
                                if (fragment instanceof DeviceSettingFragment) {
                                    ((DeviceSettingFragment) fragment).notifyItemChanged(position);
                                }
                                PermissionResultPoster.postResult(new EventMessage(8, item));
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Opens the screen for key with item's details. Most targets get physical_id under
     * extra_device_id or the whole item. Keys with no case, such as 25 to 30, fall to default and
     * do nothing, and some cases return early without opening anything.
     */
    public static void openDeviceFeature(BaseFragment2 fragment, Context context, int key, final DeviceItem item) {
        // Sends the same fire-and-forget info request for an offline device_type 36 as
        // applyDeviceSetting does.
        if (item.device_type == 36){
            if (!item.isOnline()){
                DeviceApi.getDeviceInfo(item.physical_id, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int statusCode, JSONObject response) {

                    }
                });
            }
        }

        switch (key) {
            case 0:  // setting_home_share
                // intent is declared in this case but scoped to the whole switch, so cases 10 and
                // 22 assign and reuse it. Removing or renaming this declaration breaks those
                // cases.
                Intent intent = new Intent(context, ShareMgrActivity.class);
                intent.putExtra("extra_device_id", item.physical_id);
                context.startActivity(intent);
                break;

            case 1: // accessories
                fragment.startFragment(AccessoryListFragment.newInstance(item));
                break;

            case 2: // setting_home_preset
                fragment.startFragment(PivotPresetFragment.newInstance(item));
                break;

            case 3: // motion tracking
                fragment.startFragment(MotionTrackingFragment.newInstance(item.physical_id));
                break;

            case 4: // repeater
                Intent connectStrengthIntent = new Intent(context, RepeaterSignalStrengthActivity.class);
                connectStrengthIntent.putExtra("device_item", item);
                // This is the only case that starts its Activity through fragment rather than
                // context, and it passes the whole item as device_item.
                fragment.startActivity(connectStrengthIntent);
                break;

            case 5: // setting_night_light_set
                fragment.startFragment(NightLightSetFragment.newInstance(item));
                break;

            case 6: // setting_home_buzzer_seting
                fragment.startFragment(BuzzerSettingFragment.newInstance(item));
                break;

            case 7: // setting_home_door_chime_setting
                fragment.startFragment(DoorChimeSettingFragment.newInstance(item));
                break;

            case 8: // connect manage
                fragment.startFragment(RepeaterFragment.newInstance(item));
                break;

            case 9:// light_start_schedule
                // physical_id is declared here and reassigned in case 22, so this declaration must
                // stay. For a type 8 device with a bound lamp, the schedule opens for
                // getBindDeviceId instead of item's own id; otherwise item.physical_id is used.
                String physical_id = item.physical_id;
                if (item.type() == 8){
                    if (item.hasBindDLampDevice()){
                        physical_id = item.getBindDeviceId();
                    }

                }
                Intent lightIntent = new Intent(context, LightScheduleActivity.class);
                lightIntent.putExtra("extra_device_id", physical_id);
                context.startActivity(lightIntent);
                break;

            case 10: // schedule
                intent = new Intent(context, ScheduleActivity.class);
                intent.putExtra("extra_device_id", item.physical_id);
                intent.putExtra("schedule_type", 8);
                context.startActivity(intent);
                break;

            case 11:
                // 留言设置
                fragment.startFragment(VoiceMessageSetFragment.newInstance(item));
                break;

            case 12: // zone detection play
                // Type 1 devices open NvrPipeSelectFragment inside StandardActivity, and the NVR
                // branches differ only in extra_fragment_type. The values are 0 for night vision,
                // 1 for zone play and zone detection, 2 for sound detection, 3 for volume and 4
                // for frame rate.
                if (item.type() == 1){
                    Intent nvrIntent = new Intent(context, StandardActivity.class);
                    nvrIntent.putExtra("extra_fragment", NvrPipeSelectFragment.class);
                    nvrIntent.putExtra("device_item", item);
                    nvrIntent.putExtra("extra_fragment_type", 1);
                    context.startActivity(nvrIntent);
                }else {
                    ZoneDecPlayActivity.start(context, item);
                }
                break;
            case 13: // zone_detection
                if (item.type() == 1){
                    Intent nvrIntent = new Intent(context, StandardActivity.class);
                    nvrIntent.putExtra("extra_fragment", NvrPipeSelectFragment.class);
                    nvrIntent.putExtra("device_item", item);
                    nvrIntent.putExtra("extra_fragment_type", 1);
                    context.startActivity(nvrIntent);
                }else {
                    // Non-NVR zone detection passes the id, device_type and channel_id separately
                    // rather than the whole item.
                    fragment.startFragment(ZoneDetectionSettingsFragment.newInstance(item.physical_id, item.device_type, item.channel_id));
                }

                break;
            case 14: // setting_home_sound_detect
                if (item.type() == 1){
                    Intent nvrIntent = new Intent(context, StandardActivity.class);
                    nvrIntent.putExtra("extra_fragment", NvrPipeSelectFragment.class);
                    nvrIntent.putExtra("device_item", item);
                    nvrIntent.putExtra("extra_fragment_type", 2);
                    context.startActivity(nvrIntent);
                }else {
                    fragment.startFragment(SoundDetectionFragment.newInstance(item.physical_id, item.type()));
                }
                break;

            case 15: // night_vision
                if (item.type() == 1){
                    Intent nvrIntent = new Intent(context, StandardActivity.class);
                    nvrIntent.putExtra("extra_fragment", NvrPipeSelectFragment.class);
                    nvrIntent.putExtra("device_item", item);
                    nvrIntent.putExtra("extra_fragment_type", 0);
                    context.startActivity(nvrIntent);
                }else if((item.type() == 36 && item.device_capacities.contains("56"))){
                    fragment.startFragment(NightVisionLowpowerFragment.newInstance(item.physical_id, item.type(), item.channel_id));
                }else if (item.type() == 31){
                    fragment.startFragment(NightVisionFragment.newInstance(item.hub_id, item.hub_type, item.channel_id));
                }
                else {
                    fragment.startFragment(NightVisionFragment.newInstance(item.physical_id, item.type(), item.channel_id));
                }
                break;
            case 16:
                BrowserLauncher.openFormattedUrl(context, item.physical_id);
                break;

            case 17: // SD card manager
                if (item.type() == 36){
                    // For type 36, the wait on the low power device starts with an empty callback,
                    // and DeviceStorageFragment opens immediately rather than after the result.
                    ScheduleManager.getInstance().waitForLowPowerIpc(item.physical_id, new ScheduleManager.LowPowerCallback() {
                        @Override
                        public void onLowPowerResult(int result) {

                        }
                    });
                    fragment.startFragment(DeviceStorageFragment.newInstance(item));
                }else {
                    fragment.startFragment(SdCardStorageFragment.newInstance(item));
                }

                break;

            case 18: // DLamp control
                String dlampId = item.physical_id;
                // For type 8, a bound device of type 6 supplies the id. With no bound device, or
                // one of another type, the method returns and nothing opens, so unlike case 9
                // there is no fall-back to item's own id.
                if (item.type() == 8){
                    DeviceItem deviceItem = item.getBindDevice();
                    if (deviceItem != null && deviceItem.type() == 6){
                        dlampId = deviceItem.physical_id;
                    }else {
                        return;
                    }
                }
                Intent elephantIntent = new Intent(context, LightControlActivity.class);
                elephantIntent.putExtra("extra_device_id", dlampId);
                context.startActivity(elephantIntent);

                break;

            case 19: // temperature
                Intent tempIntent = new Intent(context, TemperatureActivity.class);
                tempIntent.putExtra("extra_device_id", item.physical_id);
                context.startActivity(tempIntent);
                break;

            case 20: // humid
                Intent humidIntent = new Intent(context, HumidActivity.class);
                humidIntent.putExtra("extra_device_id", item.physical_id);
                context.startActivity(humidIntent);
                break;

            case 21: // bluetooth
                // Type 7 uses the pivot Bluetooth screen; every other type uses the PT one.
                if (item.type() == 7){

                    fragment.startFragment(PivotBluetoothFragment.newInstance(item));
                }else {

                    fragment.startFragment(PtBluetoothSettingFragment.newInstance(item));
                }
                break;
            case 22:// light_night_vision_schedule
                physical_id = item.physical_id;
                // Same bound-device rule as case 18, reusing the physical_id and intent variables
                // declared in cases 9 and 0.
                if (item.type() == 8){
                    DeviceItem deviceItem = item.getBindDevice();
                    if (deviceItem != null && deviceItem.type() == 6){
                        physical_id = deviceItem.physical_id;
                    }else {
                        return;
                    }
                }
                intent = new Intent(context, LightNightVisionScheduleActivity.class);
                intent.putExtra("extra_device_id", physical_id);
                context.startActivity(intent);
                break;
            case 23://setting_home_device_volume
                // Volume and frame rate share the light switch's offline rule. Offline is allowed
                // only for device_type 36, and any other offline device gets a toast.
                if (item.isOnline() || item.device_type == 36) {

                    if (item.type() == 1){
                        Intent nvrIntent = new Intent(context, StandardActivity.class);
                        nvrIntent.putExtra("extra_fragment", NvrPipeSelectFragment.class);
                        nvrIntent.putExtra("device_item", item);
                        nvrIntent.putExtra("extra_fragment_type", 3);
                        context.startActivity(nvrIntent);
                    }else {
                        fragment.startFragment(DeviceVolumeFragment.newInstance(item));
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.device_is_offline);
                }
                break;
            case 24: // frame rate settings
                if (item.isOnline() || item.device_type == 36) {

                    if (item.type() == 1){
                        Intent nvrIntent = new Intent(context, StandardActivity.class);
                        nvrIntent.putExtra("extra_fragment", NvrPipeSelectFragment.class);
                        nvrIntent.putExtra("device_item", item);
                        nvrIntent.putExtra("extra_fragment_type", 4);
                        context.startActivity(nvrIntent);
                    }else {
                        fragment.startFragment(FrameRateFragment.newInstance(item));
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.device_is_offline);
                }
                break;
            case 31:
                // Key 31 opens AddedDeviceFragment inside StandardActivity2 rather than
                // StandardActivity and passes the whole item.
                Intent powerIntent = new Intent(context, StandardActivity2.class);
                powerIntent.putExtra("extra_fragment", AddedDeviceFragment.class);
                powerIntent.putExtra("device_item", item);
                context.startActivity(powerIntent);
                break;
            case 32:

                fragment.startFragment(PowerManagementFragment.newInstance(item));
                break;
            case 33://motion clip length
                fragment.startFragment(MotionClipLengthFragment.newInstance(item));
                break;

            case 34: // setting_low_power
                Intent lowintent = new Intent(context, LowPowerSettingActivity.class);
                lowintent.putExtra("extra_device_id", item.physical_id);
                context.startActivity(lowintent);
                break;
            case 35:

                // Key 35 shows low power settings as a fragment given only the id, while key 34
                // opens LowPowerSettingActivity.
                fragment.startFragment(LowPowerSettingFragment.newInstance(item.physical_id));
                break;
            case 36: //.cruise_interval_setting
                Intent cruiseIntervalIntent = new Intent(context, StandardActivity.class);
                cruiseIntervalIntent.putExtra("extra_fragment", CruiseIntervalFragment.class);
                cruiseIntervalIntent.putExtra("extra_device_id", item.physical_id);
                // Cases 36 to 38 send device_type under the key type and channel_id under
                // EXTRA_CHANNEL_ID, alongside extra_device_id.
                cruiseIntervalIntent.putExtra("type",item.device_type);
                cruiseIntervalIntent.putExtra("EXTRA_CHANNEL_ID", item.channel_id);
                context.startActivity(cruiseIntervalIntent);
                break;
            case 37:// cruise settings
                Intent cruiseSettingIntent = new Intent(context, CruiseSettingActivity.class);
                cruiseSettingIntent.putExtra("extra_device_id", item.physical_id);
                cruiseSettingIntent.putExtra("type",item.device_type);
                cruiseSettingIntent.putExtra("EXTRA_CHANNEL_ID", item.channel_id);
                context.startActivity(cruiseSettingIntent);
                break;
            case 38://ONVIF
                Intent onvifIntent = new Intent(context,OnvifActivity.class);
                onvifIntent.putExtra("extra_device_id", item.physical_id);
                onvifIntent.putExtra("type",item.device_type);
                onvifIntent.putExtra("EXTRA_CHANNEL_ID", item.channel_id);
                context.startActivity(onvifIntent);
                break;
            default:

                break;
        }
    }

}
