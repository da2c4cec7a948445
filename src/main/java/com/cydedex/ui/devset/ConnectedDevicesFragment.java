/*
 * Shows a list of the devices reported as connected to one device. newInstance stores the
 * DeviceItem in the fragment arguments and onCreate reads it back. initViews binds a
 * DevicesAdapter to the ListView, and loadData requests the device detail and passes the parsed
 * entries to that adapter. Each row shows an image, a name and a MAC address taken from a
 * ConnectedDevice, which is built from one JSON object of the response's data array.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ConnectedDevicesFragment extends BaseFragment2{

    private DeviceItem deviceItem;
    private ListView connectedDevicesList;
    private DevicesAdapter adapter;


    /**
     * The bundle key device_item must match the key that onCreate reads back. The item travels in
     * the arguments as a Serializable.
     */
    public static ConnectedDevicesFragment newInstance(DeviceItem deviceItem){
        ConnectedDevicesFragment fragment = new ConnectedDevicesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item",deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Fetches the detail of deviceItem and fills the list. The finally block runs on every path,
     * including the early return after a failed status, so the adapter always receives
     * devicesList. That list is null after a failed status, partly filled if parsing throws
     * midway, or complete. The finally block assumes initViews has already created adapter.
     */
    @Override
    protected void loadData(Bundle bundle) {
        setTitle(R.string.txt_repeater_connected_devices);
        final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
        DeviceApi.getDeviceDetail(deviceItem, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int statusCode, JSONObject response) {
                // 关闭提示框
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Stays null unless the status check passes, and that null is what the finally
                // block hands to setDevices.
                List<ConnectedDevice> devicesList = null;
                try {
                    if (!ResponseUtils.isSuccess(statusCode)) {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(statusCode));
                        return;
                    }
                    devicesList = new ArrayList<>();
                    JSONArray jsonArray = response.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // createFromJsonObj returns an object even when keys are missing, so a row
                        // is added for every element that is an object. An element that is not an
                        // object makes getJSONObject throw, which ends the loop and keeps the
                        // earlier rows. For example, with three elements where the second is not
                        // an object, only the first is shown.
                        ConnectedDevice connectedDevice = ConnectedDevice.createFromJsonObj(jsonArray.getJSONObject(i));
                        if (connectedDevice != null) {
                            devicesList.add(connectedDevice);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    adapter.setDevices(devicesList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        connectedDevicesList = (ListView) findView(R.id.connected_devices_list);
        adapter = new DevicesAdapter();
        connectedDevicesList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_connected_devices, null);
    }

    /**
     * Holds whatever list setDevices last received. getCount and getItem treat an empty list as
     * having no rows, and each row's position doubles as its id.
     */
    class DevicesAdapter extends BaseAdapter{

        List<ConnectedDevice> devices = null;

        @Override
        public int getCount() {
            return SystemUtils.isListEmpty(devices)? 0:devices.size();
        }

        @Override
        public ConnectedDevice getItem(int position) {
            // When the list is non-empty, position is not range-checked here; it relies on the
            // ListView asking only for positions below getCount.
            return SystemUtils.isListEmpty(devices)? null:devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ConnectedDevice connectedDevice = getItem(position);
            View view = null;
            // Reuses the recycled row view when one is supplied; the image, name and MAC are all
            // rewritten below, so a reused row shows no stale values.
            if (convertView == null) {
                view = View.inflate(context, R.layout.item_repeater_connected_device, null);
            } else {
                view = convertView;
            }
            SimpleDraweeView iv_device_image = (SimpleDraweeView) view.findViewById(R.id.iv_device_image);
            TextView tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
            TextView tv_device_mac = (TextView) view.findViewById(R.id.tv_device_mac);
            //设置图标,设置名称
            if(!TextUtils.isEmpty(connectedDevice.pic_url)){
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(connectedDevice.pic_url),iv_device_image);
            }else{
                iv_device_image.setActualImageResource(R.drawable.repeater_connected_device_default);
            }
            tv_device_name.setText(connectedDevice.device_name);

            //设置mac
            tv_device_mac.setText(connectedDevice.mac);
            return view;
        }

        public void setDevices(List<ConnectedDevice> devices) {
            this.devices = devices;
        }
    }

    static class ConnectedDevice implements Serializable {
        private static final long serialVersionUID = 1L;

        public String mac;
        public String device_name;
        public String pic_url;

        /**
         * Copies only the keys that are present, and absent keys leave their field null. All three
         * reads share one try, so an exception on one key leaves the later fields unset, and the
         * partly filled object is still returned.
         */
        public static ConnectedDevice createFromJsonObj(JSONObject jsonObj) {
            ConnectedDevice connectedDevice = new ConnectedDevice();
            try {
                if (jsonObj.has("mac")) {
                    connectedDevice.mac = jsonObj.getString("mac");
                }
                if (jsonObj.has("device_name")) {
                    connectedDevice.device_name = jsonObj.getString("device_name");
                }
                if (jsonObj.has("pic_url")) {
                    connectedDevice.pic_url = jsonObj.getString("pic_url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return connectedDevice;
        }
    }
}
