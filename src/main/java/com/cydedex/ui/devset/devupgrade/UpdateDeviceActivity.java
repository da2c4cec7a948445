/*
 * Drives a device firmware-upgrade screen: it checks the device's upgrade status, starts an
 * upgrade, polls progress every five seconds and swaps between six view states. The device comes
 * from the launch extras, or is loaded asynchronously by id when the extras lack it. onStart calls
 * refreshDeviceInfo, which re-checks the device and then calls queryUpdateStatus. parseUpdateState
 * maps the polled status code to a state, handleState reconciles it with the current state, and
 * showState swaps the visible views and records the new state. For devices where
 * isNewPlatformDevice is false, onStart also starts the upgrade at once, logging in again to the
 * old-platform session if needed. deviceItem, state, updateStarted, startPending and the timer are
 * shared across these callbacks.
 */
package com.cydedex.ui.devset.devupgrade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformSession;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateDeviceActivity extends BaseActivity2 implements
        View.OnClickListener, CountdownTimer.TimerListener {
    /**
     * View references set by initViews; they stay null until a device is available, so showState
     * and handleState must not run before initDevice.
     */
    private ProgressBar loadingProgress;
    private SimpleDraweeView deviceImage;
    private TextView deviceNameView;
    private TextView currentVersionView;
    private ViewGroup updateLogsLayout;
    private TextView latestVersionView;
    private TextView updateNoteView;
    private TextView updateLogView;

    private ViewGroup updatingLayout;
    private CircleProgressView updatingProgress;
    private TextView remainTimeView;
    private TextView updatingWarnView;

    private ViewGroup updateResultLayout;
    private TextView resultText;

    private LoadingBtn submitButton;
    private TextView batteryLowTips;

    /**
     * Device being upgraded; refreshDeviceInfo swaps in a fresh copy with the same physical_id,
     * and it is null while the async load in initViewsAndEvents is pending.
     */
    private DeviceItem deviceItem;

    /**
     * Last state recorded by showState; handleState compares incoming states against it, and the
     * click, back, timer and startUpdate-callback handlers all branch on it.
     */
    private UpdateState state = UpdateState.UPDATE_CHECK_START;

    /**
     * Starts as the installed version; handleState overwrites it with last_version before every
     * transition, so the success screen shows the new version.
     */
    private String displayVersion = "";

    /**
     * Polling timer; stopTimer sets it to null, after which startTimer does nothing.
     */
    CountdownTimer timer = new CountdownTimer();

    /**
     * Set only after startUpdate succeeds here; parseUpdateState uses it to read status 3 as still
     * updating for devices where isNewPlatformDevice is false.
     */
    private boolean updateStarted = false;

    /**
     * Set when onStart runs before the device has loaded, so the load callback can replay the
     * onStart work.
     */
    private boolean startPending = false;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_device_version);

        setTitle(R.string.title_home_device_list_upgrade);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        if (deviceItem == null) {
            DeviceManager deviceManager = DeviceManager.getInstance();
            if (deviceManager == null) {
                return;
            }
            deviceManager.getDeviceAsync(getStringFromExtra("extra_device_id"), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem dev) {
                    if (dev != null) {
                        deviceItem = dev;
                        initDevice();
                        // onStart already ran without a device, so the same refresh and auto-start
                        // it would have done run here.
                        if (startPending) {
                            startPending = false;
                            refreshDeviceInfo();
                            if (!deviceItem.isNewPlatformDevice()) {
                                state = UpdateState.UPDATE_AVAILABLE;
                                startUpgrade();
                            }
                        }
                    } else {
                        // No device for this id, so the screen closes.
                        finish();
                    }
                }
            });
        } else {
            initDevice();
        }
    }

    /**
     * Order matters: initViews writes displayVersion into the current-version text, and
     * resetToCheckStart needs the views to be found first.
     */
    private void initDevice() {
        displayVersion = deviceItem.version();
        initViews();
        resetToCheckStart();
    }

    private void initViews() {
        loadingProgress = (ProgressBar) findViewById(R.id.pb_loading);
        deviceImage = (SimpleDraweeView) findViewById(R.id.iv_device_image);
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        currentVersionView = (TextView) findViewById(R.id.tv_device_current_version);

        updateLogsLayout = (ViewGroup) findViewById(R.id.ll_update_logs);
        latestVersionView = (TextView) findViewById(R.id.tv_device_latest_version);
        updateNoteView = (TextView) findViewById(R.id.tv_device_update_note);
        updateLogView = (TextView) findViewById(R.id.tv_device_update_log);

        updatingLayout = (ViewGroup) findViewById(R.id.ll_updating);
        updatingProgress = (CircleProgressView) findViewById(R.id.pb_updating);
        remainTimeView = (TextView) findViewById(R.id.tv_updating_remain_time);
        updatingWarnView = (TextView) findViewById(R.id.tv_updating_warn);

        updateResultLayout = (ViewGroup) findViewById(R.id.ll_update_result);
        resultText = (TextView) findViewById(R.id.tv_update_result);

        submitButton = (LoadingBtn) findViewById(R.id.btn_update_submit);
        batteryLowTips = (TextView) findViewById(R.id.tips_of_battery_low);
        // Device type 30 gets its own battery tip text; the same type check also changes
        // isBatteryLow, getPowerType and the updating warnings.
        if (deviceItem.type() == 30) {
            batteryLowTips.setText(R.string.tips_of_battery_low_and_activated);
        }

        loadDeviceIcon(deviceImage, deviceItem);
        deviceNameView.setText(deviceItem.device_name);
        currentVersionView.setText(getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + displayVersion);
        updateLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
        submitButton.setOnClickListener(this);

    }

    /**
     * Shows only the spinner while a status query is outstanding.
     */
    private void resetToCheckStart() {
        showState(UpdateState.UPDATE_CHECK_START);
    }

    /**
     * Reconciles a polled or requested state with the one on screen. Examples: AVAILABLE arriving
     * while UPDATING is treated as a failure. SUCCESS is only shown from UPDATING or CHECK_START,
     * but the device is marked upgraded either way. FAILED outside UPDATING shows AVAILABLE so the
     * user can try again. CHECK_START changes nothing on screen.
     */
    private void handleState(UpdateState st) {
        if (st == UpdateState.UPDATING) {
            // Each UPDATING result clears and reschedules the timer, so polling restarts from
            // every such reply.
            startTimer();
        }

        // Applied to every transition, so the capacity and not-upgradable screens label
        // last_version as the latest version.
        displayVersion = deviceItem.last_version;
        switch (st) {
            case UPDATE_CHECK_START:
                break;
            case UPDATE_CAPACITY_INSUFFICIENT:
                showState(st);
                break;
            case UPDATE_AVAILABLE:
                // The device reports no upgrade in progress while this screen believed one was
                // running, so it is recorded as failed with update_state 2 and pushed back to
                // DeviceManager.
                if (state == UpdateState.UPDATING) {
                    st = UpdateState.UPDATE_FAILED;
                    deviceItem.update_state = 2;
                    DeviceManager.getInstance().refreshDevice(deviceItem, -1, null);
                }
                showState(st);
                break;
            case UPDATING:
                // Repeated UPDATING polls would otherwise restart the progress animation each
                // time.
                if (state != st) {
                    showState(st);
                }
                break;
            case UPDATE_SUCCESS:
                deviceItem.setUpgradeOk();
                DeviceManager.getInstance().refreshDevice(deviceItem, -1, null);
                if (state == UpdateState.UPDATING || state == UpdateState.UPDATE_CHECK_START) {
                    showState(st);
                }
                break;
            case UPDATE_FAILED:
                if (state == UpdateState.UPDATING) {
                    showState(st);
                } else {
                    showState(UpdateState.UPDATE_AVAILABLE);
                }
                break;
        }
    }

    /**
     * Hides every section, shows the ones for st, then records st; apart from the direct
     * assignments in onStart and the device-load callback, this is the only place state changes.
     */
    private void showState(UpdateState st) {
        hideAllViews();
        switch (st) {
            case UPDATE_CHECK_START:
                loadingProgress.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                break;
            case UPDATE_AVAILABLE:
                updateLogsLayout.setVisibility(View.VISIBLE);
                // A power type above zero covers type 30 and devices whose extend flag 3 is valid.
                batteryLowTips.setVisibility(getPowerType() > 0 ? View.VISIBLE : View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                if (deviceItem.canUpgrade()) {
                    latestVersionView.setText(getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + deviceItem.last_version);
                    submitButton.setEnabled(true);
                    String updateNote = getResources().getString(R.string.txt_home_update_device_update_note);
                    updateNoteView.setText(updateNote);
                } else {
                    latestVersionView.setText(getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + displayVersion);
                    submitButton.setEnabled(false);
                }
                // The description holds literal backslash-n sequences, which are turned into real
                // line breaks for display.
                updateLogView.setText(deviceItem.update_description.replace("\\n", "\n"));
                break;
            case UPDATING:
                updatingLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                updatingProgress.startTimer();
                // The remaining-time text is filled in but kept hidden.
                String tmpString = "10 " + getResources().getString(R.string.device_updating_time_remain);
                remainTimeView.setText(tmpString);
                remainTimeView.setVisibility(View.GONE);
                updatingWarnView.setText(getResources().getString(deviceItem.type() == 30 ? R.string.device_updating_warn1 : R.string.device_updating_warn));
                break;
            case UPDATE_SUCCESS:
                updatingProgress.stopTimer();
                currentVersionView.setText(getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + displayVersion);
                updateResultLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                resultText.setText(R.string.txt_updated_succ);
                Drawable drb = getResources().getDrawable(R.drawable.device_update_success);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set from its minimum size.
                drb.setBounds(0, 0, drb.getMinimumWidth(), drb.getMinimumHeight());
                resultText.setCompoundDrawables(null, null, null, drb);
                // This overrides the GONE set a few lines up, so the final visibility depends only
                // on the power type.
                batteryLowTips.setVisibility(getPowerType() > 0 ? View.VISIBLE : View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.done);
                break;
            case UPDATE_FAILED:
                updatingProgress.stopTimer();
                updateResultLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                resultText.setText(R.string.txt_udpated_failed);
                drb = getResources().getDrawable(R.drawable.device_update_failed);
                drb.setBounds(0, 0, drb.getMinimumWidth(), drb.getMinimumHeight());
                resultText.setCompoundDrawables(null, null, null, drb);
                batteryLowTips.setVisibility(getPowerType() > 0 ? View.VISIBLE : View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.retry);
                break;
            case UPDATE_CAPACITY_INSUFFICIENT:
                updateLogsLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                latestVersionView.setText(getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + displayVersion);
                submitButton.setEnabled(false);
                updateLogView.setText(deviceItem.update_description.replace("\\n", "\n"));
                batteryLowTips.setVisibility(getPowerType() > 0 ? View.VISIBLE : View.GONE);
                break;
        }

        state = st;
    }

    private void hideAllViews() {
        loadingProgress.setVisibility(View.GONE);
        updateLogsLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        updateResultLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        batteryLowTips.setVisibility(View.GONE);
    }

    /**
     * Sets a bundled icon chosen by device type first, then asks the image loader for a remote
     * icon by model, falling back to a URL built from the type. Types 22, 23 and unknown types
     * share the same camera icon.
     */
    protected void loadDeviceIcon(SimpleDraweeView iconView, DeviceItem devItem) {

        switch (devItem.type()) {
            case 0:
                iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
            case 1:
                iconView.setActualImageResource(R.drawable.dev_icon_nvr);
                break;
            case 2:
                iconView.setActualImageResource(R.drawable.dev_icon_dvr);
                break;
            case 3:
            case 8:
                iconView.setActualImageResource(R.drawable.dev_icon_bell);
                break;
            case 7:
                iconView.setActualImageResource(R.drawable.dev_icon_pivot);
                break;
            case 14:
            case 6:
                iconView.setActualImageResource(R.drawable.dev_icon_lamp);
                break;
            case 22:
            case 23:
                iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
            default:
                iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
        }

        if (!SystemUtils.isNullOrEmpty(devItem.device_model)) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devItem.device_model)), iconView);
        } else {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrlById(devItem.type())), iconView);
        }
    }

    /**
     * SUCCESS posts event 310 and every other exit posts 311. While UPDATING, the user must
     * confirm before leaving, and the result is RESULT_OK in every case.
     */
    @Override
    public void onBackPressed() {
        if (state == UpdateState.UPDATE_SUCCESS) {
            PermissionResultPoster.postResult(new EventMessage(310, deviceItem));
            setResult(Activity.RESULT_OK);
            finish();
        } else if (state == UpdateState.UPDATING) {
            DialogHelper.createResourceDialogWithButtons(this, deviceItem.type() == 30 ? R.string.device_updating_warn_dialog1 : R.string.device_updating_warn_dialog, R.string.cancel, R.string.txt_dev_update_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any other button just closes the dialog, so the screen stays open and
                    // polling continues.
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        PermissionResultPoster.postResult(new EventMessage(311, deviceItem));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            PermissionResultPoster.postResult(new EventMessage(311, deviceItem));
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update_submit:
                if (state == UpdateState.UPDATE_AVAILABLE) {
                    if (deviceItem.isNewPlatformDevice() && !deviceItem.isOnline()) {
                        AppUtils.showShortToastRes(R.string.tip_device_offline);
                        return;
                    }
                    startUpgrade();
                } else if (state == UpdateState.UPDATE_SUCCESS) {
                    PermissionResultPoster.postResult(new EventMessage(310, deviceItem));
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (state == UpdateState.UPDATE_FAILED) {
                    resetToCheckStart();
                    refreshDeviceInfo();
                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Stops polling before teardown so no callback queries a destroyed screen.
        stopTimer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (deviceItem == null) {
            startPending = true;
            return;
        }
        refreshDeviceInfo();
        if (deviceItem.isNewPlatformDevice() == true) return;

        state = UpdateState.UPDATE_AVAILABLE;
        startUpgrade();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTimer(int timerId) {
        // The timer is only cleared in onDestroy, so it keeps firing after the update ends;
        // outside UPDATING each tick is ignored.
        if (state == UpdateState.UPDATING) {
            queryUpdateStatus();
        }
    }

    /**
     * Dismisses the loading dialog if it is showing, then takes the matching item by physical_id
     * from the upgrade check. Whether or not the check succeeds, it goes on to query the status,
     * using the previous item on failure.
     */
    private void refreshDeviceInfo() {
        final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        DeviceManager.getInstance().checkUpgradeForDevice(deviceItem, false, new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int resultCode, List<DeviceItem> items) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (!ResponseUtils.isSuccess(resultCode) || SystemUtils.isListEmpty(items)) {
                    queryUpdateStatus();
                } else {
                    for (DeviceItem item : items) {
                        if (item.physical_id.equals(deviceItem.physical_id)) {
                            deviceItem = item;
                            break;
                        }
                    }
                    queryUpdateStatus();
                }
            }
        });
    }

    /**
     * Logs in to the old platform again and retries startUpgrade on success; a failed login leaves
     * the screen as it is.
     */
    private void checkOldPlatform() {
        OldPlatformSession.reLogin(new OldPlatformSession.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (ResponseUtils.isSuccess(resultCode)) {
                    startUpgrade();
                }
            }
        });
    }

    /**
     * Checks run in order: old-platform login, then battery, then DeviceManager. A low battery
     * shows the capacity screen instead of starting.
     */
    private void startUpgrade() {
        if (deviceItem.isNewPlatformDevice() == false && OldPlatformSession.getLoginInfo() == null) {
            checkOldPlatform();
            return;
        }

        if (isBatteryLow()) {
            handleState(UpdateState.UPDATE_CAPACITY_INSUFFICIENT);
            return;
        }
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager == null) {
            return;
        }
        deviceManager.startUpdate(deviceItem, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                try {
                    // The result is dropped if the screen has since left AVAILABLE, for example
                    // after a status poll moved it.
                    if (state != UpdateState.UPDATE_AVAILABLE) return;
                    submitButton.stopLoading();
                    if (ResponseUtils.isSuccess(result)) {
                        updateStarted = true;
                        handleState(UpdateState.UPDATING);
                    } else {
                        // the old platform session is no longer valid
                        if (result == 1002) {
                            // Per the code's comment, 1002 means the old session expired, so a
                            // re-login is started, which retries the upgrade on success.
                            checkOldPlatform();
                        }
                        submitButton.setEnabled(true);
                        AppUtils.showShortToastRes(R.string.tip_update_failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showShortToastRes(R.string.tip_update_check_failed);
                    PermissionResultPoster.postResult(new EventMessage(311, deviceItem));
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

        });
    }


    /**
     * The second argument is true for devices where isNewPlatformDevice is false. A reply is used
     * only when it succeeds and its physicalId matches ignoring case; a low battery overrides
     * whatever status is reported.
     */
    private void queryUpdateStatus() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager == null || deviceItem == null) {
            return;
        }
        deviceManager.getUpgradeProgress(deviceItem.physical_id, !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeStateCallback() {
            @Override
            public void onUpgradeState(int result, String physicalId, int updateState, int progress) {
                if (ResponseUtils.isSuccess(result) && deviceItem.physical_id.equalsIgnoreCase(physicalId)) {
                    if (isBatteryLow()) {
                        handleState(UpdateState.UPDATE_CAPACITY_INSUFFICIENT);
                    } else {
                        handleState(parseUpdateState(updateState));
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.tip_update_check_failed);
                }
            }
        });
    }

    /**
     * Maps device status codes. Example for code 3: a new-platform device gives AVAILABLE; an
     * old-platform device gives AVAILABLE before this screen started an update and UPDATING after,
     * so handleState does not turn it into a failure. Unknown codes give CHECK_START, which
     * handleState ignores.
     */
    private UpdateState parseUpdateState(int updateState) {
        switch (updateState) {
            case 2:
                return UpdateState.UPDATE_FAILED;
            case 0:
                return UpdateState.UPDATE_SUCCESS;
            case 1:
                return UpdateState.UPDATING;
            case 3:
                return deviceItem.isNewPlatformDevice() || !updateStarted ? UpdateState.UPDATE_AVAILABLE : UpdateState.UPDATING;
            default:
                return UpdateState.UPDATE_CHECK_START;
        }
    }

    /**
     * Clears any earlier schedule first so only one polling schedule exists, then schedules this
     * activity with 5000 ms values.
     */
    @SuppressLint("HandlerLeak")
    private synchronized void startTimer() {
        if (timer != null) {
            timer.clearTimers();
            timer.scheduleTimer(this, 5000L, 5000L);
        }
    }

    /**
     * Once the timer is null, later startTimer calls from late callbacks do nothing.
     */
    private synchronized void stopTimer() {
        if (timer != null) {
            timer.clearTimers();
            timer = null;
        }
    }

    /**
     * For type 30, any attached passive device with battery level 2 or 3 counts as low. Otherwise
     * the device must have a positive power type and level 2 or 3; for example a type 30 device at
     * level 3 gets power type 2 and returns true.
     */
    private boolean isBatteryLow() {
        if (deviceItem.type() == 30) {
            ArrayList<AccessItem> accessItems = deviceItem.passive_device;
            if (accessItems != null && accessItems.size() > 0) {
                for (AccessItem accessItem : accessItems) {
                    if (accessItem != null && (accessItem.battery_level == 2 || accessItem.battery_level == 3)) {
                        return true;
                    }
                }
            }
        }

        return getPowerType() > 0 && (deviceItem.battery_level == 2 || deviceItem.battery_level == 3);
    }

    /**
     * Returns 2 for type 30, 1 when extend flag 3 is valid, otherwise -1, including when there is
     * no device; callers only test for a value above zero.
     */
    public int getPowerType() {
        if (deviceItem != null) {
            if (deviceItem.type() == 30) {
                return 2;
            } else if (deviceItem.isExtendValid(3, true)) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Screen states; showState gives each one its own set of visible views.
     */
    private enum UpdateState {
        UPDATE_CHECK_START,
        UPDATE_AVAILABLE,
        UPDATING,
        UPDATE_SUCCESS,
        UPDATE_FAILED,
        UPDATE_CAPACITY_INSUFFICIENT
    }
}
