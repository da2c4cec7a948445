/*
 * Base list adapter that maps each row position to an item type taken from a bit mask of enabled
 * types, scanning offsets up to the subclass's getItemTypeCount(). Unlike GridSettingAdapter it
 * shows exactly itemCount rows with no padding, so the empty type appears only when the mask
 * yields fewer usable offsets than itemCount. getView passes every row to createView.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.SystemUtils;

public abstract class SettingAdapter extends BaseAdapter
{
    public int itemCount = 0;
    public long enabledMask = 0;
    public Context context = null;

    public SettingAdapter(Context context, long enabledMask, int itemCount)
    {
        this.context = context;
        this.enabledMask = enabledMask;
        this.itemCount = itemCount;
    }

    // Returns the index of the (position + 1)-th set bit of the mask, or the empty type.
    public int getItemType(int position)
    {
        if (position < itemCount)
        {
            int offset = 0;
            int count = 0;
            // Worked example: if isBitSet is true for offsets 1, 3 and 6, position 0 stops at
            // offset 1 and position 2 at offset 6. The do-while tests offset 0 before the first
            // increment.
            do
            {
                if (SystemUtils.isBitSet(enabledMask, offset))
                {
                    count++;
                }
                if (count == position + 1)
                {
                    break;
                }
            } while (++offset < getItemTypeCount());
            if (offset < getItemTypeCount())
            {
                return offset;
            }
        }
        return getEmptyType();
    }

    protected abstract int getItemTypeCount();

    protected abstract int getEmptyType();

    @Override
    public int getCount()
    {
        // Returns itemCount as is, so with a negative count the list is treated as empty.
        if (itemCount > 0)
        {
            return itemCount;
        }
        return 0;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createView(position,convertView,parent);
    }

    public abstract View createView(int position, View convertView, ViewGroup parent);
}
