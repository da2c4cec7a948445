/*
 * Lists the devices passed in as arguments and lets the user pick one to name, or leave through
 * the add button. newInstance and newInstanceWithLanSearch both store the StatusInfo and the list;
 * the second also stores a flag that onCreate reads into lanSearchEnabled, which defaults to
 * false. initViews builds a DeviceAdapter over deviceList. A row click and the select icon inside
 * a row both send a one-item list to NameDevicesFragment. The add button closes the activity when
 * the flag is set; otherwise it opens a power-up page chosen by build type.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devadd.qrcode.PowerUpGuideFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择设备页面
 */

@SuppressLint("ValidFragment")
public class SelectIpcFragment extends AddDeviceBaseFragment implements
        AdapterView.OnItemClickListener {

    protected List<AddDevInfo> deviceList;
    protected LoadingBtn addButton;
    protected ListView deviceListView;
    protected DeviceAdapter adapter = null;

    /**
     * When true the add button finishes the activity; when false it opens a power-up page.
     */
    private boolean lanSearchEnabled = false;

    public static SelectIpcFragment newInstance(StatusInfo statusInfo, ArrayList<AddDevInfo> deviceList) {
        Logger.logInfoWithCaller();
        SelectIpcFragment fragment = new SelectIpcFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putParcelableArrayList("device_list", deviceList);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectIpcFragment newInstanceWithLanSearch(StatusInfo statusInfo,
            ArrayList<AddDevInfo> deviceList, boolean lan_search) {
        Logger.logInfoWithCaller();
        SelectIpcFragment fragment = new SelectIpcFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putParcelableArrayList("device_list", deviceList);
        // Key spelled exactly as onCreate reads it; both must change together.
        bundle.putBoolean("extra_lan_serach", lan_search);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_adddev_add_wireless_lansearch);

        addButton = (LoadingBtn)findView(R.id.btn_add_new);
        deviceListView = (ListView)findView(R.id.lv_device_list);

        // The adapter is built over the deviceList loaded in onCreate.
        adapter = new DeviceAdapter(context, deviceList);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!lanSearchEnabled) {
                    // These three build types get a PowerUpGuideFragment, which receives no
                    // StatusInfo; any other build gets a PowerUpFragment carrying statusInfo.
                    if(AppConfig.isShoBuild() || AppConfig.isCydedexBuild() || AppConfig.isXzzBuild())
                        addFragment(new PowerUpGuideFragment(), true);
                    else
                        addFragment(PowerUpFragment.newInstance(statusInfo), true);
                } else {
                    finishActivity();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceList = parcelableArrayListFromArguments("device_list");
        // newInstance never stores this key, so lists built that way read the flag as false.
        lanSearchEnabled = booleanFromArguments("extra_lan_serach", false);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sel_ipc, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<AddDevInfo> list = new ArrayList<AddDevInfo>();
        // Wraps the tapped entry in a one-item list, the form NameDevicesFragment.newInstance
        // takes.
        list.add(deviceList.get(position));
        addFragment(NameDevicesFragment.newInstance(statusInfo, list), true);
    }

    /**
     * Binds each AddDevInfo to a devadd_item_nvr row showing the id text, an icon and a select
     * button.
     */
    class DeviceAdapter extends LayoutListAdapter<AddDevInfo> {

        public DeviceAdapter(Context context, List<AddDevInfo> list) {
            super(context, list, R.layout.devadd_item_nvr);
        }

        @Override
        public void bindView(ViewHolder holder, final AddDevInfo item, AddDevInfo previousItem) {
            // device_id is passed as the format argument of txt_adddev_devid_prefix.
            holder.setText(R.id.tv_dev_id, SelectIpcFragment.this.getString(R.string.txt_adddev_devid_prefix, item.device_id));
            SimpleDraweeView view = (SimpleDraweeView) holder.findView(R.id.iv_dev_icon);

            if (item != previousItem) {
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                holder.setOnClickListener(R.id.iv_select, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ArrayList<AddDevInfo> array = new ArrayList<AddDevInfo>();
                        array.add(item);
                        // Uses the captured item rather than a position, so the click sends the
                        // device that was bound when the listener was set.
                        addFragment(NameDevicesFragment.newInstance(statusInfo, array), true);
                    }
                });
            }
            holder.setImageRes(R.id.iv_select, R.drawable.adddev_add_ipc);
            // The icon URL gets a token added and is then loaded into the same view that holds the
            // placeholder.
            final String url = UrlUtils.buildUrlWithToken(item.iconUrl());
            ImageLoader.setViewImage(url, view);
        }
    }
}
