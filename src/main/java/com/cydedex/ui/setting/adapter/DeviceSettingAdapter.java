/*
 * A grid adapter whose cells are DeviceSettingItemView rows inflated from item_setting_item.
 * createView reuses a recycled cell through its view tag and leaves all content to the subclass's
 * bindItem.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.ui.devset.DeviceSettingItemView;

public  abstract class DeviceSettingAdapter extends GridSettingAdapter
{

    public DeviceSettingAdapter(Context context, long enabledMask, int itemCount)
    {
        super(context, enabledMask, itemCount);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent)
    {
        DeviceSettingItemView holder;
        if(convertView == null)
        {
            // The cell is inflated without a parent, and its holder is stored as the tag so that
            // later reuse skips findViewById.
            convertView = View.inflate(context, R.layout.item_setting_item, null);
            holder = (DeviceSettingItemView)convertView.findViewById(R.id.item_setting);
            convertView.setTag(holder);
        }
        else
        {
            holder = (DeviceSettingItemView)convertView.getTag();
        }
        bindItem(position,holder);
        return convertView;
    }


    /**
     * Receives both fresh and recycled holders, so it must set every field it relies on.
     */
    public abstract void bindItem(int position, DeviceSettingItemView itemView);
}
