/*
 * Base list adapter whose rows are TextTextItemView instances inflated from item_setting_item_new.
 * createView reuses a recycled row through its view tag and leaves all content to the subclass's
 * bindItem.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;

public  abstract class TextItemSettingAdapter extends SettingAdapter
{

    public TextItemSettingAdapter(Context context, long enabledMask, int itemCount)
    {
        super(context, enabledMask, itemCount);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent)
    {
        TextTextItemView holder;
        if(convertView == null)
        {
            // The row is inflated without a parent, and its holder is stored as the tag so that
            // reuse skips findViewById.
            convertView = View.inflate(context, R.layout.item_setting_item_new, null);
            holder = (TextTextItemView)convertView.findViewById(R.id.item_setting);
            convertView.setTag(holder);
        }
        else
        {
            holder = (TextTextItemView)convertView.getTag();
        }
        bindItem(position,holder);
        return convertView;
    }


    /**
     * Receives both fresh and recycled rows, so it must set every field it relies on.
     */
    public abstract void bindItem(int position, TextTextItemView itemView);
}
