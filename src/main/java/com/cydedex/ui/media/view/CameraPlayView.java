/*
 * Implements a camera playback overlay: a FrameLayout that inflates a video surface, a still
 * preview image, a snapshot thumbnail, PTZ arrow buttons, playback buttons and talk, record and
 * time labels, then drives them from player callbacks. bindPlayer must run first, because it
 * stores the PlaybackFragment, DevicePlayer and ActionListener that almost every later callback
 * reads without a null check. Status, orientation, message and error callbacks come in through the
 * CameraActionView methods. Delayed UI work (auto-hide, snapshot animation, timer text, stopping a
 * PTZ move) goes through one inner Handler keyed by message codes 1 to 7. Direction commands from
 * arrow touches and video drags are queued as delayed runnables in pendingTasks. An EventBus
 * subscription feeds the on-screen time string.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.event.EventMessage;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.PlayImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放控制界面
 */
public class CameraPlayView extends FrameLayout implements OnClickListener, CountdownTimer.TimerListener, CameraActionView {
    /**
     * Single-bit selector flags that can be ORed into the selector argument of the setItems*
     * methods; for example PLAY_BUTTON | SOUND_BUTTON is 0x0082 and touches both buttons. NONE is
     * also the ptzMode value for a device without direction control.
     */
    private static final int NONE                    = 0x0000; // 无控件
    private static final int PLAY_BUTTON             = 0x0080; // 播放按钮
    private static final int SOUND_BUTTON            = 0x0002; // 声音按钮
    private static final int FULL_SCREEN_BUTTON      = 0x0008; // 全屏切换按钮
    private static final int PLAY_IMAGE              = 0x1000; // 预览图
    private static final int DIRECTION_BUTTONS       = 0x2000; // 方向控制按钮
    private static final int TALK_TIP                = 0x200000; // 对讲提示

    /**
     * Invoked from onClick when the single-to-multi icon is tapped, and only if a listener was
     * given through setSingleScreen.
     */
    public static interface SingleToMultiListener {
        public void onSingleToMulti();
    }

    /**
     * Invoked by the gesture detector that setFlSelectedViewDoubleTapListener installs on the
     * selected frame, once per double tap.
     */
    public interface DoubleTapCallback {
        void onTap();
    }

    /**
     * Bits of ptzMode: setDirection sets NORMAL_DIRECTION alone for doorbell types (left and right
     * arrows only) and both bits for other PTZ devices, and the enable, visibility and
     * touch-listener code only touches arrows whose bit is set.
     */
    private static final int NORMAL_DIRECTION        = 0x00000001; // 左右方向控制
    private static final int WHEEL_DIRECTION         = 0x00000002; // 上下方向控制

    /**
     * Every delayed UI action passes through this handler so it runs on the thread that built the
     * view: 1 stops a drag-started PTZ move, 2 auto-toggles the landscape overlay, 3 and 4 run and
     * end the snapshot animation, 5 and 6 update the record and absolute time labels, 7 hides the
     * playback buttons.
     */
    private Handler           handler          = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Index 0 makes postDirectionCommand cancel every queued move before queuing
                    // its own command 10 ms later, so a drag's move ends shortly after the delay
                    // chosen in canMoveFrame.
                    postDirectionCommand(0, 10);
                    break;
                case 2:
                    toggleFullscreenVisibility();
                    Message message = new Message();
                    // The new overlay visibility travels in message.what, and arg1 = -1 marks the
                    // change as automatic so that onMessage(4096) does not schedule yet another
                    // auto-hide for it.
                    message.what = exitFullscreenIcon.getVisibility();
                    message.arg1 = -1;
                    playController.onMessage(4096, message);
                    break;
                case 3:
                    animateSnapToCorner();
                    break;
                case 4:
                    smallSnapImage.setVisibility(View.GONE);
                    break;
                case 5:
                    updateRecordTime(msg);
                    break;
                case 6:
                    showAbsoluteTime(msg);
                    break;
                case 7:
                    hideControls();
                    break;
            }
        }
    };
    /**
     * Direction runnables posted by postDirectionCommand that have not run yet. Each removes
     * itself when it runs, and a command with index 0 removes the rest from the handler and clears
     * the list.
     */
    private ArrayList<Runnable> pendingTasks     = new ArrayList<Runnable>();

    // 竖屏时定时隐藏方向控制
    final CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {
        // Scheduled through playFragment.addDelayedTimerCallback after hideDelay. The conditions
        // are checked again when it fires because the fragment, play type or orientation may have
        // changed since it was scheduled, and the arrows are hidden only while still in portrait.
        @Override
        public void onTimer(int timerId) {
            if (playFragment != null && playFragment.isActive() && playFragment.isPlayTypeZero()
                    && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setItemsVisibility(DIRECTION_BUTTONS, View.GONE);
            }
        }
    };

    // 播放控制
    private ActionListener playController;

    /**
     * Set in bindPlayer; setScreenState, isSpecialDevice, setBatteryInfo and several click paths
     * dereference it directly, so they must not run before binding.
     */
    private PlaybackFragment       playFragment;
    private DevicePlayer devicePlayer;
    private Context                context;
    /**
     * When true, the single-to-multi icon may appear in landscape, and single taps on the selected
     * frame toggle the controls.
     */
    private boolean                singleScreen    = false;
    private SingleToMultiListener    singleScreenListener;
    /**
     * Read from the camera_clickable XML attribute; only when true does the selected frame get
     * this view's click listener.
     */
    private boolean                selectedClickable;
    /**
     * Width-to-height ratio handed to the video surface, 16/9 (about 1.778) unless the view_ratio
     * attribute overrides it.
     */
    private float                  viewRatio       = 16f / 9f;
    private AbsPlayView.ScaleType  scaleType       = AbsPlayView.ScaleType.FIT_XY;
    private MediaItem    currentMedia;
    private int                    ptzMode;
    private boolean fullScreenMode    = false; // 全面全屏模式
    /**
     * Switched by the STATUS_START_CRUISE_PRIVATE_ON/OFF statuses. While false,
     * postDirectionCommand drops every command on builds where AppConfig.isSggBuild() is true.
     */
    boolean cruisePrivateOff = true;

    /*-------------------------------------------
     *              录像计时器
     *-------------------------------------------*/
    private int       recordBaseTime = -1;     // 录制计时器基值
    /**
     * Created when recording is seen active and cleared when it stops; updateRecordTime keeps its
     * seconds equal to recordTime minus recordBaseTime.
     */
    private ClockTime timeCounter;             // 录制计时器
    /**
     * Most recent value passed to setRecordTime, -1 until the first one arrives; updateRecordState
     * copies it into recordBaseTime when recording starts.
     */
    private int       recordTime     = -1;
    /**
     * Milliseconds before the landscape overlay or the portrait arrows hide themselves;
     * setActionListener uses hideDelay + 1000 (3.5 s) after the initial status.
     */
    private final int hideDelay      = 2500;

    // 最新接收到的时间，用于显示时间戳
    Date lastDate;

    // 图标/文字控件
    private YuvPlayView          yuvPlayView;
    private PlayImgView        playImageView;
    private ImageView                  exitFullscreenIcon;
    private ImageView                  singleToMultiIcon;
    private TextView                   recordTimeText;
    private final TextView             absoluteTimeText;
    private BatteryStatusImageView     batteryView;
    private View                       directionContainer;
    private View                       leftDirection;
    private View                       topDirection;
    private View                       rightDirection;
    private View                       bottomDirection;
    private SimpleDraweeView           smallSnapImage;
    private TextView                   tvTalkTip;
    private ImageView                  ivCallingHangUp;
    private View                       selectedView;
    private RelativeLayout             firstFullLayout;

    private ImageView                  play_btn;
    private ImageView                  sound_btn;
    private ImageView                  full_screen_btn;
    private TextView                   time_indicator;
    private ImageView                  play_pre;
    private ImageView                  play_next;

    public CameraPlayView(Context context) {
        this(context, null);
    }

    public CameraPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attributes are read before inflation so the ratio and scale type can be applied to
     * the video surface at the end, once it has been found.
     */
    public CameraPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPlayView);
        viewRatio = a.getFloat(R.styleable.CameraPlayView_view_ratio, viewRatio);
        // The scale type is stored as an enum ordinal, so the attribute's integer values must
        // follow AbsPlayView.ScaleType's order; a value outside that range makes values()[index]
        // throw.
        int scaleTypeIndex = a.getInt(R.styleable.CameraPlayView_scale_type, scaleType.ordinal());
        selectedClickable = a.getBoolean(R.styleable.CameraPlayView_camera_clickable, false);
        scaleType = AbsPlayView.ScaleType.values()[scaleTypeIndex];
        a.recycle();

        this.context = context;
        // The layout is attached to this view, which is why the findViewById calls below can
        // resolve every child.
        inflate(context, R.layout.media_view_camera_play, this);
        yuvPlayView = (YuvPlayView) findViewById(R.id.yuv_play_view);
        playImageView = (PlayImgView) findViewById(R.id.yuv_play_image);
        exitFullscreenIcon = (ImageView) findViewById(R.id.iv_exit_fullscreen);
        singleToMultiIcon = (ImageView) findViewById(R.id.iv_single_to_multi);
        recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        absoluteTimeText = (TextView) findViewById(R.id.tv_absolute_time);
        batteryView = (BatteryStatusImageView) findViewById(R.id.iv_battery_level);
        directionContainer = findViewById(R.id.fl_direction_container);
        leftDirection = findViewById(R.id.iv_direction_left);
        topDirection = findViewById(R.id.iv_direction_top);
        rightDirection = findViewById(R.id.iv_direction_right);
        bottomDirection = findViewById(R.id.iv_direction_bottom);
        smallSnapImage = (SimpleDraweeView) findViewById(R.id.iv_small_snap_image);
        tvTalkTip = (TextView) findViewById(R.id.tv_talk_tip);
        ivCallingHangUp = (ImageView) findViewById(R.id.iv_calling_hang_up);
        selectedView = findViewById(R.id.fl_selected);
        firstFullLayout = findViewById(R.id.frist_full);


        play_btn = findViewById(R.id.iv_play);
        sound_btn = findViewById(R.id.iv_audio);
        full_screen_btn = findViewById(R.id.iv_enter_fullscreen);
        time_indicator = findViewById(R.id.tv_time_indicator);
        play_pre = findViewById(R.id.iv_play_pre);
        play_next = findViewById(R.id.iv_play_next);

        // This view is the one click listener for all child controls, and onClick tells them apart
        // by id.
        yuvPlayView.setOnClickListener(this);
        playImageView.setOnClickListener(this);
        exitFullscreenIcon.setOnClickListener(this);
        singleToMultiIcon.setOnClickListener(this);
        smallSnapImage.setOnClickListener(this);
        ivCallingHangUp.setOnClickListener(this);
        firstFullLayout.setOnClickListener(this);

        play_next.setOnClickListener(this);
        play_pre.setOnClickListener(this);
        play_btn.setOnClickListener(this);
        sound_btn.setOnClickListener(this);
        full_screen_btn.setOnClickListener(this);
        if (selectedClickable) {
            selectedView.setOnClickListener(this);
        }

        yuvPlayView.setViewRatio(viewRatio);
        yuvPlayView.setScaleType(scaleType);
        // Registered last, so handleEventBus can only run once time_indicator has been found.
        EventBus.getDefault().register(this);
    }

    /**
     * Maps an arrow button id to the Direction that the video surface uses for auto-scrolling a
     * zoomed picture; any other id gives Direction.NULL.
     */
    private AbsPlayView.Direction toDirection(int viewId) {
        AbsPlayView.Direction direction = AbsPlayView.Direction.NULL;
        switch (viewId) {
            case R.id.iv_direction_bottom:
                direction = AbsPlayView.Direction.DOWN;
                break;
            case R.id.iv_direction_left:
                direction = AbsPlayView.Direction.LEFT;
                break;
            case R.id.iv_direction_right:
                direction = AbsPlayView.Direction.RIGHT;
                break;
            case R.id.iv_direction_top:
                direction = AbsPlayView.Direction.UP;
                break;
            default:
                break;
        }
        return direction;
    }

    /**
     * Maps an arrow id to the PTZ command index: left 1, right 2, up 3, down 4, the same indices
     * canMoveFrame sends for drags. Unknown ids give 0, the index postDirectionCommand treats as a
     * cue to cancel queued moves.
     */
    private int directionToIndex(int viewId) {
        int index = 0;
        switch (viewId) {
            case R.id.iv_direction_bottom:
                index = 4;
                break;
            case R.id.iv_direction_left:
                index = 1;
                break;
            case R.id.iv_direction_right:
                index = 2;
                break;
            case R.id.iv_direction_top:
                index = 3;
                break;
        }
        return index;
    }


    /**
     * Hides the three playback buttons but leaves time_indicator alone, unlike showControls, which
     * also shows it.
     */
    private void hideControls() {
        play_btn.setVisibility(View.GONE);
        sound_btn.setVisibility(View.GONE);
        full_screen_btn.setVisibility(View.GONE);
    }

    /**
     * Types 7 and 14 count as doorbells; setDirection gives them left and right arrows only.
     */
    public static boolean isDoorbellType(final DeviceItem item) {
        int type = item.type();
        return type == 7 || type == 14;
    }

    private boolean hasDirectionControls() {
        return ptzMode != 0;
    }

    /**
     * 支持全向和左右摄像机
     */
    public static boolean isSupportPtz(final DeviceItem item) {
        // The permission check comes before the type switch, so a device the user neither owns nor
        // has "rotation" permission for never supports PTZ. Types 7, 2 and 14 always do, type 1
        // never does, and any other type depends on extended flag 9 (false by default).
        if (!item.isOwned() && !item.hasPermission("rotation")) {
            return false;
        }
        int type = item.type();
        switch (type) {
            case 7:
                return true;
            case 2:
            case 14:
                return true;
            case 1:
                return false;
            default:
                return item.isExtendValid(9, false);
        }
    }


    /**
     * arg1 holds seconds; it is widened to long before the multiply by 1000, because a current
     * epoch value such as 1,700,000,000 times 1000 would overflow an int.
     */
    private void showAbsoluteTime(Message message) {
        if (absoluteTimeText.getVisibility() != View.VISIBLE) {
            absoluteTimeText.setVisibility(View.VISIBLE);
        }
        absoluteTimeText.setText(TimeUtils.formatGmtValue("yyyy-MM-dd HH:mm:ss", (long) message.arg1 * 1000));
    }

    /**
     * Adds the difference between the target and the counter rather than setting it: base 100,
     * arg1 105 and counter at 3 gives addSeconds(2), so the label shows 5 seconds. It runs only
     * after updateRecordState has made the label visible and set both the counter and the base.
     */
    private void updateRecordTime(Message message) {
        if (recordTimeText.getVisibility() == View.VISIBLE && timeCounter != null && recordBaseTime != -1) {
            timeCounter.addSeconds(message.arg1 - recordBaseTime - timeCounter.getSeconds());
            recordTimeText.setText(timeCounter.toString());
        }
    }

    /**
     * Second step of the snapshot effect: over one second it shrinks the thumbnail back to its own
     * size and place, then hides it 1.5 s later through message 4. Earlier pending 4s are removed
     * so an older hide cannot cut the new thumbnail short.
     */
    private void animateSnapHide() {
        ViewPropertyAnimator.animate(smallSnapImage).setDuration(1000).scaleX(1.0F).scaleY(1.0F).translationX(0.0F).translationY(0.0F).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                CameraPlayView.this.handler.removeMessages(4);
                CameraPlayView.this.handler.sendEmptyMessageDelayed(4, 1500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Works out the overlay visibility it wants and passes that decision to playController as
     * event 4096 in message.what; no view changes here. It does nothing during a call (call state
     * not 0) or before a fragment is bound.
     */
    private void toggleControls() {
        if (CallingController.getInstance().getCallState() != 0) {
            return;
        }
        if (null == playFragment) {
            return;
        }
        Message message = new Message();
        if (playFragment.isNineToSixteenDevice()) {
            FragmentActivity fragmentActivity = playFragment.getActivity();
            if (null != fragmentActivity && fragmentActivity instanceof DeviceActivity) {
                DeviceActivity activity = (DeviceActivity) fragmentActivity;
                // For 9:16 devices, the overlay follows the activity's action bar: GONE while the
                // bar is shown, VISIBLE otherwise or when the host is not a DeviceActivity.
                message.what = activity.isActionBarShown() ? View.GONE : View.VISIBLE;
            } else {
                message.what = View.VISIBLE;
            }
        } else if (AppUtils.isPortrait()) {
            // In portrait with play type zero, the request flips the arrows' container; without
            // direction controls it always asks for VISIBLE.
            if (playFragment.isPlayTypeZero()) {
                message.what = !hasDirectionControls() ? View.VISIBLE : (directionContainer.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            } else {
                message.what = View.VISIBLE;
            }
        } else {
            // In landscape, the exit-fullscreen icon is the reference: visible means the overlay
            // is up, so the request hides it, and the other way round.
            message.what = (exitFullscreenIcon.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        playController.onMessage(4096, message);
    }

    private void showControls() {
        play_btn.setVisibility(View.VISIBLE);
        sound_btn.setVisibility(View.VISIBLE);
        full_screen_btn.setVisibility(View.VISIBLE);
        time_indicator.setVisibility(View.VISIBLE);
    }

    /**
     * First step of the snapshot effect: with duration 0 the thumbnail jumps to cover the
     * preview's centre, then animateSnapHide flies it back. With the preview at x 0 and 1080 wide
     * and the thumbnail at x 40 and 270 wide, scale is 4 and dx = 0 - 40 + 810/2 = 365, which
     * lines up both centres.
     */
    private void animateSnapToCorner() {
        // Any running animation is cancelled first so its end listener cannot start a second
        // shrink.
        ViewPropertyAnimator.animate(smallSnapImage).cancel();
        float scale = (float) playImageView.getWidth() / smallSnapImage.getWidth();
        int[] srcLocation = new int[2];
        playImageView.getLocationOnScreen(srcLocation);
        int[] desLocation = new int[2];
        smallSnapImage.getLocationOnScreen(desLocation);
        final int dx = srcLocation[0] - desLocation[0] + (playImageView.getWidth() - smallSnapImage.getWidth()) / 2;
        final int dy = srcLocation[1] - desLocation[1] + (playImageView.getHeight() - smallSnapImage.getHeight()) / 2;

        ViewPropertyAnimator.animate(smallSnapImage).setDuration(0).scaleX(scale).scaleY(scale).translationX(dx).translationY(dy).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateSnapHide();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Called from handler message 2 to flip the landscape overlay. The single-to-multi icon shows
     * only when the overlay is being shown in single-screen mode, and the arrows always take the
     * opposite state to the overlay.
     */
    private void toggleFullscreenVisibility() {
        final boolean isHiding = exitFullscreenIcon.getVisibility() == View.VISIBLE;
        exitFullscreenIcon.setVisibility(isHiding ? View.GONE : View.VISIBLE);
        singleToMultiIcon.setVisibility(!singleScreen || isHiding ? View.GONE : View.VISIBLE);
        if (playFragment.isPlayTypeZero() && hasDirectionControls()) {
            setItemsVisibility(DIRECTION_BUTTONS, isHiding ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For an SbellPlayer the state of its secondary player is read instead. Record state 3 keeps
     * the timer running, and the base is taken from recordTime only the first time, so later calls
     * do not restart the count. Any other state resets the label and counter so the next recording
     * starts from zero; a null player leaves everything as it is.
     */
    private void updateRecordState() {
        VideoPlayer player = devicePlayer;
        if (player instanceof SbellPlayer) {
            player = ((SbellPlayer) player).getSecondaryPlayer();
        }
        if (player != null) {
            if (player.getRecordState() == 3) {
                if (timeCounter == null) {
                    timeCounter = new ClockTime();
                }
                if (recordBaseTime == -1) {
                    recordBaseTime = recordTime;
                }
                recordTimeText.setVisibility(View.VISIBLE);
            } else {
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(View.GONE);
                timeCounter = null;
                recordBaseTime = -1;
            }
        }
    }

    /**
     * Portrait gives the down arrow a bottom margin from dimension x48; landscape sets it to zero.
     */
    private void setBottomDirectionMargin(boolean isPortrait) {
        if (bottomDirection != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomDirection.getLayoutParams();
            params.bottomMargin = isPortrait ? getResources().getDimensionPixelSize(R.dimen.x48) : 0;
            bottomDirection.setLayoutParams(params);
        }
    }

    /**
     * 设置缩略图的位置
     */
    private void setIvSmallSnapGravity(boolean isPortrait) {
        // Portrait puts the thumbnail top-left, further down (x60 rather than x8) for 9:16
        // devices; landscape puts it top-right, clear of the right edge by x96.
        FrameLayout.LayoutParams params = (LayoutParams) smallSnapImage.getLayoutParams();
        if (isPortrait) {
            if (playFragment != null && playFragment.isNineToSixteenDevice()) {
                params.gravity = Gravity.TOP;
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                params.bottomMargin = 0;
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.x60);
                params.rightMargin = 0;
            } else {
                params.gravity = Gravity.TOP;
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                params.bottomMargin = 0;
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                params.rightMargin = 0;
            }
        } else {
            params.gravity = Gravity.RIGHT;
            params.leftMargin = 0;
            params.bottomMargin = 0;
            params.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
            params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
        }
        smallSnapImage.setLayoutParams(params);
    }

    /**
     * Applies portrait or landscape layout, called from applyOrientation. It reads playFragment
     * without a null check, so it needs bindPlayer to have run first.
     */
    private void setScreenState(boolean isPortrait) {
        Log.d("andy", "--------setScreenState-------------isPort:" + isPortrait);
        // The picture uses its default scaling in landscape, or in any orientation for devices
        // that support full-screen play.
        yuvPlayView.doseNeedDefaultScaled(playFragment.getCurrentDevice().isSupportFullScreenPlay() || !isPortrait);
        exitFullscreenIcon.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        // time_indicator is shown or hidden here only for play types four, two and one; for other
        // types it keeps whatever state it has.
        if (playFragment.isPlayTypeFour() || playFragment.isPlayTypeTwo() || playFragment.isPlayTypeOne()) {
            time_indicator.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        }
        singleToMultiIcon.setVisibility(!singleScreen || isPortrait ? View.GONE : View.VISIBLE);
        yuvPlayView.setFullscreen(!isPortrait);
        // Portrait gets the arrows hidden after hideDelay by timerListener; landscape hides them
        // at once.
        if (playFragment.isPlayTypeZero() && hasDirectionControls()) {
            if (isPortrait) {
                playFragment.addDelayedTimerCallback(timerListener, hideDelay);
            } else {
                setItemsVisibility(DIRECTION_BUTTONS, View.GONE);
            }
        }
        // Any pending auto-hide is cancelled first, so in landscape the 2.5 s countdown to message
        // 2 restarts from this moment.
        handler.removeMessages(2);
        if (!isPortrait) {
            handler.sendEmptyMessageDelayed(2, hideDelay);
        }
        setBottomDirectionMargin(isPortrait);
        setIvSmallSnapGravity(isPortrait);
        // In portrait the talk tip sits above half the navigation bar height plus a
        // layout-dependent margin, chosen in order: 9:16 device, 180-degree camera, single screen,
        // then the default. In landscape it sits at half the screen height and is hidden.
        LayoutParams tvTalkTipParams = (LayoutParams) tvTalkTip.getLayoutParams();
        if (isPortrait) {
            final boolean is180Cam = playFragment.getCurrentDevice().is180IpcCam();
            int bottomNaviHeight = 0;
            if (AppUtils.hasNavigationBar()) {
                bottomNaviHeight = AppUtils.getNavigationBarHeight() / 2;
            }
            if (playFragment.isNineToSixteenDevice()) {
                int resTalkBottomMargin = AppUtils.getResources().getDimensionPixelOffset(R.dimen.x72);
                tvTalkTipParams.bottomMargin = bottomNaviHeight + resTalkBottomMargin;
            } else if (is180Cam) {
                int resTalkBottomMargin = AppUtils.getResources().getDimensionPixelOffset(R.dimen.angle_radius_margin);
                tvTalkTipParams.bottomMargin = bottomNaviHeight + resTalkBottomMargin;
            } else if (singleScreen) {
                int resTalkBottomMargin = AppUtils.getResources().getDimensionPixelOffset(R.dimen.x32);
                tvTalkTipParams.bottomMargin = bottomNaviHeight + resTalkBottomMargin;
            } else {
                int resTalkBottomMargin = AppUtils.getResources().getDimensionPixelOffset(R.dimen.x8);
                tvTalkTipParams.bottomMargin = bottomNaviHeight + resTalkBottomMargin;
            }
            // 通话中特殊处理
            if (CallingController.getInstance().getCallState() == 1) {
                // INVISIBLE during call state 1 keeps the tip's space in the layout; type 36
                // devices remove it with GONE; otherwise it is shown only when live play is
                // supported.
                tvTalkTip.setVisibility(View.INVISIBLE);
            } else if (isSpecialDevice()) {
                tvTalkTip.setVisibility(View.GONE);
            } else {
                tvTalkTip.setVisibility(playFragment.isLiveSupported() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            tvTalkTipParams.bottomMargin = DisplayUtils.getScreenHeight(getContext()) / 2;
            tvTalkTip.setVisibility(View.INVISIBLE);
        }
        tvTalkTip.setLayoutParams(tvTalkTipParams);
    }

    public void hideAbsoluteTime() {
        if (absoluteTimeText != null) {
            absoluteTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a PlayStatus into button enable, visibility and icon state. Several branches call
     * devicePlayer directly, so a player must be bound.
     */
    @Override
    public void setActionListener(PlayStatus status) {
        switch (status) {
            case STATUS_INITIAL:
                // At start the arrows are shown but disabled until STATUS_DO_PLAYING, and the
                // portrait timer hides them after 3.5 s.
                setItemsEnable(DIRECTION_BUTTONS, false);
                if (hasDirectionControls()) {
                    setItemsVisibility(DIRECTION_BUTTONS, View.VISIBLE);
                    if (playFragment != null) {
                        playFragment.addDelayedTimerCallback(timerListener, hideDelay + 1000);
                    }
                }
                break;
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
                // Every failure-type status disables the arrows and stops an active recording
                // (state 3), so no recording is left running on a dead stream.
                setItemsEnable(DIRECTION_BUTTONS, false);
                if (devicePlayer.getRecordState() == 3) {
                    devicePlayer.stopRecord();
                }
                break;
            case STATUS_START_PLAY:
                setItemsEnable(PLAY_BUTTON | SOUND_BUTTON, false);
                break;
            case STATUS_DO_PLAYING:
                setItemsEnable(PLAY_BUTTON | SOUND_BUTTON, true);
                setItemsVisibility(PLAY_IMAGE, View.GONE);
                setItemsEnable(DIRECTION_BUTTONS, true);
                updateRecordState();
                // In the cloud and playback modes, the play button gets the pause icon, and in
                // portrait the buttons are shown and message 7 hides them after 3 s.
                if (devicePlayer.isAppCloudMode() || devicePlayer.isCloudMode() || devicePlayer.isPlaybackMode()) {
                    setItemsEnable(PLAY_BUTTON | SOUND_BUTTON, true);
                    setItemsImageRes(PLAY_BUTTON, R.drawable.icon_play_pause);
                    if (AppUtils.isPortrait()) {
                        showControls();
                        handler.sendEmptyMessageDelayed(7, 3000);
                    }
                }
                break;
            case STATUS_PAUSE_PLAYING:
                // While paused the sound button is disabled and the play button keeps working,
                // showing the play icon so it can resume.
                setItemsEnable(SOUND_BUTTON, false);
                setItemsEnable(PLAY_BUTTON, true);
                setItemsImageRes(PLAY_BUTTON, R.drawable.icon_play_play);
                break;
            case STATUS_RESUME_PLAYING:
                setItemsEnable(SOUND_BUTTON, true);
                setItemsImageRes(PLAY_BUTTON, R.drawable.icon_play_pause);
                Log.d("andy", "-----STATUS_RESUME_PLAYING------");
                break;
            case STATUS_STOP_PLAYING:
                setItemsEnable(DIRECTION_BUTTONS, false);
                updateRecordState();
                break;
            case STATUS_START_CRUISE_PRIVATE_ON:
                cruisePrivateOff = false;
                break;
            case STATUS_START_CRUISE_PRIVATE_OFF:
                cruisePrivateOff = true;
                break;
        }
    }

    @Override
    public void onViewReset() {
        if (yuvPlayView != null) {
            yuvPlayView.releaseSensor();
        }
    }

    /**
     * Must be called before the other callbacks: it stores the fragment, player and controller,
     * then sets up arrows, drag handling, aspect ratio and preview images for the fragment's
     * current device. The previous and next buttons are only ever made visible here, when if_cvr
     * is 2 and the player is in app-cloud mode.
     */
    @Override
    public void bindPlayer(PlaybackFragment fragment, DevicePlayer p, ActionListener c) {
        playFragment = fragment;
        devicePlayer = p;
        playController = c;
        DeviceItem device = fragment.getCurrentDevice();
        if (device.if_cvr == 2 && devicePlayer.isAppCloudMode()) {
            play_pre.setVisibility(View.VISIBLE);
            play_next.setVisibility(View.VISIBLE);
        }
        setDirection(device);
        if (null != yuvPlayView && (isDoorbellType(device) || isSupportPtz(device))) {
            yuvPlayView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener() {

                // A drag on the video of a doorbell or PTZ device becomes a move command: vertical
                // drags send 3 or 4 and horizontal ones 1 or 2, each queued 6 ms out. A message 1
                // follows 266 ms (vertical) or 800 ms (horizontal) later to stop the move. Users
                // without ownership or "rotation" permission get a toast instead.
                @Override
                public void canMoveFrame(float distanceX, float distanceY, boolean isVertical) {
                    if (device.is_owner == 1 || device.hasPermission("rotation")) {
                        if (isVertical) {
                            postDirectionCommand(distanceY > 0 ? 3 : 4, 6);
                            handler.sendEmptyMessageDelayed(1, 266);
                        } else {
                            postDirectionCommand(distanceX > 0 ? 1 : 2, 6);
                            handler.sendEmptyMessageDelayed(1, 800);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.permission_not_granted);
                    }
                }
            });
        }

        // The first-use hint for manual full-screen shows while the "key_first_full_show"
        // preference is true; tapping it in onClick stores false, so it does not appear again.
        if (device.isSupportFullScreenPlay()) { // 如果设置支持手动全屏设置第一次进入显示
            boolean isDontShow = CommonPrefs.getBoolean("key_first_full_show", true);
            if (isDontShow) {
                firstFullLayout.setVisibility(View.VISIBLE);
            }
        }

        // Devices without full-screen play get a fixed preview ratio: 0.5625 (9/16) with FIT_XY
        // and pinch scaling off for 9:16 devices, or 1.7777778 (16/9) with FIT_START for the rest.
        if (!device.isSupportFullScreenPlay()) {
            // 9:16 设备按竖屏比例显示
            if (playFragment != null && playFragment.isNineToSixteenDevice()) {
                playImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                playImageView.getHierarchy().setPlaceholderImage(R.drawable.default_device, ScalingUtils.ScaleType.FIT_XY);
                playImageView.setAspectRatio(0.5625F);
                yuvPlayView.setScaleEnabled(false);
            } else {
                playImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                playImageView.getHierarchy().setPlaceholderImage(R.drawable.default_device, ScalingUtils.ScaleType.FIT_START);
                playImageView.setAspectRatio(1.7777778F);
                playImageView.setYuvScaleType(AbsPlayView.ScaleType.FIT_X);
            }
        }
        // Cached snapshots load into the preview and thumbnail only when the device is online, and
        // the thumbnail starts in its portrait position.
        if (null != playFragment) {
            yuvPlayView.doseNeedDefaultScaled(playFragment.getCurrentDevice().isSupportFullScreenPlay());
            if (playFragment.getCurrentDevice().isDeviceon()) { //设备在线
                ImageCache.getInstance().displayImage(playImageView, playFragment.device, playFragment.channelIndex);
                ImageCache.getInstance().displayImage(smallSnapImage, playFragment.device, playFragment.channelIndex);
            }
            setIvSmallSnapGravity(true);
        }
    }

    /**
     * Type 36 devices are the ones whose talk tip is kept hidden throughout this view. It needs a
     * bound fragment and returns false if the current device is null.
     */
    public boolean isSpecialDevice() {
        DeviceItem item = playFragment.getCurrentDevice();
        if (item == null) return false;
        return playFragment.getCurrentDevice().type() == 36;
    }

    /**
     * Error events 1 to 3 only refresh the recording UI, in case recording stopped; the message
     * text is not used.
     */
    @Override
    public void onErrorMessage(int event, String message) {
        switch (event) {
            case 1:
            case 2:
            case 3:
                updateRecordState();
                break;
        }
    }

    public SimpleDraweeView getPlayImageView() {
        return playImageView;
    }

    public AbsPlayView getPlayView() {
        return yuvPlayView;
    }

    @Override
    public void applyOrientation(Configuration config) {
        boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        setScreenState(isPortrait);
    }

    /**
     * Event 405 carries a time string like "3/7 2:15:09PM", matched against the default locale's
     * AM/PM markers. A new minute or a jump of more than 5 s within the minute is accepted. A
     * smaller backward step is dropped without updating the label: with last 2:15:09, 2:15:07 is
     * dropped but 2:15:01 is accepted. If parsing fails, the string is shown unfiltered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage msg) {
        if (msg != null && msg.what == 405) {
            String dateStr = (String) msg.obj;
            try {
                SimpleDateFormat sdfAmPm = new SimpleDateFormat("M/d h:mm:ssa");
                Date date = sdfAmPm.parse(dateStr);
                if (lastDate == null) {
                    lastDate = date;
                    // The first timestamp's seconds are zeroed so that no later reading in the
                    // same minute looks like a backward step from it.
                    lastDate.setSeconds(0);
                }
                if (lastDate.getMinutes() != date.getMinutes()) lastDate = date;
                if (lastDate.getMinutes() == date.getMinutes() && Math.abs(date.getSeconds() - lastDate.getSeconds()) > 5) {
                    lastDate = date;
                }
                if (lastDate.getMinutes() == date.getMinutes() && lastDate.getSeconds() > date.getSeconds()) {
                    return;
                }
                lastDate = date;
            } catch (Exception e) {
            }

            time_indicator.setText(dateStr);
        }
    }

    /**
     * Event 4096 applies an overlay visibility held in message.what. Events 512 and 1024 show a
     * new snapshot thumbnail taken from a MediaItem in message.obj. Event 0x200000 is forwarded to
     * updateTalkTip.
     */
    @Override
    public void onMessage(int event, Message message) {
        switch (event) {
            case 4096: {
                handler.removeMessages(2);
                // In portrait the fullscreen icons are always hidden; in the cloud and playback
                // modes the playback buttons are shown and message 7 is restarted to hide them 3 s
                // later.
                if (AppUtils.isPortrait()) {
                    exitFullscreenIcon.setVisibility(View.GONE);
                    singleToMultiIcon.setVisibility(View.GONE);
                    if (devicePlayer.isAppCloudMode() || devicePlayer.isCloudMode() || devicePlayer.isPlaybackMode()) {
                        handler.removeMessages(7);
                        showControls();
                        handler.sendEmptyMessageDelayed(7, 3000);
                    }

                } else {
                    // In landscape the arrows take the opposite state to the overlay. An auto-hide
                    // is scheduled only when the overlay is being shown by a user action, not by
                    // handler message 2 (arg1 -1).
                    setItemsVisibility(DIRECTION_BUTTONS, message.what == View.GONE ? View.VISIBLE : View.GONE);
                    exitFullscreenIcon.setVisibility(message.what);
                    singleToMultiIcon.setVisibility(singleScreen ? message.what : View.GONE);
                    hideControls();
                    time_indicator.setVisibility(View.GONE);
                    if (message.what == View.VISIBLE && message.arg1 != -1) {
                        handler.sendEmptyMessageDelayed(2, hideDelay);
                    }
                }
                // For play type zero this runs after the orientation branch, so the arrows end
                // opposite to the overlay in portrait too, and on 9:16 devices the talk tip
                // follows the overlay.
                if (playFragment != null && playFragment.isPlayTypeZero()) {
                    setItemsVisibility(DIRECTION_BUTTONS, message.what == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (playFragment.isNineToSixteenDevice()) {
                        setItemsVisibility(TALK_TIP, message.what);
                    }
                }
            }
            break;
            case 512:
            case 1024:
                smallSnapImage.setVisibility(View.VISIBLE);
                currentMedia = (MediaItem) message.obj;
                String url = UrlUtils.toFileUrl(currentMedia.mPicture);
                ImageLoader.setViewImage(url, smallSnapImage);
                // Any queued message 3 is removed first so each new snapshot starts the animation
                // once.
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
                break;
            case 0x200000:
                updateTalkTip(message);
                break;
        }
    }

    /**
     * Queues a PTZ command to run on the handler after timeout ms. Builds where
     * AppConfig.isSggBuild() is true drop commands while cruise private is on or in playback mode.
     * Index 0 first cancels every move still queued, so a release or drag end overrides moves not
     * yet sent.
     */
    protected void postDirectionCommand(final int index, int timeout) {
        if (AppConfig.isSggBuild() && !cruisePrivateOff) {
            return;
        }
        if (AppConfig.isSggBuild() && null != devicePlayer && devicePlayer.isPlaybackMode()) {
            return;
        }
        if (index == 0 && pendingTasks.size() > 0) {
            for (Runnable task : pendingTasks) {
                handler.removeCallbacks(task);
            }
            pendingTasks.clear();
        }
        Runnable directionToCamera = new Runnable() {
            @Override
            public void run() {
                // The runnable removes itself from pendingTasks before calling configurePtz; any
                // exception from the player is printed and swallowed.
                try {
                    pendingTasks.remove(this);
                    devicePlayer.configurePtz(index, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        pendingTasks.add(directionToCamera);
        handler.postDelayed(directionToCamera, timeout);
    }

    /**
     * One instance is created on each setDirection call and shared by all arrows present; its
     * CountdownTimer belongs to that instance and is cleared on release.
     */
    private class PtzTouchListener implements OnTouchListener {
        private CountdownTimer timer = new CountdownTimer();

        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            try {
                switch (motionEvent.getAction()) {
                    // New-platform devices: a zoomed picture that can still scroll that way
                    // auto-scrolls; otherwise a user without permission gets a toast. The move
                    // command is posted in each of these cases.
                    case MotionEvent.ACTION_DOWN:
                        DeviceItem item = playFragment.getCurrentDevice();
                        if (item != null && item.isNewPlatformDevice()) {
                            if (yuvPlayView.checkNeedMove(toDirection(view.getId()))) {
                                yuvPlayView.sendAutoScrollMsg(toDirection(view.getId()));
                            } else if (!item.isOwned() && !item.hasPermission("rotation")) {
                                AppUtils.showShortToastRes(R.string.permission_not_granted);
                            }
                            postDirectionCommand(directionToIndex(view.getId()), 6);
                            view.setPressed(true);
                        } else {
                            // Older devices: if the picture can scroll, only the auto-scroll
                            // happens. Permitted users of doorbell types 7 or 14 get one command;
                            // other types schedule the command through the listener's
                            // CountdownTimer, which clearTimers cancels on release.
                            if (yuvPlayView.checkNeedMove(toDirection(view.getId()))) {
                                yuvPlayView.sendAutoScrollMsg(toDirection(view.getId()));
                            } else if (item.isOwned() || item.hasPermission("rotation")) {
                                DeviceItem deviceItem = playFragment.getCurrentDevice();
                                if (deviceItem != null && (deviceItem.type() == 7 || deviceItem.type() == 14)) {
                                    postDirectionCommand(directionToIndex(view.getId()), 6);
                                } else {
                                    timer.scheduleTimer(new CountdownTimer.TimerListener() {
                                        @Override
                                        public void onTimer(int timerId) {
                                            postDirectionCommand(directionToIndex(view.getId()), 6);
                                        }

                                    }, 6, 300);
                                }
                            } else {
                                AppUtils.showShortToastRes(R.string.permission_not_granted);
                            }
                            view.setPressed(true);
                        }
                        break;
                    // New-platform devices ignore moves after the press. Others auto-scroll when
                    // possible, or else queue one more direction command for each move event.
                    case MotionEvent.ACTION_MOVE:
                        DeviceItem deviceItem = playFragment.getCurrentDevice();
                        if (deviceItem != null && deviceItem.isNewPlatformDevice()) {
                            break;
                        }
                        if (yuvPlayView.checkNeedMove(toDirection(view.getId()))) {
                            yuvPlayView.sendAutoScrollMsg(toDirection(view.getId()));
                            break;
                        }
                        postDirectionCommand(directionToIndex(view.getId()), 6);
                        break;
                    // Release or cancel stops auto-scroll and queues a stop (index 0) 12 ms out,
                    // which also drops moves still queued. It then clears the timer and unpresses
                    // the arrow.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        yuvPlayView.cancelAutoScroll();
                        postDirectionCommand(0, 12);
                        timer.clearTimers();
                        view.setPressed(false);
                        break;
                }
            } catch (Exception e) {
            }
            // Always consuming the event keeps later moves and the release coming to this arrow,
            // so the stop command is sent.
            return true;
        }
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public void onCodeResult(int i, int i1) {

    }

    @Override
    public void onDeviceChanged(DeviceItem item) {

    }

    /**
     * On a channel switch the zoom is reset and the preview is cleared and shown again. If the
     * device is online, the new channel's cached image is loaded; the arrows and battery badge are
     * then recomputed for the channel.
     */
    @Override
    public void onSignalChanged(int channelId) {
        yuvPlayView.resetScale();
        if (playFragment != null) {
            playImageView.setImageBitmap(null);
            setItemsVisibility(PLAY_IMAGE, View.VISIBLE);
            if (playFragment.getCurrentDevice().isDeviceon()) { //设备在线
                ImageCache.getInstance().displayInView(playImageView, playFragment.device, channelId);
            }
            setDirection(playFragment.getCurrentDevice());
        }
        setBatteryInfo(channelId);
    }

    public void registerEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Dispatches taps by view id. iv_play sends item 128, the same value as PLAY_BUTTON; the audio
     * button calls playFragment.togglePlay. The play, previous, next, audio and enter-fullscreen
     * paths need a bound controller and fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frist_full:
                CommonPrefs.putBoolean("key_first_full_show", false);
                firstFullLayout.setVisibility(View.GONE);
                break;
            case R.id.iv_play:
                playController.onItemSelected(128);
                break;
            case R.id.iv_play_pre:
                playController.onItemSelected(16777218);
                break;
            case R.id.iv_play_next:
                playController.onItemSelected(16777220);
                break;
            case R.id.iv_audio:
                playFragment.togglePlay();
                break;
            case R.id.iv_enter_fullscreen:
                playFragment.toggleOrientation();
                break;
            case R.id.yuv_play_view:
            case R.id.yuv_play_image:
                toggleControls();
                break;
            case R.id.iv_exit_fullscreen:
                if (playFragment != null) playFragment.toggleOrientation();
                break;
            case R.id.iv_single_to_multi:
                if (singleScreenListener != null) singleScreenListener.onSingleToMulti();
                break;
            case R.id.iv_small_snap_image:
                if (currentMedia != null) {
                    MediaBrowseActivity.startSingle(context, currentMedia, 0);
                }
                break;
            // Hang-up only acts while the call state is 2.
            case R.id.iv_calling_hang_up: {
                CallingController callingController = CallingController.getInstance();
                if (callingController != null && callingController.getCallState() == 2)
                    callingController.hangUp();
            }
            break;
        }
    }

    /**
     * Posts message 6 so the label changes on the handler's thread; showAbsoluteTime treats arg1
     * as seconds and formats it as a GMT date.
     */
    public void sendRecordTime(int filebytes) {
        Message message = handler.obtainMessage(6);
        message.arg1 = filebytes;
        handler.sendMessage(message);
    }

    @Override
    public void setPlayer(DevicePlayer devicePlayer) {
        this.devicePlayer = devicePlayer;
    }

    /**
     * Repeated values and -1 are ignored. A value below the current base lowers the base, so the
     * counter never goes negative: base 100 and a new value of 90 give base 90 and a display of 0.
     * Message 5 then updates the label on the handler.
     */
    public void setRecordTime(int filebytes) {
        if (recordTime != filebytes && filebytes != -1) {
            Message message = handler.obtainMessage(5);
            message.arg1 = filebytes;
            recordTime = filebytes;
            if (filebytes < recordBaseTime) {
                recordBaseTime = filebytes;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * message.what is a set of bit flags applied in order, so a later bit overrides an earlier
     * one: for example what = 0x09 in landscape ends INVISIBLE whatever arg1 asked for.
     */
    public void updateTalkTip(Message message) {
        // Bit 0x01 applies the visibility in arg1, except that landscape with talk state 0, or a
        // type 36 device, forces INVISIBLE.
        if ((message.what & 0x01) != 0) {
            if (!AppUtils.isPortrait() && devicePlayer.getTalkState() == 0) {
                tvTalkTip.setVisibility(View.INVISIBLE);
            } else if (isSpecialDevice()) {
                tvTalkTip.setVisibility(View.INVISIBLE);
            } else {
                tvTalkTip.setVisibility(message.arg1);
            }
        }

        // Bit 0x02 replaces the tip text with message.obj when it is a non-empty String; null or
        // empty keeps the old text.
        if ((message.what & 0x02) != 0) {
            String tip = (String) message.obj;
            if (!TextUtils.isEmpty(tip)) tvTalkTip.setText(tip);
        }

        // Bit 0x04 forces the tip visible, or GONE on type 36 devices; bit 0x08 hides it in
        // landscape only.
        if ((message.what & 0x04) != 0) {
            if (isSpecialDevice()) {
                tvTalkTip.setVisibility(View.GONE);
            } else {
                tvTalkTip.setVisibility(View.VISIBLE);
            }
        }
        if ((message.what & 0x08) != 0) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tvTalkTip.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Channel mode 1 shows the device's own battery level and charging state. Mode 2 shows the
     * first passive device whose channel_id matches and warns with a dialog when its level is LOW
     * or EMPTY while the device is online. Any other mode hides the badge.
     */
    public void setBatteryInfo(int channelId) {
        if (playFragment.getChannelMode() == 1) {
            final DeviceItem deviceItem = playFragment.getCurrentDevice();
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setChargingLevelAndStatus(deviceItem.getBatteryLevel(), deviceItem.isCharging());
            if (deviceItem.getBatteryLevel().value() >= BatteryLevel.LOW.value()) {
                String deviceName = getResources().getString(R.string.tips_batter_low, deviceItem.getDeviceName());
                DialogHelper.createTextDialogDefault(context, deviceName, R.string.ok);
            }
            batteryView.setBatteryLevel(deviceItem.battery_level);
        } else if (playFragment != null && playFragment.getChannelMode() == 2) {
            //passiveIpc
            PlaybackFragment base = playFragment;
            // If no passive device matches the channel, the badge stays visible with its previous
            // level.
            batteryView.setVisibility(View.VISIBLE);
            AccessItem accessItem = null;
            for (int i = 0; base.device.passive_device != null && i < base.device.passive_device.size(); i++) {
                AccessItem item = base.device.passive_device.get(i);
                if (item.channel_id == channelId) {
                    accessItem = item;
                    break;
                }
            }

            if (accessItem != null) {
                batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(accessItem.battery_level), false);
                batteryView.setBatteryLevel(accessItem.battery_level);
                if ((accessItem.battery_level == BatteryLevel.LOW.value() || accessItem.battery_level == BatteryLevel.EMPTY.value()) && playFragment.getCurrentDevice().isOnline()) {
                    String deviceName = getResources().getString(R.string.tips_batter_low, accessItem.device_name);
                    DialogHelper.createTextDialogDefault(context, deviceName, R.string.ok);
                }
            }
        } else {
            batteryView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置方向控制
     */
    public void setDirection(DeviceItem device) {
        // Sets ptzMode and which arrows are visible from the device type and permissions. A fresh
        // PtzTouchListener is attached to the arrows that exist, replacing any earlier one.
        Logger.logInfo("item.type() = " + device.type() + " -- isSupportPtz(item) = " + isSupportPtz(device));

        if (isSupportPtz(device)) {
            if (isDoorbellType(device)) {
                ptzMode = NORMAL_DIRECTION;
                topDirection.setVisibility(View.GONE);
                bottomDirection.setVisibility(View.GONE);
                leftDirection.setVisibility(View.VISIBLE);
                rightDirection.setVisibility(View.VISIBLE);
            } else {
                ptzMode = NORMAL_DIRECTION | WHEEL_DIRECTION;
                leftDirection.setVisibility(View.VISIBLE);
                topDirection.setVisibility(View.VISIBLE);
                rightDirection.setVisibility(View.VISIBLE);
                bottomDirection.setVisibility(View.VISIBLE);
            }
            PtzTouchListener listener = new PtzTouchListener();
            setPtzTouchListener(listener);
        } else {
            // Without PTZ, ptzMode becomes NONE, so later setItems* calls leave every arrow alone.
            ptzMode = NONE;
            if (leftDirection != null) leftDirection.setVisibility(View.GONE);
            if (topDirection != null) topDirection.setVisibility(View.GONE);
            if (rightDirection != null) rightDirection.setVisibility(View.GONE);
            if (bottomDirection != null) bottomDirection.setVisibility(View.GONE);
        }
    }

    /**
     * A double tap always reaches the callback. A single tap toggles the controls only in
     * fullScreenMode or singleScreen; otherwise onSingleTapUp returns false and the detector
     * leaves the tap unhandled.
     */
    public void setFlSelectedViewDoubleTapListener(final DoubleTapCallback callback) {
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (null != callback) {
                    callback.onTap();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (fullScreenMode || singleScreen) {
                    toggleControls();
                    return true;
                }
                return false;
            }
        });

        selectedView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Selector bits with no branch here, such as PLAY_IMAGE and TALK_TIP, have no effect. Arrows
     * are touched only when ptzMode holds their bit.
     */
    public void setItemsEnable(int selector, boolean enable) {
        if ((selector & DIRECTION_BUTTONS) != 0) {
            if ((ptzMode & NORMAL_DIRECTION) != 0) {
                leftDirection.setEnabled(enable);
                rightDirection.setEnabled(enable);
            }

            if ((ptzMode & WHEEL_DIRECTION) != 0) {
                topDirection.setEnabled(enable);
                bottomDirection.setEnabled(enable);
            }
        }

        if ((selector & PLAY_BUTTON) != 0) {
            play_btn.setEnabled(enable);
        }

        if ((selector & SOUND_BUTTON) != 0) {
            // The sound button can be enabled only when the fragment supports playback; otherwise
            // any request disables it.
            if (playFragment.isPlaybackSupported()) {
                sound_btn.setEnabled(enable);
            } else {
                sound_btn.setEnabled(false);
            }
        }

        if ((selector & FULL_SCREEN_BUTTON) != 0) {
            full_screen_btn.setEnabled(enable);
        }
    }

    public void setItemsImageRes(int selector, int resId) {
        if ((selector & PLAY_BUTTON) != 0) {
            play_btn.setImageResource(resId);
        }

        if ((selector & SOUND_BUTTON) != 0) {
            sound_btn.setImageResource(resId);
        }

        if ((selector & FULL_SCREEN_BUTTON) != 0) {
            full_screen_btn.setImageResource(resId);
        }
    }

    public void setItemsSelected(int selector, boolean selected) {
        if ((selector & PLAY_BUTTON) != 0) {
            play_btn.setSelected(selected);
        }

        if ((selector & SOUND_BUTTON) != 0) {
            sound_btn.setSelected(selected);
        }

        if ((selector & FULL_SCREEN_BUTTON) != 0) {
            full_screen_btn.setSelected(selected);
        }
    }

    /**
     * Direction visibility is honoured only in live mode with talk state other than 1 or 3;
     * otherwise the whole arrow container is hidden, whatever was asked.
     */
    public void setItemsVisibility(int selector, int visibility) {
        if ((selector & PLAY_IMAGE) != 0) {
            playImageView.setVisibility(visibility);
        }

        if ((selector & TALK_TIP) != 0) {
            if (isSpecialDevice()) {
                tvTalkTip.setVisibility(View.GONE);
            } else {
                tvTalkTip.setVisibility(visibility);
            }
        }

        if ((selector & DIRECTION_BUTTONS) != 0) {
            if (devicePlayer.isLiveMode() && devicePlayer.getTalkState() != 1 && devicePlayer.getTalkState() != 3) {
                directionContainer.setVisibility(View.VISIBLE);
                if ((ptzMode & NORMAL_DIRECTION) != 0) {
                    // In portrait a VISIBLE request toggles the pair: if the left arrow is already
                    // visible both are hidden, so repeated taps flip them. A GONE request and
                    // every landscape request are applied as given.
                    if (AppUtils.isPortrait()) {
                        if (visibility == View.VISIBLE) {
                            if (leftDirection.getVisibility() == View.VISIBLE) {
                                leftDirection.setVisibility(View.GONE);
                                rightDirection.setVisibility(View.GONE);
                            } else {
                                leftDirection.setVisibility(visibility);
                                rightDirection.setVisibility(visibility);
                            }
                        } else {
                            leftDirection.setVisibility(visibility);
                            rightDirection.setVisibility(visibility);
                        }

                    } else {
                        leftDirection.setVisibility(visibility);
                        rightDirection.setVisibility(visibility);
                    }
                }

                if ((ptzMode & WHEEL_DIRECTION) != 0) {
                    if (AppUtils.isPortrait()) {
                        if (visibility == View.VISIBLE) {
                            if (topDirection.getVisibility() == View.VISIBLE) {
                                topDirection.setVisibility(View.GONE);
                                bottomDirection.setVisibility(View.GONE);
                            } else {
                                topDirection.setVisibility(visibility);
                                bottomDirection.setVisibility(visibility);
                            }

                        } else {
                            topDirection.setVisibility(visibility);
                            bottomDirection.setVisibility(visibility);
                        }

                    } else {
                        topDirection.setVisibility(visibility);
                        bottomDirection.setVisibility(visibility);
                    }
                }
            } else {
                directionContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only arrows present in ptzMode get the listener, so a doorbell's hidden top and bottom
     * arrows never send commands.
     */
    public void setPtzTouchListener(OnTouchListener listener) {
        if ((ptzMode & NORMAL_DIRECTION) != 0) {
            leftDirection.setOnTouchListener(listener);
            rightDirection.setOnTouchListener(listener);
        }
        if ((ptzMode & WHEEL_DIRECTION) != 0) {
            topDirection.setOnTouchListener(listener);
            bottomDirection.setOnTouchListener(listener);
        }
    }

    /**
     * Both values are stored as given; a null listener makes the single-to-multi tap do nothing.
     */
    public void setSingleScreen(boolean singleScreen, SingleToMultiListener singleScreenListener) {
        this.singleScreen = singleScreen;
        this.singleScreenListener = singleScreenListener;
    }

    /**
     * Modes 6 and 7 mark the sound button selected when sound state is 3, or toast the error on
     * failure. Mode 13 refreshes recording on success and mode 14 always does. A failed mode 17
     * resets the record label, counter and base as updateRecordState does when not recording.
     */
    @Override
    public void onStatusChanged(int mode, boolean success, String error) {
        switch (mode) {
            case 6:
            case 7:
                if (success) {
                    setItemsSelected(SOUND_BUTTON, devicePlayer.getSoundState() == 3);
                } else {
                    AppUtils.showShortToast(error);
                }

                break;
            case 13:
                if (success) {
                    updateRecordState();
                }

                break;
            case 14:
                updateRecordState();
                break;
            case 17:
                if (!success) {
                    recordTimeText.setText(R.string.txt_player_init_recording_time);
                    recordTimeText.setVisibility(View.GONE);
                    timeCounter = null;
                    recordBaseTime = -1;
                }

                break;
        }
    }

    /**
     * Each bar mode sets the talk tip, the hang-up button and pinch scaling. Only mode 2 shows the
     * hang-up button, modes 3 and 5 leave the talk tip as it is, and only mode 0 can turn scaling
     * on.
     */
    @Override
    public void setBarMode(int mode) {
        switch (mode) {
            case 0:
                tvTalkTip.setVisibility(View.GONE);
                ivCallingHangUp.setVisibility(View.GONE);
                PlaybackFragment fragment = playFragment;
                if (fragment != null) {
                    // Because && binds tighter than ||, scaling is disabled for type 6 devices
                    // that are not wide-screen, or types 3 and 8 that are not doorbell
                    // wide-screen; every other device gets scaling.
                    DeviceItem item = fragment.getCurrentDevice();
                    // 宽屏
                    if (item.type() == 6 && !item.isWideScreen() || (item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen()) {
                        yuvPlayView.setScaleEnabled(false);
                    } else {
                        yuvPlayView.setScaleEnabled(true);
                    }
                }
                break;
            case 1:
                tvTalkTip.setVisibility(View.GONE);
                ivCallingHangUp.setVisibility(View.GONE);
                yuvPlayView.setScaleEnabled(false);
                break;
            case 2:
                tvTalkTip.setVisibility(View.GONE);
                ivCallingHangUp.setVisibility(View.VISIBLE);
                yuvPlayView.setScaleEnabled(false);
                break;
            case 3:
                ivCallingHangUp.setVisibility(View.GONE);
                yuvPlayView.setScaleEnabled(false);
                break;
            case 4:
                tvTalkTip.setVisibility(View.GONE);
                ivCallingHangUp.setVisibility(View.GONE);
                yuvPlayView.setScaleEnabled(false);
                break;
            case 5:
                ivCallingHangUp.setVisibility(View.GONE);
                yuvPlayView.setScaleEnabled(false);
                break;
        }
    }
}
