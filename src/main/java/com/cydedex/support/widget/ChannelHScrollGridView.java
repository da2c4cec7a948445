/*
 * Shows one thumbnail cell per channel of a DeviceItem in the horizontally scrolling grid it
 * inherits. Each cell is labelled CHnn, optionally followed by a name, and every cell except the
 * selected one is shaded. setDevice sizes the grid from the device's channel count, rebuilds the
 * NVR name table, and creates or refreshes the single ChannelAdapter. getView then reads
 * mDeviceItem, nvrNameMap and the inherited mSelIndex each time it binds a cell. Selection changes
 * arrive through onItemClick or updateIndex. The adapter is created only inside setDevice, after
 * mDeviceItem has been stored, so getView always has a device to read.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelHScrollGridView extends HorizontalScrollGridView
{
    // adapter for grid
    protected ChannelAdapter         mGridAdapter   = null;
    /**
     * Device currently shown. setDevice compares against it with equals to skip redundant
     * rebuilds, and getView reads it for the channel type and the sub-device names.
     */
    protected DeviceItem             mDeviceItem    = null;
    /**
     * Fetched from ImageCache.getInstance on the first getView call and reused for every later
     * cell.
     */
    private ImageCache            mImageMgr      = null;
    /**
     * Maps channel_id to display name for NVR channels. Entries are rebuilt for each new device
     * in setDevice, and getView looks them up by zero-based grid position.
     */
    private HashMap<Integer , String>          nvrNameMap = new HashMap<>();

    public ChannelHScrollGridView(Context context)
    {
        super(context);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3)
    {
        innerSelIndex(position, true);
    }

    public void setDevice(DeviceItem device)
    {
        // Convenience form that passes true as the anim argument.
        setDevice(device, true);
    }

    @Override
    public void setSize(int size)
    {
        super.setSize(size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
        // The height is 9/32 of the screen width, which is a 16:9 height for a column half the
        // screen wide. On a 1080 px screen this gives 1080 * 9 / 32 = 303 px with integer
        // division. When mShowCount is -1, the height from super.setSize is kept.
        if (mShowCount != -1) params.height = DisplayUtils.getScreenWidth(getContext()) * 9 / 32;
        mGridList.setLayoutParams(params);
    }

    public void updateIndex(int index)
    {
        // Only the index and a rebind are needed. notifyDataSetChanged makes getView run again,
        // which hides the shading on the cell at the new index and shows it on the rest.
        mSelIndex = index;
        if (mGridList != null)
        {
            BaseAdapter adapter = (BaseAdapter) mGridList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public void setDevice(DeviceItem device, boolean anim)
    {
        // A null device, or one equal to the current one, leaves the grid, the names and the
        // adapter untouched, so repeated calls with the same device do nothing.
        if (device != null && !device.equals(mDeviceItem))
        {
            int total = device.channelCount();
            // setSize receives the new channel count while mDeviceItem still refers to the
            // previous device.
            setSize(total, anim);
            mDeviceItem = device;
            // Names from the previous device are dropped first, so a device that is not an NVR, or
            // has no named entries, ends with an empty map.
            if (nvrNameMap != null) nvrNameMap.clear();
            if(mDeviceItem.isNvr()){
                ArrayList<AccessItem> items = mDeviceItem.passive_device;
                if(items != null && items.size() > 0){
                    if(nvrNameMap == null){
                        nvrNameMap = new HashMap<Integer , String>();
                    }
                    for(int i =0;i<items.size();i++){
                        AccessItem tempItem = items.get(i);
                        // Null entries and entries with an empty device_name are skipped. A later
                        // entry with the same channel_id replaces an earlier one.
                        if(tempItem != null && !TextUtils.isEmpty(tempItem.device_name)){
                            Logger.logInfo("channel_id = " + tempItem.channel_id + " -- name = " + tempItem.device_name);
                            nvrNameMap.put(tempItem.channel_id, tempItem.device_name);
                        }
                    }
                }
            }
            // The adapter is created once and then reused; later devices only update its count and
            // rebind.
            if (mGridAdapter == null)
            {
                mGridAdapter = new ChannelAdapter(getContext(), total);
                setAdapter(mGridAdapter);
            }
            else
            {
                mGridAdapter.setSize(total);
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    public ChannelHScrollGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChannelHScrollGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    class ChannelAdapter extends BaseAdapter
    {
        private int     mSize    = 0;
        private Context mContext = null;

        public ChannelAdapter(Context context, int size)
        {
            mContext = context;
            mSize = size;
        }

        @Override
        public int getCount()
        {
            return mSize;
        }

        @Override
        public Object getItem(int position)
        {
            // getItem and getItemId both return the position itself, because cells are built from
            // mDeviceItem rather than from item objects.
            return position;
        }

        public void setSize(int size)
        {
            // Only stores the count. The grid sees the new count only after notifyDataSetChanged,
            // which setDevice calls right after this.
            mSize = size;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // A new cell is inflated and its three child views are cached in a ViewHolder tag. A
            // recycled cell reuses that holder, so findViewById runs once per cell view.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_device_channel, null);;
                holder.ivImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_image);
                holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
                holder.ivShading = (ImageView) convertView.findViewById(R.id.iv_shading);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Setting the default cover before the load means a recycled cell starts from the
            // default picture rather than the previous channel's picture.
            holder.ivImage.setActualImageResource(R.drawable.default_device_cover);

            if (mImageMgr == null) mImageMgr = ImageCache.getInstance();
            mImageMgr.loadChannelImage(holder.ivImage, mDeviceItem, position);
            ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
            // Width comes from the inherited column measurement. Height follows the same
            // 9/32-of-screen-width rule as setSize, so each image matches the row height.
            params.width = measureColumnWidth();
            if (mShowCount != -1) params.height = DisplayUtils.getScreenWidth(getContext()) * 9 / 32;
            holder.ivImage.setLayoutParams(params);
            if (mDeviceItem.isGroup())
            {
                StringBuilder stringBuilder = new StringBuilder();
                // Positions below 9 get a leading zero so the numbers stay two digits: position 0
                // becomes CH01, position 8 CH09 and position 9 CH10.
                if (position < 9) stringBuilder.append("CH0");
                else
                    stringBuilder.append("CH");

                stringBuilder.append(String.valueOf(position + 1));
                // For a group, the label adds the member device's name in brackets, for example
                // CH03(name) for position 2. A missing device or an empty name leaves just CH03.
                DeviceItem item = mDeviceItem.getDevice(position);
                if(item != null && !TextUtils.isEmpty(item.getDeviceName())){
                    stringBuilder.append("(");
                    stringBuilder.append(item.getDeviceName());
                    stringBuilder.append(")");
                }
                holder.tvText.setText(stringBuilder.toString());
            }
            else if(mDeviceItem.isNvr()){
                StringBuilder stringBuilder = new StringBuilder();
                if (position < 9) stringBuilder.append("CH0");
                else
                    stringBuilder.append("CH");
                stringBuilder.append(String.valueOf(position + 1));
                // For example, position 0 shows CH01 plus the name stored under key 0. If there is
                // no entry, the bare label is shown.
                if(nvrNameMap != null && nvrNameMap.containsKey(position)){
                    stringBuilder.append("(");
                    stringBuilder.append(nvrNameMap.get(position));
                    stringBuilder.append(")");
                }
                holder.tvText.setText(stringBuilder.toString());
            }else
            {
                // Any other device type shows only the numbered label.
                StringBuilder stringBuilder = new StringBuilder();
                if (position < 9) stringBuilder.append("CH0");
                else
                    stringBuilder.append("CH");

                stringBuilder.append(String.valueOf(position + 1));
                holder.tvText.setText(stringBuilder.toString());
            }
            // Only the selected cell loses its shading overlay, so it stands out against the
            // dimmed cells around it.
            holder.ivShading.setVisibility((position == mSelIndex) ? View.GONE : View.VISIBLE);

            return convertView;
        }

        class ViewHolder
        {
            SimpleDraweeView ivImage;
            TextView         tvText;
            ImageView        ivShading;
        }

    }

}
