/*
 * Shows one row per enabled type among nine, each with a LoadingSwitch whose starting position
 * comes from the matching bit of switchStates. Every bind attaches a new CheckedListener, which
 * reports changes through OnSwitchChangeListener, after a confirmation dialog when type 7 or 8 is
 * turned on. alarmReady and packageReady are package-private so that those listeners can suppress
 * the callback caused by reverting a declined switch.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class SwitchSettingAdapter extends TextItemSettingAdapter
{
    private final String tag="SwitchAdaper";
    /**
     * True except between a declined alarm dialog and the next type 7 change, which
     * CheckedListener swallows before setting this back to true.
     */
    boolean alarmReady=true;
    boolean packageReady=true;
    public interface OnSwitchChangeListener{
        void onSwitchChanged(int position, int state);
    }
    /**
     * Bit mask of switch positions, indexed by item type rather than by row position.
     */
    private  long switchStates;
    /**
     * CheckedListener and both confirm listeners call this with no null check, so set it before
     * any row can be toggled.
     */
    OnSwitchChangeListener switchListener;
    public SwitchSettingAdapter(Context context, long enabledMask, int itemCount, long state)
    {
        super(context, enabledMask, itemCount);
        switchStates = state;
    }

    /**
     * Flips the stored bit for the row's type through SystemUtils.flipBit with the type count, so
     * a later bind shows the new position; it does not refresh any view itself.
     */
    public  void setSwitchState(int position){
        int type=getItemType(position);
        switchStates = SystemUtils.flipBit(switchStates, type, getItemTypeCount());
    }

    public void setSwitchListener(OnSwitchChangeListener listener){
        switchListener=listener;
    }

    @Override
    public void bindItem(final int position, final TextTextItemView itemView)
    {
        int type = getItemType(position);
        Logger.logInfoWithTag(tag,"type:"+type);
        switch (type)
        {
            case 0:
                itemView.setIcon(R.drawable.devset_night_light_new);
                itemView.setKeyText(R.string.txt_setting_item_night_light);
                break;
            case 1:
                itemView.setIcon(R.drawable.devset_microphone_new);
                itemView.setKeyText(R.string.txt_setting_item_microphone);
                break;
            case 2:
                itemView.setIcon(R.drawable.devicesetting_screen_nvered);
                itemView.setKeyText(R.string.txt_setting_item_flipscreen);
                break;
            case 3:
                itemView.setIcon(R.drawable.devset_chime_new);
                itemView.setKeyText(R.string.txt_setting_item_chime);
                break;
            case 4:
                itemView.setIcon(R.drawable.devset_infrared);
                itemView.setKeyText(R.string.txt_setting_item_infrared);
                break;
            case 5:
                itemView.setIcon(R.drawable.devset_360detect_new);
                itemView.setKeyText(R.string.txt_setting_item_360detect);
                break;
            case 6:
                itemView.setIcon(R.drawable.devicesetting_lowpower_light);
                itemView.setKeyText(R.string.txt_setting_item_light);
                break;
            case 7:
                itemView.setIcon(R.drawable.devset_alarm_off);
                itemView.setKeyText(R.string.txt_setting_item_alarm);
                break;
            case 8:
                itemView.setIcon(R.drawable.icon_alert_package_gray);
                itemView.setKeyText(R.string.txt_setting_item_package);
                break;
        }

        itemView.setRightArrowVisibility(false);
        itemView.getLoadingSwitchView().setVisibility(View.VISIBLE);
        itemView.setClickable(false);

        // With itemCount 3, rows 0, 1 and 2 get the up2, lr and down2 backgrounds. A single row
        // gets the full background, and only the first row hides its top line.
        if (position == 0)
        {
            if (itemCount == 1)
                itemView.setBgResColor(R.drawable.bg_home_function_mode_new);
            else if (itemCount > 1)
                itemView.setBgResColor(R.drawable.bg_home_function_mode_up2);
            itemView.setTopLine2Visibility(false);
        }
        else
        {
            if (position == itemCount - 1)
                itemView.setBgResColor(R.drawable.bg_home_function_mode_down2);
            else
                itemView.setBgResColor(R.drawable.bg_home_function_mode_lr);
            itemView.setTopLine2Visibility(true);
        }

        // The empty type has no bit among the nine, so no state is read or applied for it.
        if(type!=255){
            int currentState = SystemUtils.isBitSet(switchStates, type) ? 1 : 0;
            itemView.getLoadingSwitchView().setState(currentState);
        }
        // A new listener is built on every bind, so it carries the row's current position and
        // view.
        itemView.getLoadingSwitchView().setOnCheckedChangedListener(new CheckedListener(this, position, itemView));
    }


    @Override
    protected int getItemTypeCount()
    {
        // Limits getItemType to offsets 0 through 8, matching the nine cases in bindItem.
        return 9;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    protected int getEmptyType()
    {
        return 255;
    }
}
