/*
 * Shows a grid of camera channels for one device in a RecyclerView, with one thumbnail and label
 * per channel. setDevice caches the channel count and, for NVRs, a map from channel id to the name
 * of each attached device. onBindViewHolder sizes each thumbnail from the screen, loads its
 * snapshot through the shared ImageCache and builds a "CHnn" label, adding a name for group and
 * NVR devices. Taps on a thumbnail go to the registered OnCameraClickListener with the row's
 * current position.
 */
package com.cydedex.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiCameraAdapter extends RecyclerView.Adapter<MultiCameraAdapter.CameraViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private DeviceItem device;
    private OnCameraClickListener clickListener;
    private HashMap<Integer, String> channelNames = new HashMap<Integer, String>();
    private ImageCache snapshotLoader;
    int channelCount;

    public MultiCameraAdapter(Context context, DeviceItem device) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setDevice(device);

    }

    /**
     * Does not notify the adapter; callers that change the device must refresh the list
     * themselves.
     */
    public void setDevice(DeviceItem device) {
        channelCount = device.channelCount();
        this.device = device;
        channelNames.clear();
        if (device.isNvr() && device.passive_device != null && device.passive_device.size() > 0) {
            // Entries from an earlier device were cleared above.
            if (channelNames == null) {
                channelNames = new HashMap<>();
            }
            ArrayList<AccessItem> accessItems = this.device.passive_device;
            for (int i = 0; i < accessItems.size(); i++) {
                AccessItem item = accessItems.get(i);
                if (item != null && !TextUtils.isEmpty(item.device_name)) {
                    Logger.logInfo("channel_id = " + item.channel_id + " -- name = " + item.device_name);
                    // Entries with a null item or an empty name are skipped, so those channels
                    // show no name; a repeated channel_id keeps the last name.
                    channelNames.put(item.channel_id, item.device_name);
                }
            }
        }
    }

    public void setOnCameraClickListener(OnCameraClickListener listener) {
        this.clickListener = listener;
    }

    public boolean isTablet() {
        return DisplayUtils.isPortrait(context);

    }

    @Override
    public int getItemCount() {
        // Uses the count captured in setDevice; it is not re-read from the device.
        return channelCount;
    }


    public LinearLayout.LayoutParams createItemLayoutParams() {
        int width;
        int height;
        // Each cell is half the width and half the height of its area. On a 1080-pixel-wide screen
        // where isTablet is true, the cell is 540 by 303, since 1080 * 9 / 16 = 607, halved.
        if (isTablet()) {
            width = DisplayUtils.getScreenWidth(context);
            height = DisplayUtils.getScreenWidth(context) * 9 / 16;
        } else {
            width = DisplayUtils.getScreenWidth(context);
            height = DisplayUtils.getScreenHeight(context);
        }
        return new LinearLayout.LayoutParams(width / 2, height / 2);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final CameraViewHolder holder, int position) {
        holder.thumbView.setLayoutParams(createItemLayoutParams());

        // ImageCache.getInstance is fetched once, on the first bind.
        if (snapshotLoader == null) snapshotLoader = ImageCache.getInstance();
        snapshotLoader.displayInView(holder.thumbView, this.device, position);
        if(this.device.isGroup()){
            StringBuilder stringBuilder = new StringBuilder();
            // Positions below 9 get a leading zero: position 0 shows "CH01" and position 9 shows
            // "CH10".
            stringBuilder.append(position >= 9 ? "CH" : "CH0").append(String.valueOf(position + 1));
            DeviceItem deviceItem = this.device.getDevice(position);
            if(deviceItem != null && !TextUtils.isEmpty(deviceItem.getDeviceName())){
                stringBuilder.append("(").append(deviceItem.getDeviceName()).append(")");
            }
            holder.nameView.setText(stringBuilder.toString());
        }
        else {
            if (this.device.isNvr()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(position >= 9 ? "CH" : "CH0").append(String.valueOf(position + 1));
                // The map is keyed by channel_id but looked up by the zero-based position, so a
                // name shows only where those two match.
                if (channelNames != null && channelNames.containsKey(position)) {
                    stringBuilder.append("(").append(channelNames.get(position)).append(")");
                }
                holder.nameView.setText(stringBuilder.toString());
            } else {
                String text = (position >= 9 ? "CH" : "CH0") + String.valueOf(position + 1);
                holder.nameView.setText(text);
            }
        }
        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the layout position at click time instead of capturing the bound position,
                // so the reported index stays current if rows move.
                int position = holder.getLayoutPosition();
                clickListener.onCameraClick(v, position);
            }
        });


    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CameraViewHolder holder = new CameraViewHolder(inflater.inflate(R.layout.item_recycler_multi_camera, parent, false));

        return holder;
    }


    public interface OnCameraClickListener {
        void onCameraClick(View view, int position);
    }

    class CameraViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView thumbView;
        private TextView nameView;

        public CameraViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textview);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.image);
        }
    }
}
