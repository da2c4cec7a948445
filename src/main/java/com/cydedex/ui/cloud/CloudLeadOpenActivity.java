/*
 * Shows cloud-related screens for one device on top of CameraPlayActivity by swapping among a
 * local SD-card playback fragment, a cloud lead fragment and a reopen fragment. initViewsAndEvents
 * reads the device from the intent, starts an asynchronous cloud status query, and shows the lead
 * fragment right away. If the query's first entry has status 2 or 7, the UI thread later swaps in
 * the reopen fragment. The options menu offers only the mode that is not current, tracked by
 * playMode, and hides both modes when isCloudAvailable returns false.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LocalPlaybackFragment;

import java.util.List;

public class CloudLeadOpenActivity extends CameraPlayActivity {

    private DeviceItem deviceItem;
    private Fragment currentFragment;

    /**
     * Returns whatever queryCloudDeviceList returns; the fragment swap happens only in the
     * callback. Only the first list entry is checked, and a null or empty list leaves the lead
     * fragment in place.
     */
    private boolean checkCloudStatus(DeviceItem deviceItem) {
        return CloudApi.queryCloudDeviceList(deviceItem.physical_id, new CloudApi.CloudDeviceListCallback() {
            @Override
            public void onCloudDevices(int error, List<CloudDeviceItem> list, String error_info) {
                if(list!=null && list.size()>0 ){
                    int status =list.get(0).status;
                    if(status ==2 || status ==7
                            ){
                        // The callback may arrive off the main thread, so the fragment swap is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // playMode stays 2 here, so the menu still offers local playback,
                                // and choosing cloud does not leave the reopen page.
                                switchPlayType(3);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * For a non-group item, the check reads the field deviceItem and replaces the parameter with
     * it; the parameter is used only for groups. Example: a non-group item of type 1 returns true,
     * type 3 returns false, and type 5 falls through to isExtendValid(17, false).
     */
    private boolean isCloudAvailable(DeviceItem device) {
        if (!deviceItem.isGroup()) {
            if (deviceItem.type() == 3 || deviceItem.type() == 8) {
                return false;
            }
            device = deviceItem;
        }
        if (device != null) {
            if(device.type()==1 ||device.type()==2)
                return true;
            return device.isExtendValid(17, false);
        }
        return false;
    }

    /**
     * 播放模式
     */
    protected int playMode =2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_not_available);
        setTitle(R.string.txt_play_cloud);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Must not be null: checkCloudStatus and isCloudAvailable both dereference it.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        // Asynchronous; the lead fragment below is shown first and may be replaced later.
        checkCloudStatus(deviceItem);
        currentFragment = CloudLeadOpenFragment.newInstance(deviceItem);
        switchFragment(currentFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_play_local: /*SDCard*/
                // The guard stops the current fragment from being rebuilt when its own mode is
                // picked again. invalidateOptionsMenu reruns onPrepareOptionsMenu so that the
                // visible item swaps.
                if (playMode != 1) {
                    switchPlayType(1);
                    playMode = 1;
                    setTitle(R.string.txt_play_sdcard);
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.menu_item_play_cloud:
                if (playMode != 2) {
                    switchPlayType(2);
                    playMode = 2;
                    setTitle(R.string.txt_play_cloud);
                    invalidateOptionsMenu();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSdcard = menu.findItem(R.id.menu_item_play_local);
        MenuItem itemCloud = menu.findItem(R.id.menu_item_play_cloud);
        MenuItem itemSetting = menu.findItem(R.id.item_menu_setting);

        // Shows only the other mode's item; for example, with playMode 1 only the cloud item is
        // visible.
        if (isCloudAvailable(deviceItem)) {
            if (playMode == 1 ) {
                itemSdcard.setVisible(false);
                itemCloud.setVisible(true);
            } else if (playMode == 2 ) {
                itemSdcard.setVisible(true);
                itemCloud.setVisible(false);
            }
        } else {
            itemSdcard.setVisible(false);
            itemCloud.setVisible(false);
        }
        // The settings item from the inflated menu is hidden in every state.
        itemSetting.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    // 1: 本地（SD 卡）回放, 2: 云服务引导, 3: 重新开通云服务
    @Override
    public void switchPlayType(int type) {
        // Any type other than 1, 2 or 3 leaves currentFragment unchanged and passes it to
        // switchFragment again.
        switch (type) {
            case 1:
                currentFragment = LocalPlaybackFragment.newInstance(deviceItem);
                // Adds play_type 1 to the new fragment's arguments before switchFragment attaches
                // it.
                currentFragment.getArguments().putInt("play_type", 1);
                break;
            case 2:
                currentFragment = CloudLeadOpenFragment.newInstance(deviceItem);
                break;
            case 3:
                currentFragment = CloudReopenFragment.newInstance(deviceItem);
                break;
        }
        switchFragment(currentFragment);
    }
}
