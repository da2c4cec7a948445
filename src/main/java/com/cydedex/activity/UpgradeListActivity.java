/*
 * Lists devices that have an upgrade. onCreate reads a serialized device list from the
 * "upgrade_list" intent extra, passes it through DeviceManager.buildUpgradeList into upgradeList,
 * and binds an UpgradeListAdapter and an item-click listener to the ListView. A device-change
 * listener is added to the DeviceManager in onCreate and removed in onDestroy. loadDeviceIcon sets
 * a bundled image per type and then a remote one.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.device.DeviceEventListener;
import com.cydedex.device.DeviceManager;
import com.cydedex.net.ImageUrlBuilder;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.NetworkUtils;

import java.util.List;

public class UpgradeListActivity extends ActbarActivity {

    /**
     * Stays null when the intent has no "upgrade_list" extra.
     */
    List<DeviceItem> upgradeList = null;

    UpgradeListAdapter adapter;
    private DeviceManager deviceManager;
    private ListView listView;

    private ImageLoader imageLoader;

    AdapterView.OnItemClickListener itemClickListener = new UpgradeItemClickListener(this);
    /**
     * Built once with the activity, so the same instance is added in onCreate and removed in
     * onDestroy.
     */
    DeviceEventListener changeListener = new DeviceChangeCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_list);
        setTitle( R.string.title_uprgade_device );

        deviceManager = DeviceManager.getInstance();
        deviceManager.addListener(changeListener);

        Intent intent = getIntent();
        if (intent!=null && intent.hasExtra("upgrade_list")) {
            Object object = intent.getSerializableExtra( "upgrade_list" );
            // Unchecked cast: the extra must be a List of DeviceItem, or a ClassCastException is
            // thrown here.
            List<DeviceItem> list = (List<DeviceItem>)object;
            upgradeList = DeviceManager.buildUpgradeList(list);
        }

        initList();
    }

    private void initList() {
        // Created here so it exists before any call to loadDeviceIcon.
        imageLoader = new ImageLoader(120 ,120);

        listView = (ListView) findViewById(R.id.list);
        adapter = new UpgradeListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Same logic as in UpdateDeviceActivity. Known type codes get a bundled image, and other codes
     * leave the view unchanged. Then a remote icon is requested by model, or by the numeric type
     * when model is empty.
     */
    protected void loadDeviceIcon(ImageView iconImgV, DeviceItem device) {
        switch (device.getDeviceType()) {
        default:
            break;
        case 0:
            iconImgV.setImageResource(2130837784);
            break;
        case 1:
            iconImgV.setImageResource(2130837786);
            break;
        case 2:
            iconImgV.setImageResource(2130837783);
            break;
        case 3:
        case 8:
            iconImgV.setImageResource(2130837782);
            break;
        case 6:
        case 14:
            iconImgV.setImageResource(2130837785);
            break;
        case 7:
            iconImgV.setImageResource(2130837787);
            break;
        }

        if (!NetworkUtils.isEmpty(device.model)) {
            imageLoader.display(ImageUrlBuilder.buildUrl(device.model), iconImgV);
        }
        else {
            imageLoader.display(ImageUrlBuilder.buildUrl(Integer.toString(device.getDeviceType())), iconImgV);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate, so the manager stops calling into this activity.
        deviceManager.removeListener(changeListener);
        super.onDestroy();
    }


}
