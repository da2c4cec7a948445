/*
 * Base adapter for a three-column settings grid in which each cell maps to one type enabled in a
 * bit mask. getItemType turns a position into a type index, getCount pads the cell count, and
 * getView hands every cell to the subclass's createView. Subclasses supply the number of types
 * scanned and the type returned for empty cells.
 */
package com.cydedex.ui.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.SystemUtils;

public abstract class GridSettingAdapter extends BaseAdapter
{
    public int itemCount = 0;
    public long enabledMask = 0;
    public Context context = null;

    public GridSettingAdapter(Context context, long enabledMask, int itemCount)
    {
        this.context = context;
        this.enabledMask = enabledMask;
        this.itemCount = itemCount;
    }

    // Returns the index of the (position + 1)-th set bit of the mask, or the empty type.
    public int getItemType(int position)
    {
        // Padding cells, at position itemCount or above, skip the scan and get the empty type.
        if (position < itemCount)
        {
            int offset = 0;
            int count = 0;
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
            // If the types run out before the wanted count is reached, offset equals
            // getItemTypeCount() and the empty type is returned. For example, if only offsets 0
            // and 4 are set, position 2 scans to the end.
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
        // With itemCount 4, 4 % 3 = 1, so the count is 4 + (3 - 1) % 3 = 6 cells; with itemCount 6
        // the padding is (3 - 0) % 3 = 0.
        if (itemCount > 0)
        {
            // pad up to a multiple of three so every grid row is full
            return itemCount + (3 - itemCount % 3) % 3;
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
