/*
 * Runs a firmware upgrade for one low-power device. It wakes the device over a long connection,
 * shows the current and latest versions, and moves the upgrade through server status checks and
 * device progress polls. initViewsAndEvents creates the connection engine and its listener, starts
 * a wake heartbeat and fetches version data; queryUpgradeStatus then picks the view through
 * refreshStatus. After a submit press while the device is awake, download progress, upgrade
 * progress and server status are polled in that order on one shared Timer. The listener or
 * callback that sees one stage finish starts the next.
 */
package com.cydedex.ui.devset.devupgrade;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener of the submit button only; the toolbar home item and the back
 * key both go through onBackPressed.
 */
public class UpdateDeviceActivityLowPower extends BaseActivity2 implements View.OnClickListener {

    /**
     * Static, so every instance shares one engine and listener. initAccSetEngine replaces them.
     * onDestroy stops the engine this instance created, and nulls the shared one only while it is
     * still that engine, which turns sendCommand into a no-op.
     */
    private static DeviceAccSetEngine accSetEngine = null;
    /**
     * Remembers the engine this instance created, so onDestroy stops only that engine even if
     * another instance has since replaced the static one.
     */
    private DeviceAccSetEngine ownAccSetEngine;
    /**
     * One java.util.Timer runs all four polling tasks on a single background thread, so they run
     * one after another and never in parallel.
     */
    private Timer timer = new Timer();
    private TimerTask downloadProgressTask;
    private TimerTask rebootProgressTask;
    private TimerTask sendCommandTask;
    private TimerTask upgradeStatusTask;

    /**
     * The listener is an anonymous inner class, so it reaches this instance's views, tasks and
     * lowPowerAwake flag, and it is replaced together with accSetEngine.
     */
    private static DeviceAccSetEngine.AccSetListener sListener;
    private ProgressBar loadingProgress;
    private SimpleDraweeView deviceImage;
    private TextView deviceNameText;
    private TextView currentVersionText;
    private ViewGroup updateLogsLayout;
    private TextView latestVersionText;
    private TextView updateNoteText;
    private TextView updateLogText;
    private ViewGroup updatingLayout;
    private CircleProgressView updatingProgressView;
    private TextView remainTimeText;
    private TextView updatingWarnText;
    private ViewGroup updateResultLayout;
    private TextView updateResultText;
    private LoadingBtn submitButton;
    private DeviceItem deviceItem;
    /**
     * Holds the last server state: 0 after success, 1 while updating, 3 when ready to upgrade. It
     * stays -1 until the first reply, and in that case onBackPressed takes its final else branch
     * and onClick does nothing.
     */
    int upgradeStatus = -1;
    //电池电量低提示
    private TextView batteryLowTips;
    //启动设备标志位
    boolean lowPowerAwake = false;

    /**
     * 开启轮询是否升级完成
     */
    private void startUpgradeStatusPolling() {
        // Polls the server once a second, starting after one second. Only state 0 cancels the
        // task; states 1 and 3 leave it running.
        Log.e("aaa", "第七步 查询升级是否完成 开启定时器");
        DeviceManager deviceManager = DeviceManager.getInstance();
        upgradeStatusTask = new TimerTask() {
            @Override
            public void run() {
                deviceManager.getUpgradeProgress(deviceItem.physical_id,
                        !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeStateCallback() {
                            @Override
                            public void onUpgradeState(int result, String msg, int state, int progress) {
                                Log.e("aaa", "检查升级状态   " + state + "    " + progress);
                                upgradeStatus = state;
                                // On success this task cancels itself, shows the success view
                                // through refreshStatus(0) and posts EventMessage(308).
                                if (state == 0) {
                                    updatingProgressView.stopTimer();
                                    upgradeStatusTask.cancel();
                                    Log.e("aaa", "升级成功 #############################################################  CCC");
                                    refreshStatus(0);

                                    PermissionResultPoster.postResult(new EventMessage(308));
                                } else if (state == 1) {
                                    // State 1 keeps the updating layout visible and picks the
                                    // warning text by device type 30, matching refreshStatus case
                                    // 1 without resetting the progress view's label.
                                    updatingLayout.setVisibility(View.VISIBLE);
                                    batteryLowTips.setVisibility(View.GONE);
                                    remainTimeText.setVisibility(View.GONE);
                                    updatingWarnText.setText(getResources().getString(deviceItem.type() == 30
                                            ? R.string.device_updating_warn1 : R.string.device_updating_warn));
                                } else if (state == 3) {
                                    updatingProgressView.stopTimer();
                                }
                            }
                        });
            }
        };
        // Skipped once onDestroy has cancelled and nulled the timer.
        if (timer != null) {
            // The first run comes after a one-second delay, so the reboot timer on the progress
            // view shows before the server is asked.
            timer.schedule(upgradeStatusTask, 1000, 1000);
        }
    }

    /**
     * 开启轮询 请求升级进度
     */
    private void startUpgradeProgressPolling() {
        Log.e("aaa", "第六步 服务器请求成功后 长连接请求升级进度");
        // Only device_type 36 gets the upgrade_progress poll. For any other type nothing is
        // scheduled here, so the listener's upgrade_progress branch, and the status polling it
        // starts, depend on that type.
        if (deviceItem.device_type == 36
        ) {
            rebootProgressTask = new TimerTask() {
                @Override
                public void run() {
                    sendCommand(deviceItem, "get_type", "upgrade_progress");
                }
            };
            //重启进度
            timer.schedule(rebootProgressTask, 20, 1020);
        }
    }

    /**
     * 获取设备版本
     */
    private void fetchDeviceVersion() {
        // Shows the ready view with the extra's data first, so the page has content while the
        // server check runs.
        refreshStatus(3);
        Log.e("aaa", "第一步 获取设备升级版本");
        DeviceManager deviceManager = DeviceManager.getInstance();
        // If the reply carries an item with the same physical_id, that item replaces deviceItem,
        // so later steps use the server's latest_version, description and canUpgrade data.
        deviceManager.checkUpgradeForDevice(deviceItem, false, new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> itemList) {
                if (ResponseUtils.isSuccess(result)) {
                    if (!SystemUtils.isListEmpty(itemList)) {
                        Iterator<DeviceItem> it = itemList.iterator();
                        while (it.hasNext()) {
                            DeviceItem selectedItem = it.next();
                            if (selectedItem.physical_id.equals(deviceItem.physical_id)) {
                                deviceItem = selectedItem;
                                Log.e("aaa", "检查升级的版本  " + deviceItem.device_name);
                                break;
                            }
                        }
                    } else {
                        Log.e("aaa", "检查升级的版本  NULL");
                    }
                }
                // Runs whether the check succeeded, failed or matched nothing; in those last cases
                // the DeviceItem from the intent extra is used unchanged.
                queryUpgradeStatus();
            }
        });
    }

    /**
     * Resets every status area to GONE so each refreshStatus case only has to show its own views.
     */
    private void hideStatusViews() {
        loadingProgress.setVisibility(View.GONE);
        updateLogsLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        updateResultLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        batteryLowTips.setVisibility(View.GONE);
    }

    /**
     * 获取设备升级状态
     */
    private void queryUpgradeStatus() {
        Log.e("aaa", "第二步 获取设备升级状态");
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Guards stop the chain before the first status request if either object is missing, and
        // the page then stays on the ready view from fetchDeviceVersion.
        if (deviceManager == null) {
            return;
        }
        if (deviceItem == null) {
            return;
        }
        deviceManager.getUpgradeProgress(deviceItem.physical_id,
                !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeStateCallback() {
                    @Override
                    public void onUpgradeState(int result, String msg, int state, int progress) {
                        Log.e("aaa", "查询状态   " + state + "    " + progress);
                        upgradeStatus = state;
                        // Every reply redraws the page: 0 shows success, 1 shows updating and
                        // starts the once-a-second status poll, 3 shows the ready view.
                        refreshStatus(state);
                        if (state == 0) {
                            Log.e("aaa", "升级成功");
                        } else if (state == 1) {
                            startUpgradeStatusPolling();
                            Log.e("aaa", "正在升级   轮询服务器   ");
                        } else if (state == 3) {
                            upgradeStatus = 3;
                        }
                    }
                });
    }

    /**
     * 执行升级操作
     */
    public void sendUpgradeCommand() {
        Log.e("aaa", "第四步 发送到服务器命令");
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            // Only a successful server start begins the download poll. Download progress is read
            // from the device over the long connection and not from the server.
            deviceManager.startUpdate(deviceItem, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    // On failure the ready view returns so the upgrade can be sent again.
                    if (ResponseUtils.isSuccess(result)) {
                        Log.e("aaa", "第四步 发送升级指令到服务器完成");
                        startDownloadProgressPolling();
                    } else {
                        refreshStatus(3);
                    }
                }
            });
        }
    }

    /**
     * 开启唤醒设备
     */
    boolean blinkState = false;

    /**
     * Sends op_type 5 over the long connection. Before the device answers it goes out every 1500
     * ms. Once lowPowerAwake is true, blinkState flips on each tick and only true ticks send, so
     * the interval becomes 3000 ms. For example, the ticks at 10, 1510, 3010 and 4510 ms send at
     * 10 and 3010 when blinkState is true then.
     */
    public void startWakeupHeartbeat() {
        sendCommandTask = new TimerTask() {
            @Override
            public void run() {
                //唤醒后隔一次发送
                blinkState = !blinkState;
                //可唤醒
                if (lowPowerAwake) {
                    if (blinkState) {
                        Log.e("aaa", "sendA  ");
                        sendCommand(deviceItem, "op_type", "5");
                    }
                } else {
                    Log.e("aaa", "sendB  ");
                    sendCommand(deviceItem, "op_type", "5");
                }
            }
        };
        timer.schedule(sendCommandTask, 10, 1500);
    }

    /**
     * 发送长连接命令
     */
    public void sendCommand(DeviceItem item, String k, String v) {
        // Builds a body with physical_id plus one key-value pair, for example
        // {"physical_id":…,"get_type":"upgrade_download_progress"}. A JSONException is ignored and
        // the partly filled object is sent anyway.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("physical_id", item.physical_id);
            jsonObject.put(k, v);
        } catch (JSONException e) {

        }
        // Once onDestroy has cleared the shared engine, calls from tasks still running do nothing
        // here.
        if (null != accSetEngine) {
            Log.e("aaa", "发送   " + jsonObject.toString());
            accSetEngine.getCommonDevice(jsonObject.toString());
        }
    }

    /**
     * 设置设备图标
     */
    protected void loadDeviceIcon(final SimpleDraweeView simpleDraweeView, DeviceItem info) {
        // A local icon is set first so the view shows something before the remote request started
        // below.
        simpleDraweeView.setActualImageResource(R.drawable.dev_icon_ipc);

        // The icon URL comes from device_model when it is non-empty, otherwise from the numeric
        // type(). Either way the URL gets a token added by UrlUtils.
        if (!SystemUtils.isNullOrEmpty(info.device_model)) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(info.device_model)), simpleDraweeView);
        } else {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrlById(info.type())), simpleDraweeView);
        }
    }

    /**
     * 开启轮询 请求获取下载进度
     */
    public void startDownloadProgressPolling() {
        Log.e("aaa", "第五步 服务器请求成功后 长连接请求下载进度");
        // Asks the device every 1010 ms, starting after 10 ms. The listener cancels this task and
        // starts the upgrade_progress stage when the reported value reaches 100.
        downloadProgressTask = new TimerTask() {
            @Override
            public void run() {
                sendCommand(deviceItem, "get_type", "upgrade_download_progress");
            }
        };
        //下载进度
        timer.schedule(downloadProgressTask, 10, 1010);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_device_version);
        setTitle(R.string.title_home_device_list_upgrade);
        // The activity needs a DeviceItem under "device_item". Every step below reads it, and
        // nothing checks it for null here.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // Holds the version read at start. refreshStatus(0) rebuilds the current-version label
        // from this field.
        currentVersion = deviceItem.version();
        loadingProgress = (ProgressBar) findViewById(R.id.pb_loading);
        deviceImage = (SimpleDraweeView) findViewById(R.id.iv_device_image);
        deviceNameText = (TextView) findViewById(R.id.tv_device_name);
        currentVersionText = (TextView) findViewById(R.id.tv_device_current_version);
        updateLogsLayout = (ViewGroup) findViewById(R.id.ll_update_logs);
        latestVersionText = (TextView) findViewById(R.id.tv_device_latest_version);
        updateNoteText = (TextView) findViewById(R.id.tv_device_update_note);
        updateLogText = (TextView) findViewById(R.id.tv_device_update_log);
        updatingLayout = (ViewGroup) findViewById(R.id.ll_updating);
        updatingProgressView = (CircleProgressView) findViewById(R.id.pb_updating);
        remainTimeText = (TextView) findViewById(R.id.tv_updating_remain_time);
        updatingWarnText = (TextView) findViewById(R.id.tv_updating_warn);
        updateResultLayout = (ViewGroup) findViewById(R.id.ll_update_result);
        updateResultText = (TextView) findViewById(R.id.tv_update_result);
        submitButton = (LoadingBtn) findViewById(R.id.btn_update_submit);
        batteryLowTips = (TextView) findViewById(R.id.tips_of_battery_low);
        StringBuilder versionBuilder = new StringBuilder(getResources().getString(R.string.txt_home_update_device_latest_ver));
        String full_string = versionBuilder.append(": ").append(deviceItem.last_version).toString();
        latestVersionText.setText(full_string);
        loadDeviceIcon(deviceImage, deviceItem);
        deviceNameText.setText(deviceItem.device_name);
        StringBuilder curVb = new StringBuilder(getResources().getString(R.string.txt_home_update_device_cur_ver));
        String full_cur_string = curVb.append(": ").append(currentVersion).toString();
        currentVersionText.setText(full_cur_string);
        // Lets the update log text view scroll within its own bounds when the description is long.
        updateLogText.setMovementMethod(ScrollingMovementMethod.getInstance());
        submitButton.setOnClickListener(this);
        // The order matters: the engine and listener must exist before the heartbeat sends, and
        // fetchDeviceVersion starts the server chain that sets upgradeStatus.
        initAccSetEngine();
        startWakeupHeartbeat();
        fetchDeviceVersion();
    }

    @Override
    public void onBackPressed() {
        // After success the page returns result 1 with EventMessage(310). During an update it asks
        // first, and only the positive button leaves. Any other state, including -1, leaves at
        // once with RESULT_OK and EventMessage(311).
        if (upgradeStatus == 0) {
            PermissionResultPoster.postResult(new EventMessage(310, deviceItem));
            setResult(1);
            finish();
        } else if (upgradeStatus == 1) {
            DialogHelper.createResourceDialogWithButtons(this,
                    deviceItem.type() == 30 ? R.string.device_updating_warn_dialog1 : R.string.device_updating_warn_dialog,
                    R.string.cancel,
                    R.string.txt_dev_update_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                PermissionResultPoster.postResult(new EventMessage(311, deviceItem));
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
        } else {
            PermissionResultPoster.postResult(new EventMessage(311, deviceItem));
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_update_submit) {
            // The submit button means "done" after success, shows a toast while updating, and
            // starts the upgrade only from the ready state.
            if (upgradeStatus == 0) {
                PermissionResultPoster.postResult(new EventMessage(310, deviceItem));
                setResult(1);
                finish();
            } else if (upgradeStatus == 1) {
                //正在升级中
                Toast.makeText(this, getResources().getString(R.string.txt_firmware_updating_now), Toast.LENGTH_SHORT).show();
            } else if (upgradeStatus == 3) {
                Log.e("aaa", "第三步 点击查询");
                // A press before the device has answered over the long connection only shows a
                // wake-up toast. The heartbeat keeps running, so a later press can succeed.
                if(!lowPowerAwake){
                    AppUtils.showShortToast(getResources().getString(R.string.txt_firmware_wakeup_device));
                    Log.e("aaa", "正在唤醒   ==================  ");
                    return;
                }
                // Switches to the updating view before the server replies. If the server reports
                // failure, the callback returns to the ready view.
                refreshStatus(1);
                sendUpgradeCommand();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Timer.cancel discards every task scheduled on it, including the wake heartbeat. Each
            // block below is wrapped separately, so a task that was never created throws a
            // NullPointerException that is caught without skipping the rest.
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }
        try {
            downloadProgressTask.cancel();
            downloadProgressTask = null;
        } catch (Exception e) {
        }
        try {
            rebootProgressTask.cancel();
            rebootProgressTask = null;
        } catch (Exception e) {
        }
        try {
            upgradeStatusTask.cancel();
            upgradeStatusTask = null;
        } catch (Exception e) {
        }
        // Stops only this instance's engine. The static field is cleared only if no other instance
        // has replaced it, so a newer page keeps its connection.
        if (ownAccSetEngine != null) {
            ownAccSetEngine.stopOperation();
        }
        if (accSetEngine != null && accSetEngine == ownAccSetEngine) {
            accSetEngine = null;
            sListener = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button takes the same leave path as the back key, including the
        // confirmation dialog during an update.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //默认是上一个版本
    private String currentVersion = "";

    /**
     * 刷新
     */
    public void refreshStatus(int status) {
        // Each case shows its own views on top of the fully hidden state. Any other status, such
        // as 2, leaves every status area hidden.
        hideStatusViews();
        Log.e("aaa", "refreshStatus    " + status);
        switch (status) {
            case 1:
                updatingProgressView.setText(getResources().getString(R.string.txt_firmware_updating_title));
                updatingLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                remainTimeText.setVisibility(View.GONE);
                updatingWarnText.setText(getResources().getString(deviceItem.type() == 30
                        ? R.string.device_updating_warn1 : R.string.device_updating_warn));
                break;
            // Besides drawing the success result with an icon below the text, this case sets
            // upgradeStatus to 0, so back and submit both finish the page with result 1.
            case 0:
                StringBuilder curVb = new StringBuilder(getResources().getString(R.string.txt_home_update_device_cur_ver));
                String full_cur_string = curVb.append(": ").append(currentVersion).toString();
                currentVersionText.setText(full_cur_string);
                updateResultLayout.setVisibility(View.VISIBLE);
                batteryLowTips.setVisibility(View.GONE);
                updateResultText.setText(R.string.txt_updated_succ);
                Drawable drawable = getResources().getDrawable(R.drawable.device_update_success);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                updateResultText.setCompoundDrawables(null, null, null, drawable);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.done);
                upgradeStatus = 0;
                break;
            case 3:
                updateLogsLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                // The submit button is visible in the ready view but enabled only when
                // deviceItem.canUpgrade() allows it.
                if (!deviceItem.canUpgrade()) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
                // Turns the two-character sequence backslash-n in the description into real line
                // breaks, so "fix\nspeed" shows as two lines.
                updateLogText.setText(deviceItem.update_description.replace("\\n", "\n"));
                break;
        }

    }

    /**
     * 初始化长连接
     */
    public void initAccSetEngine() {
        // Each call replaces the shared engine and listener, and the new engine is recorded in
        // ownAccSetEngine for onDestroy.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        ownAccSetEngine = accSetEngine;
        sListener = new DeviceAccSetEngine.AccSetListener() {

            @Override
            public void onResult6(int status, boolean bLocal, String response) {
                Log.e("aaa", "接受   " + response);
                try {
                    // Any response containing "low_power_ipc" marks the device as awake. This
                    // unlocks the submit button and slows the heartbeat to every other tick.
                    if (response.contains("low_power_ipc")) {
                        if (!lowPowerAwake) {
                            Log.e("aaa", "唤醒成功 #############################################################  AAA");
                        }
                        lowPowerAwake = true;
                    }
                    //下载进度[0-100]
                    if (response.contains("upgrade_download_progress")) {
                        // The checks test the raw text for a substring and then parse it. A parse
                        // error or a missing key is caught below, and that response is dropped.
                        JSONObject jsonObject = new JSONObject(response);
                        int downloadProgress = jsonObject.getInt("upgrade_download_progress");
                        // For example, 42 shows the download label, a line break and "42%" with
                        // the ring at 42. At 100 or more the poll stops, the ring is filled and
                        // the upgrade_progress stage starts.
                        if (downloadProgress >= 100) {
                            updatingProgressView.setText(getResources().getString(R.string.txt_firmware_download));
                            downloadProgressTask.cancel();
                            downloadProgressTask = null;
                            Log.e("aaa", "下载成功 #############################################################  BBB");
                            startUpgradeProgressPolling();
                            updatingProgressView.setProgress(100);
                        } else {
                            StringBuilder curVb = new StringBuilder(getResources().getString(R.string.txt_firmware_download));
                            String full_cur_string = curVb.append("\n").append(downloadProgress).append("%").toString();
                            updatingProgressView.setText(full_cur_string);
                            updatingProgressView.setProgress(downloadProgress);
                            Log.e("aaa", "下载进度   " + downloadProgress);
                        }
                    }
                    //升级进度[0-100]
                    if (response.contains("upgrade_progress")) {
                        JSONObject jsonObject = new JSONObject(response);
                        int downloadProgress = jsonObject.getInt("upgrade_progress");
                        // At 100 or more the device poll stops, the ring resets to 0 with its
                        // timer running, and the server status poll takes over until it reports
                        // state 0.
                        if (downloadProgress >= 100) {
                            updatingProgressView.setText(getResources().getString(R.string.txt_firmware_reboot));
                            rebootProgressTask.cancel();
                            rebootProgressTask = null;
                            Log.e("aaa", "烧录成功 #############################################################  CCC");
                            //统一状态  方便重启状态完成
                            updatingProgressView.startTimer();
                            startUpgradeStatusPolling();
                            updatingProgressView.setProgress(0);
                        } else {
                            StringBuilder curVb = new StringBuilder(getResources().getString(R.string.txt_firmware_updating));
                            String full_cur_string = curVb.append("\n").append(downloadProgress).append("%").toString();
                            updatingProgressView.setText(full_cur_string);
                            updatingProgressView.setProgress(downloadProgress);
                            Log.e("aaa", "reboot进度   " + downloadProgress);
                        }
                    }
                } catch (Exception ex) {

                }
            }

        };
        // The listener is attached only after the engine is stored in both fields, so the
        // responses it handles can drive the tasks created by this instance.
        accSetEngine.setCallback(sListener);
    }
}
