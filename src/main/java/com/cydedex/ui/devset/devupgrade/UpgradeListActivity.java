/*
 * Shows the devices whose firmware can be upgraded and drops each one from the list once it no
 * longer reports an available upgrade. The device list comes from the DeviceManager singleton,
 * looked up by the physical ids passed in the "upgrade_list" extra; without that extra the list
 * stays null and the adapter shows no rows. Devices are removed on two paths: the repository
 * listener reacts to a version change pushed for one device, and onActivityResult re-queries every
 * remaining device after UpdateDeviceActivity returns. Either path sets RESULT_OK when it removes
 * something and finishes the activity once the list is empty.
 */
package com.cydedex.ui.devset.devupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class UpgradeListActivity extends BaseActivity2 {
    private ListView listView;
    /**
     * Stays null until the repository callback delivers items; the adapter, the listener and
     * onActivityResult all treat null and empty alike through SystemUtils.isListEmpty.
     */
    private List<DeviceItem> deviceList = null;
    /**
     * Created only in initView, so it does not exist before the list is first shown.
     */
    private UpgradeAdapter adapter;

    private DeviceManager repository;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upgrade_list);
        setTitle(R.string.title_home_device_list_upgrade);
        repository = DeviceManager.getInstance();
        // Registered before the lookup so that version changes are heard from the start; onDestroy
        // removes it again.
        repository.addListener(repositoryListener);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("upgrade_list")) {
            List<String> mList = (List<String>) intent.getSerializableExtra("upgrade_list");
            if (repository != null) {
                // The view is built inside the callback, so the adapter is created with deviceList
                // already set.
                repository.selectByPhysicalIds(mList, new DeviceManager.DeviceItemsCallback() {
                    @Override
                    public void onResult(List<DeviceItem> items) {
                        deviceList = items;
                        initView();
                    }
                });
            }
        }else {
            // With no id list, the adapter is built over a null list and reports zero rows.
            initView();
        }
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.device_upgrade_list);
        adapter = new UpgradeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View mView, int position, long id) {
            Intent intent = new Intent(UpgradeListActivity.this, UpdateDeviceActivity.class);
            intent.putExtra("device_item", adapter.getItem(position));
            // Request code 6 is the one onActivityResult checks before it re-queries the list.
            startActivityForResult(intent, 6);
        }
    };

    class UpgradeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (!SystemUtils.isListEmpty(deviceList)) {
                return deviceList.size();
            }
            return 0;
        }

        @Override
        public DeviceItem getItem(int position) {
            if (!SystemUtils.isListEmpty(deviceList)) {
                return deviceList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (SystemUtils.isListEmpty(deviceList)) {
                return null;
            }
            final DeviceItem deviceItem = getItem(position);
            View mView = convertView;
            if (mView == null) {
                mView = LayoutInflater.from(UpgradeListActivity.this).inflate(R.layout.item_device_upgrade, parent, false);
            }

            TextView name = (TextView) mView.findViewById(R.id.tv_device_name);
            TextView versionName = (TextView) mView.findViewById(R.id.tv_device_version);
            name.setText(deviceItem.device_name);
            versionName.setText(deviceItem.last_version);
            SimpleDraweeView iv_image = (SimpleDraweeView) mView.findViewById(R.id.iv_device_image);
            loadDeviceIcon(iv_image, deviceItem);
            View divider = (View) mView.findViewById(R.id.divider_line);
            if (divider != null) {
                // Hides the divider under the last row only: with three devices, position 2 equals
                // size 3 minus 1, so that row's divider is GONE and the other two stay VISIBLE.
                divider.setVisibility(position == (deviceList.size() - 1) ? View.GONE : View.VISIBLE);
            }
            return mView;
        }
    }

    DeviceManager.DeviceChangeListener repositoryListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String id, int type, DeviceItem data) {
            // Changes of type 0 are ignored; other types update the matching listed device, if
            // there is one.
            if (type == 0) {
                return;
            }
            if (!SystemUtils.isListEmpty(deviceList)) {
                for (DeviceItem item : deviceList) {
                    if (item.physical_id.equals(id)) {
                        // The version is copied by turning the pushed item's version into a string
                        // and parsing it into the listed item, so the listed object itself stays
                        // in place.
                        item.versionFromString(data.versionToString());
                        // A device that can no longer upgrade leaves the list, and RESULT_OK tells
                        // the caller that the set of upgradable devices changed.
                        if (!item.canUpgrade()) {
                            deviceList.remove(item);
                            setResult(RESULT_OK);
                        }
                        // Ends the loop right after the match, so the for-each iterator is not
                        // advanced over a list that the removal just modified.
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                // Closes the screen when the last device has been removed.
                if (SystemUtils.isListEmpty(deviceList)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        repository.removeListener(repositoryListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent data){
        if (resultCode == RESULT_OK && requestCode == 6 && !SystemUtils.isListEmpty(deviceList)) {
            List<String>mList =null;
            // Collects the physical id of every remaining row; the guard above ensures there is at
            // least one, so mList is not null when it is passed on.
            for (int i =0; i < deviceList.size(); i++){
                if(mList == null){
                    mList = new ArrayList<String>();
                }
                mList.add(deviceList.get(i).physical_id);
            }
            if (repository == null) {
                repository = DeviceManager.getInstance();
            }
            if (repository != null) {
                repository.selectByPhysicalIds(mList, new DeviceManager.DeviceItemsCallback() {
                    @Override
                    public void onResult(List<DeviceItem> items) {
                        // Devices to drop are gathered first and removed from deviceList
                        // afterwards in a separate pass.
                        List<DeviceItem> listremove = new ArrayList<DeviceItem>();
                        for (int j=0;items != null && j<items.size();j++){
                            DeviceItem item = items.get(j);
                            if (!item.canUpgrade()){
                                listremove.add(item);
                                setResult(RESULT_OK);
                            }
                        }
                        if (!SystemUtils.isListEmpty(listremove)) {
                            for (DeviceItem item:listremove){
                                // List.remove(Object) drops the first entry equal to the returned
                                // item, so a freshly queried item only removes its row if
                                // DeviceItem equality matches it to the listed one.
                                deviceList.remove(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        if (SystemUtils.isListEmpty(deviceList)) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets a bundled drawable chosen by the device type code, then asks ImageLoader to load a
     * server icon into the same view, keyed by device_model or, when that is empty, by the type
     * code as text.
     */
    protected void loadDeviceIcon(SimpleDraweeView view, DeviceItem mDevice) {
        // placeholder icon by device type code, replaced by the model icon once loaded
        switch (mDevice.type()) {
            case 0:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;

            case 6:
                view.setActualImageResource(R.drawable.dev_icon_lamp);
                break;

            case 1:
                view.setActualImageResource(R.drawable.dev_icon_nvr);
                break;

            case 2:
                view.setActualImageResource(R.drawable.dev_icon_dvr);
                break;

            case 3:
                view.setActualImageResource(R.drawable.dev_icon_bell);
                break;

            case 14:
                view.setActualImageResource(R.drawable.dev_icon_lamp);
                break;

            case 8:
                view.setActualImageResource(R.drawable.dev_icon_bell);
                break;

            case 7:
                view.setActualImageResource(R.drawable.dev_icon_pivot);
                break;
            case 22:
            case 23:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;

            // Codes 0, 22 and 23 and any code not listed here share the ipc drawable.
            default:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
        }

        if (!SystemUtils.isNullOrEmpty(mDevice.device_model)) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(mDevice.device_model)), view);
        } else {
            // Example: with an empty device_model and type 3, the bell drawable is set first and
            // the icon URL is then built from the string "3".
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(Integer.toString(mDevice.type()))), view);
        }
    }
}
