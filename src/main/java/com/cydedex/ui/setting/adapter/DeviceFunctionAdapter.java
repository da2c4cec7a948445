/*
 * Builds the rows of a device's function list. Each type enabled in the mask becomes a row with an
 * icon, a label and a right arrow, and the shared LoadingSwitch is hidden.
 * SettingAdapter.getItemType maps positions to types by scanning offsets 0 to 38, and type 255
 * marks a row the mask could not fill. The background for each row is chosen from its position, so
 * the list reads as one rounded block.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * Inherits view recycling from TextItemSettingAdapter, so bindItem runs for both new and reused
 * rows.
 */
public class DeviceFunctionAdapter extends TextItemSettingAdapter
{
    public int currentType;
    public boolean active = false;
    /**
     * When true, type 35 may show a fixed English title instead of its resource label. bindItem
     * reads it on every bind, so a change only shows once the rows are bound again.
     */
    public boolean showMotionTitle = false;


    /**
     * enabledMask selects which of the 39 types appear, in ascending type order; itemCount is the
     * number of rows shown.
     */
    public DeviceFunctionAdapter(Context context, long enabledMask, int itemCount)
    {
        super(context, enabledMask, itemCount);
    }

    @Override
    public void bindItem(int position, TextTextItemView itemView)
    {
        // Worked example: if isBitSet is true for offsets 3, 17 and 36 and itemCount is 3,
        // positions 0, 1 and 2 bind the motion tracking, storage and schedule rows.
        int type = getItemType(position);
        // The case labels are not in numeric order, so search by value before adding a type. Types
        // 25 and 26 have no case and fall to the default.
        switch (type)
        {
            case 0:
                itemView.setIcon(R.drawable.icon_sharing);
                itemView.setKeyText(R.string.txt_setting_item_sharing_mgr);
                break;
            case 1:
                itemView.setIcon(R.drawable.devset_access_normal_new);
                itemView.setKeyText(R.string.txt_setting_item_accessories);
                break;
            case 2:
                itemView.setIcon(R.drawable.devset_preset_normal_new);
                itemView.setKeyText(R.string.txt_setting_item_preset);
                break;
            case 3:
                itemView.setIcon(R.drawable.devset_motion_tracking_new);
                itemView.setKeyText(R.string.txt_setting_item_motion_tracking);
                break;
            case 4:
                itemView.setIcon(R.drawable.devset_repeater_signal_strength_settings);
                itemView.setKeyText(R.string.txt_setting_item_repeater_signal_strength_settings);
                break;
            case 5:
                itemView.setIcon(R.drawable.devset_night_light_settings);
                itemView.setKeyText(R.string.txt_setting_item_night_light_settings);
                break;
            case 6:
                itemView.setIcon(R.drawable.devset_buzzer_setting);
                itemView.setKeyText(R.string.txt_setting_item_buzzer_setting_settings);
                break;
            case 7:
                itemView.setKeyText(R.string.txt_setting_item_door_chime);
                itemView.setIcon(R.drawable.devset_chime_new);
                break;
            case 11:
                itemView.setIcon(R.drawable.devset_voice_new);
                itemView.setKeyText(R.string.txt_setting_item_voice);
                break;
            case 12:
                itemView.setIcon(R.drawable.devset_zone_detection_new);
                itemView.setKeyText(R.string.txt_setting_item_zone_detection);
                break;
            // Shares the zone detection icon with type 12 and differs only in its label.
            case 13:
                itemView.setIcon(R.drawable.devset_zone_detection_new);
                itemView.setKeyText(R.string.txt_setting_item_zone_detection_setting);
                break;
            case 14:
                itemView.setIcon(R.drawable.devset_sound_detection_new);
                itemView.setKeyText(R.string.txt_setting_item_sound_detection);
                break;
            case 15:
                itemView.setIcon(R.drawable.devset_night_light_new);
                itemView.setKeyText(R.string.txt_setting_item_night_vision);
                break;
            case 32:
                itemView.setKeyText(R.string.txt_setting_item_power_management);
                itemView.setIcon(R.drawable.devset_power_management_new);
                break;
            case 33:
              itemView.setKeyText(R.string.txt_setting_item_clip_len);
                itemView.setIcon(R.drawable.play_clip_normal_new);
                break;
            case 34:
                itemView.setIcon(R.drawable.devset_notification);
                itemView.setKeyText(R.string.txt_lowpower_title_notification);
                break;
            // Type 35's label is first set to the low-power setting text, and the block below may
            // override it.
            case 35:
                itemView.setIcon(R.drawable.devset_detect_lowpower);
                itemView.setKeyText(R.string.txt_lowpower_title_setting);
                // A literal title replaces the resource label only in an English locale. Otherwise
                // the same resource is set again, so other languages keep their translation.
                if (showMotionTitle) {
                    if (SystemUtils.isEnglishLocale()) {
                        itemView.setKeyText("Motion Detection Settings");
                    } else {
                        itemView.setKeyText(R.string.txt_lowpower_title_setting);
                    }
                }
                break;
            case 36:
                itemView.setIcon(R.drawable.icon_time_interval);
                itemView.setKeyText(R.string.title_schedule_notify);
                break;
            case 16:
                itemView.setKeyText(R.string.txt_setting_item_cloud_service);
                itemView.setIcon(R.drawable.devset_cloud_service_new);
                break;
            case 27:
                itemView.setKeyText(R.string.txt_setting_item_z_smart);
                itemView.setIcon(R.drawable.devset_z_smart);
                break;
            case 37:
                itemView.setIcon(R.drawable.icon_auto_cruise);
                itemView.setKeyText(R.string.txt_title_cruise_auto);
                break;
            case 38:
                itemView.setIcon(R.drawable.icon_24h_onvif);
                itemView.setKeyText(R.string.txt_dev_setting_onvif);
                break;
            case 17:
                itemView.setIcon(R.drawable.devset_storage_new);
                itemView.setKeyText(R.string.txt_setting_item_storage_mgr);
                break;
            case 9:
                itemView.setIcon(R.drawable.devset_lighting_new);
                itemView.setKeyText(R.string.txt_setting_item_light_schedule);
                break;
            case 10://门铃应答
                itemView.setIcon(R.drawable.doorbell_answer);
                itemView.setKeyText(R.string.txt_setting_item_answer);
                break;
            case 8:
                itemView.setIcon(R.drawable.devset_repeater_new);
                itemView.setKeyText(R.string.txt_setting_item_repeater);
                break;
            case 30:
                itemView.setKeyText(R.string.txt_setting_item_back_light_adjust);
                itemView.setIcon(R.drawable.devset_backlight_adjustment_new);
                break;
            case 28:
                itemView.setKeyText(R.string.txt_setting_item_temperature_protection);
                itemView.setIcon(R.drawable.devset_temperature_protection);
                break;
            case 29:
                itemView.setKeyText(R.string.txt_setting_item_thermostat_usage_data);
                itemView.setIcon(R.drawable.devset_usage_data);
                break;
            case 18:
                itemView.setIcon(R.drawable.devset_lighting_new);
                itemView.setKeyText(R.string.txt_setting_item_light_ctrl);
                break;
            case 31:
                itemView.setKeyText(R.string.txt_setting_item_connected_devices);
                itemView.setIcon(R.drawable.icon_connected_devices);
                break;
            case 19:
                itemView.setIcon(R.drawable.devset_temper_new);
                itemView.setKeyText(R.string.txt_setting_item_temper);
                break;
            case 20:
                itemView.setIcon(R.drawable.devset_humidity_new);
                itemView.setKeyText(R.string.txt_setting_item_humidity);
                break;
            case 21:
                itemView.setIcon(R.drawable.devset_bluetooth_new);
                itemView.setKeyText(R.string.txt_setting_item_bluetooth);
                break;
            // Reuses the night vision icon of type 15, with a schedule label.
            case 22:
                itemView.setIcon(R.drawable.devset_night_light_new);//夜视时刻表
                itemView.setKeyText(R.string.txt_setting_item_night_vision_schedule);
                break;
            case 23:
                itemView.setIcon(R.drawable.devset_volume_setting_new);//音量
                itemView.setKeyText(R.string.dev_setting_volume_upper);
                break;
            case 24:
                itemView.setIcon(R.drawable.devset_frame_rate_new);//帧率
                itemView.setKeyText(R.string.txt_setting_item_frame_rate);
                break;
            // The empty type covers positions the mask cannot fill. The row is disabled and its
            // text and icon are cleared, so a recycled view does not show another row's content.
            case 255:
                itemView.setEnabled(false);
                itemView.setKeyText("");
                itemView.setIcon(0);
                break;
            // Unlisted types, such as 25 and 26, leave the icon and text untouched.
            default:
                break;
        }

        // The first row uses the single-row or top background, the last row the bottom one, and
        // all others the middle one; for itemCount 4 that gives up2, lr, lr, down2.
        if (position == 0)
        {
            if (itemCount == 1)
                itemView.setBgResColor(R.drawable.bg_home_function_mode_new);
            else if (itemCount > 1)
                itemView.setBgResColor(R.drawable.bg_home_function_mode_up2);
            // The first row hides its top separator line and every later row shows it, which gives
            // one line between neighbouring rows.
            itemView.setTopLine2Visibility(false);
        }
        else
        {
            // With itemCount 1, position 0 takes the branch above, so the bottom background is
            // only reached when there are at least two rows.
            if (position == itemCount - 1)
                itemView.setBgResColor(R.drawable.bg_home_function_mode_down2);
            else
                itemView.setBgResColor(R.drawable.bg_home_function_mode_lr);
            itemView.setTopLine2Visibility(true);
        }

        // These rows are navigation entries: every bind shows the arrow and hides the switch,
        // which also resets any row view reused from another position.
        itemView.setRightArrowVisibility(true);
        itemView.getLoadingSwitchView().setVisibility(View.GONE);
        // Keeps the row view from handling taps itself.
        itemView.setClickable(false);
    }


    /**
     * Bounds getItemType's scan to offsets 0 to 38, so 38 is the highest type a row can get and
     * mask bits from 39 up are ignored.
     */
    @Override
    protected int getItemTypeCount()
    {
        return 39;
    }

    /**
     * Rows carry no data object; the type from getItemType is all that bindItem uses.
     */
    @Override
    public Object getItem(int position)
    {
        return null;
    }

    /**
     * 255 lies outside 0 to 38, so it cannot collide with a real type, and it selects the case 255
     * branch.
     */
    @Override
    protected int getEmptyType()
    {
        return 255;
    }
}
