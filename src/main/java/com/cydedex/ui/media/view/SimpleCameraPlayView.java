/*
 * Shows a camera's live video with an overlaid snapshot, PTZ direction buttons, record-time and
 * absolute-time labels, battery status and call controls. It turns presses on the direction
 * buttons, or drags on the video, into pan and tilt commands for the bound DevicePlayer. The
 * presenter (PlaybackFragment), player and ActionListener are supplied through bindPlayer, which
 * has to run before the player callbacks arrive because those callbacks dereference these fields.
 * Status, error and message callbacks update overlay visibility and the recording clock. A private
 * Handler runs the delayed work: stop-move commands, hiding controls, the snapshot fly-in and time
 * label updates.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * Simplified camera live preview view that combines the video surface,
 * PTZ (pan-tilt-zoom) controls, snapshot thumbnail and status overlays.
 */
public class SimpleCameraPlayView extends FrameLayout implements View.OnClickListener, CameraActionView {

    /**
     * What codes for the private handler; each value selects one case in handleMessage.
     */
    private static final int MSG_SCHEDULE_STOP_MOVE = 1;
    private static final int MSG_HIDE_CONTROL_BARS = 2;
    private static final int MSG_SHOW_SNAPSHOT = 3;
    private static final int MSG_HIDE_SNAPSHOT = 4;
    private static final int MSG_UPDATE_RECORD_DURATION = 5;
    private static final int MSG_UPDATE_ABSOLUTE_TIME = 6;

    /**
     * Bit flags for setItemsVisibility and setItemsEnable; they can be OR-ed so one call affects
     * both the snapshot overlay and the direction buttons.
     */
    private static final int MEDIA_FLAG_PLAY_CONTROL = 0x1000;
    private static final int MEDIA_FLAG_DIRECTION_CHANGE = 0x2000;

    /**
     * Bits stored in ptzMode: 1 enables left and right, 2 enables up and down, so a full pan-tilt
     * device holds 3 and doorbell types hold 1.
     */
    private static final int MEDIA_DIRECTION_HORIZONTAL = 1;
    private static final int MEDIA_DIRECTION_VERTICAL = 2;

    /**
     * Direction codes handed to player.configurePtz; DIRECTION_STOP also makes
     * scheduleDirectionCommand cancel queued moves.
     */
    private static final int DIRECTION_STOP = 0;
    private static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_UP = 3;
    private static final int DIRECTION_DOWN = 4;

    /**
     * Value of getRecordState while a recording is in progress; compared in setActionListener,
     * onMessage and updateRecordTime.
     */
    private static final int REC_STATE_RECORDING = 3;

    /**
     * Base delay in milliseconds for hiding controls; setActionListener uses 2500 * 14 / 10 = 3500
     * ms.
     */
    private final int hideDelayMs = 2500;

    private Context context;
    private PlaybackFragment cameraPresenter;

    /**
     * Stream second at which the current recording began, or -1 while no recording is timed; set
     * from mediaIndex in updateRecordTime and reset on stop or failure.
     */
    private int recordStartSeconds = -1;
    /**
     * Last offset accepted by updateRecordOffset, -1 until the first one; used to drop repeats and
     * as the recording start.
     */
    private int mediaIndex = -1;

    private boolean singleScreen = false;
    private boolean singleScreenFlag = false;
    /**
     * Default scale type, replaced by the styled attribute at index 1 in the constructor.
     */
    private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;
    private YuvPlayView playView;
    private SimpleDraweeView snapImage;
    private ImageView exitFullscreenButton;
    private ImageView multiScreenButton;
    private TextView recordTimeText;

    private BatteryStatusImageView batteryView;
    private View directionContainer;
    private View leftButton;
    private View topButton;
    private View rightButton;
    private View bottomButton;

    private MediaItem snapMedia;
    private SimpleDraweeView smallSnapImage;
    private TextView talkTipText;
    private ImageView hangUpButton;
    private View selectedLayout;
    /**
     * Hides the direction buttons when the delay given to addDelayedTimerCallback ends, but only
     * if the presenter is active, in play type zero and the screen is still portrait, so a
     * rotation in the meantime leaves landscape controls alone.
     */
    final CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int pass)
        {
            if(cameraPresenter.isActive() &&
                    cameraPresenter.isPlayTypeZero() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                setItemsVisibility(MEDIA_FLAG_DIRECTION_CHANGE, View.GONE);
            }
        }
    };

    /**
     * Receives onItemSelected on every controls toggle; set by bindPlayer, which must precede the
     * first tap on the video.
     */
    private ActionListener playCallback;
    /**
     * Set by bindPlayer or setPlayer; used for record state, talk state, live mode and PTZ
     * commands.
     */
    private DevicePlayer player;
    /**
     * Bit set of MEDIA_DIRECTION_* values chosen by setDirection; 0 means the direction methods
     * skip all four buttons.
     */
    private int ptzMode;

    /**
     * Runs delayed UI work on the looper of the thread that creates the view, keyed by the MSG_*
     * codes.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case MSG_SCHEDULE_STOP_MOVE:
                    // The stop is sent 10 ms later and also removes any moves still queued in
                    // pendingRunnables.
                    scheduleDirectionCommand(DIRECTION_STOP, 10);
                    break;

                case MSG_HIDE_CONTROL_BARS:
                    Logger.logInfoWithCaller();
                    // Fired by the landscape auto-hide in setScreenState; toggles the controls
                    // just like a tap on the video.
                    updateControlsVisibility();
                    break;

                case MSG_SHOW_SNAPSHOT:
                    moveSnapToPreview();
                    break;

                case MSG_HIDE_SNAPSHOT:
                    smallSnapImage.setVisibility(View.GONE);
                    break;

                case MSG_UPDATE_RECORD_DURATION:
                    syncRecordTime(msg);
                    break;

                case MSG_UPDATE_ABSOLUTE_TIME:
                    showAbsoluteTime(msg);
                    break;
            }
        }
    };
    /**
     * Width over height for the video view; default 16:9 (about 1.78), replaced by the styled
     * attribute and by setScreenState.
     */
    private float aspectRatio = 16.0f/9.0f;
    /**
     * Running recording clock shown in recordTimeText; null while no recording is timed.
     */
    private ClockTime recordTimer;

    public SimpleCameraPlayView(Context context)
    {
        // Delegates to the three-argument constructor, where all setup happens.
        this(context, null);
    }

    public SimpleCameraPlayView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SimpleCameraPlayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Attribute index 2 holds the aspect ratio and index 1 an ordinal of
        // AbsPlayView.ScaleType; an ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPlayView);
        aspectRatio = a.getFloat(2, aspectRatio);
        int scaleTypeValue = a.getInt(1, scaleType.ordinal());
        scaleType = AbsPlayView.ScaleType.values()[scaleTypeValue];
        // Recycling returns the TypedArray to its pool, so it must follow both reads.
        a.recycle();

        this.context = context;

        // Inflates the layout as children of this FrameLayout; every findViewById below relies on
        // its ids.
        inflate(context, R.layout.media_view_camera_play_simple, this);
        playView = (YuvPlayView) findViewById(R.id.yuv_play_view);
        snapImage = (SimpleDraweeView) findViewById(R.id.yuv_play_image);
        exitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);
        multiScreenButton = (ImageView) findViewById(R.id.iv_multi_screen);
        recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        absoluteTimeText = (TextView) findViewById(R.id.tv_absolute_time);
        batteryView = (BatteryStatusImageView) findViewById(R.id.iv_battery_level);
        directionContainer = findViewById(R.id.fl_direction_container);
        leftButton = findViewById(R.id.iv_direction_left);
        topButton = findViewById(R.id.iv_direction_top);
        rightButton = findViewById(R.id.iv_direction_right);
        bottomButton = findViewById(R.id.iv_direction_bottom);
        smallSnapImage = (SimpleDraweeView) findViewById(R.id.iv_small_snap_image);
        talkTipText = (TextView) findViewById(R.id.tv_talk_tip);
        hangUpButton = (ImageView) findViewById(R.id.iv_calling_hang_up);
        selectedLayout = findViewById(R.id.fl_selected);

        // The view itself handles clicks on the video, snapshot, full-screen, multi-screen,
        // thumbnail and hang-up views; onClick dispatches by id.
        playView.setOnClickListener(this);
        snapImage.setOnClickListener(this);

        exitFullscreenButton.setOnClickListener(this);
        multiScreenButton.setOnClickListener(this);
        smallSnapImage.setOnClickListener(this);
        hangUpButton.setOnClickListener(this);

        playView.setViewRatio(aspectRatio);
        playView.setScaleType(scaleType);
    }

    /**
     * Jumps the small thumbnail onto the large snapshot instantly, then lets fadeOutSmallSnap
     * shrink it back, so a new capture appears to fly into its corner.
     */
    private void moveSnapToPreview()
    {
        // Cancelling first makes a second capture restart from the current state instead of
        // stacking animations.
        ViewPropertyAnimator.animate(smallSnapImage).cancel();

        // Scale that makes the thumbnail as wide as the large image, for example 1080 / 270 = 4.0.
        float targetScale = (float) snapImage.getWidth() / (float) smallSnapImage.getWidth();

        int[] startLocation = new int[2];
        snapImage.getLocationOnScreen(startLocation);

        int[] endLocation = new int[2];
        smallSnapImage.getLocationOnScreen(endLocation);

        // Scaling happens about the view's centre, so the offset aims the thumbnail's centre at
        // the large image's centre: with the large image at x 0, width 1080, and the thumbnail at
        // x 40, width 270, translateX = 0 - 40 + (1080 - 270) / 2 = 365.
        int translateX = startLocation[0] - endLocation[0] + (snapImage.getWidth() - smallSnapImage.getWidth()) / 2;
        int translateY = startLocation[1] - endLocation[1] + (snapImage.getHeight() - smallSnapImage.getHeight()) / 2;

        // A zero duration applies the transform at once; the end callback then starts the visible
        // shrink.
        ViewPropertyAnimator.animate(smallSnapImage).setDuration(0L).scaleX(targetScale)
                .scaleY(targetScale)
                .translationX(translateX)
                .translationY(translateY)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        fadeOutSmallSnap();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
    }

    /**
     * Shows the label on first use and formats msg.arg1, a count of seconds, as a GMT date-time;
     * multiplying by 1000L makes the product a long so it cannot overflow int.
     */
    private void showAbsoluteTime(Message msg)
    {
        if(absoluteTimeText.getVisibility() != View.VISIBLE)
        {
            absoluteTimeText.setVisibility(View.VISIBLE);
        }
        String absoluteTimeStr = TimeUtils.formatGmtValue("yyyy-MM-dd HH:mm:ss", msg.arg1 * 1000L);
        absoluteTimeText.setText(absoluteTimeStr);
    }

    /**
     * Maps a direction button id to the play view's Direction for local scrolling; any other id
     * gives Direction.NULL.
     */
    private AbsPlayView.Direction directionFromViewId(int id)
    {
        AbsPlayView.Direction direction = AbsPlayView.Direction.NULL;
        switch(id)
        {
            case R.id.iv_direction_left:
                direction = AbsPlayView.Direction.LEFT;
                break;

            case R.id.iv_direction_top:
                direction = AbsPlayView.Direction.UP;
                break;

            case R.id.iv_direction_right:
                direction = AbsPlayView.Direction.RIGHT;
                break;

            case R.id.iv_direction_bottom:
                direction = AbsPlayView.Direction.DOWN;
                break;
        }
        return direction;
    }

    /**
     * Returns the thumbnail to its own size and place over one second, accelerating, then hides it
     * 1.5 s later; removing earlier hide messages keeps only the latest deadline.
     */
    private void fadeOutSmallSnap()
    {
        ViewPropertyAnimator.animate(smallSnapImage)
                .setDuration(1000L)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .translationX(0.0f)
                .translationY(0.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        handler.removeMessages(MSG_HIDE_SNAPSHOT);
                        handler.sendEmptyMessageDelayed(MSG_HIDE_SNAPSHOT, 1500L);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
    }

    /**
     * True only for device types 7 and 14; these get horizontal-only buttons in setDirection and
     * single move commands in PtzTouchListener.
     */
    public static boolean isDoorbellType(DeviceItem deviceItem)
    {
        int deviceType = deviceItem.type();
        return deviceType == 7 || deviceType == 14;
    }

    /**
     * In portrait the thumbnail sits top-left when the presenter supports full screen, else
     * bottom-left; in landscape it sits top-right. Each branch zeroes the margins it does not use
     * so values from the other orientation do not linger.
     */
    private void setIvSmallSnapGravity(boolean isPortrait)
    {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) smallSnapImage.getLayoutParams();
        if(isPortrait)
        {
            if(cameraPresenter.isFullScreenSupported())
            {
                layoutParams.gravity = Gravity.TOP;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.rightMargin = 0;
            }
            else
            {
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
            }
        }
        else
        {
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
            layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
        }
        // Setting the params again requests a new layout so the gravity and margins take effect.
        smallSnapImage.setLayoutParams(layoutParams);
    }

    /**
     * Moves the record clock to the stream offset minus the start second: with start 100, offset
     * 130 and the clock at 28, secDiff is 130 - 100 - 28 = 2, bringing it to 30. Nothing happens
     * until updateRecordTime has created the clock and set the start.
     */
    private void syncRecordTime(Message msg)
    {
        if(recordTimer != null && recordStartSeconds != -1)
        {
            int secDiff = msg.arg1 - recordStartSeconds - recordTimer.getSeconds();
            recordTimer.addSeconds(secDiff);
            recordTimeText.setText(recordTimer.toString());
        }
    }

    private boolean hasPtzControls()
    {
        // Any bit in ptzMode means the device shows at least one pair of direction buttons.
        return ptzMode != 0;
    }

    /**
     * Posts a delayed configurePtz call for one direction and tracks it in pendingRunnables. A
     * stop first removes every queued move from the handler, so a move posted earlier but due
     * later cannot follow the stop. Each runnable removes itself from the list when it runs, and
     * exceptions from the player are printed and swallowed.
     */
    protected void scheduleDirectionCommand(final int direction, int delay)
    {
        if(direction == DIRECTION_STOP && pendingRunnables.size() > 0)
        {
            for (Runnable runnable : pendingRunnables)
            {
                handler.removeCallbacks(runnable);
            }
            pendingRunnables.clear();
        }

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    pendingRunnables.remove(this);
                    player.configurePtz(direction, 0, 0, null);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        pendingRunnables.add(runnable);
        handler.postDelayed(runnable, delay);
    }

    /**
     * Runnables posted by scheduleDirectionCommand that have not run yet; only a stop command
     * clears the whole list.
     */
    private ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();

    @Override
    public void setActionListener(PlayStatus state)
    {
        // cases are PlayStatus ordinals
        switch(state.ordinal())
        {
            // The buttons are disabled here; for PTZ devices they are also shown, and the timer
            // hides them after 3500 ms.
            case 0:
                setItemsEnable(MEDIA_FLAG_DIRECTION_CHANGE, false);
                if(hasPtzControls())
                {
                    setItemsVisibility(MEDIA_FLAG_DIRECTION_CHANGE, View.VISIBLE);
                    cameraPresenter.addDelayedTimerCallback(timerListener, hideDelayMs * 14 / 10);
                }
                break;

            // These statuses disable the buttons and stop any recording in progress.
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
                setItemsEnable(MEDIA_FLAG_DIRECTION_CHANGE, false);
                if(player.getRecordState() == REC_STATE_RECORDING)
                {
                    player.stopRecord();
                }
                break;

            // Hides the snapshot overlay, enables the buttons and re-reads the record state so the
            // timer label matches the player.
            case 6:
                setItemsVisibility(MEDIA_FLAG_PLAY_CONTROL, View.GONE);
                setItemsEnable(MEDIA_FLAG_DIRECTION_CHANGE, true);
                updateRecordTime();
                break;

            case 5:
                setItemsEnable(MEDIA_FLAG_DIRECTION_CHANGE, false);
                break;

            // Disables the buttons and re-reads the record state, which hides the timer label if
            // recording has ended.
            case 10:
                setItemsEnable(MEDIA_FLAG_DIRECTION_CHANGE, false);
                updateRecordTime();
                break;
        }
    }

    @Override
    public void onViewReset()
    {
        // Releases the play view's sensor when the view is reset.
        if(playView != null)
        {
            playView.releaseSensor();
        }
    }

    /**
     * Stores the presenter, player and listener and picks the PTZ layout for the current device.
     * For doorbell or PTZ devices it installs a drag listener on the video that turns swipes into
     * moves. It then fills both snapshot views from the image cache for the presenter's channel
     * and lays out the thumbnail for portrait.
     */
    @Override
    public void bindPlayer(final PlaybackFragment presenter, DevicePlayer player, ActionListener callback)
    {
        this.cameraPresenter = presenter;
        this.player = player;
        this.playCallback = callback;

        final DeviceItem currentDevice = presenter.getCurrentDevice();
        setDirection(currentDevice);

        if(playView != null && (isDoorbellType(currentDevice) || supportsPtz(currentDevice)))
        {
            playView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener()
            {
                @Override
                public void canMoveFrame(float offsetX, float offsetY, boolean isVertical)
                {
                    // Only owners (is_owner == 1) or holders of the rotation permission may move
                    // the camera; others get a toast.
                    if(currentDevice.is_owner == 1 ||  currentDevice.hasPermission("rotation"))
                    {
                        if(isVertical)
                        {
                            // A positive Y offset moves up, otherwise down; MSG_SCHEDULE_STOP_MOVE
                            // then stops the move after 266 ms.
                            scheduleDirectionCommand(offsetY > 0 ? DIRECTION_UP : DIRECTION_DOWN, 6);
                            handler.sendEmptyMessageDelayed(MSG_SCHEDULE_STOP_MOVE, 266);
                        }
                        else
                        {
                            // A positive X offset maps to left, otherwise right; horizontal drags
                            // stop after 800 ms.
                            scheduleDirectionCommand(offsetX > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT, 6);
                            handler.sendEmptyMessageDelayed(MSG_SCHEDULE_STOP_MOVE, 800);
                        }
                    }
                    else
                    {
                        AppUtils.showShortToastRes(R.string.permission_not_granted);
                    }
                }
            });
        }

        // Tells the play view whether to apply its default scaling, based on the device's
        // full-screen play support.
        playView.doseNeedDefaultScaled(cameraPresenter.getCurrentDevice().isSupportFullScreenPlay());

        ImageCache imageCache = ImageCache.getInstance();
        imageCache.displayInView(snapImage, cameraPresenter.device, cameraPresenter.channelIndex);
        imageCache.displayInView(smallSnapImage, cameraPresenter.device, cameraPresenter.channelIndex);

        // Layout starts in portrait; applyOrientation or setScreenState changes it later.
        setIvSmallSnapGravity(true);
    }

    /**
     * Posts the seconds through the handler so showAbsoluteTime updates the label on the handler's
     * looper, whatever thread calls this.
     */
    public void sendAbsoluteTime(int currentSeconds)
    {
        Message msg = handler.obtainMessage(MSG_UPDATE_ABSOLUTE_TIME);
        msg.arg1 = currentSeconds;
        handler.sendMessage(msg);
    }

    @Override
    public void onErrorMessage(int errorType, String message)
    {
        // Error types 1 to 3 re-read the record state, which clears the timer if recording has
        // stopped.
        switch(errorType)
        {
            case 1:
            case 2:
            case 3:
                updateRecordTime();
                break;
        }
    }

    /**
     * Forwards a new stream offset in seconds to syncRecordTime through the handler. Repeated
     * offsets and -1 are dropped, and mediaIndex keeps the last one so updateRecordTime can use it
     * as the recording start.
     */
    public void updateRecordOffset(int secondOffset)
    {
        if(mediaIndex != secondOffset && secondOffset != -1)
        {
            Message msg = handler.obtainMessage(MSG_UPDATE_RECORD_DURATION);
            msg.arg1 = secondOffset;
            mediaIndex = secondOffset;
            handler.sendMessage(msg);
        }
    }

    public AbsPlayView getPlayView()
    {
        return playView;
    }

    @Override
    public void applyOrientation(Configuration newConfig)
    {
        // Any orientation other than portrait is handled as landscape.
        setScreenState(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onMessage(int what, Message msg)
    {
        // Codes 512 and 1024 show a newly captured snapshot in the thumbnail and start the fly-in,
        // 512 only while no selection click listener is set; code 33554432 stops a running
        // recording.
        switch(what)
        {
            case 512:
                if(!selectListenerSet)
                {
                    smallSnapImage.setVisibility(View.VISIBLE);
                    snapMedia = (MediaItem) msg.obj;
                    ImageLoader.setViewImage(UrlUtils.toFileUrl(snapMedia.mPicture), smallSnapImage);
                    // Removing a pending show first means rapid captures animate once, with the
                    // latest image.
                    handler.removeMessages(MSG_SHOW_SNAPSHOT);
                    handler.sendEmptyMessage(MSG_SHOW_SNAPSHOT);
                }
                break;

            case 33554432:
                Logger.logInfoWithCaller();
                if(player.getRecordState() == REC_STATE_RECORDING)
                {
                    player.stopRecord();
                }
                break;

            case 1024:
                smallSnapImage.setVisibility(View.VISIBLE);
                snapMedia = (MediaItem) msg.obj;
                ImageLoader.setViewImage(UrlUtils.toFileUrl(snapMedia.mPicture), smallSnapImage);
                handler.removeMessages(MSG_SHOW_SNAPSHOT);
                handler.sendEmptyMessage(MSG_SHOW_SNAPSHOT);
                break;

        }
    }

    @Override
    public void onSignalChanged(int channelIndex)
    {
        // On a channel switch the zoom is reset, the new channel's cached snapshot covers the
        // video, and the direction buttons and battery view are recomputed.
        playView.resetScale();
        snapImage.setVisibility(View.VISIBLE);
        ImageCache.getInstance().displayInView(snapImage, cameraPresenter.device, channelIndex);
        setDirection(cameraPresenter.getCurrentDevice());
        setBatteryInfo(channelIndex);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.yuv_play_view:
            case R.id.yuv_play_image:
                updateControlsVisibility();
                break;
            case R.id.iv_small_snap_image:
                // Opens the last captured media; nothing happens before a capture has set
                // snapMedia.
                if(snapMedia != null)
                {
                    MediaBrowseActivity.startSingle(context, snapMedia, 0);
                }
                break;
            case R.id.iv_exit_fullscreen:
                cameraPresenter.toggleOrientation();
                break;
            case R.id.iv_multi_screen:
                if(singleScreenListener != null)
                    singleScreenListener.onMultiScreenClick();
                break;

            case R.id.iv_calling_hang_up:
                CallingController controller = CallingController.getInstance();
                // Hangs up only when the calling controller exists and reports call state 2.
                if(controller != null && controller.getCallState() == 2)
                    controller.hangUp();
                break;
        }
    }

    @Override
    public void setPlayer(DevicePlayer presenter)
    {
        player = presenter;
    }

    /**
     * Channel mode 1 shows the current device's battery level and charging state; mode 2 shows the
     * accessory at the channel index in passive_device, as not charging; any other mode hides the
     * view. In both visible modes a low level opens a dialog naming the device, for an accessory
     * only while the current device is online.
     */
    public void setBatteryInfo(int channel)
    {
        if(cameraPresenter.getChannelMode() == 1)
        {
            DeviceItem item = cameraPresenter.getCurrentDevice();
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setChargingLevelAndStatus(item.getBatteryLevel(), item.isCharging());
            if (item.getBatteryLevel() == BatteryLevel.LOW)
            {
                DialogHelper.createTextDialogDefault(context, getResources().getString(R.string.tips_batter_low, item.getDeviceName()), R.string.ok);
            }
            batteryView.setBatteryLevel(item.battery_level);
        }
        else if(cameraPresenter.getChannelMode() == 2)
        {
            batteryView.setVisibility(View.VISIBLE);
            AccessItem item = cameraPresenter.device.passive_device.get(channel);
            batteryView.setBatteryLevel(item.battery_level);
            batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(item.battery_level),false);
            if (item.battery_level == BatteryLevel.LOW.value() && cameraPresenter.getCurrentDevice().isOnline())
            {
                DialogHelper.createTextDialogDefault(context, getResources().getString(R.string.tips_batter_low, item.device_name), R.string.ok);
            }
        }
        else
        {
            batteryView.setVisibility(View.GONE);
        }
    }
    /**
     * 没有方向调节功能的设备不显示方向控制按钮
     */
    public void setDirection(DeviceItem deviceItem)
    {
        Logger.logInfo("item.type() = " + deviceItem.type() + " -- isSupportPtz(item) = " + supportsPtz(deviceItem));
        if(SimpleCameraPlayView.supportsPtz(deviceItem))
        {
            // Types 7 and 14 only pan, so up and down are hidden and ptzMode keeps only the
            // horizontal bit.
            if(isDoorbellType(deviceItem))
            {
                ptzMode = MEDIA_DIRECTION_HORIZONTAL;
                topButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);

            }
            else
            {
                ptzMode = MEDIA_DIRECTION_HORIZONTAL | MEDIA_DIRECTION_VERTICAL;
                leftButton.setVisibility(View.VISIBLE);
                topButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.VISIBLE);
            }
            // Each call attaches a new PtzTouchListener, with its own repeat timer, to the buttons
            // that ptzMode allows.
            setPtzTouchListener(new PtzTouchListener());
        }
        else
        {
            // With ptzMode 0, setItemsEnable, setItemsVisibility and setPtzTouchListener skip all
            // four buttons.
            ptzMode = 0;
            if(leftButton != null)
                leftButton.setVisibility(View.GONE);
            if(topButton != null)
                topButton.setVisibility(View.GONE);
            if(rightButton != null)
                rightButton.setVisibility(View.GONE);
            if(bottomButton != null)
                bottomButton.setVisibility(View.GONE);
        }

    }

    public void setFlSelectedViewClickListener(OnClickListener listener)
    {
        selectedLayout.setOnClickListener(listener);
        // Once set, capture code 512 in onMessage no longer shows the thumbnail.
        selectListenerSet = true;
    }

    public void setFlSelectedViewDoubleTapListener(final DoubleTapListener listener)
    {
        // Touches on the selection overlay go through a GestureDetector so a double tap calls the
        // listener; the touch listener returns the detector's own result.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (listener != null)
                    listener.onDoubleTapped();
                return true;
            }
        });
        selectedLayout.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void setFlSelectedViewSeleted(boolean seleted)
    {
        selectedLayout.setSelected(seleted);
    }

    public void setItemsEnable(int flag, boolean enable)
    {
        // Only buttons allowed by ptzMode change; flags without MEDIA_FLAG_DIRECTION_CHANGE have
        // no effect.
        if((flag & MEDIA_FLAG_DIRECTION_CHANGE) != 0)
        {
            if((ptzMode & MEDIA_DIRECTION_HORIZONTAL) != 0)
            {
                leftButton.setEnabled(enable);
                rightButton.setEnabled(enable);
            }
            if((ptzMode & MEDIA_DIRECTION_VERTICAL) != 0)
            {
                topButton.setEnabled(enable);
                bottomButton.setEnabled(enable);
            }
        }
    }

    public void setItemsSelected(int flag, boolean selected) {

    }

    public void setItemsImageRes(int flag, int imageRes) {

    }

    public void setItemsVisibility(int flag, int visibility)
    {
        // The play-control flag applies the visibility to the snapshot overlay.
        if((flag & MEDIA_FLAG_PLAY_CONTROL) != 0)
        {
            snapImage.setVisibility(visibility);
        }
        if((flag & MEDIA_FLAG_DIRECTION_CHANGE) != 0)
        {
            // When the player is not live or its talk state is 1 or 3, the whole container hides
            // whatever visibility was asked; otherwise the container shows and the requested
            // visibility goes to the buttons allowed by ptzMode.
            if(!player.isLiveMode() || player.getTalkState() == 1 || player.getTalkState() == 3)
            {
                directionContainer.setVisibility(View.GONE);
            }
            else
            {
                directionContainer.setVisibility(View.VISIBLE);
                if((ptzMode & MEDIA_DIRECTION_HORIZONTAL) != 0)
                {
                    leftButton.setVisibility(visibility);
                    rightButton.setVisibility(visibility);
                }
                if((ptzMode & MEDIA_DIRECTION_VERTICAL) != 0)
                {
                    topButton.setVisibility(visibility);
                    bottomButton.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public void onCodeResult(int what, int code)
    {

    }

    @Override
    public void onDeviceChanged(DeviceItem item)
    {

    }

    /**
     * Attaches only to the buttons ptzMode allows, so the other buttons keep any earlier listener.
     */
    public void setPtzTouchListener(OnTouchListener listener)
    {
        if((ptzMode & MEDIA_DIRECTION_HORIZONTAL) != 0)
        {
            leftButton.setOnTouchListener(listener);
            rightButton.setOnTouchListener(listener);
        }
        if((ptzMode & MEDIA_DIRECTION_VERTICAL) != 0)
        {
            topButton.setOnTouchListener(listener);
            bottomButton.setOnTouchListener(listener);
        }
    }

    /**
     * Reconfigures for portrait or landscape: portrait uses 16:9, landscape uses the display's
     * width over height, e.g. 2340 / 1080 ≈ 2.17. Both hide the full-screen and multi-screen
     * buttons and force FIT_XY. For PTZ devices in play type zero, portrait hides the buttons
     * after 2500 ms while landscape hides them at once. The thumbnail and talk tip are then placed
     * for the new orientation.
     */
    public void setScreenState(boolean isPortrait)
    {
        Logger.logInfoWithCaller();
        exitFullscreenButton.setVisibility(View.GONE);
        multiScreenButton.setVisibility(View.GONE);
        if(isPortrait)
        {
            aspectRatio = 16.0f / 9.0f;
            playView.setViewRatio(aspectRatio);
            snapImage.setAspectRatio(aspectRatio);
        }
        else
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            aspectRatio = 1.0f * metrics.widthPixels / metrics.heightPixels;
            playView.setViewRatio(aspectRatio);
            snapImage.setAspectRatio(aspectRatio);
        }
        playView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
        playView.setIsInMultiScreen(!isPortrait);
        playView.setFullscreen(!isPortrait);

        if(cameraPresenter.isPlayTypeZero() && hasPtzControls())
        {
           if(isPortrait)
           {
               cameraPresenter.addDelayedTimerCallback(timerListener, hideDelayMs);
           }
           else
           {
               setItemsVisibility(MEDIA_FLAG_DIRECTION_CHANGE, View.GONE);
           }
        }

        if(!isPortrait)
        {
            Logger.logInfoWithCaller();
            // Removing first keeps a single pending hide when the orientation changes repeatedly.
            handler.removeMessages(MSG_HIDE_CONTROL_BARS);
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BARS, hideDelayMs);
        }

        setIvSmallSnapGravity(isPortrait);

        //get talking state and set talking tip visible
        if(isPortrait)
        {
            // With call state 1 the talk tip stays hidden; otherwise it follows the presenter's
            // live support.
            if(CallingController.getInstance().getCallState() == 1)
            {
                talkTipText.setVisibility(INVISIBLE);
            }
            else
            {
                talkTipText.setVisibility(cameraPresenter.isLiveSupported() ? VISIBLE : INVISIBLE);
            }
        }
        else
        {
            talkTipText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Stores the single-screen flag and the listener notified when the multi-screen button is clicked.
     */
    public void setSingleScreen(boolean isSingleScreen, SingleScreenListener singleScreenListener)
    {
        this.singleScreen = isSingleScreen;
        this.singleScreenListener = singleScreenListener;
    }

    @Override
    public void onStatusChanged(int what, boolean isSuc, String recvId)
    {
        // Status 17 resets the record label and clock when it fails; 13 falls through to 14 only
        // on success, and 14 always re-reads the record state.
        switch(what)
        {
            case 17:
                if(!isSuc)
                {
                    recordTimeText.setText(R.string.txt_player_init_recording_time);
                    recordTimeText.setVisibility(GONE);
                    recordTimer = null;
                    recordStartSeconds = -1;
                }
                break;

            case 13:
                if(!isSuc)
                    break;

            case 14:
                updateRecordTime();
                break;
        }
    }

    /**
     * For an SbellPlayer the record state comes from its secondary player, and a null one leaves
     * everything unchanged. While recording, the clock is created once and mediaIndex becomes the
     * start second if none is set; if no offset has arrived yet this keeps -1 and the start stays
     * unset. Otherwise the label text resets, it hides, and the clock and start clear.
     */
    private void updateRecordTime()
    {
        VideoPlayer innerPlayer = player;
        if(player instanceof SbellPlayer)
        {
            innerPlayer = ((SbellPlayer)player).getSecondaryPlayer();
        }

        if(innerPlayer != null)
        {
            if(innerPlayer.getRecordState() == REC_STATE_RECORDING)
            {
                if(recordTimer == null)
                {
                    recordTimer = new ClockTime();
                }
                if(recordStartSeconds == -1)
                {
                    recordStartSeconds = mediaIndex;
                }
                recordTimeText.setVisibility(VISIBLE);
            }
            else
            {
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(GONE);
                recordTimer = null;
                recordStartSeconds = -1;
            }
        }
    }

    @Override
    public void setBarMode(int mode)
    {
        // Mode 0 is the only one that allows pinch scaling; mode 2 shows the hang-up button; modes
        // 3 and 5 leave the talk tip as it is; other values change nothing.
        switch (mode)
        {
            case 0:
                talkTipText.setVisibility(View.GONE);
                hangUpButton.setVisibility(View.GONE);
                playView.setScaleEnabled(true);
                break;
            case 1:
            case 4:
                talkTipText.setVisibility(View.GONE);
                hangUpButton.setVisibility(View.GONE);
                playView.setScaleEnabled(false);
                break;
            case 2:
                talkTipText.setVisibility(View.GONE);
                hangUpButton.setVisibility(View.VISIBLE);
                playView.setScaleEnabled(false);
                break;

            case 3:
            case 5:
                hangUpButton.setVisibility(View.GONE);
                playView.setScaleEnabled(false);
                break;
        }
    }

    /**
     * Notified when the multi-screen button is clicked.
     *
     * @see #setSingleScreen(boolean, SingleScreenListener)
     */
    public interface SingleScreenListener
    {
        public void onMultiScreenClick();
    }

    public interface DoubleTapListener
    {
        public void onDoubleTapped();
    }

    private SingleScreenListener singleScreenListener;

    /**
     * Set once a selection click listener is installed; makes onMessage ignore code 512.
     */
    private boolean selectListenerSet = false;
    /**
     * Label for the stream's absolute GMT time; assigned in the constructor.
     */
    private final TextView absoluteTimeText;

    /**
     * Handles touches on the direction buttons. A press first lets the play view scroll the image
     * that way and only otherwise sends PTZ moves. Release or cancel stops scrolling, posts a stop
     * and clears the repeat timer. Every event is consumed and any exception is swallowed.
     */
    private class PtzTouchListener implements View.OnTouchListener
    {
        /**
         * Repeats move commands for non-doorbell devices while a button is held; cleared on
         * release.
         */
        private CountdownTimer ptzTimer = new CountdownTimer();

        public PtzTouchListener()
        {
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event)
        {
            try
            {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        final DeviceItem deviceItem = cameraPresenter.getCurrentDevice();
                        // When the play view reports it can move the image in this direction, the
                        // press scrolls the image instead of moving the camera.
                        if(playView.checkNeedMove(directionFromViewId(v.getId())))
                        {
                            playView.sendAutoScrollMsg(directionFromViewId(v.getId()));
                        }
                        else if (deviceItem.isOwned() || deviceItem.hasPermission("rotation"))
                        {
                            DeviceItem cDevice = cameraPresenter.getCurrentDevice();
                            // Types 7 and 14 get one move per press; other devices go through
                            // ptzTimer.
                            if(cDevice != null && (cDevice.type() == 7 || cDevice.type() == 14))
                            {
                                scheduleDirectionCommand(directionCode(v.getId()),6);
                            }
                            else
                            {
                                ptzTimer.scheduleTimer(new CountdownTimer.TimerListener()
                                {

                                    @Override
                                    public void onTimer(int pass)
                                    {
                                        scheduleDirectionCommand(directionCode(v.getId()),6);
                                    }
                                },  6L, 300L);

                            }
                        }
                        else
                        {
                            AppUtils.showShortToastRes(R.string.permission_not_granted);
                        }
                        // Returning true skips the button's own touch handling, so the pressed
                        // state is set by hand here and cleared on release.
                        v.setPressed(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        playView.cancelAutoScroll();
                        // The stop 12 ms later also removes queued moves; clearing the timer stops
                        // further repeats.
                        scheduleDirectionCommand(DIRECTION_STOP, 12);
                        ptzTimer.clearTimers();
                        v.setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move event either keeps the image scrolling or posts another move
                        // command 6 ms out.
                        if(playView.checkNeedMove(directionFromViewId(v.getId())))
                        {
                            playView.sendAutoScrollMsg(directionFromViewId(v.getId()));
                        }
                        else
                        {
                            scheduleDirectionCommand(directionCode(v.getId()), 6);
                        }
                        break;
                }
            }
            catch (Exception e)
            {

            }
            return true;
        }
    }

    /**
     * Maps a button id to a DIRECTION_* code for configurePtz; any other id yields DIRECTION_STOP.
     */
    private int directionCode(int viewId) {
        int direction;
        switch(viewId)
        {
            case R.id.iv_direction_left:
                direction = DIRECTION_LEFT;
                break;
            case R.id.iv_direction_top:
                direction = DIRECTION_UP;
                break;
            case R.id.iv_direction_right:
                direction = DIRECTION_RIGHT;
                break;
            case R.id.iv_direction_bottom:
                direction = DIRECTION_DOWN;
                break;
            default:
                direction = DIRECTION_STOP;
                break;
        }
        return direction;
    }

    /**
     * Toggles the direction buttons after a tap on the video or snapshot or a hide timeout, first
     * cancelling pending hides and notifying the listener with MEDIA_FLAG_PLAY_CONTROL. In
     * landscape the buttons get GONE while the full-screen button is not visible, and both corner
     * buttons are hidden. In portrait with play type zero, the buttons hide if left or top is
     * visible and show otherwise.
     */
    private void updateControlsVisibility()
    {
        handler.removeMessages(MSG_HIDE_CONTROL_BARS);
        cameraPresenter.removeTimerCallback(timerListener);
        playCallback.onItemSelected(MEDIA_FLAG_PLAY_CONTROL);
        int orientation = context.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandscape)
        {
            Logger.logInfoWithCaller();
            boolean visible = exitFullscreenButton.getVisibility() != View.VISIBLE;
            setItemsVisibility(MEDIA_FLAG_DIRECTION_CHANGE, visible ? View.GONE : View.VISIBLE);
            exitFullscreenButton.setVisibility(View.GONE);
            multiScreenButton.setVisibility(View.GONE);
        }
        else
        {
            if(cameraPresenter.isPlayTypeZero())
            {
                boolean showButtons = leftButton.getVisibility() == View.VISIBLE || topButton.getVisibility() == View.VISIBLE;
                setItemsVisibility(MEDIA_FLAG_DIRECTION_CHANGE, showButtons ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Requires ownership or the rotation permission; then types 2, 7 and 14 always support PTZ,
     * type 1 never does, and any other type asks isExtendValid(9, false).
     */
    public static boolean supportsPtz(DeviceItem deviceItem) {
        boolean ptz = false;
        if(deviceItem.isOwned() || deviceItem.hasPermission("rotation"))
        {
            switch (deviceItem.type()) {
                case 2:
                case 7:
                case 14:
                    ptz = true;
                    break;
                case 1:
                    ptz = false;
                    break;
                default:
                    ptz = deviceItem.isExtendValid(9, false);
                    break;
            }
        }
        return ptz;
    }
}
