/*
 * Static launchers that check a DeviceItem, choose a playback activity, fill the intent with
 * device, channel, play type and time extras, and start it. launchCameraPlay handles device types
 * 36 and 38 on a separate path that skips the capability check, while the other paths return
 * silently when the item is null or fails isFuncCapacityValid(0), unless it is a group. playCamera
 * and playLive are shortcuts into launchCameraPlay with backToLive set to true.
 */
package com.cydedex.ui.media.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFlashActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.multichannel.SingleCameraPlayActivity;

public class CameraPlayLauncher {
    /**
     * Starts SingleCameraPlayActivity for a result under request code num. start_time is put only
     * when it is nonzero, so the receiver sees no extra for 0.
     */
    public static void startSingleCamera(Activity activity, DeviceItem item, int channelNum, int playtype,long mPlayingTime,int num) {

        if (item == null) {
            return;
        }

        /* Below is check for permission
         */
        if (!item.isFuncCapacityValid(0) && !item.isGroup() ) {
            return;
        }

        Intent intent = new Intent(activity, SingleCameraPlayActivity.class);
        intent.putExtra("device_item",item);
        intent.putExtra("device_channel",channelNum);
        intent.putExtra("play_type",playtype);
        if (mPlayingTime != 0)
            intent.putExtra("start_time",mPlayingTime);
        activity.startActivityForResult(intent,num);
    }
    /**
     * No capability check is made here, and no intent flags are set. The start and end times are
     * each added only when nonzero.
     */
    public static void startCloudFlashPlay(Context context, DeviceItem deviceItem, int channelNum, long cloudtime, long endCloudtime){
        if (deviceItem == null) {
           return;
        }
        Intent intent = new Intent(context, CameraPlayCloudFlashActivity.class);
        intent.putExtra("device_item",deviceItem);
        intent.putExtra("device_channel",channelNum);
        if (cloudtime != 0)
            intent.putExtra("start_time",cloudtime);
        if (endCloudtime!=0){
            intent.putExtra("end_time",endCloudtime);
        }
        context.startActivity(intent);
    }

    public static void playCamera(Context context, DeviceItem item, int channelNum, int playType, long mPlayingTime) {
        // backToLive is always true on this path.
        launchCameraPlay(context, item, channelNum, playType, mPlayingTime, true);
    }

    public static void playLive(Context context, DeviceItem item, int channelNum) {
        // Play type 0 with time 0, so no start_time extra is sent.
        playCamera(context, item, channelNum, 0, 0);
    }

    /**
     * Follows the general path of launchCameraPlay and also sends cloud_play_type. It has no
     * separate handling for types 36 and 38, and no device_type 37 exemption.
     */
    public static void launchCloudPlay(Context context, DeviceItem item, int channelNum, int playType, long mPlayingTime,int cloudPlayType,boolean backToLive) {
        if (item == null) {
            return;
        }

        /* Below is check for permission
         */
        if (!item.isFuncCapacityValid(0) && !item.isGroup()) {
            return;
        }

        Intent intent = new Intent();
        // The multi-channel screen is chosen only for new-platform NVR or group items with play
        // type 0; everything else opens CameraPlayActivity.
        if (item.isNewPlatformDevice() && (item.isNvr() || item.isGroup()) && playType == 0) {
            intent.setClass(context, MultiCameraPlayActivity.class);
        } else {
            intent.setClass(context, CameraPlayActivity.class);
        }

        intent.putExtra("device_item", item);
        intent.putExtra("device_channel", channelNum);
        intent.putExtra("play_type", playType);
        intent.putExtra("cloud_play_type", cloudPlayType);
        intent.putExtra("extra_back_to_live", backToLive);

        // extra_jump_from_main is 1 only for play type 2.
        if (playType == 2) {
            Logger.logInfoWithTag("op_report", "1111:");
            intent.putExtra("extra_jump_from_main", 1);
        } else {
            Logger.logInfoWithTag("op_report", "0000:");
            intent.putExtra("extra_jump_from_main", 0);
        }
        // NEW_TASK lets a non-Activity context start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (mPlayingTime != 0 )
            intent.putExtra("start_time",mPlayingTime);

        context.startActivity(intent);
        // The preference is reset only after a launch actually happened.
        UserPrefs.putInt("key_show_home_main_popup_time", 0);
    }

    public static void launchCameraPlay(Context context, DeviceItem item, int channelNum, int playType, long mPlayingTime,boolean backToLive)
    {
        if (item == null) {
            return;
        }

        //对低功耗设备做独立处理
        //对于点播的独立处理
        if (item.type() == 36 || item.type() == 38){
            if (playType == 0){
                Log.e("aaa", "低功耗设备点播");
                Intent intents = new Intent(context, CameraPlayActivity.class);
                intents.putExtra("extra_jump_from_main", 0);
                intents.putExtra("device_item", item);
                intents.putExtra("device_channel", channelNum);
                intents.putExtra("play_type",playType);
                intents.putExtra("extra_back_to_live", backToLive);
                context.startActivity(intents);
            }else if (playType == 3){
                Log.e("aaa", "=======================  AAA");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("device_channel", channelNum);
                intent.putExtra("play_type",playType);
                intent.putExtra("extra_back_to_live", backToLive);
                // In this branch playType is 3, so the check fails and extra_jump_from_main is
                // always 0; the type 4 branch below behaves the same way.
                if (playType == 2) {
                    Log.e("aaa", "=======================  BBB");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Log.e("aaa", "=======================  CCC");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mPlayingTime != 0){
                    intent.putExtra("start_time",mPlayingTime);
                }
                context.startActivity(intent);
            }else if (playType == 2){
                Log.e("aaa", "=======================  DDD");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("device_channel", channelNum);
                intent.putExtra("play_type",playType);
                intent.putExtra("extra_back_to_live", backToLive);
                // In this branch playType is 2, so extra_jump_from_main is always 1.
                if (playType == 2) {
                    Logger.logInfoWithTag("op_report", "1111:");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Logger.logInfoWithTag("op_report", "0000:");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mPlayingTime != 0){
                    intent.putExtra("start_time",mPlayingTime);
                }
                context.startActivity(intent);
            }else if (playType == 4){
                Log.e("aaa", "=======================  AAA");
                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("device_item", item);
                intent.putExtra("device_channel", channelNum);
                intent.putExtra("play_type",playType);
                intent.putExtra("extra_back_to_live", backToLive);
                if (playType == 2) {
                    Log.e("aaa", "=======================  BBB");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Log.e("aaa", "=======================  CCC");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mPlayingTime != 0){
                    intent.putExtra("start_time",mPlayingTime);
                }
                context.startActivity(intent);
            }
            // Returning here means the home popup preference is not reset for these device types.
            return;
        }

        /* Below is check for permission
         */
        if (!item.isFuncCapacityValid(0) && !item.isGroup() && item.device_type != 37 ) {
            return;
        }

        Intent intent = new Intent();
        // Same activity choice as in launchCloudPlay.
        if (item.isNewPlatformDevice() && (item.isNvr() || item.isGroup()) && playType == 0) {
            intent.setClass(context, MultiCameraPlayActivity.class);
        } else {
            intent.setClass(context, CameraPlayActivity.class);
        }

        intent.putExtra("device_item", item);
        intent.putExtra("device_channel", channelNum);
        intent.putExtra("play_type",playType);
        intent.putExtra("extra_back_to_live", backToLive);

        if (playType == 2) {
            Logger.logInfoWithTag("op_report", "1111:");
            intent.putExtra("extra_jump_from_main", 1);
        } else {
            Logger.logInfoWithTag("op_report", "0000:");
            intent.putExtra("extra_jump_from_main", 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // As in the other launchers, a zero time sends no start_time extra.
        if (mPlayingTime != 0 )
            intent.putExtra("start_time",mPlayingTime);

        context.startActivity(intent);
        // The preference is reset to 0 after every launch that reaches this point.
        UserPrefs.putInt("key_show_home_main_popup_time", 0);
    }
}
