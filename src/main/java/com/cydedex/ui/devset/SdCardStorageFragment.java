/*
 * Shows a device's SD card storage, or an empty cloud panel when local storage is not supported,
 * and drives a card format with progress feedback. initData creates the engine, timer and loading
 * dialog only for a device that passes supportsCloud and is online. Engine replies arrive in
 * engineListener: a status reply (cmd 21) redraws the card through updateSdCardView until a format
 * begins, and afterwards feeds onFormatStateChanged instead. A format goes from the button's
 * confirmation dialog to startFormat, which sends the request and starts timerCallback ticking.
 * The request reply, later status replies and the tick count all move formatState.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.StoragePieChart;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.timeview.CovedProgressBar;

import java.text.DecimalFormat;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SdCardStorageFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * Receives every engine reply. Each reply is checked with isFragmentValid before touching
     * state, so replies that arrive after the view is gone are ignored.
     */
    final DeviceAccSetEngine.OperateCallback engineListener = new DeviceAccSetEngine.OperateCallback(){

        @Override
        public void onResult6(int cmd, final boolean bStatus, String result) {
            Logger.logInfo("total content=" + result);
            if (!isFragmentValid()) return;

            // This check runs before the cmd dispatch, so it applies to any reply. On these builds
            // an exact status reply with sd_card 3 and zero capacities, seen during a format,
            // counts as completion. formatState is forced to FORMAT_ACK first, because SUCCESS is
            // acted on only from that state.
            if(deviceItem.device_type == 37 && AppConfig.isVariantBuild()){
                String temp = "{\"desc\":\"query SD card status ok\",\"free\":0,\"result_code\":0,\"result_reason\":\"OK\",\"sd_card\":3,\"used\":0}";
                if(result.contains(temp) && (formatState == SD_FORMAT_STATE_FORMAT || formatState == SD_FORMAT_STATE_FORMAT_ACK)){
                    formatState = 2;
                    onFormatStateChanged(5);
                    timer.clearTimers();
                }
            }
            // cmd 21 carries the status JSON. Its first reply also closes the loading dialog.
            if (cmd == 21) {
                if (null != dialog) {
                    dialog.dismiss();
                    dialog = null;
                }

                if (!bStatus) {
                    // A failed query shows the empty card view (-2) only while no format is
                    // running. During a format the failure is ignored and the tick timeout still
                    // applies.
                    if (formatState == 0) updateSdCardView(-2);
                    return;
                }
                Map<String, String> jsonMap = JsonUtil.getStringMap(result, new String[] {"desc", "free", "sd_card", "used"});
                // Returns without changing anything when none of the four keys parsed.
                if (null == result || 0 == jsonMap.size()) return;

                int sdState = -1;
                if (jsonMap.containsKey("sd_card")) {
                    // A non-numeric sd_card value makes Integer.valueOf throw, and Float.valueOf
                    // below does the same for capacities. A missing key leaves sdState at -1,
                    // which takes no format branch.
                    sdState = Integer.valueOf(jsonMap.get("sd_card"));
                }
                if (jsonMap.containsKey("free")) {
                    float free = Float.valueOf(jsonMap.get("free"));
                    mFreeCapacity = free;
                }

                if (jsonMap.containsKey("used")) {
                    float used = Float.valueOf(jsonMap.get("used"));
                    mUsedCapacity = used;
                }

                // Once any format has started, formatState is no longer 0, so status replies drive
                // the state machine instead of redrawing. During a format, 0 means success and 2
                // means failure; other values are ignored.
                if (formatState == 0) {
                    updateSdCardView(sdState);
                } else if (sdState == 0) {
                    onFormatStateChanged(5);
                } else if (sdState == 2) {
                    onFormatStateChanged(3);
                }
            } else if (cmd == 22) {
                if (bStatus) {
                    onFormatStateChanged(2);
                } else {
                    onFormatStateChanged(3);
                }
            }
        }
    };

    /**
     * Tick handler that timerCallback registers in startFormat. It advances the format progress
     * bar and raises TIMEOUT once the count passes 600.
     */
    final CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {

        @Override
        public void onTimer(int flags) {
            if (!isFragmentValid()) return;
            // The three capacity bands and the zero-capacity case each add exactly one tick, so
            // the count does not depend on card size.
            if (0 != mFreeCapacity) {
                float total = (mFreeCapacity + mUsedCapacity) / 1000;
                if (total <= 16) {
                    mTimerCount++;
                } else if (total <= 32) {
                    mTimerCount++;
                } else {
                    mTimerCount++;
                }
            } else {
                mTimerCount++;
            }

            // The timeout takes effect only from FORMAT or FORMAT_ACK. Progress is scaled to 600 ticks. For
            // example, 150 ticks gives 25 and 600 gives 100.
            if (mTimerCount > 600) {
                onFormatStateChanged(4);
            } else {
                if (1 == formatState || 2 == formatState) {
                    formatProgress.setmProgress((int) (mTimerCount * 100f /600));
                }
            }
        }
    };

    /**
     * Passes the device through the fragment arguments under "device_item". onCreate reads it back
     * with the same key, so both keys must stay in step.
     */
    public static SdCardStorageFragment newInstance(DeviceItem deviceItem){
        SdCardStorageFragment sdCardStorageFragment = new SdCardStorageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        sdCardStorageFragment.setArguments(bundle);
        return sdCardStorageFragment;
    }

    private View localContainer;
    private View cloudContainer;
    private View emptyContainer;
    private View sdEmptyIcon;
    private View sdEmptyText;
    private View cloudEmptyIcon;
    private View cloudEmptyTips;

    private TipsColorTextView usedCloudTips;
    private TipsColorTextView freeCloudTips;
    private TipsColorTextView usedSdTips;
    private TipsColorTextView freeSdTips;

    private StoragePieChart sdPieChart;
    private StoragePieChart cloudPieChart;
    private TextView offlineText;
    private TextView formatButton;
    /**
     * 格式化等待的进度
     */
    private CovedProgressBar formatProgress;

    /**
     * Loading dialog shown while the first status reply is pending. It is cleared when that reply
     * arrives or the view is destroyed.
     */
    private Dialog dialog = null;

    /**
     * Created only on the online path in initData. It holds both the repeating tick and the
     * delayed re-query, and clearTimers stops both.
     */
    private CountdownTimer timer = null;

    private DeviceAccSetEngine engine = null;

    private EmptyDialog emptyDialog;

    protected DeviceItem deviceItem;

    /**
     * 当前页面显示的SD卡状态值
     */
    private int sdState = -255;

    /**
     * Capacities from the last status reply, in units where 1000 makes one G on screen.
     */
    private float mUsedCapacity = 0;
    private float mFreeCapacity = 0;

    /**
     * Ticks since the current format started. FORMAT, SUCCESS, FAILED and TIMEOUT all reset it.
     */
    private int mTimerCount = 0;
    /**
     * Starts at 0 and is written only by onFormatStateChanged and the variant check in
     * engineListener.
     */
    private int formatState = 0;

    protected static final int SD_FORMAT_STATE_FORMAT = 1;
    protected static final int SD_FORMAT_STATE_FORMAT_ACK = 2;
    protected static final int SD_FORMAT_STATE_SUCCESS = 5;
    protected static final int SD_FORMAT_STATE_FAILED = 3;
    protected static final int SD_FORMAT_STATE_TIMEOUT = 4;

    static class EmptyDialog extends Dialog {

        protected EmptyDialog() {
            super(null);
        }
    }

    /**
     * The view updates here need the views from initViews to exist already. Timer and engine exist
     * only on the online branch; the other two branches hide the format button, and that button is
     * the only route to startFormat.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.title_sdcard_manage);

        if(supportsCloud()){
            if(deviceItem.isOnline()){
                timer = new CountdownTimer();
                dialog = DialogHelper.createDefaultLoadingDialog(context);
                engine = new DeviceAccSetEngine(deviceItem.physical_id);
                engine.setCallback(engineListener);
                engine.stopOperation();
            }else {
                updateSdCardView(4);
            }
        }else {
            updateSdCardView(-1);
        }
        // Always clears the cloud panel to its empty state. updateSdCardView hides the whole cloud
        // container for any state except -1.
        updateCloudView(0);
    }

    private boolean supportsCloud() {
        // True only for a non-null device whose extend flag 17 is valid.
        return deviceItem != null && deviceItem.isExtendValid(17, false);
    }

    @Override
    protected void initViews() {
        localContainer = findViewById(R.id.local_container);
        cloudContainer = findViewById(R.id.cloud_container);
        emptyContainer = findViewById(R.id.empty_container);

        // The empty-state, chart and button views are looked up inside their own container rather
        // than the whole layout.
        sdEmptyIcon = localContainer.findViewById(R.id.iv_sdcard_empty);
        sdEmptyText = localContainer.findViewById(R.id.tv_sdcard_empty);

        cloudEmptyIcon = cloudContainer.findViewById(R.id.iv_cloud_empty);
        cloudEmptyTips = cloudContainer.findViewById(R.id.tips_cloud_empty);


        usedCloudTips = (TipsColorTextView) findViewById(R.id.tips_status_cloud_used);
        freeCloudTips = (TipsColorTextView) findViewById(R.id.tips_status_cloud_available);

        usedSdTips = (TipsColorTextView) findViewById(R.id.tips_status_sdcard_used);
        freeSdTips = (TipsColorTextView) findViewById(R.id.tips_status_sdcard_available);

        sdPieChart = (StoragePieChart) localContainer.findViewById(R.id.cpb_sdcard_storage);
        cloudPieChart = (StoragePieChart) cloudContainer.findViewById(R.id.cpb_cloud_storage);

        offlineText = (TextView) localContainer.findViewById(R.id.tv_device_off_line);

        formatButton = (TextView) localContainer.findViewById(R.id.btn_format);
        formatProgress = (CovedProgressBar) localContainer.findViewById(R.id.format_progress_bar);

        formatButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_format){
            // Formatting needs explicit confirmation; cancelling or dismissing the dialog leaves
            // the card untouched.
            DialogHelper.createResourceDialogFull(context, R.string.tip_storage_local_format_title, R.string.tip_storage_local_format_content, R.string.cancel, R.string.txt_sdcard_btn_format, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                        startFormat();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }


    @Override
    public void onDestroyView() {
        // Releases the engine and clears pending timers and dialogs, so no reply, tick or window
        // outlives the view.
        if (null != engine) {
            engine.release();
            engine = null;
        }
        if (null != timer) timer.clearTimers();

        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
        if (null != emptyDialog) {
            emptyDialog.dismiss();
            emptyDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Format state machine. FORMAT can be entered from any state. FORMAT_ACK is entered only from
     * FORMAT. SUCCESS is acted on only from FORMAT_ACK, FAILED and TIMEOUT from FORMAT or FORMAT_ACK, and any other
     * transition is silently dropped. 0 means no format has been started.
     */
    protected void onFormatStateChanged(int state) {
        // Entering FORMAT disables the button for the whole format. Only SUCCESS, FAILED or
        // TIMEOUT enable it again.
        if (state == SD_FORMAT_STATE_FORMAT) {
            mTimerCount = 0;
            formatButton.setEnabled(false);
            formatState = state;
        } else if (state == SD_FORMAT_STATE_FORMAT_ACK) {
            if (formatState != SD_FORMAT_STATE_FORMAT) return;
            formatState = state;
            // query the format status again after a delay
            timer.postTimer(new CountdownTimer.TimerListener() {

                @Override
                public void onTimer(int flags) {
                    if (!isFragmentValid()) return;
                    engine.stopOperation();
                }
            }, 5000L);
        } else if (state == SD_FORMAT_STATE_SUCCESS) {
            // SUCCESS leaves formatState at FORMAT_ACK. clearTimers stops both the ticks and any
            // pending re-query, and updateSdCardView(0) redraws capacities from the last reply.
            if (formatState != SD_FORMAT_STATE_FORMAT_ACK) return;
            mTimerCount = 0;
            timer.clearTimers();
            formatButton.setEnabled(true);
            updateSdCardView(0);
            // The progress bar finishes its own animation before it is hidden. The button then
            // reappears 1000 later and a success toast is shown.
            formatProgress.setDone(new CovedProgressBar.OnFinishListener() {
                @Override
                public void onFinish() {
                    formatProgress.setVisibility(View.INVISIBLE);
                    formatButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            formatButton.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                    AppUtils.showShortToastRes(R.string.tip_success);
                }
            });
        } else if (state == SD_FORMAT_STATE_FAILED || (state == SD_FORMAT_STATE_TIMEOUT)) {
            // Failure and timeout end at once: no completion animation, and the button swaps back
            // immediately.
            if (formatState != SD_FORMAT_STATE_FORMAT && formatState != SD_FORMAT_STATE_FORMAT_ACK) return;
            formatState = state;
            mTimerCount = 0;
            timer.clearTimers();
            formatButton.setEnabled(true);
            formatProgress.setVisibility(View.INVISIBLE);
            formatButton.setVisibility(View.VISIBLE);
            AppUtils.showShortToastRes(R.string.tip_failed);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_storage, null);
    }

    /**
     * Case 0 shows only the empty cloud icon and tips. Case 1 shows a full chart with fixed "0G"
     * texts; other values change nothing.
     */
    private void updateCloudView(int cloudState) {
        switch (cloudState) {
            case 0:
                cloudPieChart.setVisibility(View.GONE);
                usedCloudTips.setVisibility(View.GONE);
                freeCloudTips.setVisibility(View.GONE);

                cloudEmptyIcon.setVisibility(View.VISIBLE);
                cloudEmptyTips.setVisibility(View.VISIBLE);
                break;
            case 1:
                cloudPieChart.setVisibility(View.VISIBLE);
                usedCloudTips.setVisibility(View.VISIBLE);
                freeCloudTips.setVisibility(View.VISIBLE);

                cloudPieChart.setmUsedStorage(100);
                usedCloudTips.setTips(getString(R.string.tip_storage_local_used_storage, "0G"));
                freeCloudTips.setTips(getString(R.string.tip_storage_local_free_storage, "0G"));
                break;
            default:
                break;
        }
    }

    /**
     * Remembers the state being drawn, then shows views for it. -1 shows both containers with an
     * empty card and returns early; every other value shows only the local container.
     */
    private void updateSdCardView(int sdState) {
        this.sdState = sdState;

        if(sdState == -1){
            //设备不支持本地存储
            localContainer.setVisibility(View.VISIBLE);

            sdEmptyIcon.setVisibility(View.VISIBLE);
            sdEmptyText.setVisibility(View.VISIBLE);

            formatButton.setVisibility(View.GONE);

            sdPieChart.setVisibility(View.GONE);
            usedSdTips.setVisibility(View.GONE);
            freeSdTips.setVisibility(View.GONE);

            cloudContainer.setVisibility(View.VISIBLE);
            updateCloudView(0);
            return;
        }
        localContainer.setVisibility(View.VISIBLE);
        cloudContainer.setVisibility(View.GONE);
        //显示
        emptyContainer.setVisibility(View.VISIBLE);

        // Only a ready card (0) leaves the button enabled here, although case 2 below enables it
        // again for an unmounted card.
        if ((sdState == 0)) {
            formatButton.setEnabled(true);
        } else {
            formatButton.setEnabled(false);
        }

        switch (sdState) {
            case -2:
            case 1:
                sdEmptyIcon.setVisibility(View.VISIBLE);
                sdEmptyText.setVisibility(View.VISIBLE);

                formatButton.setVisibility(View.GONE);

                sdPieChart.setVisibility(View.GONE);
                usedSdTips.setVisibility(View.GONE);
                freeSdTips.setVisibility(View.GONE);
                break;
            case 0:
                sdEmptyIcon.setVisibility(View.GONE);
                sdEmptyText.setVisibility(View.GONE);
                sdPieChart.setVisibility(View.VISIBLE);
                if (supportsFormat()) {
                    // If the format progress bar is still on screen, the button appears after a
                    // 1000 delay instead, matching the delay used after a successful format.
                    if (formatProgress.getVisibility() != View.VISIBLE) {
                        formatButton.setVisibility(View.VISIBLE);
                    } else {
                        formatButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //延迟1s后显示
                                formatButton.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }
                } else {
                    formatButton.setVisibility(View.INVISIBLE);
                }

                // Example: used 12000 and free 20000 give a total of 32000. The chart is then
                // 12000*100/32000 = 37.5, and the tips read "12G" and "20G". A zero total draws 0
                // and "0G" rather than dividing by zero.
                float total = mUsedCapacity + mFreeCapacity;

                Logger.logInfo("total mUsedCapacity=" + mUsedCapacity);
                Logger.logInfo("total mFreeCapacity=" + mFreeCapacity);
                if (0 < total) {
                    sdPieChart.setmUsedStorage(mUsedCapacity * 100  / total);
                    DecimalFormat df = new DecimalFormat("0.##");
                    usedSdTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(mUsedCapacity / 1000) + "G"));
                    freeSdTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(mFreeCapacity / 1000) + "G"));
                } else {
                    sdPieChart.setmUsedStorage(0);
                    DecimalFormat df = new DecimalFormat("0.##");
                    usedSdTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(0) + "G"));
                    freeSdTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(0) + "G"));
                }
                break;
            case 2:
                // An unmounted card offers formatting: the button is enabled and shown, and the
                // progress bar and chart are removed.
                offlineText.setVisibility(View.VISIBLE);
                offlineText.setText(getResources().getString(R.string.txt_sdcard_unmounted));
                formatButton.setEnabled(true);
                formatButton.setVisibility(View.VISIBLE);

                usedSdTips.setVisibility(View.GONE);
                freeSdTips.setVisibility(View.GONE);

                formatProgress.setVisibility(View.GONE);
                sdPieChart.setVisibility(View.GONE);
                break;
            // State 4 is the offline case set by initData. Both 3 and 4 show only offlineText.
            case 3:
            case 4:

                sdPieChart.setVisibility(View.GONE);
                formatButton.setVisibility(View.GONE);
                usedSdTips.setVisibility(View.GONE);
                freeSdTips.setVisibility(View.GONE);
                offlineText.setVisibility(View.VISIBLE);
                break;
            default:

                break;
        }
    }


    private boolean supportsFormat() {
        // Every device type except 7 may format; type 7 needs extend flag 29.
        if (deviceItem.type() != 7)
            return true;

        return deviceItem.isExtendValid(29, false);
    }


    /**
     * Reached only from the confirmation dialog, so the engine and timer from initData exist. The
     * request goes out first, then the ticks begin and the state enters FORMAT, and finally the
     * button gives way to the progress bar.
     */
    private void startFormat() {
        engine.sendOpType(1);
        timer.addTimer(timerCallback, 100L);
        onFormatStateChanged(SD_FORMAT_STATE_FORMAT);
        formatButton.setVisibility(View.INVISIBLE);
        formatProgress.setVisibility(View.VISIBLE);
        offlineText.setVisibility(View.GONE);
    }


}
