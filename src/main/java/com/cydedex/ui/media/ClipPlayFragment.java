/*
 * Shows one short video clip from a device, either by asking the server to make the clip or by
 * playing a media item that already has a local video. Without an item, handler message 1 calls
 * requestClip, which stores the returned clip id and arms a 40-minute timeout. A matching
 * clip-finished event then cancels the timeout and triggers downloadClip, which posts message 3
 * with the local path to playVideo; an item posts message 3 directly. playState, set only through
 * setStatus, drives the widgets and the back-key confirmation. OrientationHelper forces the screen
 * orientation from the sensor and the fullscreen buttons, and onConfigurationChanged rebuilds the
 * layout for whichever orientation results.
 */
package com.cydedex.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.AppConfig;
import com.cydedex.data.MediaItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.api.DeviceRequests;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.MediaUploader;
import com.cydedex.ui.activity.StandardActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the audio check box and to clicks on play, both fullscreen icons, download and edit.
 */
public class ClipPlayFragment extends BaseFragment2 implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private RelativeLayout playContainer;
    private VideoViewEx videoView;
    private ImageView playIcon;
    private ImageView fullscreenIcon;
    private CheckBox audioCheckBox;
    private SimpleDraweeView coverImage;
    private LinearLayout loadingLayout;
    private ProgressBar loadingProgress;

    /**
     * Sent with the clip request, so it only affects clips made by requestClip.
     */
    private boolean audioEnabled;
    private String physicalId;
    /**
     * Used three ways: the request start in seconds, part of the clip name, and the time label
     * shown under the device name.
     */
    private long startTimeMillis;
    /**
     * Subtracted from startTimeMillis before the request; for example, start 90,000 and offset
     * 30,000 give (60,000)/1000 = 60 seconds.
     */
    private long offsetTimeMillis;
    private int clipLength;
    private MediaItem mediaItem;

    private ImageView statusIcon;
    private TextView statusText;
    private String deviceName;
    private TextView clipInfoText;

	/**
	 * These private final ints have constant initializers, so Java treats them as compile-time
	 * constants and setStatus can use them as case labels; values run from 1 to 6.
	 */
	private final int stateMaking = 1;
	private final int stateDownloading = 2;
	private final int statePlaying = 3;
	private final int statePaused = 4;
	private final int stateCompleted = 5;
	private final int stateError = 6;
	/**
	 * Changes only the status text shown while the clip is being made.
	 */
	private boolean fromAlertCloud = false;

	// Constants.EVENT_MSG_CLIP_FINISHED
	private String receivedClipId;
	/**
	 * Filled from the clip-finished event; only videoUrl and physicalId are read later, by
	 * downloadClip.
	 */
	private int clipStatusCode;
	private String pictureUrl;
	private String videoUrl;
	private String clipName;

	/**
	 * Starts in the making state, so back presses ask for confirmation until playback or an error
	 * replaces it.
	 */
	private int playState = stateMaking;

	/**
	 * Null until onPrepared captures it; the progress ticks and the setVolume fallback skip it
	 * while null.
	 */
	private MediaPlayer mediaPlayer;
	private ProgressBar progressBar;
	private LoadingBtn downloadBtn;
	private LoadingBtn editBtn;
	private ProgressBar progressBarLand;
	private View bottomContainer;
	private ImageView exitFullscreenIcon;
	private TextView deviceNameText;

	/**
	 * Set from the successful request response; it stays null if the response has no clip_id, and
	 * then no finished event can match it.
	 */
	private String clipId;
	/**
	 * Set only by a successful download and cleared on a failed one; saveToAlbum prefers it over
	 * the media item's video.
	 */
	private File downloadedFile = null;

	private OrientationHelper orientationHelper;

	/**
	 * Converts sensor angles into four screen orientations and forces the activity to the matching
	 * one, unless a lock chosen with the fullscreen buttons is still waiting for the device to
	 * reach the same side.
	 */
	private class OrientationHelper extends OrientationEventListener {
		private Activity activity;

		/**
		 * 是否已锁定屏幕方向
		 */
		private boolean locked = false;
		/**
		 * 是否等待下次方向变化后锁定屏幕方向
		 */
		private boolean pendingLock = false;
		/**
		 * 上一次是点击的锁定屏幕旋转还是解锁屏幕旋转
		 */
		private boolean lastLockState = true;
		/**
		 * 是否可以根据方向变化自动旋转屏幕
		 */
		private boolean autoRotateEnabled = true;

		public OrientationHelper(Activity activity) {
			super(activity);
			this.activity = activity;
		}

		/**
		 * 切换屏幕旋转锁定状态
		 * true: 锁定后默认为横屏
		 * false: 解锁
		 */
		public void toggleOrientationLock() {
			// The next readings must confirm the new orientation before automatic following
			// resumes; until then onOrientationChanged ignores readings that would undo the
			// toggle.
			pendingLock = true;
			if (!locked) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				locked = true;
				lastLockState = false;
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				locked = false;
				autoRotateEnabled = false;
			}
		}

		/**
		 * 根据方向变化event处理锁定状态
		 */
		@Override
		public void onOrientationChanged(int orientationEvent) {
			// Trace of a tap on fullscreen while the phone is upright: locked becomes true and
			// lastLockState false, so portrait readings return early and the screen stays
			// landscape. A landscape reading sets lastLockState true and clears pendingLock;
			// turning back upright then forces portrait and unlocks. A value of -1 matches no case
			// and changes nothing.
			int degree = orientationFromAngle(orientationEvent);

			switch (degree) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					// A landscape lock requested by the button is kept while the device is still
					// upright.
					if (pendingLock) {
						if (locked && !lastLockState) { // 解锁优先
							return;
						}
						// Reached after exiting fullscreen: the device is upright again, so
						// landscape readings may rotate the screen once more.
						autoRotateEnabled = true;
						pendingLock = false;
						locked = false;
					} else {
						if (locked) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							locked = false;
							pendingLock = false;
						}
					}
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					if (pendingLock) {
						// After an exit to portrait, autoRotateEnabled is false and locked is
						// false, so landscape readings are ignored until an upright reading
						// re-enables rotation.
						if (locked || autoRotateEnabled) {
							lastLockState = true;
							pendingLock = false;
							locked = true;
						} else {
							return;
						}
					} else {
						if (!locked) {
							// Follows whichever landscape side the sensor reports, rather than
							// always using the same one.
							activity.setRequestedOrientation(degree == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ?
									ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
									ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							locked = true;
							pendingLock = false;
						}
					}
					break;
			}
		}

		/**
		 * 通过手机旋转角度获取屏幕方向
		 */
		private int orientationFromAngle(int angle) {
			// Ranges are 0-30 and 330 up, 150-210, 240-300 and 60-120; for example 270 gives
			// landscape. Angles in the gaps, such as 45, and the sensor's -1 for a flat device,
			// give -1, so the current orientation is kept.
			if (0 <= angle && angle <= 30 || 330 <= angle) {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (150 <= angle && angle <= 210) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if (240 <= angle && angle <= 300) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (60 <= angle && angle <= 120) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			return -1; // 未知角度
		}
	}

    /**
     * Opens StandardActivity with this fragment class and the clip parameters under the same keys
     * initData reads back; no media item is passed, so the clip is requested from the server.
     */
    public static void start(Context context, String physicalId, String deviceName, long startTimeMillis, long offsetTimeMillis, int clipLength, boolean audioEnabled) {
		Logger.logInfoWithCaller();

        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", ClipPlayFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        intent.putExtra("extra_device_name", deviceName);
        intent.putExtra("extra_start_time_millis", startTimeMillis);
        intent.putExtra("extra_offset_time_millis", offsetTimeMillis);
        intent.putExtra("extra_length", clipLength);
        intent.putExtra("extra_audio_enabled", audioEnabled);

        context.startActivity(intent);
    }

	/**
	 * Same as start, plus the flag that selects the alternative making text.
	 */
	public static void startFromAlert(Context context, String physicalId, String deviceName, long startTimeMillis, long offsetTimeMillis, int clipLength, boolean audioEnabled, boolean fromAlertCloud) {
		Logger.logInfoWithCaller();

		Intent intent = new Intent(context, StandardActivity.class);
		intent.putExtra("extra_fragment", ClipPlayFragment.class);
		intent.putExtra("extra_physical_id", physicalId);
		intent.putExtra("extra_device_name", deviceName);
		intent.putExtra("extra_start_time_millis", startTimeMillis);
		intent.putExtra("extra_offset_time_millis", offsetTimeMillis);
		intent.putExtra("extra_length", clipLength);
		intent.putExtra("extra_audio_enabled", audioEnabled);
		intent.putExtra("extra_from_alert_cloud", fromAlertCloud);

		context.startActivity(intent);
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener enabled here is disabled in onDestroy; a failure to set the keep-screen-on
		// flag is ignored.
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		orientationHelper = new OrientationHelper(getActivity());
		orientationHelper.enable();
		// 设置屏幕常亮
		if (AppConfig.shouldKeepScreenOn()) {
			try {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.media_fragment_play_clip, null);
	}

	@Override
    protected void initViews() {
        setTitle(R.string.view_video);

        playContainer = (RelativeLayout)findView(R.id.rl_play_container);
        videoView = (VideoViewEx)findView(R.id.video_view);
        coverImage = (SimpleDraweeView)findView(R.id.draweeview_clip_cover);
        playIcon = (ImageView)findView(R.id.item_play);
        loadingLayout = (LinearLayout)findView(R.id.ll_loading);
        loadingProgress = (ProgressBar)findView(R.id.status_progressbar);
        progressBarLand = (ProgressBar)findView(R.id.progress_bar_play_land);
		statusIcon = (ImageView)findView(R.id.status_iv);
		statusText = (TextView)findView(R.id.status_tv_info);
		clipInfoText = (TextView)findView(R.id.tv_clip_info);
		fullscreenIcon = (ImageView)findView(R.id.item_fullscreen);
		bottomContainer = findView(R.id.bottom_container);
		exitFullscreenIcon = (ImageView)findView(R.id.iv_exit_fullscreen);
		deviceNameText = (TextView)findView(R.id.tv_clip_device_name);
		progressBar =(ProgressBar) findView(R.id.progress_bar_play);
		downloadBtn= (LoadingBtn) findView(R.id.mBtn_download);
		editBtn= (LoadingBtn) findView(R.id.mBtn_edit_video);
		audioCheckBox = (CheckBox)findView(R.id.cb_audio);

        audioCheckBox.setOnCheckedChangeListener(this);

		// 初始禁用 downloadBtn 和 editBtn，待请求到视频后启用
		downloadBtn.setEnabled(false);
		editBtn.setEnabled(false);
        playIcon.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);
		exitFullscreenIcon.setOnClickListener(this);
		downloadBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);

        setTitleBarVisible(false);

		if(AppConfig.isVideoEditHidden()){
			editBtn.setVisibility(View.GONE);
		}

		// 默认竖屏布局
		setPortraitLayout(true);
    }

	@Override
	protected void initData(Bundle savedInstanceState) {
		physicalId =  stringFromArguments("extra_physical_id");
		startTimeMillis = longFromArguments("extra_start_time_millis", 0);
		offsetTimeMillis = longFromArguments("extra_offset_time_millis", 0);
		clipLength = intFromArguments("extra_length", 5);
		mediaItem = (MediaItem)serializeFromArguments("extra_media_item");
		deviceName = stringFromArguments("extra_device_name");
		audioEnabled = booleanFromArguments("extra_audio_enabled", false);
		fromAlertCloud = booleanFromArguments("extra_from_alert_cloud", false);
		if (mediaItem == null) {
			// Starts the request, then download, then play sequence through the handler.
			handler.sendEmptyMessage(1);
		} else {
			downloadBtn.setEnabled(true);
			editBtn.setEnabled(true);
			physicalId = mediaItem.mDevId;
			startTimeMillis = mediaItem.mTime;
			deviceName = mediaItem.mName;
			Message msg = handler.obtainMessage();
			msg.what = 3;
			msg.obj = mediaItem.mVideo;
			handler.sendMessage(msg);
		}
		deviceNameText.setText(deviceName);
		// Shown in a 12-hour format with month/day/year.
		clipInfoText.setText(TimeUtils.formatGmtValue("M/d/yyyy hh:mm:ss a", startTimeMillis));
	}

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (isChecked) {
			setVolume(0.8f, videoView);
        } else {
			setVolume(0f, videoView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_play:
				if (videoView.isPlaying()) {
					pausePlayback();
				}
				else {
                    startPlayback();
				}
                break;

            case R.id.item_fullscreen:
				orientationHelper.toggleOrientationLock();
                break;
			case R.id.iv_exit_fullscreen:
				orientationHelper.toggleOrientationLock();
				break;
			case R.id.mBtn_download:
				Log.e("aaa", "-------------------------AAA");
				// Android 13 以下需先申请权限
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermissions(hostActivity, 2)) {
					PermissionUtils.requestActivityPermissionsByMask(hostActivity, 2, 1);
				} else {
					saveToAlbum();
				}
				break;
			case R.id.mBtn_edit_video:
				saveToAlbum();
                // savedPath stays null when neither a downloaded file nor an item video exists,
                // and then the editor is not opened.
                if (savedPath != null) {
                    Intent intent = new Intent(getActivity(), VideoEditActivity.class);
                    intent.putExtra("video_edit_path", savedPath);
                    hostActivity.startActivity(intent);
                }
				break;
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		handler = null;
		orientationHelper.disable();

		// 取消保持屏幕常亮
		if (AppConfig.shouldKeepScreenOn()) {
			try {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		Logger.logInfo("clip_status = " + playState);
		if (!DisplayUtils.isPortrait(hostActivity)){
			orientationHelper.toggleOrientationLock();
			return true;
		}

		// While the clip is being made or downloaded, back asks first, and only the positive
		// button closes the screen.
		if (playState == stateMaking || playState == stateDownloading) {
			DialogHelper.createResourceDialogWithButtons(hostActivity, R.string.dlg_clip, R.string.cancel, R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            });

			return true;
		}

		return super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.logInfo("newConfig.orientation = " + newConfig.orientation);
		setPortraitLayout(Configuration.ORIENTATION_PORTRAIT == newConfig.orientation);
	}

	@Override
	protected void onMessageEvent(EventMessage eventMessage) {
		super.onMessageEvent(eventMessage);


		switch(eventMessage.what)
		{
			case 326: // 剪辑完成
				// The timeout is cancelled below, once the ids match.
				Logger.logInfo("Constants.EVENT_MSG_CLIP_FINISHED");
				try {
					JSONObject jobj = (JSONObject)eventMessage.obj;
					receivedClipId = jobj.getString("clip_id");
					clipStatusCode = jobj.getInt("status");
					physicalId = jobj.getString("physical_id");
					pictureUrl = jobj.getString("picture_url");
					videoUrl = jobj.getString("video_url");
					clipName = jobj.getString("clip_name");

					// If clipId is still null, equalsIgnoreCase returns false and the event does
					// nothing.
					if(receivedClipId.equalsIgnoreCase(clipId))
					{
						handler.removeMessages(4);
						handler.sendEmptyMessage(2);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}

				break;
		}
	}

	/**
	 * Remembered so that onPrepared applies the latest level to a player created after the check
	 * box changed.
	 */
	private float requestedVolume = 0.8f;

	// 设置音量
	public void setVolume(float v, Object o) {
		requestedVolume = v;
		try {
			String className = "android.widget.VideoView";
			Class<?> cls = Class.forName(className);

			Field field = cls.getDeclaredField("mMediaPlayer");
			field.setAccessible(true);
			MediaPlayer mediaPlayer = (MediaPlayer) field.get(o);
			mediaPlayer.setVolume(v, v);

		} catch (Exception e) {
			Logger.logInfo("setVolume2 failed: " + e);
			if (this.mediaPlayer != null) {
				this.mediaPlayer.setVolume(v, v);
			}
		}
	}

	// 创建视频
	private void requestClip() {
		Logger.logInfoWithCaller();

		setStatusCode(stateMaking);
		DeviceRequests.requestVideoClip(physicalId, (startTimeMillis - offsetTimeMillis)/1000, "clip_" + startTimeMillis + "_" + System.currentTimeMillis(), clipLength, audioEnabled, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject object) {
                if (handler == null) {
                    return;
                }
                if (ResponseUtils.isSuccess(code)) {

					// Message 4 fires after 40 × 60 × 1000 = 2,400,000 ms unless a matching
					// finished event removes it first.
					handler.sendEmptyMessageDelayed(4,40 * 60 * 1000);
					try {
						clipId =  object.getString("clip_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
                else {
					setStatus(stateError, getString(R.string.clip_failed));
                }
            }
        });
	}

	/**
	 * 下载视频
	 */
	private void downloadClip()
	{
		Logger.logInfoWithCaller();
		setStatusCode(stateDownloading);

		VideoFileManager.downloadVideoFile(videoUrl, physicalId, ".mp4", ApiUrls.getFilePath, new RequestLoader.DownloadListener() {
			@Override
			public void onComplete(int code, File file, String url) {
				if (handler == null) {
					return;
				}
				if (ResponseUtils.isSuccess(code) && file != null) {
					downloadedFile = file;
					downloadBtn.setEnabled(true);
					String path = file.getAbsolutePath();
					Logger.logInfo("path = " + path + " -- url = " + url);
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = path;
					handler.sendMessage(msg);
				} else {
					setStatus(stateError, getString(R.string.txt_download_failed));
					downloadedFile = null;
				}
			}

			@Override
			public void onProgress(long total, long current) {
			}

			@Override
			public void onFileResult(int code, File file) {
			}
		});
	}

	// 保存视频
	private String savedPath = null;

	/**
	 * When caching is allowed, the downloaded file is uploaded for the current user before saving.
	 */
	private void saveToAlbum() {
		// 网盘直接上传到自己的账户
		if(MediaUtils.canCache() && downloadedFile!=null){
			MediaUploader.getInstance().uploadFile(downloadedFile.getAbsolutePath(), TransferState.currentUser);
		}
		// Above API level 29 the video goes through the gallery helper, and the fetched file, or
		// else the item's video, is the one to edit.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			String sourcePath = downloadedFile != null ? downloadedFile.getAbsolutePath() : (mediaItem != null ? mediaItem.mVideo : null);
			if (null != sourcePath) {
				savedPath = sourcePath;
				boolean ret = CacheFileUtils.saveVideoToGallery(sourcePath);
				if (ret) {
					AppUtils.showShortToastRes(!MediaUtils.canCache()?R.string.device_updating_downloaded:R.string.device_updating_downloaded_netdisk);
				} else {
					AppUtils.showShortToastRes(R.string.txt_download_failed);
				}
			}
			return;
		}

		// 保存至相册
		String originPath = null;
		if (downloadedFile != null) {
			originPath = downloadedFile.getAbsolutePath();
			// The copy keeps the source file name under /cydedex/photo/.
			savedPath = CacheFileUtils.getDirPath("/cydedex/photo/") + downloadedFile.getName();
		} else {
			if (mediaItem != null) {
				originPath = mediaItem.mVideo;
				if (originPath != null) {
					File video = new File(originPath);
					savedPath = CacheFileUtils.getDirPath("/cydedex/photo/") + video.getName();
				}
			}
		}

		if (originPath != null && savedPath != null) {
			File savedFile = new File(savedPath);
			// Deletes an earlier copy with the same name first, so the copy replaces it.
			if (savedFile.exists()) {
				savedFile.delete();
			}

			boolean ret = CacheFileUtils.copyFile(savedPath, originPath);
			if (ret) {
				AppUtils.showShortToastRes(!MediaUtils.canCache()?R.string.device_updating_downloaded:R.string.device_updating_downloaded_netdisk);
				// The media scanner broadcast with a file URI lets the gallery index the new copy.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savedPath));
				CydedexApp.getAppContext().sendBroadcast(intent);
			} else {
				AppUtils.showShortToastRes(R.string.txt_download_failed);
			}
		}
	}

	/**
	 * 显示视频
	 * @param videoPath 本地视频路径
	 */
	private void playVideo(String videoPath)
	{
		File videoFile = new File(videoPath);
		if(!videoFile.exists())
		{
			setStatus(stateError, getString(R.string.file_not_exist));
			AppUtils.showShortToastRes(R.string.file_not_exist);
			return;
		}
		Logger.logInfoWithCaller();
		videoView.setVideoPath(videoPath);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				ClipPlayFragment.this.mediaPlayer = mediaPlayer;
				mediaPlayer.setVolume(requestedVolume, requestedVolume);
				// Both progress bars use milliseconds as units, matching the getCurrentPosition
				// values written by message 5.
				progressBar.setMax(mediaPlayer.getDuration());
				progressBarLand.setMax(mediaPlayer.getDuration());
				Logger.logInfo("duration:" + mediaPlayer.getDuration());
				// For example, 4 min 30 s gives 270,000 ms, which is at most 300,000, so edit is
				// enabled.
				if (mediaPlayer.getDuration() <= 5*60*1000) {  // 视频不超过5分钟则启用编辑按钮
					editBtn.setEnabled(true);
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try{
					if(mediaPlayer!=null)
					{
						// Fills both bars at the end, because the last 500 ms tick may have come
						// before the final position.
						progressBar.setProgress(mediaPlayer.getDuration());
						progressBarLand.setProgress(mediaPlayer.getDuration());
					}
				}catch(Exception e)
				{

				}
				setStatusCode(stateCompleted);
				handler.removeMessages(5);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppUtils.showCenteredToastRes(R.string.tip_media_play_failed);
				// Returning true marks the error as handled, so the completion listener is not
				// called.
				return true;
			}
		});
		// Each new video starts at 0.8 volume, and requestedVolume is reset to match.
		setVolume(0.8f, videoView);
		startPlayback();
	}

	/**
	 * 开始播放
	 */
	private void startPlayback()
	{
		// Starts the 500 ms progress ticks; message 5 then reschedules itself.
		handler.sendEmptyMessageDelayed(5,500);
		setStatusCode(statePlaying);
		videoView.start();
	}

	private void pausePlayback()
	{
		// No state change and no icon change when the view cannot pause.
		if (videoView.canPause()) {
			setStatusCode(statePaused);
			videoView.pause();
		}
	}

	private void setStatusCode(int code)
	{
		setStatus(code, null);
	}

	/**
	 * Records playState first, then sets the widgets for that state; message is used only for the
	 * error state. The making and downloading states differ only in their text.
	 */
	private void setStatus(int code, String message)
	{
		Logger.logInfo("status = " + code);
		playState = code;
		switch (code) {
			case stateMaking:	// 正在制作视频
				loadingLayout.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				statusIcon.setVisibility(View.GONE);
				if(fromAlertCloud)
				{
					statusText.setText(R.string.making_clip_download);
				}
				else {
					statusText.setText(R.string.making_clip);
				}

				playIcon.setEnabled(false);
				fullscreenIcon.setEnabled(false);
				break;
			case stateDownloading:	//下载视频中
				loadingLayout.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				statusIcon.setVisibility(View.GONE);
				statusText.setText(R.string.download_video);
				playIcon.setEnabled(false);
				fullscreenIcon.setEnabled(false);
				break;
			case statePlaying:
				videoView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				playIcon.setImageResource(R.drawable.flash_back_pause);
				playIcon.setEnabled(true);
				fullscreenIcon.setEnabled(true);
				break;
			case statePaused:
				playIcon.setImageResource(R.drawable.flash_back_play);
				playIcon.setEnabled(true);
				fullscreenIcon.setEnabled(true);
				break;
			case stateCompleted:
				playIcon.setImageResource(R.drawable.flash_back_play);
				playIcon.setEnabled(true);
				fullscreenIcon.setEnabled(true);
				break;
			case stateError:
				loadingLayout.setVisibility(View.VISIBLE);
				loadingProgress.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setText(message);
				playIcon.setImageResource(R.drawable.flash_back_play);
				playIcon.setEnabled(false);
				fullscreenIcon.setEnabled(false);
				break;
        }
    }

    /**
     * 切换竖屏（非全屏）与横屏（全屏）布局
     * @param isPortrait true 为竖屏布局
     */
	private void setPortraitLayout(boolean isPortrait) {
		if (isPortrait) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.downloadBtn.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
		this.progressBarLand.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
		this.bottomContainer.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
		setTitleBarVisibility(isPortrait ? View.VISIBLE : View.GONE);
		this.exitFullscreenIcon.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playContainer.getLayoutParams();
		if(isPortrait)
		{
			lp.height = DisplayUtils.getHeightFor16By9(hostActivity);
		}
		else{
			lp.height = DisplayUtils.getScreenHeight(hostActivity);
		}

		playContainer.setLayoutParams(lp);
	}
    /**
     * 创建播放已有视频的实例
     * @param item 视频信息
     * @return fragment
     */
   public static ClipPlayFragment newInstance(MediaItem item) {

        ClipPlayFragment fragment =  new ClipPlayFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("extra_media_item", item);
		fragment.setArguments (bundle);
        return fragment;
    }

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. Message 3 carries the video path in obj.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what)
			{
				case 1:		//发起剪辑请求
					requestClip();
					break;
				case 2:		//下载视频
					downloadClip();
					break;
				case 3:		//播放视频
					String videoPath = (String)msg.obj;
					playVideo(videoPath);
					break;
				case 5:
					try {
						if (mediaPlayer != null) {
							progressBar.setProgress(mediaPlayer.getCurrentPosition());
							progressBarLand.setProgress(mediaPlayer.getCurrentPosition());
							// Reschedules only while a player exists; an exception from the player
							// ends the tick loop, because nothing reschedules it.
							handler.sendEmptyMessageDelayed(5, 500);
						}
					}catch (Exception e){}
					break;
				case 4: {		//剪辑超时
					// The clip was not reported finished within 40 minutes of a successful
					// request.
					setStatus(stateError, getString(R.string.clip_failed));
					break;
				}
			}
		}
	};
}
