/*
 * Adapter for the grid of share-permission switches. The superclass receives availableMask and
 * itemCount and supplies each position's item type through getItemType. This class turns that type
 * into a label, icon and switch state, and forwards switch flips to the OnAuthorityToggleListener
 * with the grid position. Type constants double as bit indexes into the masks, so type n is open
 * when bit 1 << n of permissionMask is set. Cells whose type equals getEmptyType stay in the
 * layout but are made invisible.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.setting.adapter.GridSettingAdapter;

public class AuthorityGridAdapter extends GridSettingAdapter{
    /**
     * Values 0 to 6 match the bits AuthorMgrActivity sets, 0x01 to 0x40, and the count returned by
     * getItemTypeCount.
     */
    public static final int TYPE_CONTROL = 0x00;
    public static final int TYPE_LIVE_VIDEO = 0x01;
    public static final int TYPE_ROTATION = 0x02;
    public static final int TYPE_PLAYBACK = 0x03;
    public static final int TYPE_DOWNLOAD = 0x04;
    public static final int TYPE_ANSWER = 0x05;
    public static final int TYPE_LIGHT_CONTROL = 0x06;


    private int permissionMask;
    private int fixedMask;
    private int deviceType;

    private OnAuthorityToggleListener listener;

    /**
     * Holds a cell's child views; it is stored as the inflated view's tag so recycled cells skip
     * the findViewById calls.
     */
    class ViewHolder {
        View itemContainer;
        ImageView iconView;
        TextView nameView;
        LoadingSwitch switchView;
    }

    public AuthorityGridAdapter(Context context, int availableMask,int itemCount, int permissionMask, int fixedMask, int deviceType, OnAuthorityToggleListener listener) {
        super(context, availableMask,itemCount);
        this.permissionMask = permissionMask;
        this.fixedMask = fixedMask;
        this.deviceType = deviceType;
        this.listener = listener;
    }

    /**
     * Receives the item type, not the grid position. Only answer and live video icons can be
     * enabled, and only when the device type is not 1; every other icon is disabled.
     */
    private void updateSwitchEnabled(ViewHolder holder, int position) {
        if(position == TYPE_ANSWER || position == TYPE_LIVE_VIDEO) {
            if(deviceType != 1) {
                holder.iconView.setEnabled(true);
            } else {
                holder.iconView.setEnabled(false);
            }
        } else {
            holder.iconView.setEnabled(false);
        }
    }


    /**
     * 255 marks padding cells; it lies outside 0 to 6, so getItemResource returns 0 and
     * getPermissionKey returns null for it.
     */
    @Override
    protected int getEmptyType() {
        return 255;
    }

    /**
     * Uses an item type as the bit index: with permissionMask 0x09, types 0 and 3 report 1 and
     * type 1 reports 0.
     */
    public int getItemState(int position) {
        return SystemUtils.isBitSet(permissionMask, position)? 1: 0;
    }

    /**
     * Looks up the type for the position, then fills label, switch state, icon and icon enabled
     * state from that type.
     */
    public void bindItem(final int position, ViewHolder holder, View convertView) {
        int type = getItemType(position);

        if(type != getEmptyType()) {
            holder.itemContainer.setVisibility(View.VISIBLE);
            holder.nameView.setText(getItemResource(type, 0));
            holder.switchView.setSwitchState(getItemState(type));
            holder.iconView.setImageResource(getItemResource(type, 1));
            updateSwitchEnabled(holder, type);

            // The listener is replaced on every bind so a recycled cell reports its current
            // position. The position, not the type, goes to the activity, which maps it back
            // through getPermissionKey.
            holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, int checked) {
                    listener.onAuthorityChanged(view, checked, position);
                }
            });
        } else {
            holder.itemContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the position's type to a permission key in the sharing record, the same keys
     * AuthorMgrActivity checks with isPermOpen; any other type, including the empty one, yields
     * null.
     */
    public String getPermissionKey(int position) {
        String key = null;
        switch (getItemType(position)) {
            case TYPE_CONTROL:
                key = "al";
                break;
            case TYPE_ROTATION:
                key = "rotation";
                break;
            case TYPE_LIVE_VIDEO:
                key = "rb";
                break;
            case TYPE_PLAYBACK:
                key = "pb";
                break;
            case TYPE_DOWNLOAD:
                key = "vdownload";
                break;
            case TYPE_ANSWER:
                key = "answering";
                break;
            case TYPE_LIGHT_CONTROL:
                key = "lighting";
                break;
        }
        return key;
    }

    /**
     * Inflates item_sharing_authority only when no recycled view is given; otherwise it reuses the
     * holder stored in the view's tag. In both cases it then binds the position.
     */
    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_sharing_authority, null);
            holder = new ViewHolder();
            holder.itemContainer = convertView.findViewById(R.id.item_container);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.item_switch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindItem(position, holder, convertView);
        return convertView;
    }

    @Override
    protected int getItemTypeCount() {
        return 7;
    }

    /**
     * No per-cell object is exposed; everything a cell shows comes from its type and the masks.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * index is the item type and type selects the resource kind: 1 gives the icon drawable and 0
     * the label string. Any other selector, or an unknown index, gives 0.
     */
    public int getItemResource(int index, int type) {
        int ret = 0;
        switch (index) {
            case TYPE_CONTROL:
                if (type == 1) {
                    ret = R.drawable.devset_notify;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_alarm_push;
                }
                break;
            case TYPE_LIVE_VIDEO:
                if (type == 1) {
                    ret = R.drawable.devset_camera;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_livevideo;
                }
                break;
            case TYPE_ROTATION:
                if (type == 1) {
                    ret = R.drawable.devset_rotation;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_rotation;
                }
                break;
            case TYPE_PLAYBACK:
                if (type == 1) {
                    ret = R.drawable.devset_playback;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_playback;
                }
                break;
            case TYPE_DOWNLOAD:
                if (type == 1) {
                    ret = R.drawable.devset_video_download;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_video_download;
                }
                break;
            case TYPE_ANSWER:
                if (type == 1) {
                    ret = R.drawable.devset_answer;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_answer;
                }
                break;
            case TYPE_LIGHT_CONTROL:
                if (type == 1) {
                    ret = R.drawable.devset_lighting;
                } else if (type == 0) {
                    ret = R.string.txt_setting_item_light_ctrl;
                }
                break;
        }

        return ret;
    }


    /**
     * Callback for switch flips: view is the cell's LoadingSwitch, state the checked value it
     * reported, and position the grid position.
     */
    public interface OnAuthorityToggleListener {
        void onAuthorityChanged(View view, int state, int position);
    }
}
