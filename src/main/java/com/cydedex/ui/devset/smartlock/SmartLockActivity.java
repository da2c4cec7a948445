/*
 * Shows a smart lock screen where sliding the lock control sends an unlock command through
 * DeviceAccSetEngine, then polls the access item until it reports unlocked or a two-minute timeout
 * puts the view back to locked. initViewsAndEvents reads the hub and device ids from the intent,
 * then wires the views, the slide listener and the engine, and loads the current access item to
 * set the icon. The accessItem field is shared by the load and poll callbacks, the timers, the
 * cancel button and the log menu, which hands it to SmartLockFakeLogActivity. Three CountdownTimer
 * instances (timeout, poll and auto-lock countdown) are created lazily and stopped before each
 * reschedule, and onDestroy stops all of them and releases the engine.
 */
package com.cydedex.ui.devset.smartlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.error.ResultCodes;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.network.AccessApi;
import com.cydedex.network.ApiCallback;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ToastUtil;
import com.cydedex.support.widget.SlidingLockView;

import java.util.List;

/**
 * SmartLock界面
 *
 */
public class SmartLockActivity extends BaseActivity2 implements DeviceAccSetEngine.AccSetListener {

    private RelativeLayout container;
    private SlidingLockView slidingLockView;
    private ImageView waveView;
    private ImageView waveView2;
    private ImageView lockIcon;
    private AlertDialog waitDialog;//锁定/解锁等待对话框
    private ProgressBar progressBar;//对话框中水平的进度条

    private int hubType;//网关类型
    private String hubId;//网关ID
    private int deviceType;//设备类型

    private Dialog loadingDialog;//加载框



    private String deviceId;//设备ID
    private AccessItem accessItem;//门禁数据结构
    private DeviceAccSetEngine accSetEngine;//设备门禁的操作接口
    /**
     * Set to 0 by the slide listener just before the command is sent. showWaitDialog resets it to
     * -1, so onAccSetResult reopens the wait dialog only while it is still 0.
     */
    private int lockRequestState = -1;//锁定请求的状态，0表示是解锁请求

    /**
     * Set in onDestroy; the poll callback checks it so a late network result does not touch the
     * dismissed UI.
     */
    private boolean destroyed;

    private CountdownTimer lockTimeoutTimer;//锁定超时用的定时器
    /**
     * Fires once, 120 s after showWaitDialog, unless a successful poll or the cancel button stops
     * it first. It forces the view back to the locked state, fills the progress bar and ends
     * polling.
     */
    private CountdownTimer.TimerListener lockTimeoutListener = new CountdownTimer.TimerListener() {
                @Override
                public void onTimer(int id) {
                    if(progressBar!=null){
                        progressBar.setProgress(100);
                    }

                    Logger.log( "times = "+id);
                    if (accessItem != null) {
                        accessItem.locked = 1;
                    }
                    waitDialog.dismiss();
                    slidingLockView.setUnlocked(false);
                    slidingLockView.setTouchable(true);
                    pollTimer.stop();
                    updateLockIcon();
                }
            };

    private CountdownTimer pollTimer;
    private CountdownTimer.TimerListener pollListener = new CountdownTimer.TimerListener() {
                @Override
                public void onTimer(int id) {
                    Logger.log("times = " + id);
                    if(progressBar!=null){
                        // Maps id onto a percentage of 60 ticks, rounded to nearest: id 30 gives
                        // (int)(50 + 0.5) = 50. Polls run every 2 s, so 60 ticks span the 120 s
                        // timeout.
                        progressBar.setProgress((int) (id*100f/60 + 0.5));
                    }

                    // Unlike loadAccessItems, this query passes -1 instead of deviceType.
                    AccessApi.queryAccessItems(hubId, hubType, deviceId, -1, new ApiCallback.AccessItemCallback<AccessItem>() {
                        @Override
                        public void onResult(int error, List<AccessItem> mdlist) {
                            if (ResultCodes.isSuccess(error)) {
                                if (mdlist != null && mdlist.size() > 0) {
                                    accessItem = mdlist.get(0);
                                    // Only an unlocked report ends the wait. A locked report, an
                                    // empty list or an error leaves both timers running until the
                                    // next tick or the timeout.
                                    if (accessItem.locked == 0 && !destroyed) {
                                        updateLockIcon();
                                        waitDialog.dismiss();
                                        lockTimeoutTimer.stop();
                                        pollTimer.stop();

                                        // Reuses a single countdown timer, stopping any running
                                        // countdown so two never tick at once.
                                        if(unlockTipTimer==null) {
                                            unlockTipTimer = new CountdownTimer();
                                        } else {
                                            unlockTipTimer.stop();
                                        }
                                        ToastUtil.showToast( R.string.activity_smart_lock_unlock_tips);
                                        unlockTipTimer.scheduleRepeating(countdownListener, 0, 1000);
                                    }
                                }
                            }
                        }
                    });
                }
            };

    private CountdownTimer unlockTipTimer;
    private CountdownTimer.TimerListener countdownListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int id) {
            Logger.log( "times = " + id);
            // Counts down the auto-lock hint: id 5 shows 21 - 5 = 16, and id 21 relocks the view.
            // accessItem is non-null here because this timer only starts after a poll assigned it.
            if(id < 21){
                slidingLockView.setShowAutoLockText(true,21-id);
            }else{
                accessItem.locked = 1;
                slidingLockView.setUnlocked(false);
                slidingLockView.setTouchable(true);
                updateLockIcon();
                unlockTipTimer.stop();
            }
        }
    };


    private void stopWaveAnimations() {
        waveView.clearAnimation();
        waveView2.clearAnimation();
    }


    /**
     * Same pulse as createWaveAnimation, but with a 500 ms start offset so the second ring trails
     * the first.
     */
    private AnimationSet createDelayedWaveAnimation() {
        Animation scaleAnimation = new ScaleAnimation(1f, 3.5f, 1f, 3.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1500);
        scaleAnimation.setDuration(1500);
        scaleAnimation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }

    /**
     * Scales the image from 1x to 3.5x about its centre while fading it from opaque to transparent
     * over 1.5 s, repeating forever. AnimationSet(false) lets each child keep its own
     * interpolator.
     */
    private AnimationSet createWaveAnimation() {
        Animation scaleAnimation = new ScaleAnimation(1f, 3.5f, 1f, 3.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1500);
        scaleAnimation.setDuration(1500);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        return animationSet;
    }

    private void initViews() {
        setTitle(R.string.title_smart_lock);
        waveView = (ImageView) findViewById(R.id.iv_smart_lock_wave);
        waveView2 = (ImageView) findViewById(R.id.iv_smart_lock_wave2);
        lockIcon = (ImageView) findViewById(R.id.iv_lock);

        container = (RelativeLayout) findViewById(R.id.rl_container);
        slidingLockView = (SlidingLockView) findViewById(R.id.sliding_lock_view);
    }

    /**
     * Clearing the field makes repeated calls from the engine callback and onDestroy no-ops.
     */
    private void dismissLoading(){
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Only the first returned item is used. An empty list leaves the icon unchanged, and a failed
     * query shows an error toast.
     */
    private void loadAccessItems() {
        startWaveAnimation();
        slidingLockView.setTouchable(true);
        AccessApi.queryAccessItems(hubId, hubType, deviceId, deviceType, new ApiCallback.AccessItemCallback<AccessItem>() {
            @Override
            public void onResult(int error, List<AccessItem> mdlist) {
                if (ResultCodes.isSuccess(error)) {
                    if (mdlist != null && mdlist.size() > 0) {
                        accessItem = mdlist.get(0);
                        updateLockIcon();
                    }
                } else {
                    ToastUtil.showToast( R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * The dialog is built once and reused. Each call resets the progress bar, restarts the 120 s
     * timeout and restarts polling every 2 s after a 1 s delay. Because the slide listener and
     * onAccSetResult can both call it, each timer is stopped before rescheduling so one schedule
     * never runs twice.
     */
    private void showWaitDialog() {
         if (waitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dlg_smart_lock_wait_and_cancel, null);
            TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            builder.setView(view);
            waitDialog = builder.create();
            waitDialog.setCanceledOnTouchOutside(false);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling restores the same locked state as the timeout listener. The null
                    // checks cover timers that may not be created yet.
                    if (accessItem != null) {
                        accessItem.locked = 1;
                    }
                    waitDialog.dismiss();
                    slidingLockView.setUnlocked(false);
                    slidingLockView.setTouchable(true);
                    if(pollTimer!=null) {
                        pollTimer.stop();
                    }
                    if(lockTimeoutTimer!=null) {
                        lockTimeoutTimer.stop();
                    }
                    updateLockIcon();

                }
            });
        }
        progressBar.setProgress(0);
        progressBar.setMax(100);
        waitDialog.show();
        // Cleared here, right after the slide listener sets it to 0, so onAccSetResult reopens the
        // dialog only if it runs before this line.
        lockRequestState = -1;

        if(lockTimeoutTimer==null) {
            lockTimeoutTimer = new CountdownTimer();
        } else {
            lockTimeoutTimer.stop();
        }
        // 2 * 60 * 1000 = 120000 ms.
        lockTimeoutTimer.schedule(lockTimeoutListener, 2*60*1000);

        //轮询门禁状态，直到解锁成功
        if(pollTimer==null) {
            pollTimer = new CountdownTimer();
        } else {
            pollTimer.stop();
        }
        pollTimer.scheduleRepeating(pollListener,1000, 2000);
    }

    /**
     * On an unlock slide it blocks further touches, shows the unlocked icon before any
     * confirmation, sends command 0 for deviceId, and opens the wait dialog. A slide back only
     * swaps the icon.
     */
    private void setLockListener() {
        slidingLockView.setOnLocklistener(new SlidingLockView.OnLockListener() {
            @Override
            public void onResult(View v, boolean unLocked) {
                Logger.log( "isUnLocked = " + unLocked);
                if (unLocked) {
                    loadingDialog = DialogUtil.showLoadingDialog(mContext);
                    slidingLockView.setTouchable(false);
                    lockIcon.setImageResource(R.drawable.icon_smart_lock_unlocked);
                    lockRequestState = 0;
                    accSetEngine.sendAccessControl(0, deviceId);
                    showWaitDialog();
                } else {
                    lockIcon.setImageResource(R.drawable.icon_smart_lock_locked);
                }
            }
        });
    }

    /**
     * A null item (not loaded yet) is shown as locked, as is any locked value other than 0.
     */
    private void updateLockIcon() {
        if (accessItem != null && accessItem.locked == 0) {
            lockIcon.setImageResource(R.drawable.icon_smart_lock_unlocked);//解锁
        } else {
            lockIcon.setImageResource(R.drawable.icon_smart_lock_locked);//锁定
        }
    }

    private void initEngine() {
        //创建门禁的控制相关的引擎
        accSetEngine = new DeviceAccSetEngine(hubId);
        accSetEngine.setAccSetListener(this);

    }

    private void startWaveAnimation() {
        waveView.startAnimation(createWaveAnimation());
        waveView2.startAnimation(createDelayedWaveAnimation());
        createDelayedWaveAnimation();
    }

    /**
     * The loading dialog is dismissed for every message id, but only id 30 is acted on. A failed
     * 30 only shows a toast and leaves the wait dialog and timers running.
     */
    @Override
    public void onAccSetResult(int msgId, boolean result, String sn) {
        dismissLoading();
        switch (msgId) {
            case 30:
                if (result) {
                    if (lockRequestState == 0) {//0表示是解锁请求
                        showWaitDialog();
                    }
                } else {
                    ToastUtil.showToast( R.string.errcode_100100107);
                }
                break;
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Order matters: initViews must run before setLockListener and loadAccessItems, which use
        // slidingLockView and the wave views.
        setContentView(R.layout.activity_smart_lock);
        //设置状态栏为原生的颜色
        mImmersionBar.do__8(R.color.transparent).do__15();


        Intent extras = getIntent();
        if (extras != null) {
            deviceId = extras.getStringExtra("extra_device_id");
            hubId = extras.getStringExtra("hub_id");
            // Defaults apply when the extras are absent: device type 29 and hub type -1.
            deviceType = extras.getIntExtra("device_type", 29);
            hubType = extras.getIntExtra("hub_type", -1);
        } else {
            finish();
        }
        initViews();
        setLockListener();
        initEngine();
        loadAccessItems();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 6 must match the id handled in onOptionsItemSelected and looked up in
        // onPrepareOptionsMenu.
        menu.add(0, 6, 0, getString(R.string.title_events_logs))
                .setIcon(R.drawable.menu_icon_lock_log)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poll callback from updating the UI if a response arrives after this point.
        destroyed = true;
        stopWaveAnimations();
        dismissLoading();
        if (waitDialog != null) {
            waitDialog.dismiss();
        }

        if(unlockTipTimer!=null) {
            unlockTipTimer.stop();
        }

        if(pollTimer!=null) {
            pollTimer.stop();
        }

        if(lockTimeoutTimer!=null) {
            lockTimeoutTimer.stop();
        }

        // The engine is released and cleared so it holds no listener reference to this destroyed
        // activity.
        if (accSetEngine != null) {
            accSetEngine.release();
            accSetEngine = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case 6://日志报警
                ToastUtil.showTextToast("lock log");
                Intent intent = new Intent(SmartLockActivity.this, SmartLockFakeLogActivity.class);//日志界面
                // accessItem is null if the initial load has not returned yet.
                intent.putExtra("extra_access_item", accessItem);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Relies on onCreateOptionsMenu having added item 6; findItem would otherwise return null.
        MenuItem menuItemEvent = menu.findItem(6);
        menuItemEvent.setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }
}
