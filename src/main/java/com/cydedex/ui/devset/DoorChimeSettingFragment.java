/*
 * Lists the trigger entries that getDoorChimeInfo returns for one device. Each row shows the
 * triggering device and has a switch that turns the entry's trigger on or off on the server.
 * onCreate reads the device from the arguments. initViews creates the list and adapter, then loads
 * the entries; a failed or empty load replaces the list with the empty view. Each row resolves its
 * triggering device asynchronously through DeviceManager, and stores the new switch state only
 * after the server confirms it.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

public class DoorChimeSettingFragment extends BaseFragment2 {

    private ListView                    listView;
    private TextView                    emptyView;

    /**
     * Read in onCreate from the device_item argument; its physical_id and type identify both the
     * load and every switch request.
     */
    DeviceItem                          deviceItem;
    /**
     * Replaced as a whole on a successful load, and null until then, which getCount reports as 0
     * rows.
     */
    List<DoorChimeInfo>                 chimeList;
    DoorChimeAdapter                    adapter;
    /**
     * dismissLoading nulls this, so a second dismiss does nothing.
     */
    private Dialog  loadingDialog = null;
    /**
     * Fetched lazily on the first row bind.
     */
    private DeviceManager       deviceManager;                  // 用来获得deviceItem实例

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static DoorChimeSettingFragment newInstance(DeviceItem device) {
        DoorChimeSettingFragment fragment = new DoorChimeSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after initViews has created the adapter, because a successful result calls
     * notifyDataSetChanged on it.
     */
    private void initData() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        //获得doorchime的数据
        DeviceApi.getDoorChimeInfo(deviceItem.physical_id, deviceItem.type(), new HttpCallbacks.ItemCallback<DoorChimeInfo>() {

            @Override
            public void onResult(int resultCode, List<DoorChimeInfo> _items) {
                dismissLoading();
                // A success with no items shows the empty view just as a failure does.
                if (ResponseUtils.isSuccess(resultCode) && _items != null && _items.size() > 0) {
                    chimeList = _items;
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    class DoorChimeAdapter extends BaseAdapter {

        private DoorChimeAdapter() {
        }

        @Override
        public int getCount() {
            return (chimeList != null && chimeList.size() > 0) ?
                    chimeList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return chimeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // The holder is created once per inflated row and stored as its tag; recycled rows get
            // it back from the tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_devset_door_chime_trigger, null);
                holder = new ViewHolder();
                holder.nameText         =   (TextView)convertView.findViewById(R.id.tv_device_name);
                holder.idText           =   (TextView)convertView.findViewById(R.id.tv_device_id);
                holder.iconView         =   (SimpleDraweeView)convertView.findViewById(R.id.sdv_icon);
                holder.switchView       =   (LoadingSwitch)convertView.findViewById(R.id.ls_switch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            bindItem(position, holder);
            return convertView;
        }

        /**
         * Fills one row: sets the switch from trigger_on, loads the triggering device for the
         * name, id and icon, and installs a listener that sends the flipped state to the server.
         */
        private void bindItem(final int position, final ViewHolder holder) {
            final DoorChimeInfo info = chimeList.get(position);
            holder.switchView.setSwitchState(info.trigger_on);
            if (deviceManager == null) deviceManager = DeviceManager.getInstance();
            // Records which entry the row shows now; the async callback compares against it, so a
            // recycled row ignores a device that finishes loading for an earlier entry.
            holder.boundInfo = info;
            deviceManager.getDeviceAsync(info.trigger_device_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if(deviceItem != null && holder.boundInfo == info){
                        holder.nameText.setText(deviceItem.getDeviceName());
                        holder.idText.setText(String.format(context.getString(R.string.device_setting_device_id), deviceItem.physical_id));
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), holder.iconView);
                    }
                }
            });

            holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, int state) {
                    holder.switchView.setLoading(true);
                    // The requested state is the opposite of the stored one: a stored 1 sends 0,
                    // and any other value sends 1.
                    final int trigger_on = info.trigger_on == 1 ? 0 : 1;
                    DeviceApi.setTriggerRule(deviceItem.physical_id, deviceItem.type(), info.trigger_device_id, info.trigger_device_type, trigger_on, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            // 设置trigger_on，
                            holder.switchView.setLoading(false);
                            // Only on success are the stored entry and the list updated; on
                            // failure the switch is reverted with cancel and an error toast is
                            // shown.
                            if (ResponseUtils.isSuccess(resultCode)) {
                                info.trigger_on = trigger_on;
                                chimeList.set(position, info);
                                adapter.notifyDataSetChanged();
                            } else {
                                holder.switchView.cancel();
                                AppUtils.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Per-row view cache, plus the entry the row is currently bound to.
         */
        class ViewHolder {
            TextView            nameText;
            TextView            idText;
            SimpleDraweeView    iconView;
            LoadingSwitch       switchView;
            DoorChimeInfo       boundInfo;
        }

    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_setting_item_door_chime);

        listView = (ListView) findView(R.id.lv_door_bell);
        emptyView = (TextView) findView(R.id.tv_empty);

        adapter = new DoorChimeAdapter();
        listView.setAdapter(adapter);

        initData();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_door_chime_setting, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the device under device_item, where newInstance puts it.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

}
