/*
 * Hosts a device's playback screen and swaps its content between live, local playback, cloud,
 * cloud lead-open or reopen, and alarm-clip fragments according to an integer play type.
 * initViewsAndEvents reads the intent, picks a layout and, for devices not on the new platform
 * with no connected server engine, shows a blocking loading dialog and re-logs in; the
 * ServerConnectionObserver and the delayed handler message then call switchPlayType.
 * switchPlayType records the type, builds the fragment, passes channel and intent extras through
 * its arguments, replaces the content and refreshes the toolbar title. The playType and
 * channelIndex fields are shared by the menu, back handling and title code, while device events
 * and DeviceManager callbacks keep the device, the shown group member and the title in step.
 */
package com.cydedex.ui.media;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformSession;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.upload.UploadController;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.cloud.CloudLeadOpenFragment;
import com.cydedex.ui.cloud.CloudReopenFragment;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.shared.SharedDeviceSettingFragment;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.util.ArrayList;
import java.util.List;

public class CameraPlayActivity extends DeviceActivity {
    /**
     * Play type last passed to switchPlayType, read by onPrepareOptionsMenu, onBackPressed and
     * setToolbarTitle. Values handled here: 0 live, 1 LocalPlaybackFragment, 2 cloud play, 3
     * CloudLeadOpenFragment, 4 CloudReopenFragment, 5 AlarmClipPlayFragment.
     */
    protected int playType = 0;
    /**
     * Selected channel: an index into device.devices for groups, compared with
     * AccessItem.channel_id for NVRs and type 30 devices, and put into each play fragment's
     * "dev_channel" argument.
     */
    protected int channelIndex = 0;
    /**
     * When true and in portrait, back from a non-live fragment returns to live instead of
     * finishing; initViewsAndEvents clears it whenever the starting play type is not 0.
     */
    private boolean backToLive = true;
    /**
     * Raw "extra_jump_from_main" value, forwarded unchanged into cloud play fragment arguments.
     */
    private int fromMain = 0;
    /**
     * Fragment for play types 0, 1, 2 and 5; tapping the title container calls its initPlayerView.
     * For types 3 and 4 it holds whatever getFragment returned at the moment of the switch.
     */
    private PlaybackFragment playFragment;
    /**
     * Page shown for types 3 and 4, and for cloud play when the vendor cloud query says the
     * service is not usable.
     */
    private Fragment cloudFragment;
    /**
     * Non-cancelable dialog shown during reconnect; dismissed by a failed re-login, by the handler
     * once an engine exists, or by the observer on a connect result.
     */
    private Dialog progressDialog;
    private ServerConnectionObserver serverObserver;
    /**
     * Group member currently shown; stays null until a channel inside the group's range resolves,
     * and then drives the title, the capability checks and DeviceManager change matching.
     */
    private DeviceItem currentDevice;
    /**
     * Read from the intent only when the starting play type is 5, then handed to
     * AlarmClipPlayFragment.
     */
    private AlarmItem alarmItem;
    /**
     * Kept so the listener added in initViewsAndEvents can be removed in onDestroy.
     */
    private DeviceManager deviceManager;
    /**
     * Matched in onRequestPermissionsResult and used by showPermissionRationale to pick the video
     * message.
     */
    final int videoPermissionRequestCode = 246;

    /**
     * Code passed by requestVideoPermission, so its results arrive under this case.
     */
    final int mediaPermissionRequestCode = 248;


    /**
     * Order matters here: the layout is set first so mToolbar exists for updateTitle, intent
     * extras are read before the group member is looked up, and the reconnect branch returns
     * before any fragment is chosen.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // A starting play type of 3 always gets the standard layout. Since && binds tighter than
        // ||, the doorbell layout is used for (type 6 and not wide screen) or (type 3 or 8 and not
        // doorbell wide screen); for example a type 8 device whose isDoorbellWideScreen is false
        // gets the doorbell layout and gradient toolbar.
        if (getIntent().getIntExtra("play_type", 0) == 3) {
            setContentView(R.layout.activity_container);
        } else {
            if (device.type() == 6 && !device.isWideScreen() || (device
                    .type() == 3 || device.type() == 8) && !device
                    .isDoorbellWideScreen()) {
                setContentView(R.layout.activity_container_dbell_10);
                mToolbar.setBackgroundResource(R.drawable.gradient);
            } else {
                setContentView(R.layout.activity_container);
            }
        }

        // Paired with removeListener in onDestroy; the listener keeps the shown group member
        // current when DeviceManager reports a change.
        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.addListener(deviceChangeListener);
        }
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("device_channel"))
                channelIndex = intent.getIntExtra("device_channel", 0);
            if (intent.hasExtra("extra_back_to_live"))
                backToLive = intent.getBooleanExtra("extra_back_to_live", backToLive);
            if (intent.hasExtra("extra_jump_from_main")) {
                fromMain = intent.getIntExtra("extra_jump_from_main", 0);
                Logger.logInfoWithTag("op_report", "iFromMain:" + fromMain);
            }
        }
        // Only set when the channel is inside device.devices; with two members and channel 2 it
        // stays null, so updateTitle falls back to the group's own name.
        if (device.isGroup() && device.devices != null && device.devices.size() > channelIndex)
            currentDevice = device.devices.get(channelIndex);
        updateTitle();

        // Local copy captured by the observer and the fragment switch below; the playType field
        // changes only inside switchPlayType.
        final int playType = getIntent() != null && getIntent().hasExtra("play_type") ? getIntent().getIntExtra("play_type", 0) : 0;
        if (playType == 5) {
            if (getIntent() != null && getIntent().hasExtra("extra_play_alert_item"))
                alarmItem = (AlarmItem) getIntent().getSerializableExtra("extra_play_alert_item");
        }
        // Portrait passes true and landscape false, the same mapping onConfigurationChanged uses
        // on rotation.
        setFullScreen(AppUtils.isPortrait());

        // For old-platform devices with no connected engine, no fragment is chosen now: a loading
        // dialog is shown, an observer for the requested type is added if an engine instance
        // exists, and re-login starts.
        if (device != null && !device.isNewPlatformDevice()) {
            if (OldPlatformServerEngine.getInstanceOrAcquire() == null || !OldPlatformServerEngine.getInstanceOrAcquire().isConnected()) {
                progressDialog = DialogHelper.createLoadingDialogCancelable(this, false);
                progressDialog.setCancelable(false);
                serverObserver = new ServerConnectionObserver(playType);

                if (OldPlatformServerEngine.getInstanceOrAcquire() != null) {
                    OldPlatformServerEngine.getInstanceOrAcquire().addObserver(serverObserver);
                }

                // A false return from reLogin finishes the activity at once. On success, message 1
                // is posted after one second so the handler can poll for an engine; on failure
                // only the dialog is dismissed and no fragment is shown.
                if (!OldPlatformSession.reLogin(new OldPlatformSession.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (ResponseUtils.isSuccess(result)) {
                            handler.sendEmptyMessageDelayed(1, 1000);
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }
                    }
                })) finish();
                return;
            }
        }
        // Any non-live start turns off back-to-live, so back then finishes the activity instead of
        // showing live.
        if (playType != 0) {
            backToLive = false;
        }
        switchPlayType(playType);
    }


    public void requestVideoPermission() {
        // Requests READ_MEDIA_VIDEO only when it is not yet granted; the answer comes back through
        // onRequestPermissionsResult under mediaPermissionRequestCode.
        if (ContextCompat.checkSelfPermission((Activity) mContext, android.Manifest.permission.READ_MEDIA_VIDEO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                    android.Manifest.permission.READ_MEDIA_VIDEO}, mediaPermissionRequestCode);
        }

    }

    /**
     * 根据选中通道刷新
     */
    public void selectChannel(int channelIndex) {

        // The index is stored before validation, so an out-of-range group channel is still kept in
        // channelIndex even though nothing else changes.
        if (this.channelIndex != channelIndex) {
            this.channelIndex = channelIndex;
        }
        // Groups ignore indexes outside 0..channelCount-1 and refresh title and menu only when the
        // resolved member differs, so reselecting the same channel does nothing. NVRs and type 30
        // devices with channel_id -1 refresh every time; other devices only store the index.
        if (device.isGroup()) {
            if (channelIndex < 0 || channelIndex >= device.channelCount()) return;

            DeviceItem current = device.getDevice(channelIndex);
            if (current != null && currentDevice != current) {
                currentDevice = current;
                updateTitle();
                supportInvalidateOptionsMenu();
            }
        } else if (device.isNvr()) {
            updateTitle();
            supportInvalidateOptionsMenu();
        } else if (device.type() == 30 && device.channel_id == -1) {
            updateTitle();
            supportInvalidateOptionsMenu();

        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back is left to the superclass.
        if (!AppUtils.isPortrait()) {
            super.onBackPressed();
            return;
        }
        Fragment fragment = getFragment();
        // Back returns to live only when back-to-live is on and the shown fragment is not one of
        // the three live fragments; types 3 and 4 finish instead, and every other case finishes
        // too.
        if (backToLive && fragment != null && !(fragment instanceof CameraPlayFragment) && !(fragment
                instanceof CameraPlayFragment2) && !(fragment instanceof LiveCruiseFragment)) {
            if (playType == 3 ||
                    playType == 4) {
                finish();
            } else {
                switchPlayType(0);
            }
        } else finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the two orientations are handled; any other value leaves full-screen state
        // unchanged.
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullScreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setFullScreen(true);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending message 1 so the handler no longer polls or calls switchPlayType after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (null != deviceManager)
            deviceManager.removeListener(deviceChangeListener);
        // The observer is removed only when an engine instance can be obtained.
        if (null != serverObserver && OldPlatformServerEngine.getInstanceOrAcquire() != null)
            OldPlatformServerEngine.getInstanceOrAcquire().removeObserver(serverObserver);
    }

    /**
     * 监听设备名称，权限等变化
     */
    private DeviceManager.DeviceChangeListener deviceChangeListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String physicalId, int channelId, DeviceItem device) {

            // Applies only to group devices, and only when the changed physical id matches the
            // shown member, compared case-insensitively; the slot at channelIndex and
            // currentDevice are then replaced. The title is not refreshed here.
            if (CameraPlayActivity.this.device.isGroup()) {
                if (!TextUtils.isEmpty(physicalId) && null != currentDevice &&
                        physicalId.equalsIgnoreCase(currentDevice.physical_id)) {
                    CameraPlayActivity.this.device.setDevice(CameraPlayActivity.this.channelIndex, device);
                    currentDevice = device;
                }
            }
        }
    };

    @Override
    protected void onEventComming(EventMessage event) {
        // Event 8 carries a DeviceItem in obj.
        if (event.what == 8 && event.obj != null) {  // Device changed
            DeviceItem item = (DeviceItem) event.obj;
            // Matching ids replace the whole device. Otherwise a group replaces its first member
            // with the same id, and a device with sub-devices only acts for type 30, copying the
            // matching sub-device's name into real_name.
            if (device.physical_id.equals(item.physical_id)) {//change device self
                device = (DeviceItem) event.obj;
            } else if (device.isGroup()) { // group component changed
                for (int i = 0; i < device.devices.size(); i++) {
                    if (device.devices.get(i).physical_id.equals(item.physical_id)) {
                        device.devices.set(i, item);
                        break;
                    }
                }
            } else if (!SystemUtils.isListEmpty(device.passive_device)) { // sub-device changed
                for (int i = 0; i < device.passive_device.size(); i++) {
                    AccessItem target = device.passive_device.get(i);
                    if (target.physical_id.equals(item.physical_id)) {

                        if (device.type() == 30) {
                            device.real_name = item.device_name;
                        }
                        break;
                    }
                }
            }

            // Title and menu refresh for every event 8, even when no id matched.
            updateTitle();
            supportInvalidateOptionsMenu();

        } else if (event.what == 401) {
            channelIndex = event.arg1;
            updateTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_menu_setting:
                Intent intent = new Intent(mContext, StandardActivity2.class);
                // Owned groups, owned NVRs with sub-devices and owned type 30 devices get the NVR
                // settings page with the whole device and the selected channel; other owned
                // devices get the plain settings page by physical id; devices not owned get the
                // shared settings page.
                if (device.isOwned()) {
                    if (device.isGroup() || (device.isNvr() && !SystemUtils.isListEmpty(device
                            .passive_device)) || device.type()
                            == 30) {
                        intent.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
                        intent.putExtra("device_item", device);
                        intent.putExtra("extra_selected_channel", channelIndex);
                    } else {
                        intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                        intent.putExtra("extra_physical_id", device.physical_id);
                    }
                } else {
                    intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
                    intent.putExtra("device_item", device);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            case R.id.menu_item_play_local:
                // Local and cloud items switch only when that type is not already shown, so a
                // repeated tap does not rebuild the fragment.
                if (playType != 1) {
                    switchPlayType(1);
                }
                break;
            case R.id.menu_item_play_cloud:
                if (playType != 2) {
                    switchPlayType(2);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem localItem = menu.findItem(R.id.menu_item_play_local);
        MenuItem cloudItem = menu.findItem(R.id.menu_item_play_cloud);
        MenuItem settingItem = menu.findItem(R.id.item_menu_setting);
        // Types 2, 3 and 4 show only the local item, and only when hasCloudCapability is true;
        // live shows only settings; type 1 shows only the cloud item when hasPlaybackCapability is
        // true. Type 5 has no branch, so the items keep their inflated visibility.
        if (playType == 3) {
            settingItem.setVisible(false);
            localItem.setVisible(hasCloudCapability());
            cloudItem.setVisible(false);
        } else if (playType == 4) {
            settingItem.setVisible(false);
            localItem.setVisible(hasCloudCapability());
            cloudItem.setVisible(false);
        } else if (playType == 0) {
            settingItem.setVisible(true);
            localItem.setVisible(false);
            cloudItem.setVisible(false);
        } else if (playType == 1) {
            settingItem.setVisible(false);
            localItem.setVisible(false);
            cloudItem.setVisible(hasPlaybackCapability());
        } else if (playType == 2) {
            settingItem.setVisible(false);
            localItem.setVisible(hasCloudCapability());
            cloudItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both codes behave the same: a denial with no rationale to show opens the dialog with
        // agree false, whose positive button leads to the app details settings. An empty
        // grantResults array does nothing.
        switch (requestCode) {
            case mediaPermissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {
                    showPermissionRationale(false, mediaPermissionRequestCode);
                }
                break;
            case videoPermissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {
                    showPermissionRationale(false, videoPermissionRequestCode);
                }
                break;


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Vendor builds refresh the upload controller status on each resume.
        if (AppConfig.isVendorBuild())
            UploadController.getInstance().refreshStatus();
    }

    public void showPermissionRationale(boolean agree, int requestCode) {

        // The video code selects the video message and any other code the image message; the title
        // text is built from that choice.
        DialogHelper.createTitledTextDialog(this, requestCode == videoPermissionRequestCode ?
                "Allow CamViewer to store videos on this device?" :
                "Allow CamViewer to store images on this device?", "Don't allow", "Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With agree true the positive button asks for the permission again; with agree
                // false it opens the system app details screen for a fixed package URI. The
                // negative button only logs.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Logger.logInfoWithTag("aaa", "同意   " + agree);
                    if (agree) {
                        requestVideoPermission();
                    } else {
                        Uri packageUri = Uri.parse("package:com.example.camviewer");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        startActivity(intent);
                    }
                } else {
                    Logger.logInfoWithTag("aaa", "拒绝   " + agree);
                }
            }
        });

    }

    /**
     * Shows the fragment that belongs to the given play type.
     */
    public void switchPlayType(int type) {
        Logger.logInfo("playType = " + type + " -- mCurrentSelectedIndex = " + channelIndex);
        // The field is set before any asynchronous branch, so menu and subtitle reflect the
        // requested type while its fragment is still loading.
        this.playType = type;
        // For cloud pages playFragment takes the fragment currently shown, so title clicks still
        // reach it while the page is displayed.
        if (type == 3 || type == 4)
            playFragment = (PlaybackFragment) getFragment();

        // For a type 36 device, local playback waits on the schedule manager; only a result of 1
        // shows the low-power fragment, and any other result leaves the current content. This path
        // returns before the shared dev_channel and title steps.
        if (device.type() == 36 && type == 1) {
            ScheduleManager.getInstance().waitForLowPowerIpc(device.physical_id, new ScheduleManager.LowPowerCallback() {
                @Override
                public void onLowPowerResult(int ret) {
                    if (ret == 1) {
                        switchFragment(LowPowerPlaybackFragment.newInstance(device));
                        updateTitle();
                    }
                }
            });
            return;
        }

        // Example: channelIndex 2 and type 1 give a LocalPlaybackFragment with play_type 1 and, at
        // the end, dev_channel 2.
        if (type == 1) {
            playFragment = LocalPlaybackFragment.newInstance(device);
            playFragment.getArguments().putInt("play_type", 1);
        } else if (type == 2) {
            Logger.logInfoWithTag("eeee", "切换到     --------------      3ccc CameraPlayCloudFragment");

            // Vendor builds query the cloud list first and switch inside the callback. The first
            // entry's status 0, 2 or 7 shows the lead-open page; any other status, or an empty or
            // null list, shows cloud play. The title is updated immediately and the path skips the
            // dev_channel step.
            if (AppConfig.isVendorBuild()) {
                CloudApi.queryCloudDeviceList(device.physical_id, new CloudApi.CloudDeviceListCallback() {
                    @Override
                    public void onCloudDevices(int result, List<CloudDeviceItem> cloudList, String requestId) {
                        boolean showCloud = true;
                        if (cloudList != null && cloudList.size() > 0) {
                            CloudDeviceItem cloudDeviceItem = cloudList.get(0);
                            if (cloudDeviceItem.status == 2 || cloudDeviceItem.status == 7) {
                                showCloud = false;
                            }
                            if (cloudDeviceItem.status == 0) {
                                showCloud = false;
                            }
                            Logger.logInfoWithTag("aaa", "playactivity   " + cloudDeviceItem.status);
                        }
                        if (showCloud) {
                            playFragment = CameraPlayCloudFragment.newInstance(device);
                            playFragment.getArguments().putInt("play_type", 2);
                            playFragment.getArguments().putInt("extra_jump_from_main", fromMain);
                            // cloud_play_type defaults to 0; start_time is forwarded only when the
                            // intent carries it.
                            playFragment.getArguments().putInt("cloud_play_type", getIntent().getIntExtra("cloud_play_type", 0));

                            if (getIntent() != null && getIntent().hasExtra("start_time")) {
                                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
                            }
                            switchFragment(playFragment);
                        } else {
                            Logger.logInfoWithTag("aaa", "========  aaaaaaaaaaaaaaaaa");
                            cloudFragment = CloudLeadOpenFragment.newInstance(device);
                            switchFragment(cloudFragment);
                        }
                    }
                });
                updateTitle();
                return;
            }

            playFragment = CameraPlayCloudFragment.newInstance(device);

            playFragment.getArguments().putInt("play_type", 2);
            playFragment.getArguments().putInt("extra_jump_from_main", fromMain);
            playFragment.getArguments().putInt("cloud_play_type", getIntent().getIntExtra("cloud_play_type", 0));

            if (getIntent() != null && getIntent().hasExtra("start_time")) {
                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
            }

        } else if (type == 3) {
            cloudFragment = CloudLeadOpenFragment.newInstance(device);
            Logger.logInfoWithTag("eeee", "切换到     --------------      1");

            checkCloudStatus(device);
        } else if (type == 4) {
            cloudFragment = CloudReopenFragment.newInstance(device);
            Logger.logInfoWithTag("eeee", "切换到     --------------      2");
        } else if (type == 5) {
            // Alarm clips use play_type 2 and carry the alarm item read at startup.
            playFragment = AlarmClipPlayFragment.newInstance(device);
            playFragment.getArguments().putInt("play_type", 2);
            playFragment.getArguments().putSerializable("extra_play_alert_item", alarmItem);

            if (getIntent() != null && getIntent().hasExtra("start_time")) {
                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
            }
        } else {
            // New-platform NVRs and groups are not played here: the launcher opens them at this
            // channel and this activity finishes.
            if (device.isNvr() && device.isNewPlatformDevice() || (device
                    .isGroup() && device.isNewPlatformDevice())) {
                CameraPlayLauncher.playCamera(this, device, channelIndex, 0, 0L);
                finish();
                return;
            } else {
                // Live fragment by device type: type 36 and type 37 get their own fragments
                // without the extra arguments, all others get CameraPlayFragment with play_type 0
                // and the intent's call_state.
                if (device.type() == 36) {
                    playFragment = CameraPlayFragment2.newInstance(device);
                } else if (device.type() == 37) {
                    playFragment = LiveCruiseFragment.newInstance(device);
                } else {
                    playFragment = CameraPlayFragment.newInstance(device);
                    playFragment.getArguments().putInt("play_type", 0);
                    playFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
                }
            }
        }

        // Cloud pages replace the content without a channel argument; play fragments receive
        // dev_channel before being shown.
        if (type == 3 || type == 4) {

            switchFragment(cloudFragment);
        } else {
            playFragment.getArguments().putInt("dev_channel", channelIndex);
            switchFragment(playFragment);
        }
        updateTitle();
    }

    public void updateTitleArrow(boolean isHide) {
        TextView titleView = (TextView) mToolbar.findViewById(R.id.common_toolbar_title);
        Drawable downDrawable;
        // True shows the up arrow and false the down arrow.
        if (isHide) {
            downDrawable = getResources().getDrawable(R.drawable.icon_angle_up);
        } else {
            downDrawable = getResources().getDrawable(R.drawable.icon_angle_down);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
        // minimum size first.
        downDrawable.setBounds(0, 0, downDrawable.getMinimumWidth(), downDrawable.getMinimumHeight());
        titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
        titleView.setCompoundDrawables(null, null, downDrawable, null);
    }

    /**
     * Switches to the cloud reopen page when the cloud status is 2 or 7.
     */
    private boolean checkCloudStatus(DeviceItem deviceItem) {

        // The boolean from queryCloudDeviceList is returned, but switchPlayType ignores it. Only
        // the first list entry is checked; runOnUiThread moves the switch to the main thread.
        return CloudApi.queryCloudDeviceList(deviceItem.physical_id, new CloudApi.CloudDeviceListCallback() {
            @Override
            public void onCloudDevices(int result, List<CloudDeviceItem> cloudList, String requestId) {
                if (cloudList != null && cloudList.size() > 0) {
                    int status = cloudList.get(0).status;
                    if (status == 2 || status == 7) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchPlayType(4);
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * 获取当前可显示的能力
     */
    private boolean hasPlaybackCapability() {
        // The item checked is the device itself, the shown member for groups (null gives false),
        // or for NVRs the NVR after its sub-devices are tried.
        DeviceItem item = device; // check camera or NVR
        if (device.isGroup()) { // check group camera
            item = currentDevice;
        } else if (device.isNvr()) {
            boolean supportCvr = false;
            ArrayList<AccessItem> subDevices = device.passive_device;
            if (subDevices != null) {
                // Each sub-device is looked up by physical id in DeviceManager; the first with
                // function capacity 2 valid and support_cvr above 0 returns true at once.
                for (AccessItem accessItem : subDevices) {
                    // If one of the sub-devices supports CVR then enable playing record
                    DeviceItem subItem = DeviceManager.getInstance()
                            .getDevice(accessItem.physical_id);
                    if (subItem != null && subItem.isFuncCapacityValid(2)
                            && subItem.support_cvr > 0) {
                        supportCvr = true;
                        break;
                    }
                }
            }

            if (supportCvr) {
                return true;
            }
        }
        // Example: a shared camera with capacity 2 valid and support_cvr 1 but no "pb" permission
        // gives false; an owned one gives true.
        if (item != null && item.isFuncCapacityValid(2) && item.support_cvr >
                0) {
            if (item.isOwned()) {
                return true;
            } else {
                return item.hasPermission("pb");
            }
        } else {
            return false;
        }
    }

    /**
     * Device types 3 and 8 are never supported.
     */
    private boolean hasCloudCapability() {
        // Groups use the shown member and skip the type 3 and 8 check; only non-group devices of
        // those types are rejected outright.
        Logger.logInfoCaller();

        DeviceItem item = device; // check camera or NVR
        if (device.isGroup()) { // check group camera
            item = currentDevice;
        } else {
            if (device.type() == 3 || device.type()
                    == 8) {
                return false;
            }
        }

        if (item != null) {
            // Item types 1 and 2 and hub_type 1 are accepted directly; anything else depends on
            // extend flag 17, with false as the default.
            if (item.type() == 1 || item.type() == 2) {
                return true;
            } else if (item.hub_type == 1) {
                return true;
            } else {
                return item.isExtendValid(17,
                        false);
            }

        } else {
            return false;
        }
    }

    private void updateTitle() {
        // A one-element array lets the anonymous callback below write the title.
        final String[] title = {""};
        // Groups show the member name, or the group name when no member resolved, always with the
        // arrow.
        if (device.isGroup()) {
            if (currentDevice != null) {
                title[0] = currentDevice.device_name;
            } else {
                title[0] = device.device_name;
            }
            setToolbarTitle(title[0], true);
        } else if (device.isNvr()) {
            if (null == deviceManager) {
                deviceManager = DeviceManager.getInstance();
            }
            if (null != deviceManager) {

                List<String> phIds = null;
                // Sub-device ids are gathered for one lookup; with an empty list phIds stays null
                // and the else branch sets the formatted empty title at once.
                for (int a = 0; a < device.passive_device.size(); a++) {
                    AccessItem aim = device.passive_device.get(a);
                    if (null == phIds) {
                        phIds = new ArrayList<>();
                    }
                    phIds.add(aim.physical_id);
                }
                if (deviceManager != null && phIds != null) {


                    deviceManager.selectByPhysicalIds(phIds, new DeviceManager.DeviceItemsCallback() {
                        @Override
                        public void onResult(List<DeviceItem> devlist) {

                            // The title becomes the name of a sub-device whose channel_id equals
                            // channelIndex and whose details came back; with no match it stays
                            // empty before formatting.
                            for (AccessItem item : device.passive_device) {
                                if (item.channel_id == channelIndex) {
                                    for (int i = 0; (devlist != null && i < devlist.size()); i++) {
                                        DeviceItem detail = devlist.get(i);

                                        if (detail != null && detail.physical_id.equals(item.physical_id)) {
                                            title[0] = detail.device_name;
                                            break;
                                        }
                                    }
                                }
                            }
                            setToolbarTitle(formatChannelName(title[0], channelIndex), true);
                        }
                    });
                } else {
                    setToolbarTitle(formatChannelName(title[0], channelIndex), true);

                }

            }

        } else if (device.type() == 30) {
            // channel_id -1 shows a formatted empty title, with the arrow only when there is more
            // than one channel.
            if (device.channel_id == -1) {

                setToolbarTitle(formatChannelName(title[0], channelIndex), device.channelCount() > 1);

            } else {
                // The sub-device on the current channel gives the title, with the arrow when more
                // than one sub-device exists; no match leaves the title as it was. Without
                // sub-devices real_name is shown without arrow.
                if (device.passive_device != null) {
                    for (int a = 0; a < device.passive_device.size(); a++) {
                        AccessItem aim = device.passive_device.get(a);

                        if (aim.channel_id == channelIndex) {

                            setToolbarTitle(aim.device_name, device.passive_device.size() > 1);
                            break;
                        }
                    }
                } else {
                    setToolbarTitle(device.real_name, false);
                }
            }
        } else {

            setToolbarTitle(device.getDeviceName(), false);
        }
    }

    /**
     * @desc set Toolbar  title and subTitle
     */
    private void setToolbarTitle(String title, boolean isArrows) {

        // Arrow mode blanks the activity title and uses the custom container, whose click
        // reinitialises the play fragment's player view.
        if (isArrows) {
            setTitle("");
            View mCustomView = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            mCustomView.setVisibility(View.VISIBLE);
            //标题容器点击事件
            mCustomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != playFragment) {
                        playFragment.initPlayerView();
                    }
                }
            });
            TextView mTitleView = (TextView) mCustomView.findViewById(R.id.common_toolbar_title);
            Drawable downDrawable = getResources().getDrawable(R.drawable.icon_angle_down);
            downDrawable.setBounds(0, 0, downDrawable.getMinimumWidth(), downDrawable
                    .getMinimumHeight());
            mTitleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4))
            ;
            mTitleView.setCompoundDrawables(null, null, downDrawable, null);
            mTitleView.setText(title);
            TextView mSubTitleView = (TextView) mCustomView.findViewById(R.id.common_toolbar_sub_title);
            // Type 5 has no case, so the previous subtitle text stays.
            switch (playType) {
                case 0:
                    mSubTitleView.setText(R.string.txt_play_live);
                    break;
                case 1:
                    mSubTitleView.setText(R.string.txt_play_sdcard);
                    break;
                case 2:
                case 3:
                case 4:
                    mSubTitleView.setText(R.string.txt_play_cloud);
                    break;
            }
        } else {
            // Plain mode uses the toolbar's own title and subtitle and does not hide the custom
            // container.
            setTitle(title);
            if (mToolbar != null) {
                mToolbar.setSubtitleTextColor(getResources().getColor(R.color.base_toolbar_subtitle_color));
                switch (playType) {
                    case 0:
                        mToolbar.setSubtitle(R.string.txt_play_live);
                        break;
                    case 1:
                        mToolbar.setSubtitle(R.string.txt_play_sdcard);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        mToolbar.setSubtitle(R.string.txt_play_cloud);
                        break;
                }
            }
        }

    }

    /**
     * 服务器连接观察者
     *
     */
    protected class ServerConnectionObserver implements GlobalObserver.OnServerObserver {
        /**
         * Play type to load once connected, captured at creation and separate from the activity
         * field.
         */
        private int playType;

        /**
         * 构造器
         *
         * @param type 需要设置的直播或点播类型
         */
        public ServerConnectionObserver(int type) {
            this.playType = type;
        }

        @Override
        public void onEvent(ZEventCode code, String data) {
            // On success the dialog closes and the captured type loads; on failure the dialog
            // closes and a toast shows with no fragment; a broken connection only shows the toast.
            if (code == ZEventCode.Z_CONN_ACC_SRV_OK) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                switchPlayType(playType);
            } else if (code == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                AppUtils.showShortToastRes(R.string.txt_connect_failed);
            } else if (code == ZEventCode.Z_CONN_ACC_SRV_BROKEN) {
                AppUtils.showShortToastRes(R.string.txt_connect_failed);
            }
        }
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After re-login, waits for an engine instance and then loads live (type 0) rather
            // than the requested type. This happens only when getSupportFragmentManager().isStateSaved()
            // is false. ServerConnectionObserver may also load a page on the same reconnect.
            if (msg.what == 1) {
                // Polls once a second with no retry limit until an engine instance exists;
                // onDestroy stops the polling.
                OldPlatformServerEngine engine = OldPlatformServerEngine.getInstanceOrAcquire();
                if (engine == null) {
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (!getSupportFragmentManager().isStateSaved())
                        switchPlayType(0);
                }
            }
        }
    };

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

}
