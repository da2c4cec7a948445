/*
 * Lists the accessories attached to a device, taken from its passive_device list, or shows an
 * empty layout when there are none. The device comes from the "device_item" argument. initViews
 * binds the views and initData fills the header row and calls refreshDeviceList. The add row opens
 * AddDeviceDescribeFragment in StandardActivity with the same device. An event with code 8
 * replaces the device with the one it carries and rebuilds the list, which is how a newly
 * connected accessory appears here.
 */
package com.cydedex.ui.devadd.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class AddedDeviceFragment extends BaseFragment2 implements View.OnClickListener {

    private TextView countText;
    private TextView nameText;
    private ImageView dragHandle;
    private LinearLayout emptyLayout;
    private LinearLayout hasDeviceLayout;

    private RelativeLayout addButton;
    private RecyclerView devicesList;
    /**
     * Owned by this fragment and refilled in place on each refresh; the adapter is given this same
     * list.
     */
    private ArrayList<AccessItem> accessItems = new ArrayList<AccessItem>();
    private SimpleDraweeView deviceIcon;

    /**
     * Must be non-null before refreshDeviceList runs, since that method reads
     * deviceItem.passive_device without a check.
     */
    private DeviceItem deviceItem;

    @Override
    protected void initViews() {
        countText = (TextView)findViewById(R.id.tv_count);
        deviceIcon = (SimpleDraweeView) findViewById(R.id.iv_device_icon);
        nameText = (TextView) findViewById(R.id.tv_device_name);
        dragHandle = (ImageView)findViewById(R.id.drag_handle);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_no_dev);
        hasDeviceLayout = (LinearLayout)findViewById(R.id.ll_have_dev);
        addButton = (RelativeLayout) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        devicesList = (RecyclerView)findViewById(R.id.add_devices_list);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        devicesList.setItemAnimator(new DefaultItemAnimator());
        initData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            // Passes the fragment class and the current device under "device_item", the key
            // AddDeviceDescribeFragment reads from its arguments, so a device replaced by an event
            // is the one sent.
            Intent intent = new Intent(getActivity(), StandardActivity.class);
            intent.putExtra("extra_fragment", AddDeviceDescribeFragment.class);
            intent.putExtra("device_item", deviceItem);
            getActivity().startActivity(intent);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Read when the view is created, and initData, reached from initViews, relies on this
        // field.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        View view = inflater.inflate(R.layout.fragment_added_device, null);

        return view;
    }

    @Override
    protected boolean shouldRegisterEvents() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage msg) {
        super.onEvent(msg);
        // posted by the connect page once a new device was added
        if (msg.what == 8) {
            // msg.obj is cast without a check, so an event with code 8 must carry a DeviceItem.
            deviceItem = (DeviceItem) msg.obj;
            refreshDeviceList();
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {

    }

    private void initData() {
        setTitle(R.string.txt_setting_item_connected_devices);
        nameText.setText(R.string.add_product);
        dragHandle.setImageResource(R.drawable.item_direction_icon_right);
        // The drawable id is built into a res-scheme URI so the drawee view can load a bundled
        // image.
        deviceIcon.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.icon_irrigation_add_schedule)).build());
        refreshDeviceList();
    }

    private void refreshDeviceList() {
        // clear() empties the list the field points at right now. That is a private copy, not a
        // device's passive_device list.
        accessItems.clear();
        if (deviceItem.passive_device != null) {
            accessItems.addAll(deviceItem.passive_device);
        }
        // Example: if passive_device is null or empty, accessItems has 0 entries and only the
        // empty layout shows; with 3 entries the count text is formatted with 3 and the list
        // layout shows.
        if ((accessItems == null) || (accessItems.size() <= 0)) {
            emptyLayout.setVisibility(View.VISIBLE);
            hasDeviceLayout.setVisibility(View.GONE);
        }else{
            countText.setText(String.format(getResources().getString(R.string.txt_count_connected_devices), accessItems.size()));
            emptyLayout.setVisibility(View.GONE);
            hasDeviceLayout.setVisibility(View.VISIBLE);
            // A new adapter is built on every refresh rather than notifying an old one, so each
            // event redraws the whole list from accessItems.
            DeviceListAdapter deviceListAdapter = new DeviceListAdapter(getActivity(), accessItems, R.layout.item_device_sort);
            devicesList.setAdapter(deviceListAdapter);
        }
    }

    private class DeviceListAdapter extends BaseRecyclerView {

        public DeviceListAdapter(Context context, List<?> dataItems, int itemLayoutId) {
            super(context, dataItems, itemLayoutId);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, Object item, int position) {
            AccessItem accessItem = (AccessItem)item;
            holder.setText(R.id.tv_device_name, accessItem.device_name);
            // The icon URL is derived from the accessory's model rather than stored on the item.
            holder.setImageUrl(R.id.iv_device_icon, ApiUrls.getIconUrl(accessItem.device_model));
            // Rows reuse item_device_sort but hide its drag handle, and bindAction is empty, so
            // rows have no actions.
            holder.getView(R.id.drag_handle).setVisibility(View.GONE);
        }

        @Override
        public void bindAction(RecyclerViewHolder holder, Object item, int position) {
        }

    }

}
