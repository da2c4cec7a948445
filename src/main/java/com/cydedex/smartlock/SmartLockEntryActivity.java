/*
 * Drives a slide-to-toggle screen for one smart lock. The user drags a circle down onto the bottom
 * panel, and releasing it there sends an op_type 8 command through the engine. Separately, op_type
 * 2 queries run every 5 seconds to learn the lock status. Engine replies arrive in onEngineResult,
 * which updates the shared fields lockStatus, statusLoaded and operated. setUiState maps those
 * fields, plus the pending-command flag busy, onto view visibility, titles and images. The drag
 * geometry (minTopMargin, maxTop, halfCircleHeight) is computed only in onWindowFocusChanged, so
 * touch handling depends on that having run. A 12-second CountDownTimer bounds each command, a
 * PollTimer ticks every 5 s, and a java.util.Timer reloads the latest alarm; onDestroy cancels all
 * of them.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerListResponse;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.VibratorHelper;
import com.cydedex.support.widget.smartlock.CircularProgress;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main unlock screen for a smart lock device.
 *
 * Displays the lock/unlock control with a draggable circle that is slid down to toggle the lock.
 * Handles lock status polling, SDK communication (unlock/lock commands),
 * last alert display, and navigation to alerts and settings.
 */
public class SmartLockEntryActivity extends BaseActivity
        implements View.OnTouchListener, View.OnClickListener {

    // what 0: timeout tick while a command is pending; what 1: return the circle and send the toggle command
    private Handler handler = new Handler() {
        // Message 0 arrives from unlockTimer on each 100 ms tick. Message 1 is posted 200 ms after
        // the circle reaches the bottom, either from onTouch or from animateBackToTop.
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                // beginUnlockWait resets timeoutCounter to 0, and counting stops at 800. The
                // failure branch can therefore fire at most once per command.
                if (timeoutCounter < 800) {
                    timeoutCounter++;
                    if (timeoutCounter == 800 && !operated) {
                        showToast(getString(R.string.tip_operation_failed));
                        // State 0 restores the idle titles first. State 5 then puts the circle
                        // back at its resting margin and hides the progress layout.
                        setUiState(0);
                        setUiState(5);
                    }
                }
            } else if (what == 1) {
                // Starts the upward animation, whose end callback calls sendToggleCommand. The
                // command is sent only once the circle is back at the top.
                animateCollapse();
            }
        }
    };

    // Scheduled timer/task for periodic last-alert refresh
    Timer refreshTimer;
    /**
     * refreshTask is created once and reused by startRefreshTask. Both fields are nulled by
     * stopRefreshTask so that a later start builds fresh objects.
     */
    TimerTask refreshTask;

    // SDK engine for device commands/queries
    private DeviceAccSetEngine engine;

    // Root layout elements
    private CircularProgress circularProgress;
    private RelativeLayout rootLayout;
    private RelativeLayout progressLayout;
    /**
     * Package-private so PollRunnable can hide it. onTouch shows it on every event while the
     * status is unknown, and onEngineResult hides it when a get reply arrives.
     */
    RelativeLayout maskLayout;
    private LinearLayout infoLayout;
    private RelativeLayout dotLayout;

    // Draggable circle and its labels
    private RelativeLayout circleTop;
    private TextView lockText;
    private ImageView progressImage;

    // Title text views (different phases of the lock UI)
    private TextView titleText0;
    private TextView titleText1;
    private TextView titleText2;

    // Alert/history links and the lock status image
    private TextView alertText;
    private TextView historyText;
    private ImageView topImage;

    // Device data
    private DeviceItem deviceItem;
    private RelativeLayout bottomLayout;
    private TextView lastStatusText;
    private TextView lastTimeText;

    // Layout geometry for drag-based lock gesture
    private int touchOffset;
    private int statusBarHeight = 0;
    private int actionBarHeight = 0;
    private int screenHeight = 0;
    private int initialTopMargin = 0;   // top margin of circle in default position
    private int bottomMargin = 0;
    private int minTopMargin = 0;       // circle centre when at its top position
    /**
     * currentTop is the circle centre in screen coordinates, because it adds back the status bar
     * and action bar heights. This puts it on the same scale as minTopMargin and maxTop.
     */
    private int currentTop = 0;
    private int maxTop = 0;             // bottom boundary for the drag range
    private int halfCircleHeight = 0;

    // Lock state tracking
    int lockStatus = -1;               // -1=unknown, 0=locked, 1=unlocked
    /**
     * Set by the first get reply, whether it succeeded or failed. Only after that does state 10
     * write the failure title into titleText0.
     */
    private boolean statusLoaded = false;
    private boolean operated = false;   // true after a lock/unlock result arrived
    /**
     * While this is true, state 10 returns without touching the views. Periodic query results
     * therefore cannot overwrite the progress layout of a pending command.
     */
    private boolean busy = false;       // true while a lock/unlock command is pending

    // Gesture thresholds in dp
    private int dragThresholdDp = 20;
    private int snapThresholdDp = 50;

    // Countdown timers for lock/unlock and polling
    private CountDownTimer unlockTimer;
    private CountDownTimer queryTimer;
    private CountDownTimer pollTimer;

    // Timeout counter for a pending command
    private int timeoutCounter = 0;

    /**
     * Load the last alert for this device (with fingerprint names) and display it.
     */
    private void loadLastAlarm() {
        // First load fingerprints to resolve finger IDs to names
        FingerPrintRepository.getInstance().loadFingerPrints(deviceItem, new FingerPrintRepository.FingerPrintListCallback() {
            @Override
            public void onResult(boolean success, List<FingerListResponse.FingerItem> data) {
                // If the fingerprint list fails to load, the alarm query is skipped entirely. The
                // last-alarm texts then keep whatever they showed before.
                if (!success) {
                    return;
                }
                // Only the first entry of the returned list is displayed. An empty list, a null
                // list or a failed code hides lastTimeText.
                AlarmManager.getInstance().queryLatestAlarms(deviceItem.hub_id, deviceItem.physical_id, null, "", 0L, new AlarmManager.OnAlarmListResultListener() {
                    @Override // com.cydedex.session.AlarmManager.OnAlarmListResultListener
                    public void onAlarmListResult(int code, List<AlarmItem> resultList, int allCount) {
                        try {
                            if (ResponseUtils.isSuccess(code)) {
                                if (resultList != null && !resultList.isEmpty()) {
                                    AlarmItem alarmItem = resultList.get(0);
                                    // Type 38 selects the last-unlock label and type 39 the
                                    // last-locked label. Any other type leaves lastStatusText
                                    // unchanged, while the time line is still updated.
                                    switch (alarmItem.type) {
                                        case 38:
                                            lastStatusText.setText(R.string.txt_smartlock_last_unlock);
                                            break;
                                        case 39:
                                            lastStatusText.setText(R.string.txt_smartlock_last_locked);
                                            break;
                                    }
                                    // A finger name takes priority over from_username. For
                                    // example, a matching finger called "Thumb" gives "10:15:02 AM
                                    // by Thumb". With neither a name nor a user, only the
                                    // formatted time is shown.
                                    String fingerName = "";
                                    if (!TextUtils.isEmpty(alarmItem.finger_id) && data != null && !data.isEmpty()) {
                                        fingerName = findFingerName(alarmItem, data);
                                    }
                                    String tokenName = alarmItem.from_username;
                                    if (!TextUtils.isEmpty(fingerName)) {
                                        lastTimeText.setText(TimeUtils.formatGmtValue("hh:mm:ss a", alarmItem.create_time) + " by " + fingerName);
                                    } else if (!TextUtils.isEmpty(tokenName)) {
                                        lastTimeText.setText(TimeUtils.formatGmtValue("hh:mm:ss a", alarmItem.create_time) + " by " + tokenName);
                                    } else {
                                        lastTimeText.setText(TimeUtils.formatGmtValue("hh:mm:ss a", alarmItem.create_time));
                                    }
                                    lastTimeText.setVisibility(View.VISIBLE);
                                } else {
                                    lastTimeText.setVisibility(View.GONE);
                                }
                            } else {
                                lastTimeText.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logger.logErrorTagged("lock", "last alarm update error: " + e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Initialize the SDK AccSet engine for this device.
     */
    private void initEngine() {
        // One engine is bound to the device's hub_id, and every callback goes to onEngineResult.
        // queryLockStatus and sendToggleCommand call engine directly, which is why
        // initViewsAndEvents calls this before starting the timers.
        engine = new DeviceAccSetEngine(deviceItem.hub_id);
        engine.setCallback(new DeviceAccSetEngine.AccSetListener() {
            @Override // com.cydedex.engine.DeviceAccSetEngine.AccSetListener
            public void onResult(int cmd, boolean success, String result) {
                onEngineResult(cmd, success, result);
            }
        });
    }

    /**
     * Start a 5-second timer that hides the mask on its second tick and shows the
     * failed state while the lock status is unknown.
     */
    public void startPolling() {
        // A duration of 2147483647 ms (about 24.8 days) keeps the timer ticking every 5000 ms for
        // as long as the screen lives. PollRunnable sees tickCount equal to 2 on the second tick.
        pollTimer = new PollTimer(this, 2147483647L, 5000);
        pollTimer.start();
    }

    /**
     * Find the finger name matching a given finger_id from the list.
     */
    public String findFingerName(AlarmItem alarmItem, List<FingerListResponse.FingerItem> data) {
        // Scans the whole list with an exact, case-sensitive comparison. If several fingers share
        // the id, the last match wins. If none match, the empty string is returned.
        String size = "";
        for (FingerListResponse.FingerItem licenseKey : data) {
            if (licenseKey.getFinger_id().contentEquals(alarmItem.finger_id)) {
                size = licenseKey.getFinger_name();
            }
        }
        return size;
    }

    /**
     * Slide the circle down to the bottom position, then trigger the toggle.
     */
    public void animateBackToTop() {
        // Completes a short drag that stopped within 50 dp of the bottom. Example: currentTop 1500
        // and maxTop 1600 slide the circle 100 px down in 100 ms.
        dotLayout.setVisibility(View.INVISIBLE);
        int distance = maxTop - currentTop;
        // The x deltas are 0 relative to the view, so there is no horizontal movement. The y delta
        // is absolute pixels.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, distance);
        animation.setDuration(100L);
        // fillAfter holds the final frame until onAnimationEnd applies a real margin.
        // clearAnimation runs first so the translation is not drawn on top of the new margin.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circleTop.clearAnimation();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTop.getLayoutParams();
                currentTop = minTopMargin;
                // Inverts the currentTop formula, so the circle centre lands on maxTop. Example:
                // maxTop 1800, half height 150 and bars totalling 240 give a margin of 1410.
                params.topMargin = (maxTop - halfCircleHeight) - actionBarHeight - statusBarHeight;
                circleTop.setLayoutParams(params);
                // Message 1 triggers animateCollapse after 200 ms. Meanwhile state 7 keeps the
                // bottom panel visible and the info layout hidden.
                handler.sendEmptyMessageDelayed(1, 200L);
                setUiState(7);
            }
        });
        circleTop.startAnimation(animation);
    }

    /**
     * Move the circle from the bottom back to the top, then send the lock/unlock command.
     */
    public void animateCollapse() {
        // As elsewhere in this class, getInstance is called with this activity before each static
        // release or vibrate call.
        VibratorHelper.getInstance(this);
        VibratorHelper.release();
        // Moves the circle up across the full range. Example: maxTop 1600 and minTopMargin 400
        // give a 1200 px upward slide over 300 ms.
        int distance = maxTop - minTopMargin;
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -distance);
        animation.setDuration(300L);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTop.getLayoutParams();
                // Restores the margin read at startup. By the minTopMargin formula, this places
                // the circle centre exactly at minTopMargin.
                params.topMargin = initialTopMargin;
                circleTop.setLayoutParams(params);
                setUiState(6);
                currentTop = minTopMargin;
                circleTop.clearAnimation();
                // Runs after the layout reset and state 6. sendToggleCommand then switches to
                // state 4, which hides the circle behind the progress layout.
                sendToggleCommand();
            }
        });
        circleTop.startAnimation(animation);
    }

    /**
     * Move the circle from its current position back to the top without toggling.
     */
    public void animateExpand() {
        VibratorHelper.getInstance(this);
        VibratorHelper.release();
        // Returns the circle from wherever it was released, without sending a command. Example:
        // currentTop 900 with minTopMargin 400 slides it 500 px up in 200 ms.
        int distance = currentTop - minTopMargin;
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -distance);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTop.getLayoutParams();
                params.topMargin = initialTopMargin;
                circleTop.setLayoutParams(params);
                setUiState(6);
                currentTop = minTopMargin;
                circleTop.clearAnimation();
            }
        });
        circleTop.startAnimation(animation);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Views must be found before their layout params are read. At the end, the engine must
        // exist before the query timer starts.
        setContentView(R.layout.activity_smart_lock);
        setTitle(R.string.txt_smartlock_unlock_title);
        // deviceItem is dereferenced by queries, commands, the alarm load and event 101. The
        // screen therefore requires a "device_item" extra.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        statusBarHeight = AppUtils.getStatusBarHeight();
        actionBarHeight = (int) getResources().getDimension(R.dimen.action_bar_height);
        circularProgress = (CircularProgress) findViewById(R.id.mCricleProgress);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        progressLayout = (RelativeLayout) findViewById(R.id.mRl_progress);
        dotLayout = (RelativeLayout) findViewById(R.id.mRl_dot);
        maskLayout = (RelativeLayout) findViewById(R.id.mRl_mask);
        infoLayout = (LinearLayout) findViewById(R.id.mLl_info);
        lockText = (TextView) findViewById(R.id.mTv_lock);
        progressImage = (ImageView) findViewById(R.id.mIv_progress);
        titleText0 = (TextView) findViewById(R.id.mTv_title_0);
        titleText1 = (TextView) findViewById(R.id.mTv_title_1);
        titleText2 = (TextView) findViewById(R.id.mTv_title_2);
        alertText = (TextView) findViewById(R.id.mTv_alert);
        historyText = (TextView) findViewById(R.id.mTv_history);
        topImage = (ImageView) findViewById(R.id.mIv_top);
        circleTop = (RelativeLayout) findViewById(R.id.mCricle_top);
        bottomLayout = (RelativeLayout) findViewById(R.id.mIv_bottom);
        lastStatusText = (TextView) findViewById(R.id.mTv_laststatus);
        lastTimeText = (TextView) findViewById(R.id.mTv_lastTime);
        // Both margins are read from the inflated layout params before any drag changes them.
        // initialTopMargin is later reused as the circle's resting margin.
        initialTopMargin = ((RelativeLayout.LayoutParams) circleTop.getLayoutParams()).topMargin;
        bottomMargin = ((RelativeLayout.LayoutParams) bottomLayout.getLayoutParams()).bottomMargin;
        // screenHeight feeds maxTop in onWindowFocusChanged, together with bottomMargin.
        screenHeight = DisplayUtils.getScreenHeight(this);
        circleTop.setOnTouchListener(this);
        circleTop.setOnClickListener(this);
        alertText.setOnClickListener(this);
        historyText.setOnClickListener(this);
        initEngine();
        startQueryTimer();
        startPolling();
        startRefreshTask();
    }

    /**
     * Check whether a view's current animation is an AlphaAnimation (used to avoid
     * starting duplicate fade animations).
     */
    public boolean isAlphaAnimating(View view) {
        // State 1 runs on every ACTION_DOWN. These checks stop it from replacing a fade that is
        // still attached to the view. State 6 clears the animations explicitly.
        return view.getAnimation() != null && (view.getAnimation() instanceof AlphaAnimation);
    }

    /**
     * Check whether a view's current animation is a ScaleAnimation (used to avoid
     * starting duplicate scale animations).
     */
    public boolean isScaleAnimating(View view) {
        return view.getAnimation() != null && (view.getAnimation() instanceof ScaleAnimation);
    }

    /**
     * Handle SDK engine results: error handling, lock status parsing, op_type results.
     */
    public void onEngineResult(int cmd, boolean success, String result) {
        // The desc checks run in order, and the two failure descriptions return early. Example:
        // desc "common get ok" with op_type 2 and current_lock_status "1" sets statusLoaded, hides
        // the mask, sets lockStatus to 1, and state 10 then shows state 9 unless busy.
        String desc = JsonUtil.getString(result, "desc");
        Logger.logErrorTagged("jni", "jni返回  --------   " + result);

        // Handle various error/status descriptions from the SDK
        if (!TextUtils.isEmpty(desc) && desc.contentEquals("common set failed")) {
            queryLockStatus();
            setUiState(10);
            return;
        }
        // A failed get still counts as loaded. State 10 then shows the failure title when
        // lockStatus is still -1.
        if (!TextUtils.isEmpty(desc) && desc.contentEquals("common get failed")) {
            statusLoaded = true;
            maskLayout.setVisibility(View.GONE);
            setUiState(10);
            return;
        }
        if (!TextUtils.isEmpty(desc) && desc.contentEquals("common get ok")) {
            statusLoaded = true;
            maskLayout.setVisibility(View.GONE);
        }

        // Parse operation result from the SDK
        if (success) {
            int opType = JsonUtil.getInt(result, "op_type");
            switch (opType) {
                case 2:
                    try {
                        String resultData = JsonUtil.getString(result, "result_data");
                        // result_data is itself a JSON string and is parsed a second time. A
                        // missing key or a non-numeric value is swallowed, leaving lockStatus
                        // unchanged.
                        lockStatus = Integer.parseInt(JsonUtil.getString(resultData, "current_lock_status"));
                        setUiState(10);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 8:
                    // lock_switch 0 or 1 records the new status and marks the command as answered.
                    // Any other value leaves lockStatus and operated unchanged.
                    int status = Integer.parseInt(JsonUtil.getString(result, "lock_switch"));
                    if (status == 0) {
                        lockStatus = 0;
                        operated = true;
                    } else if (status == 1) {
                        lockStatus = 1;
                        operated = true;
                    }
                    // operated can already be true from an earlier reply. In that case state 8 or
                    // 9 is reapplied from the current lockStatus.
                    boolean flag = operated;
                    if (flag && lockStatus == 0) {
                        // States 8 and 9 do not check busy. A reply therefore updates the icon and
                        // titles at once, even though unlockTimer keeps running until its 12
                        // seconds end.
                        setUiState(8);
                        Logger.logErrorTagged("pic", "----------------- 8  001");
                        Logger.logErrorTagged("jni", "---------------------------------开锁返回===");
                    } else if (flag && lockStatus == 1) {
                        setUiState(9);
                        Logger.logErrorTagged("pic", "----------------- 9  001");
                        Logger.logErrorTagged("jni", "---------------------------------关锁返回===");
                    }
                    // A new Handler bound to the calling thread's Looper posts event 308 five
                    // seconds after each op_type 8 reply.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PermissionResultPoster.postResult(new EventMessage(308));
                        }
                    }, 5000L);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Send a lock status query command via the SDK.
     */
    public void queryLockStatus() {
        // request_data is nested as a JSON string, not an object. Callers include queryTimer every
        // 5 s, onClick, a failed set, and sendToggleCommand while the status is unknown.
        JSONObject command = new JSONObject();
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("passive_id", deviceItem.physical_id);
            command.put("op_type", 2);
            command.put("request_data", requestData.toString());
            engine.getCommonDevice(command.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the UI to a specific state. Each state controls visibility of the circle,
     * bottom panel, title text, info layout, and progress layout.
     *
     * States:
     *  0 - Idle layout with the lock status titles
     *  1 - Touch down on the circle
     *  2 - Dragging, not yet at the bottom
     *  3 - Dragged to the bottom
     *  4 - Command in progress (busy)
     *  5 - Circle reset to its top position
     *  6 - Bottom panel fades out, info fades in
     *  7 - Bottom panel shown
     *  8 - Locked state
     *  9 - Unlocked state
     * 10 - Current status, or failed state if unknown
     */
    public void setUiState(int state) {
        // States 8 and 9 also serve as the targets of state 10, and several callers chain two
        // states in a row, such as 0 then 5 after a timeout.
        switch (state) {
            case 0:
                Logger.logErrorTagged("vvv", "-----------------------------------------------000");
                infoLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                titleText0.setVisibility(View.GONE);
                titleText1.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
                // An unknown status and status 0 show the same titles, type1 and type7, as state
                // 8. Status 1 shows type3 and type5, as state 9.
                if (lockStatus == -1) {
                    titleText1.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type1));
                    titleText2.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type7));
                    return;
                } else if (lockStatus == 0) {
                    titleText1.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type1));
                    titleText2.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type7));
                    return;
                } else {
                    if (lockStatus == 1) {
                        titleText1.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type3));
                        titleText2.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type5));
                        return;
                    }
                    return;
                }
            case 1:
                Logger.logErrorTagged("vvv", "-----------------------------------------------001    " + lockStatus);
                infoLayout.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                titleText0.setVisibility(View.VISIBLE);
                titleText1.setVisibility(View.INVISIBLE);
                titleText2.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.VISIBLE);
                {
                    // Status 0 selects type8 and anything else selects type6. onTouch returns
                    // early while the status is -1, so a drag only reaches here with 0 or 1.
                    int titleId = lockStatus == 0 ? R.string.txt_smartlock_title_type8 : R.string.txt_smartlock_title_type6;
                    titleText0.setText(AppUtils.getStringById(titleId));
                    topImage.setVisibility(View.INVISIBLE);
                    dotLayout.setVisibility(View.VISIBLE);
                    // The circle shrinks to 80 % about its centre. fillAfter holds that scale
                    // until state 5 or 6 resets it.
                    if (!isScaleAnimating(circleTop)) {
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(200L);
                        scaleAnimation.setFillAfter(true);
                        circleTop.setAnimation(scaleAnimation);
                    }
                    if (!isAlphaAnimating(bottomLayout)) {
                        Logger.logErrorTagged("lock", "执行动画--------------001");
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setDuration(600L);
                        alphaAnimation.setFillAfter(true);
                        bottomLayout.setAnimation(alphaAnimation);
                    }
                    if (!isAlphaAnimating(infoLayout)) {
                        Logger.logErrorTagged("lock", "执行动画--------------002");
                        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation2.setDuration(600L);
                        alphaAnimation2.setFillAfter(true);
                        infoLayout.setAnimation(alphaAnimation2);
                        return;
                    }
                    return;
                }
            case 2:
                Logger.logErrorTagged("vvv", "-----------------------------------------------002");
                dotLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                lockText.setVisibility(View.VISIBLE);
                titleText0.setVisibility(View.VISIBLE);
                titleText1.setVisibility(View.GONE);
                titleText2.setVisibility(View.GONE);
                // Matches the title chosen in state 1, so the text stays the same through the
                // whole drag.
                int textId = lockStatus == 0 ? R.string.txt_smartlock_title_type8 : R.string.txt_smartlock_title_type6;
                titleText0.setText(AppUtils.getStringById(textId));
                return;
            case 3:
                Logger.logErrorTagged("vvv", "-----------------------------------------------003");
                dotLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                lockText.setVisibility(View.INVISIBLE);
                return;
            case 4:
                Logger.logErrorTagged("vvv", "-----------------------------------------------004");
                // The circle is hidden while a command is pending. Status 0 shows title type4 and
                // anything else shows type2.
                circularProgress.setVisibility(View.VISIBLE);
                circleTop.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
                titleText0.setVisibility(View.VISIBLE);
                int progressTextId = lockStatus == 0 ? R.string.txt_smartlock_title_type4 : R.string.txt_smartlock_title_type2;
                titleText0.setText(AppUtils.getStringById(progressTextId));
                titleText1.setVisibility(View.GONE);
                titleText2.setVisibility(View.GONE);
                return;
            case 5:
                Logger.logErrorTagged("vvv", "-----------------------------------------------005");
                circleTop.setVisibility(View.VISIBLE);
                circleTop.setScaleX(1.0f);
                circleTop.setScaleY(1.0f);
                circleTop.clearAnimation();
                progressLayout.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleTop.getLayoutParams();
                // Because minTopMargin already contains the bars, half the circle and
                // initialTopMargin, this works out to exactly initialTopMargin. Example: (590 −
                // 150) − 72 − 168 = 200.
                params.topMargin = (minTopMargin - halfCircleHeight) - statusBarHeight - actionBarHeight;
                circleTop.setLayoutParams(params);
                rootLayout.invalidate();
                return;
            case 6:
                Logger.logErrorTagged("vvv", "-----------------------------------------------006");
                // The bottom panel fades out while the info layout fades in, both over 300 ms.
                bottomLayout.clearAnimation();
                Logger.logErrorTagged("lock", "执行动画--------------003");
                AlphaAnimation alphaAnimation3 = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation3.setDuration(300L);
                alphaAnimation3.setFillAfter(true);
                bottomLayout.setAnimation(alphaAnimation3);
                infoLayout.setVisibility(View.VISIBLE);
                infoLayout.clearAnimation();
                Logger.logErrorTagged("lock", "执行动画--------------004");
                AlphaAnimation alphaAnimation4 = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation4.setDuration(300L);
                alphaAnimation4.setFillAfter(true);
                infoLayout.setAnimation(alphaAnimation4);
                // After the fades end, the animations are cleared and the panel is hidden. Its
                // final visibility then matches the faded-out look.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomLayout.clearAnimation();
                        infoLayout.clearAnimation();
                        bottomLayout.setVisibility(View.INVISIBLE);
                    }
                }, 300L);
                titleText0.setVisibility(View.GONE);
                titleText1.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
                dotLayout.setVisibility(View.INVISIBLE);
                topImage.setVisibility(View.VISIBLE);
                circleTop.setScaleX(1.0f);
                circleTop.setScaleY(1.0f);
                circleTop.clearAnimation();
                return;
            case 7:
                Logger.logErrorTagged("vvv", "-----------------------------------------------007");
                bottomLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                return;
            case 8:
                Logger.logErrorTagged("vvv", "-----------------------------------------------008");
                // Shows the locked icon and the same titles that state 0 uses for status 0. It
                // also hides the progress layout opened by state 4.
                topImage.setImageResource(R.drawable.icon_smartlock_status_locked);
                Logger.logErrorTagged("pic", "----------------- lock");
                progressLayout.setVisibility(View.GONE);
                circleTop.setVisibility(View.VISIBLE);
                titleText0.setVisibility(View.GONE);
                titleText1.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
                titleText1.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type1));
                titleText2.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type7));
                return;
            case 9:
                Logger.logErrorTagged("vvv", "-----------------------------------------------009");
                topImage.setImageResource(R.drawable.icon_smartlock_status_unlock);
                Logger.logErrorTagged("pic", "----------------- unlock");
                progressLayout.setVisibility(View.GONE);
                circleTop.setVisibility(View.VISIBLE);
                titleText0.setVisibility(View.GONE);
                titleText1.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
                titleText1.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type3));
                titleText2.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type5));
                return;
            case 10:
                Logger.logErrorTagged("vvv", "-----------------------------------------------010    " + busy);
                // unlockTimer.onFinish clears busy just before calling state 10. The status is
                // therefore redrawn after every command, whether or not it timed out.
                if (busy) {
                    return;
                }
                if (lockStatus == -1) {
                    titleText0.setVisibility(View.VISIBLE);
                    titleText1.setVisibility(View.GONE);
                    titleText2.setVisibility(View.GONE);
                    // Before the first get reply, titleText0 keeps whatever text it held. Only the
                    // rotate icon changes.
                    if (statusLoaded) {
                        titleText0.setText(AppUtils.getStringById(R.string.txt_smartlock_title_type0));
                    }
                    topImage.setImageResource(R.drawable.icon_smartlock_rotate);
                    Logger.logErrorTagged("pic", "----------------- failed");
                    return;
                } else if (lockStatus == 0) {
                    // State 10 delegates to the same states that command replies use, so the icons
                    // and titles stay consistent.
                    setUiState(8);
                    Logger.logErrorTagged("pic", "----------------- 8  002");
                    return;
                } else {
                    if (lockStatus == 1) {
                        setUiState(9);
                        Logger.logErrorTagged("pic", "----------------- 9  002");
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
        // The circle case is reached through performClick in onTouch while the status is unknown.
        switch (v.getId()) {
            case R.id.mCricle_top:
                // Resetting to -1 blocks dragging and shows the failure layout until the next
                // op_type 2 reply sets a real status.
                lockStatus = -1;
                queryLockStatus();
                break;
            case R.id.mTv_alert:
                // Open the alert page for this device
                Intent intent = new Intent(this, SmartLockAlertActivity.class);
                // The alert screen receives the same serialized device under the same
                // "device_item" key.
                intent.putExtra("device_item", deviceItem);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 5 is matched in onOptionsItemSelected. A showAsAction value of 2 keeps the icon
        // on the action bar.
        menu.add(0, 5, 0, "").setIcon(R.drawable.menu_icon_setting_white).setShowAsAction(2);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops every timer so that no tick touches views after destruction. The handler is
        // emptied before it is released.
        super.onDestroy();
        if (unlockTimer != null) {
            unlockTimer.cancel();
            unlockTimer = null;
        }
        if (queryTimer != null) {
            queryTimer.cancel();
            queryTimer = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        VibratorHelper.getInstance(this);
        VibratorHelper.release();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        stopRefreshTask();
    }

    @Override
    protected void onEventComming(EventMessage message) {
        super.onEventComming(message);
        // Event 101 closes the screen when its physical id matches, ignoring case. Event 415 swaps
        // in a new device object, but the engine keeps the hub_id it was created with in
        // initEngine.
        switch (message.what) {
            case 101:
                String physicalId = (String) message.obj;
                if (deviceItem.physical_id.equalsIgnoreCase(physicalId)) {
                    finish();
                }
                break;
            case 415:
                deviceItem = (DeviceItem) message.obj;
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches the id 5 given to the settings item in onCreateOptionsMenu.
        if (item.getItemId() == 5) {
            Intent intent = new Intent(this, StandardActivity.class);
            // StandardActivity receives the fragment class and the current device, including any
            // device replaced by event 415.
            intent.putExtra("extra_fragment", SmartLockSettingFragment.class);
            intent.putExtra("device_item", deviceItem);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw Y is in screen coordinates, the same scale as minTopMargin, maxTop and currentTop.
        int screenY = (int) event.getRawY();
        // With no known status, dragging is disabled. Every event shows the mask, and lifting the
        // finger clicks the circle, which starts a new query.
        if (lockStatus == -1) {
            circleTop.requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                circleTop.performClick();
            }
            maskLayout.setVisibility(View.VISIBLE);
            return false;
        }
        circleTop.requestDisallowInterceptTouchEvent(false);
        // Masking with ACTION_MASK drops the pointer index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Touch start: record offset and switch to state 1
                setUiState(1);
                // The offset keeps the grab point fixed under the finger. Example: finger at 700
                // and margin 300 give an offset of 400, so moving the finger to 900 sets the
                // margin to 500.
                touchOffset = screenY - ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;
                break;
            case MotionEvent.ACTION_UP:
                // Touch end: toggle if at the bottom, else return to the top or finish the slide down
                if (currentTop == maxTop) {
                    handler.sendEmptyMessageDelayed(1, 200L);
                } else if (maxTop - currentTop > AppUtils.dpToPx(this, snapThresholdDp)) {
                    animateExpand();
                } else {
                    animateBackToTop();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch move: follow the finger with boundary clamping
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.topMargin = screenY - touchOffset;
                // totalTop is the unclamped centre position in screen terms, using the same
                // formula that currentTop uses.
                int totalTop = (halfCircleHeight + screenY) - touchOffset + statusBarHeight + actionBarHeight;
                // Stops the circle above its resting centre by pinning the margin back at
                // initialTopMargin.
                if (totalTop < minTopMargin) {
                    params.topMargin = (minTopMargin - halfCircleHeight) - actionBarHeight - statusBarHeight;
                }
                // Within 20 dp of the top, only vibration is released. In the middle band, state 2
                // applies. Within 20 dp of the bottom or beyond it, state 3 applies and the device
                // vibrates.
                if (totalTop < AppUtils.dpToPx(this, dragThresholdDp) + minTopMargin) {
                    VibratorHelper.getInstance(this);
                    VibratorHelper.release();
                } else if (totalTop < maxTop - AppUtils.dpToPx(this, dragThresholdDp)) {
                    setUiState(2);
                    VibratorHelper.getInstance(this);
                    VibratorHelper.release();
                } else {
                    setUiState(3);
                    VibratorHelper.getInstance(this);
                    VibratorHelper.vibrate();
                }
                // Clamping here makes currentTop exactly maxTop, which is the only case that
                // ACTION_UP treats as a completed slide.
                if (totalTop > maxTop) {
                    params.topMargin = (maxTop - halfCircleHeight) - actionBarHeight - statusBarHeight;
                }
                // currentTop is recomputed from the clamped margin, so it never goes past either
                // bound.
                currentTop = params.topMargin + halfCircleHeight + actionBarHeight + statusBarHeight;
                view.setLayoutParams(params);
                break;
        }
        // Returning true consumes the whole gesture, so the circle receives the move and up
        // events.
        rootLayout.invalidate();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Measured heights are valid only after layout, which is why this runs on gaining
            // focus. Example: bars 72 and 168, initial margin 200 and circle 300 give minTopMargin
            // 590. Screen 2000, bottom margin 100 and panel 200 give maxTop 1800.
            int circleHeight = circleTop.getMeasuredHeight();
            int bottomHeight = bottomLayout.getMeasuredHeight();
            minTopMargin = statusBarHeight + actionBarHeight + initialTopMargin + (circleHeight / 2);
            maxTop = (screenHeight - bottomMargin) - (bottomHeight / 2);
            halfCircleHeight = circleHeight / 2;
        }
    }

    /**
     * Start a repeating 5-second timer that periodically queries lock status.
     */
    public void startQueryTimer() {
        // The null check stops a second call from starting a parallel query loop.
        if (queryTimer == null) {
            queryTimer = new CountDownTimer(2147483647L, 5000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.logErrorTagged("jni", "------------------------------------------------------------------------------------------------------------------------------  查询");
                    queryLockStatus();
                }

                @Override
                public void onFinish() {
                }
            };
            queryTimer.start();
        }
    }

    /**
     * Send the lock/unlock toggle command based on current state.
     */
    public void sendToggleCommand() {
        // With no known status, nothing is toggled and busy is not set. A query is sent instead.
        if (lockStatus == -1) {
            queryLockStatus();
            return;
        }
        // Setting busy before the send means that query replies during the wait cannot redraw the
        // status layout through state 10.
        beginUnlockWait();
        operated = false;
        JSONObject command = new JSONObject();
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("passive_id", deviceItem.physical_id);
            requestData.put("user_id", LoginManager.getLoginInfo().userId());
            // Requests the opposite of the current status: status 0 sends lock_switch 1, and
            // status 1 sends lock_switch 0.
            if (lockStatus == 0) {
                requestData.put("lock_switch", 1);
                Logger.logErrorTagged("jni", "----------------------------------------------- 开锁");
            } else if (lockStatus == 1) {
                Logger.logErrorTagged("jni", "----------------------------------------------- 关锁");
                requestData.put("lock_switch", 0);
            }
            command.put("op_type", 8);
            command.put("request_data", requestData.toString());
            // The set call carries op_type 8, and its reply is handled in case 8 of
            // onEngineResult.
            engine.setCommonDevice(command.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the progress state and start the timeout countdown for a pending command.
     */
    public void beginUnlockWait() {
        // busy stays true for the full 12 seconds. onFinish always clears it and then redraws
        // state 10.
        busy = true;
        timeoutCounter = 0;
        setUiState(4);
        VibratorHelper.getInstance(this);
        VibratorHelper.release();
        // Cancelling the previous timer keeps a single countdown, so an older command cannot end
        // the new command's wait.
        if (unlockTimer != null) {
            unlockTimer.cancel();
            unlockTimer = null;
        }
        long durationMs = 12000;  // 12 second wait, ticking every 100 ms
        long tickMs = 100;
        unlockTimer = new CountDownTimer(durationMs, tickMs) {
            @Override
            public void onFinish() {
                // With no op_type 8 reply within 12 seconds, a failure toast appears and the
                // circle returns to its resting layout.
                if (!operated) {
                    showToast(getString(R.string.tip_operation_failed));
                    setUiState(0);
                    setUiState(5);
                }
                busy = false;
                setUiState(10);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each 100 ms tick advances timeoutCounter through handler message 0.
                handler.sendEmptyMessage(0);
            }
        };
        unlockTimer.start();
    }

    /**
     * Start a repeating task that refreshes the last alert info every 4 seconds.
     */
    public void startRefreshTask() {
        // The task object is reused. Calling this again without stopRefreshTask in between makes
        // Timer.schedule throw, because the task is already scheduled.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    loadLastAlarm();
                }
            };
        }
        // The first run comes after 2 s and then every 4 s, on the Timer's own background thread
        // rather than the main thread.
        refreshTimer.schedule(refreshTask, 2000, 4000);
    }

    /**
     * Stop and clean up the refresh timer/task.
     */
    public void stopRefreshTask() {
        // A cancelled Timer cannot be scheduled again. Both references are therefore nulled so a
        // later start creates new ones.
        try {
            if (refreshTask != null) {
                refreshTask.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Exception e) {
        }
        refreshTask = null;
        refreshTimer = null;
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Returns true unconditionally. onEventComming handles events 101 and 415 for this screen.
        return true;
    }
}
