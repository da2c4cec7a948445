/*
 * Drives the camera live-view control bar: record, snapshot, talk, sound, playback and backlight,
 * plus motion detection, spotlight, privacy and alarm buttons for some devices. In the portrait
 * layout the buttons are built in code and placed on one or two ViewPager pages by bindPlayer. In
 * the landscape layout they come from an inflated layout, and a delayed handler message hides the
 * bar. bindPlayer must run before the other methods, because it stores the PlaybackFragment
 * controller, the DevicePlayer and the ActionListener that most of them dereference. Player
 * replies arrive through onStatusChanged, onErrorMessage and setActionListener, which drive talk,
 * recording and the per-item bit masks, while finished recordings are saved, converted to MP4 and
 * uploaded.
 */
package com.cydedex.ui.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.DeviceApi;
import com.cydedex.audio.AudioFrame;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.CommonResources;
import com.cydedex.session.MediaDao;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.MediaUploader;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.BackLightSetPopupWnd;
import com.cydedex.ui.media.CameraPlayFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.SimpleCameraPlayLiveFragment;
import com.cydedex.ui.media.multichannel.SingleLivePlayFragment;
import com.cydedex.ui.media.playback.BasePlayFragment;
import com.cydedex.ui.media.playback.PlaybackFragment;
import com.cydedex.ui.media.playback.PlaybackFragment.ThumbnailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CameraActionView so the controller can push player status, errors, bar modes and
 * orientation changes into the bar. It also implements OnClickListener, so every button it builds
 * routes to onClick, which dispatches by view identity.
 */
public class CameraLiveMediaView extends LinearLayout implements View.OnClickListener, CameraActionView {
	public void setAudioPlayData(byte[] audioData, int audioSize) {
	}

	/**
	 * Outgoing channel to the host, set in bindPlayer. The bar posts onMessage with type 2097152
	 * for talk hints, 1024 after a snapshot, 512 after a saved recording and 65536 for the
	 * spotlight; other actions go through onItemSelected.
	 */
	private ActionListener playerCallback;
    /**
     * Microphone capture that exists only during a talk session. startTalk creates it,
     * updateTalkState starts or pauses it, and stopTalk releases it. Each captured buffer is
     * forwarded to mPlayer.sendTalkData.
     */
    private AudioRecorder talkSender;

    private final String tag = "CameraLiveMediaView";
    private ViewPager viewPager;
    /**
     * Page list shared by reference with ViewPageAdapter. bindPlayer fills it with the first row
     * and adds the second row only when that row has children; removeAllViews empties it.
     */
    private ArrayList<View> pageViews;
    private View indicatorContainer;
    private ImageView indicator0;
    private ImageView indicator1;
    /**
     * Becomes true as soon as startTalkback asks the player to open talk, before any audio flows.
     * An op 8 success in onStatusChanged starts capture only if the flag is still true. While it
     * is set, the landscape auto-hide is also suppressed.
     */
    private boolean talking = false;
    /**
     * Set by bar mode 2 when talk is requested before the player reaches play state 3.
     * resumePendingTalk consumes it once, on STATUS_DO_PLAYING.
     */
    private boolean pendingAutoTalk = false;
    
    /**
     * Created lazily in showBackLightPopup. dismissBackLightPopup nulls it, so reopening after a
     * dismissal builds a new popup with a freshly computed offset.
     */
    private BackLightSetPopupWnd backLightPopup;

    private final LinkedBlockingDeque<AudioFrame> messageQueue = new LinkedBlockingDeque<AudioFrame>();
    /**
     * First pager page in the portrait layout. It is built empty in the constructor and filled in
     * bindPlayer.
     */
    private LinearLayout portraitRootLayout;
    /**
     * Second pager page in the portrait layout. It is added to the pager only if bindPlayer places
     * at least one cell in it.
     */
    private LinearLayout secondaryRootLayout;

    private LinearLayout recordOuterContainer;
    private LinearLayout snapshotOuterContainer;
    private LinearLayout talkOuterContainer;
    private LinearLayout playbackOuterContainer;
    private LinearLayout soundOuterContainer;
    private LinearLayout backlightOuterContainer;

	private LinearLayout detectOuterContainer;
    private LinearLayout lightOuterContainer;

    private ImageView recordButton;
    private ImageView snapshotButton;
    private AnimateImage talkButton;
    private ImageView playbackButton;
    private ImageView soundButton;
    private ImageView backlightButton;
	
	private ImageView detectButton;
    private ImageView lightButton;

    private LinearLayout recordContainer;
    private LinearLayout snapshotContainer;
    private LinearLayout talkContainer;
    private LinearLayout lightContainer;
    private LinearLayout playbackContainer;
	
	private LinearLayout detectContainer;
    private LinearLayout soundContainer;
    private LinearLayout backlightContainer;
	private LinearLayout privacyOuterContainer;
    private LinearLayout privacyContainer;
    private ImageView privacyButton;
	private LinearLayout alarmOuterContainer;
    private LinearLayout alarmContainer;
    private ImageView alarmButton;

    /**
     * Read from styleable index 1. It chooses between the code-built pager rows and the inflated
     * landscape bar. In the landscape case the sound, playback, backlight, detect, light, privacy
     * and alarm views stay null, which is why the item setters null-check them.
     */
    private boolean portraitLayout = true;

    private View landscapeContainer;

    private ImageView multiToSingleButton;
    private ImageView exitFullscreenButton;

    /**
     * Settings engine for low-power devices. It is created by initAccSetEngine for physicalId and
     * stopped by releaseAccSetEngine, which also runs on detach.
     */
    private DeviceAccSetEngine accSetEngine;
    
    /**
     * Set only for low-power devices in bindPlayer. getLightStatus returns early while it is
     * empty, and the settings engine and the motion-detection query are created for this id.
     */
    private String physicalId="";
    /**
     * Motion detection flag held as 0 or 1. getMotionDetection loads it, onMessage type 32768 sets
     * it, and a successful detect click flips it.
     */
    int motionDetection;
    
    /**
     * Styleable index 0. In landscape it makes show and hide act on landscapeContainer instead of
     * on this whole view.
     */
    private boolean useFullscreenContainer = false;
	
	/**
	 * Request codes sent with the READ_MEDIA_VIDEO request. The activity's
	 * onRequestPermissionsResult receives 246 for a record request and 248 for a snapshot request.
	 */
	final int recordRequestCode = 246;
	final int storageRequestCode = 248;

    public CameraLiveMediaView(Context context) {
        this(context, null);
    }

    public CameraLiveMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here with null attrs and style 0. The attributes are read
     * and recycled before inflation, because portraitLayout decides which layout and which set of
     * views is built.
     */
    public CameraLiveMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        
        // When an attribute is absent, the field initializers are kept as defaults: true for
        // portraitLayout and false for useFullscreenContainer.
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.CameraLivemediaView);
        portraitLayout = ta.getBoolean(1, portraitLayout);
        useFullscreenContainer = ta.getBoolean(0, useFullscreenContainer);
        ta.recycle();

        // Portrait path: the pager layout is inflated and every cell is built in code. Nothing is
        // placed into pager pages yet, because bindPlayer needs the device to choose which buttons
        // appear.
        if (portraitLayout) {
            inflate(mContext, R.layout.media_view_camera_live_media, this);

            viewPager = (ViewPager) findViewById(R.id.view_pager);
            indicatorContainer = findViewById(R.id.indicator_container);
            indicator0 = (ImageView) findViewById(R.id.indicator_0);
            indicator1 = (ImageView) findViewById(R.id.indicator_1);

            portraitRootLayout = new LinearLayout(mContext);
            portraitRootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            portraitRootLayout.setOrientation(LinearLayout.HORIZONTAL);
            portraitRootLayout.setGravity(Gravity.CENTER_VERTICAL);
            // 5.28 is record 1 + snapshot 1 + talk 1.28 + sound 1 + playback 1, so five cells fill
            // the row exactly. When playback is omitted, a shown backlight cell takes its weight-1
            // slot; without backlight, only 4.28 of the 5.28 is used.
            portraitRootLayout.setWeightSum(5.28f);
            portraitRootLayout.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            secondaryRootLayout = new LinearLayout(mContext);
            secondaryRootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            secondaryRootLayout.setOrientation(LinearLayout.HORIZONTAL);
            secondaryRootLayout.setGravity(Gravity.CENTER_VERTICAL);
            // A sum of 5 fits up to five weight-1 cells on the second page. The largest set
            // bindPlayer can add here is backlight, detect, light, privacy and alarm, which is
            // exactly five.
            secondaryRootLayout.setWeightSum(5f);
            secondaryRootLayout.setBackgroundColor(getResources().getColor(R.color.smoke_white));

		//隐私模式
		privacyOuterContainer = new LinearLayout(mContext);
        privacyOuterContainer.setGravity(Gravity.CENTER);
        privacyOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        privacyContainer = new LinearLayout(mContext);
        privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        privacyContainer.setEnabled(true);
        privacyContainer.setGravity(Gravity.CENTER);
        privacyContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Only the container gets the click listener; the inner icon has none. onClick therefore
        // compares against privacyContainer rather than privacyButton.
        privacyContainer.setOnClickListener(this);

        privacyButton = new ImageView(mContext);
        privacyButton.setImageResource(R.drawable.icon_liveview_private_on);
        privacyButton.setEnabled(true);
        privacyButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        privacyContainer.addView(privacyButton);
        privacyOuterContainer.addView(privacyContainer);
        
        //一键报警
        alarmOuterContainer = new LinearLayout(mContext);
        alarmOuterContainer.setGravity(Gravity.CENTER);
        alarmOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        alarmContainer = new LinearLayout(mContext);
        alarmContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        alarmContainer.setEnabled(true);
        alarmContainer.setGravity(Gravity.CENTER);
        alarmContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // As with privacy, onClick matches alarmContainer itself, not the icon inside it.
        alarmContainer.setOnClickListener(this);

        alarmButton = new ImageView(mContext);
        alarmButton.setImageResource(R.drawable.devset_alarm_off);
        alarmButton.setEnabled(true);
        alarmButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        alarmContainer.addView(alarmButton);
        alarmOuterContainer.addView(alarmContainer);
            // Builds the remaining cells. It needs mContext, which is assigned at the top of the
            // constructor.
            initControlButtons();

            pageViews = new ArrayList<View>();
            // The adapter wraps the still-empty pageViews list by reference. bindPlayer appends
            // the pages and then calls notifyDataSetChanged.
            viewPager.setAdapter(new ViewPageAdapter(pageViews));
        } else {
            // Landscape path: only record, talk, snapshot and the two screen buttons exist, found
            // by id. The other button fields stay null for the life of the view.
            final int reourceId = R.layout.media_view_camera_live_media_land;

            inflate(mContext, reourceId, this);

            landscapeContainer = findViewById(R.id.rl_container);
            recordButton = (ImageView) findViewById(R.id.item_record);
            talkButton = (AnimateImage) findViewById(R.id.item_talk);
            snapshotButton = (ImageView) findViewById(R.id.item_snapshot);
            multiToSingleButton = (ImageView) findViewById(R.id.iv_multi_to_single);
            exitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);

            recordOuterContainer = (LinearLayout) findViewById(R.id.ll_record_out);
            recordContainer = (LinearLayout) findViewById(R.id.ll_record);
            talkOuterContainer = (LinearLayout) findViewById(R.id.ll_talk_out);
            talkContainer = (LinearLayout) findViewById(R.id.ll_talk);
            snapshotOuterContainer = (LinearLayout) findViewById(R.id.ll_snapshot_out);
            snapshotContainer = (LinearLayout) findViewById(R.id.ll_snapshot);

            recordButton.setOnClickListener(this);
            talkButton.setOnClickListener(this);
            snapshotButton.setOnClickListener(this);
            multiToSingleButton.setOnClickListener(this);
            exitFullscreenButton.setOnClickListener(this);
        }


    }

    /**
     * Every cell follows one pattern: a weighted outer cell, a container with a round background,
     * and an icon. Both the container and the icon get this view as their click listener. The
     * cells are only created here; bindPlayer decides which ones are attached to the pager rows.
     */
    private void initControlButtons() {
        recordOuterContainer = new LinearLayout(mContext);
        recordOuterContainer.setGravity(Gravity.CENTER);
        recordOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        recordContainer = new LinearLayout(mContext);
        recordContainer.setOnClickListener(this);
        recordContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        recordContainer.setEnabled(true);
        recordContainer.setGravity(Gravity.CENTER);
        recordContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        recordButton = new ImageView(mContext);
        recordButton.setOnClickListener(this);
        recordButton.setImageResource(R.drawable.play_record_normal_new);
        recordButton.setEnabled(true);
        recordButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        recordContainer.addView(recordButton);
        recordOuterContainer.addView(recordContainer);


        snapshotOuterContainer = new LinearLayout(mContext);
        snapshotOuterContainer.setGravity(Gravity.CENTER);
        snapshotOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        snapshotContainer = new LinearLayout(mContext);
        snapshotContainer.setOnClickListener(this);
        snapshotContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        snapshotContainer.setEnabled(true);
        snapshotContainer.setGravity(Gravity.CENTER);
        snapshotContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        snapshotButton = new ImageView(mContext);
        snapshotButton.setOnClickListener(this);
        snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
        snapshotButton.setEnabled(true);
        snapshotButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        snapshotContainer.addView(snapshotButton);
        snapshotOuterContainer.addView(snapshotContainer);

        talkOuterContainer = new LinearLayout(mContext);
        talkOuterContainer.setGravity(Gravity.CENTER);
        // Talk uses weight 1.28 instead of 1, here and on its icon, so it takes a wider share of
        // the 5.28 row.
        talkOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.28f));

        talkContainer = new LinearLayout(mContext);
        talkContainer.setOnClickListener(this);
        talkContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media_talk);
        talkContainer.setEnabled(true);
        talkContainer.setGravity(Gravity.CENTER);
        talkContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        talkButton = new AnimateImage(mContext);
        talkButton.setOnClickListener(this);
        talkButton.setImageResource(R.drawable.talk_icon_normal_new);
        talkButton.setEnabled(true);
        talkButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.28f));

        talkContainer.addView(talkButton);
        talkOuterContainer.addView(talkContainer);

        // 照明小背景
    	lightOuterContainer = new LinearLayout(mContext);
        lightOuterContainer.setGravity(Gravity.CENTER);
        lightOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        lightContainer = new LinearLayout(mContext);
        lightContainer.setOnClickListener(this);
        lightContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        lightContainer.setEnabled(true);
        lightContainer.setGravity(Gravity.CENTER);
        lightContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // the light button is attached to its containers only in bindPlayer
        lightButton = new ImageView(mContext);
        lightButton.setOnClickListener(this);
        lightButton.setImageResource(R.drawable.play_lowpower_light_off);
        lightButton.setEnabled(true);
        lightButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        playbackOuterContainer = new LinearLayout(mContext);
        playbackOuterContainer.setGravity(Gravity.CENTER);
        playbackOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        playbackContainer = new LinearLayout(mContext);
        playbackContainer.setOnClickListener(this);
        playbackContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        playbackContainer.setEnabled(true);
        playbackContainer.setGravity(Gravity.CENTER);
        playbackContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        playbackButton = new ImageView(mContext);
        playbackButton.setOnClickListener(this);
        playbackButton.setImageResource(R.drawable.play_playback);
        playbackButton.setEnabled(true);
        playbackButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        playbackContainer.addView(playbackButton);
        playbackOuterContainer.addView(playbackContainer);

		// 低功耗检测
        detectOuterContainer = new LinearLayout(mContext);
        detectOuterContainer.setGravity(android.view.Gravity.CENTER);
        detectOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        detectContainer = new LinearLayout(mContext);
        detectContainer.setOnClickListener(this);
        detectContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        detectContainer.setEnabled(true);
        detectContainer.setGravity(Gravity.CENTER);
        detectContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        detectButton = new ImageView(mContext);
        detectButton.setOnClickListener(this);
        detectButton.setImageResource(R.drawable.play_lowpower_detect_off_new);
        detectButton.setEnabled(true);
        detectButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        detectContainer.addView(detectButton);
        detectOuterContainer.addView(detectContainer);

    	soundOuterContainer = new LinearLayout(mContext);
        soundOuterContainer.setGravity(Gravity.CENTER);
        soundOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        soundContainer = new LinearLayout(mContext);
        soundContainer.setOnClickListener(this);
        soundContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        soundContainer.setEnabled(true);
        soundContainer.setGravity(Gravity.CENTER);
        soundContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        soundButton = new ImageView(mContext);
        soundButton.setOnClickListener(this);
        soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
        // Sound starts disabled. It is enabled through setItemsEnable with bit 2 once playback
        // reaches STATUS_DO_PLAYING.
        soundButton.setEnabled(false);
        soundButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        soundContainer.addView(soundButton);
        soundOuterContainer.addView(soundContainer);

        backlightOuterContainer = new LinearLayout(mContext);
        backlightOuterContainer.setGravity(Gravity.CENTER);
        backlightOuterContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        backlightContainer = new LinearLayout(mContext);
        backlightContainer.setOnClickListener(this);
        backlightContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        backlightContainer.setEnabled(true);
        backlightContainer.setGravity(Gravity.CENTER);
        backlightContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        backlightButton = new ImageView(mContext);
        backlightButton.setOnClickListener(this);
        backlightButton.setImageResource(R.drawable.devset_backlight_adjustment_new);
        backlightButton.setEnabled(true);
        backlightButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        backlightContainer.addView(backlightButton);
        backlightOuterContainer.addView(backlightContainer);
    }

    /**
     * Returns true only while the call state is 0 and at least one of these holds: the controller
     * has CVR permission, playback is allowed, or the device type is 30 or 14. Callers use it to
     * enable the playback item (bit 0x100000).
     */
    private boolean canOperateDevice() {
        return (mediaController.hasCvrPermission() || mediaController.canPlayback() || mediaController.device.type() == 30 ||
                mediaController.device.type() == 14 ) && CallingController.getInstance().getCallState() == 0;
    }

    /**
     * Toggles recording on the effective player. A SbellPlayer is unwrapped to its secondary
     * player, and nothing happens if that is null. When permission is missing, it only issues the
     * request and returns, so the user taps again after granting. Record state 0 starts a new
     * file; state 3 stops the current one; any other state does nothing.
     */
    private void startRecording() {
		Log.e("aaa","-------------------------  "+mContext);
        // API 33 and later check READ_MEDIA_VIDEO directly; earlier versions check the app's
        // permission mask 2. mContext must be an Activity, or the cast throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int ret = ContextCompat.checkSelfPermission((Activity) mContext, "android.permission.READ_MEDIA_VIDEO");
            if (ret != PackageManager.PERMISSION_GRANTED) {
                requestRecordPermission();
                return;
            }
        } else {
            if (!PermissionUtils.hasPermissions(mContext, 2)) {
                PermissionUtils.requestActivityPermissionsByMask((Activity) mContext, 2, 1);
                return;
            }
        }

        // The record state and start/stop calls use the unwrapped player, while the media type,
        // device id and channel are read from mPlayer itself.
        DeviceItem device = mediaController.device;
        VideoPlayer playWrapper = mPlayer;
        if (playWrapper instanceof SbellPlayer) {
            playWrapper = ((SbellPlayer) playWrapper).getSecondaryPlayer();
        }
        if (playWrapper == null) {
            return;
        }

        if (playWrapper.getRecordState() == 0) {
            // Example: media type 2 with extension bit 24 valid gives h265_mode true and vtype 1.
            // Any other media type gives 0, even when the bit is valid. The same value picks the
            // file name and is later passed to h264FileToMP4 to choose between stripping .h265 and
            // .h264.
            boolean h265_mode = device.isExtendValid(24, false);
            Logger.logInfoWithTag(tag, "media type:" + mPlayer.getMediaType() + " h265:" + device.isExtendValid(24, false));
            if (mPlayer.getMediaType() == 2 && h265_mode) {
                h265_mode = true;
            } else {
                h265_mode = false;
            }
            String videoName = CacheFileUtils.buildVideoPath(mPlayer.getDeviceId(), mPlayer.getChannel(),h265_mode?1:0);
            // pendingRecording lives until the recording ends. Op 13 attaches its thumbnail, and
            // op 14, an error or onViewReset hands it to saveRecording.
            pendingRecording = new ThumbnailItem(videoName + ".jpg", videoName, device.device_name, device.physical_id,
                    mPlayer.getChannel(), device.channelCount(), device.version(),h265_mode?1:0);
            playWrapper.startRecord(videoName);
        } else if (playWrapper.getRecordState() == 3) {
            playWrapper.stopRecord();
        }
    }

    /**
     * Uses the same permission gate as startRecording, but with the snapshot request code. The
     * controller stores the snapshot. When its callback fires, whatever the result flag, the item
     * is posted with type 1024 and its picture is copied to the photo folder.
     */
    private void saveSnapshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int ret = ContextCompat.checkSelfPermission((Activity) mContext, "android.permission.READ_MEDIA_VIDEO");
            if (ret != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                return;
            }
        } else {
            if (!PermissionUtils.hasPermissions(mContext, 2)) {
                PermissionUtils.requestActivityPermissionsByMask((Activity) mContext, 2, 1);
                return;
            }
        }

        DeviceItem device = mediaController.device;
        final String imageName = CacheFileUtils.buildSnapshotPath(device.physical_id, mPlayer.getChannel());
        final MediaItem item = new MediaItem(imageName, 0, device.device_name, device.physical_id,
                mPlayer.getChannel(), device.channelCount(), device.version());
        // The callback ignores result, so the post and the gallery copy run even when the
        // controller reports a failed save.
        mediaController.snapshotToNetdisk(item, imageName, new BasePlayFragment.SaveResultCallback() {
            @Override
            public void onResult(boolean result) {
                Message msg = new Message();
                msg.obj = item;
                playerCallback.onMessage(1024, msg);
                saveImageToGallery(item.mPicture);
            }
        });
    }

    /**
     * Builds the MP4 target in the photo folder from the source file name and starts an
     * asynchronous conversion. Completion is seen by an observer matching the target path.
     * Example: vtype 1 with /x/cam.h265 gives the photo folder path plus cam.mp4. The part after
     * the last slash must contain the matching extension, or substring throws.
     */
    private void h264FileToMP4(String h264FilePath, int vtype) {
        String toPath;
        if (vtype == 1) {
            toPath = CacheFileUtils.getDirPath("/cydedex/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265")) + ".mp4";
        } else {
            toPath = CacheFileUtils.getDirPath("/cydedex/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264")) + ".mp4";
        }
        // The observer is registered before ClientCore is asked to convert, so a completion event
        // cannot arrive before anyone is listening.
        Mp4ConvertObserver observer = new Mp4ConvertObserver(toPath);
        ServerEngine.getInstance().addObserver(observer);
        Logger.logInfoWithTag(tag, "h264FileToMP4 = toPath:" + toPath + " vtype:" + vtype + "  h264FilePath:" + h264FilePath);
        ClientCore.H264ToMP4(h264FilePath, toPath);
    }

	/**
	 * Always clears the reference, even when nothing was shown, so the next showBackLightPopup
	 * builds a new popup.
	 */
	private void dismissBackLightPopup() {
        if (backLightPopup != null) {
            backLightPopup.dismiss();
        }
        backLightPopup = null;
	}

    /**
     * Copies an image into the photo folder under a name derived from the MD5 of its source path.
     * The same source always maps to one target file, and the copy is skipped when that file
     * already exists. After the load, a media-scanner broadcast makes the file visible to gallery
     * apps.
     */
    private void saveImageToGallery(String imagePath) {
        String fileName = CryptoUtil.md5(imagePath) + ".jpg";
        final String localPath = CacheFileUtils.getDirPath("/cydedex/photo/") + fileName;
        File destFile = new File(localPath);
        if (!destFile.exists()) {
            // The broadcast runs regardless of the success flag, and any exception from it is
            // swallowed.
            ImageLoader.loadImage(UrlUtils.toFileUrl(imagePath), localPath, new OnSaveListener() {
                @Override
                public void onResult(boolean success) {
                    try {
                        Uri scannedUri = Uri.parse("file://" + localPath);
                        Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scannedUri);
                        mContext.sendBroadcast(scanFileIntent);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    private ThumbnailItem pendingRecording;

    /**
     * Persists pendingRecording through MediaDao together with its thumbnail. pendingRecording is
     * cleared in every case, including when nothing is stored because no thumbnail was ever
     * attached. When callback is true, the stored item is also posted to the host as message 512.
     */
    private void saveRecording(final boolean success, final boolean callback) {
        if (pendingRecording != null && pendingRecording.thumbnail != null) {
            // The listener runs after pendingRecording is nulled at the end of this method, so it
            // captures the item in a local to recycle the right thumbnail.
            final ThumbnailItem recording = pendingRecording;
            if (!success) {
                // A failed recording is still stored, but with media type 0.
                pendingRecording.setMediaType(0);
            }
            Logger.logInfoWithTag(tag, "saveRecording media = " + pendingRecording.mediaItem.toString());
            if (!MediaDao.getInstance().saveMediaWithBitmap(pendingRecording.mediaItem, pendingRecording.thumbnail, new BaseDaoManager.OnItemUpdatedListener<MediaItem>() {
                @Override
                public void onItemUpdated(int responseCode, final MediaItem item) {
                    if (ResponseUtils.isSuccess(responseCode)) {
                        if (item.isVideo()) {
                            AppUtils.showShortToastRes(MediaUtils.canCache() ? R.string.tip_record_save_success_netdisk : R.string.tip_record_save_success);
                        } else {
                            AppUtils.showShortToastRes(R.string.tip_record_saved_as_image);
                        }
                        if (callback) {
                            Message msg = new Message();
                            msg.obj = item;
                            playerCallback.onMessage(512, msg);
                        }

                        Logger.logInfoWithTag(tag, "item.isVideo() = " + item.isVideo());
                        // Only video items are converted to MP4, using the vType chosen in
                        // startRecording. The thumbnail is recycled after every result, success or
                        // failure.
                        if (item.isVideo()) {
                            h264FileToMP4(item.mVideo, item.vType);
                        }
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_record_save_failed);
                    }
                    recording.thumbnail.recycle();
                    recording.thumbnail = null;
                }
            })) {
                // When saveMediaWithBitmap returns false the thumbnail is recycled here; otherwise the
                // listener recycles it once the result arrives.
                pendingRecording.thumbnail.recycle();
                pendingRecording.thumbnail = null;
            }
        }
        pendingRecording = null;
    }

    /**
     * The vertical offset defaults to dimension x72. A CameraPlayFragment supplies its media view
     * height instead, and a SimpleCameraPlayLiveFragment supplies its initial position. The offset
     * is computed only when the popup is first built.
     */
    private void showBackLightPopup() {
		
        if (backLightPopup == null) {
            int offset = mContext.getResources().getDimensionPixelOffset(R.dimen.x72);
            if(mediaController instanceof CameraPlayFragment){
            	offset = ((CameraPlayFragment)mediaController).getMediaViewHeight();
            }else if(mediaController instanceof SimpleCameraPlayLiveFragment){
            	offset = ((SimpleCameraPlayLiveFragment)mediaController).getInitialPosition();
            }
            backLightPopup = new BackLightSetPopupWnd(mContext, this,offset);
        }

        // The range is fixed at 1 to 255, seeded from the controller's last confirmed backlight.
        // Each value change sends a request through setBackLight.
        backLightPopup.setMinValue(1);
        backLightPopup.setMaxValue(255);
        backLightPopup.setValue(mediaController.getBacklight());

        backLightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {
            @Override
            public void onValueChanged(final int value) {
                setBackLight(value);
            }
        });

        backLightPopup.show();
    }

    /**
     * Runs from op 8 success while talking is still true, that is, once the player has opened
     * talk. It switches the hint to talking and starts the button animation. It then replaces any
     * earlier recorder and starts capture through updateTalkState(true).
     */
    private void startTalk() {

        Message msg = new Message();
        msg.what = 2;
        msg.obj = getResources().getString(R.string.txt_talkback_talking);
        playerCallback.onMessage(2097152, msg);

        talkButton.setImageResources(CommonResources.iconIdsAlt);
        talkButton.startAnimation(280L, true);

        // An older recorder is released first, so two recorders never capture at the same time.
        if (talkSender != null) {
            talkSender.release();
        }
        // Audio buffers are sent to whatever mPlayer is when each buffer arrives, so a setPlayer
        // call during talk redirects them.
        talkSender = new AudioRecorder(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] audioData, int audioSize) {
                mPlayer.sendTalkData(audioData, audioSize);
            }
        });
        updateTalkState(true);
    }

    /**
     * First half of a talk session. Without permission mask 16, it only asks the fragment for the
     * permission and leaves talking false. Otherwise it asks the player to open talk, sets
     * talking, shows the initiating hint and selects the talk item. Capture waits for op 8 in
     * onStatusChanged. It does nothing when no player is bound.
     */
    private void startTalkback() {
        if (mPlayer != null) {
            if (!PermissionUtils.hasPermissions(mContext, 16)) {
                PermissionUtils.requestFragmentPermissionsByMask(mediaController, 16, 0);
            } else {
                mPlayer.startTalk();
                talking = true;

                Message msg = new Message();
                msg.what = 6;
                msg.obj = getResources().getString(R.string.txt_talkback_initiating);
                playerCallback.onMessage(2097152, msg);
                setItemsSelected(2048, true);
            }
        }
    }

    /**
     * Ends a talk from any state, including when none is active, since pause, stream change and
     * stop-playing statuses also call it. It clears the flag and the selection, and restores the
     * hint for click or hold mode. It stops the animation, pauses and releases the recorder, and
     * tells the player to stop talk.
     */
    private void stopTalk() {
        talking = false;
        setItemsSelected(2048, false);

        Message msg = new Message();
        msg.what = 10;
        // Click mode (extend supported) restores the tap hint; otherwise the hold hint is used,
        // matching the listener that bindPlayer attached.
        if(mediaController.isExtendSupported())
        	msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
        else
        	msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);

        playerCallback.onMessage(2097152, msg);

        if (talkButton != null && talkButton.isRunning()) {
            talkButton.stopAnimation(true);
        }
        talkButton.setImageResource(R.drawable.talk_icon_normal_new);

        // Capture is paused before the recorder is released, and the action bar icons of a
        // CameraPlayFragment are refreshed twice: once here and once at the end.
        updateTalkState(false);
        if (talkSender != null) {
            talkSender.release();
        }
        mPlayer.stopTalk();
        talkSender = null;
        if (mediaController != null && mediaController instanceof CameraPlayFragment) {
            ((CameraPlayFragment) mediaController).updateActionBarIcons(true);
        }
    }

    /**
     * Last known spotlight state as 0 or 1. setLightStatus requests the opposite value, and only a
     * successful set result flips this field.
     */
    int spotlightState = 0;
    /**
     * Synchronized with releaseAccSetEngine, so replacing the engine cannot interleave with
     * releasing it. Any existing engine is stopped first, and a new one is created for physicalId.
     * Its callback handles spotlight queries and set results, and an initial status query is sent
     * straight away.
     */
    private synchronized void initAccSetEngine() {
        if (accSetEngine!=null){
            releaseAccSetEngine();
        }
        accSetEngine = new DeviceAccSetEngine(physicalId);
        accSetCallback = new DeviceAccSetEngine.OperateCallback() {
            @Override
            public void onResult6(int code, boolean success, String msg) {
                // A set-result message also contains this substring, so it is parsed here too.
                // Only a message with a key named exactly spotlight_switch updates the state, and
                // parse errors are ignored.
                if(msg.contains("spotlight_switch")){
                    try {
                        JSONObject object = new JSONObject(msg);
                        if(object.has("spotlight_switch")){
                            Log.e("aaa", "查询灯光     "+msg);
                            spotlightState = object.getInt("spotlight_switch");
                            lightContainer.setSelected(spotlightState == 1?true:false);
                            lightButton.setImageResource(spotlightState==1?R.drawable.play_lowpower_light_on:R.drawable.play_lowpower_light_off);
                        }
                    }catch (Exception e){

                    }
                }
                // State flips only when desc, result_reason and spotlight_switch_result all match
                // the success strings. Example: with state 0, a successful result makes it 1,
                // selects the container and shows the on icon.
                if(msg.contains("spotlight_switch_result")){
                    try {
                        JSONObject object = new JSONObject(msg);
                        String desc = object.getString("desc");
                        if(desc.equals("common set ok") && object.getString("result_reason").equals("OK") && object.getString("spotlight_switch_result").equals("ok")){
                            if(spotlightState!=1){
                                spotlightState =1;
                            }else {
                                spotlightState =0;
                            }
                            lightContainer.setSelected(spotlightState == 1?true:false);

                            lightButton.setImageResource(spotlightState==1?R.drawable.play_lowpower_light_on:R.drawable.play_lowpower_light_off);
                        }
                    }catch (Exception e){

                    }
                }
            }


        };
        accSetEngine.setCallback(accSetCallback);

        getLightStatus();
    }

    /**
     * Example: value 128 gives [{"physical_id":<bound id for the current
     * channel>,"device_backlight":128}]. If building the item throws, the array stays empty and
     * "[]" is returned.
     */
    private String buildBackLightJson(final int value) {
        JSONArray itemsArray = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("physical_id", mediaController.getCurrentDevice().getBindDeviceId(mediaController.channelIndex));
            item.put("device_backlight", value);
            itemsArray.put(item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return itemsArray.toString();
    }
	
    /**
     * Device type 30 is set through the hub sub-device call with the JSON from buildBackLightJson;
     * every other type uses the device_backlight option. In both branches the controller's stored
     * backlight changes only on success, so after a failure the popup reopens at the old value.
     */
    private void setBackLight(final int value) {
        if (mediaController.getCurrentDevice().device_type == 30) {
            HttpCallbacks.ResultCallback callback = new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    if (ResponseUtils.isSuccess(resultCode)) {
                        mediaController.setBacklight(value);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                    }
                }
            };
            DeviceApi.setHubSubDevices(mediaController.getCurrentDevice(), buildBackLightJson(value), callback);
        } else {
            HttpCallbacks.ResultCallback callback = new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    if (ResponseUtils.isSuccess(resultCode)) {
                        mediaController.setBacklight(value);
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                    }
                }
            };
            DeviceApi.setDeviceOption(mediaController.getCurrentDevice(), "device_backlight", value, callback);
        }
    }

	
    /**
     * empty now
     */
    @Override
    public void onDeviceChanged(DeviceItem device) {
    }

    /**
     * The only message code this handler acts on.
     */
    private static final int MSG_HIDE_LAND_MEDIA = 2;

    /**
     * Delay in milliseconds before the landscape bar hides itself: 2500, so 2.5 seconds.
     */
    private final int hideDelayMillis = 2500;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the view.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_HIDE_LAND_MEDIA:
                    Logger.logInfo("MSG_HIDE_LAND_MEDIA");
                    // Hiding is skipped while talking. It hides landscapeContainer in
                    // fullscreen-container mode and otherwise hides this whole view.
                    if (!talking) {
                        if (useFullscreenContainer) {
                            landscapeContainer.setVisibility(View.GONE);
                        } else {
                            setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * showBarMode is true for portrait orientation, and every call cancels a pending auto-hide.
     * The portrait layout is visible in portrait unless the call state is 1. The landscape layout
     * follows the opposite rule, dismisses the backlight popup, and schedules auto-hide unless
     * extend support is on.
     */
    private void setScreenState(boolean showBarMode) {
        hideHandler.removeMessages(MSG_HIDE_LAND_MEDIA);
        if (portraitLayout) {
            if (CallingController.getInstance().getCallState() == 1) {
                setVisibility(View.GONE);
            } else {
                setVisibility(showBarMode ? View.VISIBLE : View.GONE);
            }
        } else {
            // In landscape orientation (showBarMode false), fullscreen-container mode reveals the
            // container, and otherwise the exit and multi-to-single buttons are hidden.
            setVisibility(showBarMode ? View.GONE : View.VISIBLE);
            dismissBackLightPopup();

            if (!showBarMode) {
                if (useFullscreenContainer) {
                    landscapeContainer.setVisibility(View.VISIBLE);
                } else {
                    if (exitFullscreenButton != null) {
                        exitFullscreenButton.setVisibility(View.GONE);
                    }
                    if (multiToSingleButton != null) {
                        multiToSingleButton.setVisibility(View.GONE);
                    }
                }
                if(!mediaController.isExtendSupported())
                	hideHandler.sendEmptyMessageDelayed(MSG_HIDE_LAND_MEDIA, hideDelayMillis);
            }
        }

        // When the player reports talk state 3 while the talking flag is false, the selected state
        // and the talk animation are restored without touching the flag.
        if (mPlayer.getTalkState() == 3 && !talking) {
            setItemsSelected(2048, true);
            talkButton.setImageResources(CommonResources.iconIdsAlt);
            talkButton.startAnimation(280L, true);
        }
    }

    /**
     * Pauses any capture. A pending recording is flushed as successful without posting a message.
     */
    @Override
    public void onViewReset() {
        updateTalkState(false);
        if (pendingRecording != null) {
            saveRecording(true, false);
        }
    }

    /**
     * Replaces only the player reference; the controller and callback from bindPlayer stay as they
     * are.
     */
    @Override
    public void setPlayer(DevicePlayer player) {
        mPlayer = player;
    }
	
    /**
     * Portrait orientation maps to showBarMode true; any other orientation maps to false.
     */
    @Override
    public void applyOrientation(Configuration newConfig) {
        setScreenState(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Must run before most other calls, since it stores the controller, the player and the
     * callback. Low-power devices get a settings engine and a motion-detection query. In the
     * portrait layout it picks cells from device flags, fills one or two pages and refreshes the
     * pager. When live is supported, it then wires talk for click or hold mode.
     */
    @Override
    public void bindPlayer(PlaybackFragment controller, DevicePlayer player, ActionListener callback) {
        playerCallback = callback;
        mediaController = controller;
        mPlayer = player;
	        
		// Low-power devices only: the engine is created for this device and immediately queries
		// the spotlight state.
		if(controller.getCurrentDevice().isLowpowerDevice()){
			physicalId = mediaController.getCurrentDevice().physical_id;
			initAccSetEngine();
			getMotionDetection();
		}

        if (portraitLayout) {
            DeviceItem device = mediaController.getCurrentDevice();
            // The light cell is reassembled for low-power devices whose capacities contain "56".
            // Old children are removed first, because a view that already has a parent cannot be
            // added to another one.
            if (device.isLowpowerDevice() && device.device_capacities.contains("56")) {
                lightContainer.removeAllViews();
                lightOuterContainer.removeAllViews();
                lightContainer.addView(lightButton);
                lightOuterContainer.addView(lightContainer);
            }

            // Device type 6 without a wide screen, or types 3 and 8 without a doorbell wide
            // screen, get transparent rows instead of smoke white.
            boolean isSpecialDevice = (device.type() == 6 && !device.isWideScreen()) || ((device.type() == 3 || device.type() == 8) && !device.isDoorbellWideScreen());

            if(isSpecialDevice){
            	portraitRootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                secondaryRootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // These four cells always sit on the first page, in this left-to-right order.
            portraitRootLayout.addView(recordOuterContainer);
            portraitRootLayout.addView(snapshotOuterContainer);
            portraitRootLayout.addView(talkOuterContainer);
            portraitRootLayout.addView(soundOuterContainer);

            boolean playBlack = mediaController.getCurrentDevice().isPlayBlack();
            // Playback is left out for play-black devices, which frees its slot for backlight
            // below.
            if (!playBlack) {
                portraitRootLayout.addView(playbackOuterContainer);
            }

            // Backlight needs extension bit 9 valid and an owned device. It goes on the first page
            // when playback is absent, and on the second page otherwise.
            boolean showBacklight = mediaController.getCurrentDevice().isExtendValid(9, true) && mediaController.getCurrentDevice().isOwned();
            if (showBacklight) {
                if (playBlack) {
                    portraitRootLayout.addView(backlightOuterContainer);
                } else {
                    secondaryRootLayout.addView(backlightOuterContainer);
                }
            }

            // Type 36 always gets detect on the second page, plus light when extension bit 21 is
            // valid.
            if (mediaController.getCurrentDevice().type() == 36) {
			secondaryRootLayout.addView(detectOuterContainer);
                if(mediaController.getCurrentDevice().isExtendValid(21, true)){
                    secondaryRootLayout.addView(lightOuterContainer);
                }
            }
			// Privacy and alarm depend on feature-list strings of the current device, so builds
			// without feature lists never show them.
			if(hasNoNvSensitivity()){
                secondaryRootLayout.addView(privacyOuterContainer);
            }
            if(hasAlarmButton()){
                secondaryRootLayout.addView(alarmOuterContainer);
            }

            // Keeps the two indicators in step with the current page. When live is supported, it
            // also posts a talk-hint message whose arg1 is 4 on page 1 and 0 on page 0.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    indicator0.setSelected(position == 0);
                    indicator1.setSelected(position == 1);
                    if(mediaController.isLiveSupported()){
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = position == 1 ? 4 : 0;
                        playerCallback.onMessage(2097152, msg);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // A second page, and with it the indicator row, appears only when the second row
            // received a cell; otherwise the pager holds one page and the indicators are hidden.
            pageViews.add(portraitRootLayout);
            if (secondaryRootLayout.getChildCount() > 0) {
                pageViews.add(secondaryRootLayout);
                indicatorContainer.setVisibility(View.VISIBLE);
                indicator0.setSelected(true);
                indicator1.setSelected(false);
            } else {
                indicatorContainer.setVisibility(View.GONE);
            }

            viewPager.setPageMargin(0);
            viewPager.getAdapter().notifyDataSetChanged();
        }
        
        // Click mode: one tap toggles talk through onClick. Hold mode: talkTouchListener starts
        // talk on down and stops it on up or cancel. Only one of the two listeners is kept
        // attached.
        if(mediaController.isLiveSupported()){
            Message msg = new Message();
            msg.what = 2;
            if(mediaController.isExtendSupported()){
            	msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
            	talkButton.setOnTouchListener(null);
            	talkButton.setOnClickListener(this);
            }else{
            	msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
            	talkButton.setOnClickListener(null);
            	talkButton.setOnTouchListener(talkTouchListener);
            }
        	playerCallback.onMessage(2097152, msg);
        }
		setItemsVisibility(65536, View.GONE);
    }
	
    /**
     * Returns false on builds without feature lists; otherwise returns true when the device's
     * feature_list contains the alarm-button flag.
     */
    public boolean hasAlarmButton() {
        if (!AppConfig.isFeatureListBuild()) {
            return false;
        }
        return mediaController.getCurrentDevice().feature_list.contains("show-alarm-button");
    }
    /**
     * Same gate as hasAlarmButton, with the flag that makes bindPlayer show the privacy cell.
     */
    public boolean hasNoNvSensitivity() {
        if (!AppConfig.isFeatureListBuild()) {
            return false;
        }
		
        return mediaController.getCurrentDevice().feature_list.contains("no-nv-sensitivity");
		
    }

    /**
     * Type 1 disables record, snapshot and talk; 3584 is 0x200 | 0x400 | 0x800. Types 2 and 3
     * refresh the record item and flush a pending recording as successful, without posting.
     */
    @Override
    public void onErrorMessage(int type, String msg) {
        switch (type) {
            case 1:
                setItemsEnable(3584, false);
                break;
            case 2:
            case 3:
                updateRecordState();
                saveRecording(true, false);
                break;
        }
    }

    /**
     * Re-evaluates only the playback item (bit 0x100000) through canOperateDevice.
     */
    @Override
    public void onSignalChanged(int value) {
        setItemsEnable(1048576,canOperateDevice());
    }

    /**
     * Player replies, keyed by op. Ops 6 and 7 sync sound selection to sound state 3. Op 13
     * refreshes the record item and attaches a thumbnail. Op 14 saves and posts the recording. Op
     * 17 flushes on failure. Ops 8, 9 and 10 drive the talk lifecycle.
     */
    @Override
    public void onStatusChanged(int op, boolean success, String msg) {
        switch (op) {
            case 6:
            case 7:
                if (success) {
                    // Sound is shown as selected only while the player reports sound state 3.
                    setItemsSelected(2, mPlayer.getSoundState() == 3);
                } else {
                    AppUtils.showShortToast(msg);
                }
                break;
            case 13:
                if (success) {
                    updateRecordState();
                    // The thumbnail is attached here; saveRecording stores nothing if it is still
                    // null.
                    if (pendingRecording != null) {
                        pendingRecording.thumbnail = mediaController.getSnapBitmap(-1, -1);
                    }
                } else {
                    AppUtils.showShortToast(msg);
                }
                break;
            case 14:
                updateRecordState();
                saveRecording(success, true);
                break;
            case 17:
                if (!success) {
                    // Only a failure reaches this call, and saveRecording receives the negation of
                    // success, so the recording is stored without the media-type downgrade.
                    saveRecording(!success, false);
                    setItemsSelected(512, false);
                }
                break;
            case 8:
                if (success) {
                    // stopTalk may have cleared talking between the request and this reply, in
                    // which case capture is not started.
                    if (talking) {
                        startTalk();
                    }
                } else {
                    talking = false;
                    setItemsSelected(2048, false);
                    AppUtils.showShortToastRes(R.string.open_talking_failed);
                }
                // The talk item is re-enabled whether opening succeeded or failed.
                setItemsEnable(2048, true);
                break;
            case 9:
                if (success) {
                    stopTalk();
                }
                break;
            case 10:
                if (!success) {
                    stopTalk();
                    // The player's "Talk is not enable" text, compared ignoring case, is replaced
                    // by a localized tip; any other message is shown as received.
                    msg = msg.equalsIgnoreCase("Talk is not enable") ? mContext.getResources().getString(R.string.tip_play_talk_switch_not_turnon) : msg;
                    AppUtils.showShortToast(msg);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCodeResult(int op, int ret) {
        if (op == 16) {
            updateRecordState();
        }
    }

    /**
     * One observer per conversion. It reacts only to Z_H264_TO_MP4_OK events whose file_path
     * equals its target, ignoring case. It then unregisters itself, rescans the file, copies it to
     * the gallery on API levels above Q, and uploads it for the current user.
     */
    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {
        String savedPath = null;

        public Mp4ConvertObserver(String path) {
            savedPath = path;
        }

        @Override
        public void onEvent(ZEventCode code, final String argument) {
            switch (code) {
                case Z_H264_TO_MP4_OK:
                    final String mp4Path = JsonUtil.getString(argument, "file_path");
                    // Other conversions fire the same event code, so the path comparison keeps
                    // each observer tied to its own file.
                    if (savedPath.equalsIgnoreCase(mp4Path)) {
                        ServerEngine.getInstance().removeObserver(this);
                        mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + savedPath)));
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            CacheFileUtils.saveVideoToGallery(mp4Path);
                        }
                        Logger.logInfoWithTag("netdisk", "uplaod screen capture");
                        MediaUploader.getInstance().uploadFile(mp4Path, TransferState.currentUser);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the landscape control bar; does nothing for the portrait layout or in portrait orientation.
     */
    private void updateControlVisibility(int visibility) {
        boolean isPortrait = AppUtils.isPortrait();
        if (portraitLayout || isPortrait) {
            return;
        }

        // While talking, the animation is stopped if this view is currently visible and started
        // otherwise. Without a talk it is always stopped.
        if (talking) {
            if (getVisibility() == View.VISIBLE) {
                talkButton.stopAnimation();
            } else {
                talkButton.startAnimation(280L, true);
            }
        } else {
            talkButton.stopAnimation();
        }

        // In fullscreen-container mode the argument is ignored and the container toggles. If it is
        // visible and no talk is running, it hides; otherwise it is shown and auto-hide is
        // scheduled unless extend support is on.
        if (useFullscreenContainer) {
            boolean shouldHide = landscapeContainer.getVisibility() == View.VISIBLE && !talking;
            if (shouldHide) {
                landscapeContainer.setVisibility(View.GONE);
            } else {
                landscapeContainer.setVisibility(View.VISIBLE);
                if(!mediaController.isExtendSupported())
                	hideHandler.sendEmptyMessageDelayed(MSG_HIDE_LAND_MEDIA, hideDelayMillis);
            }
            landscapeContainer.setVisibility(shouldHide ? View.GONE : View.VISIBLE);

        } else {
            setVisibility(visibility);
        }
    }

    /**
     * The engine is released when the view leaves the window; only a later bindPlayer for a
     * low-power device creates a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
		releaseAccSetEngine();
    }

    /**
     * Type 4096 carries a visibility value in msg.what for the bar. Type 32768 carries the motion
     * detection flag in msg.what. Type 65536 toggles the spotlight, and msg is not read for it.
     */
    @Override
    public void onMessage(final int type, final Message msg) {
        switch (type) {
            case 4096:
                hideHandler.removeMessages(MSG_HIDE_LAND_MEDIA);
                if (portraitLayout) {
                    // The portrait layout changes its own visibility only for nine-by-sixteen
                    // devices.
                    if (mediaController.isNineToSixteenDevice()) {//九比十六
                        setVisibility(msg.what);
                    }
                } else if (!AppUtils.isPortrait()) {
                    updateControlVisibility(msg.what);
                    // Auto-hide after showing is scheduled here only without the fullscreen
                    // container; in that mode updateControlVisibility schedules it itself.
                    if (!useFullscreenContainer && msg.what == View.VISIBLE && !talking) {
                        hideHandler.sendEmptyMessageDelayed(MSG_HIDE_LAND_MEDIA, hideDelayMillis);
                    }
                }
                break;

            // Example: msg.what 1 selects the detect cell and shows the on icon; any other value
            // shows off.
            case 32768:
                motionDetection=msg.what;
                detectContainer.setSelected(motionDetection == 1?true:false);
				detectButton.setImageResource(motionDetection==1?R.drawable.play_lowpower_detect_on_new:R.drawable.play_lowpower_detect_off_new);
                break;
				
            case 65536:
                setLightStatus();
                break;
        }
    }

    /**
     * start resumes capture and pause halts it. With no recorder, only the action bar icons are
     * refreshed.
     */
    public void updateTalkState(boolean talking) {
        // The parameter shadows the talking field, and the field is not changed here. With no
        // recorder, only the icons are refreshed.
        if (talkSender != null && talking) {
            talkSender.start();
        } else if (talkSender != null && !talking) {
            talkSender.pause();
        }

        if (mediaController != null && mediaController instanceof CameraPlayFragment) {
            ((CameraPlayFragment) mediaController).updateActionBarIcons(false);
        }
    }

    /**
     * Only the portrait layout reacts. Mode 2 shows the bar, disables playback and opens sound. In
     * click-talk mode it also starts talk now if the play state is 3, or defers it through
     * pendingAutoTalk. Mode 4 shows the bar and stops player talk, mode 0 shows it with playback
     * set by canOperateDevice, and modes 1, 3 and 5 hide it.
     */
    @Override
    public void setBarMode(int mode) {
        if (portraitLayout) {
            switch (mode) {
                case 2:
                    setVisibility(View.VISIBLE);
                    setItemsEnable(1048576, false);
                    // Sound is opened only when it is not already in state 3, so repeated mode-2
                    // calls do not reopen it.
                    if (mPlayer.getSoundState() != 3) {
                        mPlayer.openSound();
                    }
                    if(mediaController.isExtendSupported()){
                    	if (mPlayer.getPlayState() == 3) {
                        toggleTalk();
	                    } else {
	                        pendingAutoTalk = true;
	                        }
                    }
                    break;
                case 4:
                    setVisibility(View.VISIBLE);
                    mPlayer.stopTalk();
                    setItemsEnable(1048576, false);
                    break;
                case 0:
                    setVisibility(View.VISIBLE);
                    setItemsEnable(1048576, canOperateDevice());
                    break;
                case 1:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;

                case 3:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;

                case 5:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
            }
        }
    }

    /**
     * ids is a bit mask: 0x400 snapshot, 0x200 record, 0x800 talk, 0x100000 playback, 2 sound and
     * 0x400000 backlight. Example: 3586 is 0x200 | 0x400 | 0x800 | 2, covering record, snapshot,
     * talk and sound. Disabled items keep their icon, with alpha reduced from 255 to 100. Items
     * absent from the current layout are skipped.
     */
    public void setItemsEnable(int ids, boolean enabled) {
        // snapshot
		if ((ids & 0x400) != 0 && snapshotButton != null) {
            snapshotButton.setEnabled(enabled);
            if(enabled){
                snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                snapshotButton.setAlpha(255);
            }else{
                snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                snapshotButton.setAlpha(100);
            }
        }

        // record
        if ((ids & 0x200) != 0 && recordButton != null) {
            recordButton.setEnabled(enabled);
            if(enabled){
                recordButton.setImageResource(R.drawable.play_record_normal_new);
                recordButton.setAlpha(255);
            }else{
                recordButton.setImageResource(R.drawable.play_record_normal_new);
                recordButton.setAlpha(100);
            }

        }

        // talk
        if ((ids & 0x800) != 0 && talkButton != null) {
            // The talk bit also posts a talk-hint message, with arg1 0 when enabled and live is
            // supported and 4 otherwise, and reattaches the click or touch listener for the
            // current mode. The button can be enabled only when live is supported.
            Message msg = new Message();
            msg.what = 1;
            if (mediaController.isLiveSupported()) {
                msg.arg1 = enabled ? 0 : 4;
                if(mediaController.isExtendSupported()){
                	msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                	talkButton.setOnTouchListener(null);
                	talkButton.setOnClickListener(this);
                }else{
                	msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                	talkButton.setOnClickListener(null);
                	talkButton.setOnTouchListener(talkTouchListener);
                }
            } else {
                msg.arg1 = 4;
            }
        	playerCallback.onMessage(2097152, msg);

            talkButton.setEnabled(mediaController.isLiveSupported() && enabled);

            if (mediaController.isLiveSupported() && enabled) {
                talkButton.setAlpha(255);
            } else {
                talkButton.setAlpha(100);
            }
        }

        // playback
		if ((0x100000 & ids) != 0 && playbackButton != null) {
            playbackButton.setEnabled(enabled);
        }
		
        // sound
        if ((ids & 2) != 0 && soundButton != null) {
            Logger.logInfo("-----enable:" + enabled);
            // On a sound-limited build without playback support, sound is forced off. The return
            // also skips the backlight bit below, so a mask containing both bits leaves backlight
            // unchanged on that build.
            if (AppConfig.isSoundLimitedBuild() && !mediaController.isPlaybackSupported()) {
                soundButton.setEnabled(false);
                soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                soundButton.setAlpha(100);
                return;
            } else {
                // Enabling also requires playback support. The icon follows the sound state, where
                // state 0 shows off and any other state shows on.
                soundButton.setEnabled(mediaController.isPlaybackSupported() && enabled);
                if (enabled) {
                    if (mPlayer.getSoundState() == 0) {
                        soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                    } else {
                        soundButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
                    }

                    soundButton.setAlpha(255);
                } else {
                    soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                    soundButton.setAlpha(100);
                }
            }
        }

        // backlight
        if ((ids & 0x400000) != 0 && backlightButton != null) {
            backlightButton.setEnabled(enabled);
            backlightButton.setAlpha(enabled ? 255 : 100);
        }
    }

    /**
     * Only the sound bit (2) is honoured; every other bit is ignored.
     */
    public void setItemsImageRes(int ids, int resId) {
        if ((ids & 2) != 0 && soundButton != null) {
            soundButton.setImageResource(resId);
        }
    }

    /**
     * Uses the same bit layout as setItemsEnable for record, talk, sound and backlight; snapshot
     * and playback have no selected state here. The record icon switches to its on variant only
     * when its container exists.
     */
    public void setItemsSelected(int ids, boolean enabled) {
        if ((ids & 0x200) != 0 && recordButton != null) {
            recordButton.setSelected(enabled);
            if (recordContainer != null) {
                recordContainer.setSelected(enabled);
                if (enabled) {
                    recordButton.setImageResource(R.drawable.play_record_normal_new_on);
                } else {
                    recordButton.setImageResource(R.drawable.play_record_normal_new);
                }
            }
        }

        if ((ids & 0x800) != 0 && talkButton != null) {
            talkButton.setSelected(enabled);
        }
        if ((ids & 2) != 0 && soundButton != null) {
            soundButton.setSelected(enabled);
        }
        if ((ids & 0x400000) != 0 && backlightButton != null) {
            backlightButton.setSelected(enabled);
        }
    }

    /**
     * Sets the icon and its weighted outer cell together, so GONE frees the cell's share of the
     * row for its siblings.
     */
    public void setItemsVisibility(int ids, int visibleState) {
        if ((ids & 0x400) != 0 && snapshotButton != null) {
            snapshotButton.setVisibility(visibleState);
            if (snapshotOuterContainer != null) {
                snapshotOuterContainer.setVisibility(visibleState);
            }
        }

        if ((ids & 0x200) != 0 && recordButton != null) {
            recordButton.setVisibility(visibleState);
            if (recordOuterContainer != null) {
                recordOuterContainer.setVisibility(visibleState);
            }
        }

        if ((ids & 0x800) != 0 && talkButton != null) {
            talkButton.setVisibility(visibleState);
            if (talkOuterContainer != null) {
                talkOuterContainer.setVisibility(visibleState);
            }
        }
        if ((ids & 2) != 0 && soundButton != null) {
            soundButton.setVisibility(visibleState);
            if (soundOuterContainer != null) {
                soundOuterContainer.setVisibility(visibleState);
            }
        }
        // Backlight visibility is left unchanged when the controller is a SingleLivePlayFragment.
        if ((ids & 0x400000) != 0 && backlightButton != null) {
            if(!(mediaController instanceof SingleLivePlayFragment)){
            	backlightButton.setVisibility(visibleState);
            	if (backlightOuterContainer != null) {
            		backlightOuterContainer.setVisibility(visibleState);
            	}
            }
        }
		
    }

    /**
     * Overrides ViewGroup.removeAllViews without calling super: this view's own children stay
     * attached, and only the two rows and the page list are emptied. Detaching the cells from the
     * rows lets a later bindPlayer add them again without a duplicate-parent error.
     */
    @Override
    public void removeAllViews() {
        if (portraitRootLayout != null) {
            portraitRootLayout.removeAllViews();
        }
        if (secondaryRootLayout != null) {
            secondaryRootLayout.removeAllViews();
        }
        if (pageViews != null) {
            pageViews.clear();
        }
    }

    /**
     * Starts the talk that was requested before playing began.
     */
    protected void resumePendingTalk() {
        // The flag is cleared only after toggleTalk returns, so it is consumed exactly once.
        if (pendingAutoTalk) {
            toggleTalk();
            pendingAutoTalk = false;
        }
    }

    /**
     * Stamps the controller timestamp that onClick uses for its 500 ms talk debounce, then stops
     * an active talk or starts a new one.
     */
    protected void toggleTalk() {
        mediaController.timestamp = System.currentTimeMillis();
        if (talking) {
            stopTalk();
        } else {
            startTalkback();
        }
    }

    /**
     * Set in bindPlayer. Most handlers dereference it without a null check.
     */
    private PlaybackFragment mediaController;

    /**
     * Requests READ_MEDIA_VIDEO only if it is not yet granted. The activity receives the result
     * with code 248, and mContext must be an Activity.
     */
    public void requestStoragePermission() {
        int ret = ContextCompat.checkSelfPermission((Activity) mContext, "android.permission.READ_MEDIA_VIDEO");
        if (ret != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{"android.permission.READ_MEDIA_VIDEO"},
                    storageRequestCode);
        }
    }

    /**
     * Same check and request as requestStoragePermission, but with code 246, which startRecording
     * uses on API 33 and later.
     */
    public void requestRecordPermission() {
        int ret = ContextCompat.checkSelfPermission((Activity) mContext, "android.permission.READ_MEDIA_VIDEO");
        if (ret != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{"android.permission.READ_MEDIA_VIDEO"},
                    recordRequestCode);
        }
    }

    private DeviceAccSetEngine.OperateCallback accSetCallback;
    /**
     * Synchronized with initAccSetEngine. It stops the engine and drops the reference, swallowing
     * any exception thrown by stopOperation.
     */
    public synchronized void releaseAccSetEngine() {
        try {
            if (accSetEngine != null) {
				accSetEngine.stopOperation();
				accSetEngine=null;
            }
        }catch (Exception e){

        }

    }
    /**
     * Starts at -1, so the first toggle always passes the 1000 ms debounce.
     */
    long lastLightToggleTime = -1;
    /**
     * Requests the opposite of spotlightState; the state itself changes only when the engine
     * callback reports success. Calls within 1000 ms of the last accepted one are dropped.
     * Example: state 1 sends switch "0". Without an engine, nothing is sent, but the debounce time
     * is still updated.
     */
    public void setLightStatus() {
        long currentTime = System.currentTimeMillis();
        if (currentTime-lastLightToggleTime<1000) {
            return;
        }
        lastLightToggleTime = currentTime;
        JSONObject json = new JSONObject();
        try {
            json.put("msg_type","spotlight_switch");
            if(spotlightState!=1){
                json.put("switch","1");
            }else{
                json.put("switch","0");
            }
        }catch (Exception e){

        }
        if (accSetEngine!=null) {
            accSetEngine.setCommonDevice(json.toString());
        }
    }

    /**
     * Queries the spotlight state for physicalId; the reply arrives in the onResult6 callback set
     * up in initAccSetEngine.
     */
    public void getLightStatus() {
        if (TextUtils.isEmpty(physicalId)) {
            return;
        }
        JSONObject json = new JSONObject();

        try {
            json.put("get_type","spotlight_switch");
            json.put("physical_id", physicalId);
        }catch (Exception e){

        }
        if (accSetEngine!=null) {
            accSetEngine.getCommonDevice(json.toString());
        }
    }
	
    /**
     * Reads motion_detection from the first element of the response's data array and updates the
     * detect cell to match. A missing field, an empty array or a null body throws inside the try,
     * and the exception is swallowed, leaving the state unchanged.
     */
    public synchronized void getMotionDetection() {
        DeviceApi.getDeviceList(physicalId,new RequestManager.HttpResultListener()
        {
            @Override
            public void onHttpResult(int arg0, JSONObject arg1) {
                try {
                    JSONObject object = arg1.getJSONArray("data").getJSONObject(0);
                    motionDetection = object.getInt("motion_detection");
					detectContainer.setSelected(motionDetection == 1?true:false);
					detectButton.setImageResource(motionDetection==1?R.drawable.play_lowpower_detect_on_new:R.drawable.play_lowpower_detect_off_new);
                }catch (Exception e){

                }
            }
        });
    }

    private Context mContext;

    public  boolean getTalking(){
       return talking;
    }

	public void setTalking(boolean value){
        talking=value;
    }

    private   DevicePlayer mPlayer;

    /**
     * Dispatches by identity against the icon views. The two exceptions are privacy and alarm,
     * where the containers are compared.
     */
    @Override
    public void onClick(View view) {
        if (view == recordButton) {
            startRecording();
        } else if (view == snapshotButton) {
            saveSnapshot();
        } else if (view == talkButton) {
            // A tap within 500 ms of the last toggleTalk call is ignored.
            if (System.currentTimeMillis() - mediaController.timestamp < 500) {
                return;
            }
            toggleTalk();
        } else if (view == playbackButton) {
            playerCallback.onItemSelected(1048576);
        } else if (view == soundButton) {
            playerCallback.onItemSelected(2);
            Logger.logInfoWithTag("andy", "mPlayer.getAudioState():" + mPlayer.getSoundState());
            // Sound toggling is delegated to the host. The icon then follows the player's state at
            // that moment, where 3 or 1 shows on.
            if (mPlayer.getSoundState() == 3 || mPlayer.getSoundState() == 1) {
                soundButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
            } else {
                soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
            }
        } else if (view == exitFullscreenButton) {
            mediaController.toggleOrientation();
        } else if (view == multiToSingleButton) {
            playerCallback.onItemSelected(33554432);
        } else if (view == backlightButton) {
            // A second tap on backlight while the popup is showing dismisses it, and the popup is
            // rebuilt on the next open.
            if (backLightPopup != null && backLightPopup.isShowing()) {
                dismissBackLightPopup();
            } else {
                showBackLightPopup();
            }
        } else if (view==detectButton) {
            // Example: with motionDetection 1, the request sends 0. On success the field flips the
            // same way, matching the value sent unless it changed in the meantime; a failure
            // leaves it unchanged and shows a toast.
            int detection=(motionDetection+1)%2;
			ScheduleManager.getInstance().setMotionDetection(mediaController.getCurrentDevice().physical_id,detection,new RequestManager.HttpResultListener()
        	{
            	@Override
	            public void onHttpResult(int arg0, JSONObject arg1) {
					if (ResponseUtils.isSuccess(arg0)) {
						motionDetection=(motionDetection+1)%2;
						detectContainer.setSelected(motionDetection == 1?true:false);
						detectButton.setImageResource(motionDetection==1?R.drawable.play_lowpower_detect_on_new:R.drawable.play_lowpower_detect_off_new);
						if(motionDetection==0){
							Toast.makeText(getContext(),getResources().getString(R.string.txt_lowpower_tip_off_detect), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getContext(),getResources().getString(R.string.txt_lowpower_tip_success_detect), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getContext(),getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
					}
				}
			});
        } else if (view==lightButton) {
            // Spotlight toggling is sent out through the callback with type 65536; this view's
            // onMessage maps that type to setLightStatus.
            playerCallback.onMessage(65536,null);
        } else if (view==privacyContainer) {
			Log.e("aaa","点击隐私模式");
			playerCallback.onItemSelected(-3);
        } else if (view==alarmContainer) {
			Log.e("aaa","点击一键报警");
			playerCallback.onItemSelected(-7);
        }
    }

    /**
     * The pages are fixed views held in a shared list. instantiateItem adds the view and uses it
     * as its own key, so isViewFromObject is a plain identity check.
     */
    private class ViewPageAdapter extends PagerAdapter {

        private List<View> views;

        public ViewPageAdapter(List<View> views) {
            this.views = views;
        }

        /**
         * PagerAdapter's default destroyItem throws UnsupportedOperationException, so this
         * override removes the page view directly.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            /* not call super */
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * The returned key is the view itself, which isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup con, int position) {
            con.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Hold-to-talk: down starts talk, and up or cancel stops it. A disabled button returns false,
     * so the touch is not consumed.
     */
    final View.OnTouchListener talkTouchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopTalk();
                        break;

                    case MotionEvent.ACTION_DOWN:
                        startTalkback();
                        break;

                    default:
                        break;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Maps player status to item states. DO_PLAYING enables record, snapshot, talk and sound,
     * syncs sound and record selection, and starts a deferred talk. Failure, offline and sleep
     * statuses disable those items and stop a recording that is running (state 3). Pause and
     * stream change stop talk and disable sound.
     */
    @Override
    public void  setActionListener(CameraActionView.PlayStatus  playStatus){
        Logger.logInfo("VideoPlayStatus:" + playStatus);
        switch (playStatus) {
            case STATUS_START_PLAY:
                setItemsEnable(3586, false);
                break;

            case STATUS_DO_PLAYING:
                Logger.logInfoWithTag("andy", "mPlayer.getAudioState():" + mPlayer.getSoundState());
                setItemsEnable(3586, true);
                setItemsSelected(2, mPlayer.getSoundState() == 3);
                updateRecordState();
                resumePendingTalk();
                break;

            case STATUS_INITIAL:
                setItemsEnable(1052162, false);
                break;
            case STATUS_WAKE_UP_FAILED:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_SLEEP:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
                setItemsEnable(3586, false);
                // The stop is requested on mPlayer directly, not on a SbellPlayer's secondary
                // player that updateRecordState inspects.
                if (mPlayer.getRecordState() == 3) {
                    mPlayer.stopRecord();
                }
                break;
            case STATUS_PAUSE_PLAYING:
            case STATUS_CHANGE_STREAM:
                stopTalk();
                setItemsEnable(2, false);
                break;
            case STATUS_STOP_PLAYING:
                setItemsEnable(3586, false);
                setItemsSelected(2, mPlayer.getSoundState() == 3);
                stopTalk();
                updateRecordState();
                break;
            case STATUS_UPDATE_DEV_INFO:
            case STATUS_REFRESH_DEV_INFO:
                setItemsEnable(1048576, canOperateDevice());
                break;
            // Privacy on disables every item, including playback (1052162 is 3586 | 0x100000), and
            // then re-enables playback alone. Privacy off re-enables all of them.
            case STATUS_START_CRUISE_PRIVATE_ON:{
                privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                privacyButton.setImageResource(R.drawable.icon_liveview_private_off);
                //设置按钮状态
                setItemsEnable(1052162, false);
                setItemsEnable(1048576, true);
            }
                break;
            case STATUS_START_CRUISE_PRIVATE_OFF:{
                privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                privacyButton.setImageResource(R.drawable.icon_liveview_private_on);
                //设置按钮状态
                setItemsEnable(1052162, true);
                setItemsEnable(1048576, true);
            }
                break;
            case STATUS_ALARM_ON:{
                alarmContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
            }
                break;
            case STATUS_ALARM_OFF:{
                alarmContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
            }
                break;
            default:
                break;
        }
    }

    /**
     * A SbellPlayer is unwrapped to its secondary player, as in startRecording. Record is selected
     * only in state 3, and nothing changes when there is no player.
     */
    public void updateRecordState() {
        VideoPlayer playWrapper = mPlayer;
        if (playWrapper instanceof SbellPlayer) {
            playWrapper = ((SbellPlayer) playWrapper).getSecondaryPlayer();
        }
        if (playWrapper != null) {
            if (playWrapper.getRecordState() == 3) {
                setItemsSelected(512, true);
            } else {
                setItemsSelected(512, false);
            }
        }
    }
}
