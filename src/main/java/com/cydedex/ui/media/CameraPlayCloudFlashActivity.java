/*
 * Runs the flashback playback screen for a device and hosts a playback fragment chosen by a stored
 * preference. When the device is not a new-platform device and the old-platform server engine is
 * missing or disconnected, it shows a loading dialog, registers a server observer and starts a
 * relogin. The fragment then appears on a successful connection event or a delayed handler retry,
 * and `playFragment` being non-null stops it from being shown twice. A device change listener and
 * event-bus messages keep the held device current, and `onDestroy` removes the listener, the
 * observer and pending retries.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformSession;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.io.File;

public class CameraPlayCloudFlashActivity extends DeviceActivity {
	
	/**
	 * Set only on the relogin path, so `onDestroy` null-checks it before unregistering.
	 */
	private ServerConnectionObserver mServerObserver;	//自动登陆服务器监听器
	private Dialog mLoadingDialog;	//显示连接云中提示框
	/**
	 * Stays null until `showPlayFragment` runs; the observer and the handler test it so only the
	 * first trigger shows the fragment.
	 */
	private PlaybackFragment playFragment;
	private DeviceManager cloudManager;
	
	/*当前选择设备*/
	private DeviceItem selectedDevice;
	/** 组设备当前子设备索引*/ 
	protected int selectedIndex = 0;
	// 设备变化监听对象
	private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {
		// Acts only for group devices, and only when the changed id matches the selected child,
		// compared case-insensitively; the new item replaces the entry at `selectedIndex`.
		@Override
		public void onDeviceChanged(String physical_id, int type, DeviceItem item) {
			if (device.isGroup() && !TextUtils.isEmpty(physical_id)) {
				if (selectedDevice != null && physical_id.equalsIgnoreCase(selectedDevice.physical_id)) {
					device.setDevice(selectedIndex, item);
					selectedDevice = item;
				}
			}
		}
	};
	
	@Override
	protected boolean isBindEventBusHere() {
		return true;
	}
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		// Type 6 without wide screen, or type 3 or 8 without doorbell wide screen, gets the
		// alternate layout and gradient toolbar; every other device uses the plain container.
		if ((device.type() == 6 && !device.isWideScreen())
				|| ((device.type() == 3 || device.type() == 8) 
				&& !device.isDoorbellWideScreen())) {
			setContentView(R.layout.activity_container_dbell_10);
			mToolbar.setBackgroundResource(R.drawable.gradient);
		} else {
			setContentView(R.layout.activity_container);
		}
		cloudManager = DeviceManager.getInstance();
		if (null != cloudManager) {
			cloudManager.addListener(deviceListener);
		}
		Intent intent = getIntent();
		// The "device_channel" extra picks the group child, and it defaults to 0.
		if(null != intent && intent.hasExtra("device_channel")){
			selectedIndex = intent.getIntExtra("device_channel", 0);
		}
		// If the device is not a group or the index is out of range, `selectedDevice` stays null
		// and the change listener ignores every update.
		if (device.isGroup() && null != device.devices && device.devices.size() > selectedIndex) {
			selectedDevice = device.devices.get(selectedIndex);
		}
		updateTitle();
		// Uses the same mapping as `onConfigurationChanged`: portrait passes true and landscape
		// passes false.
		setFullScreen(AppUtils.isPortrait());
		if (null != device && !device.isNewPlatformDevice() 
				&& (OldPlatformServerEngine.getInstanceOrAcquire() == null
				|| !OldPlatformServerEngine.getInstanceOrAcquire().isConnected())) {
			
			// Not cancelable, so the user waits until an observer event or the relogin result
			// closes it.
			mLoadingDialog = DialogHelper.createLoadingDialogCancelable(this, false);
			mLoadingDialog.setCancelable(false);
			mServerObserver = new ServerConnectionObserver();
			if (OldPlatformServerEngine.getInstanceOrAcquire() != null) {
				OldPlatformServerEngine.getInstanceOrAcquire().addObserver(mServerObserver);
			}
			// If `reLogin` returns false, the activity closes at once.
			if(!OldPlatformSession.reLogin(new OldPlatformSession.ResultCallback() {
				
				@Override
				public void onResult(int rescode) {
					if (ResponseUtils.isSuccess(rescode)) {
						// On success it waits 1000 ms and lets the handler confirm that the engine
						// exists before showing the fragment.
						delayHandler.sendEmptyMessageDelayed(1, 1000);
					} else {
						// On failure it only dismisses the dialog and leaves the screen without a
						// fragment unless the observer reports a connection later.
						if (null != mLoadingDialog) {
							mLoadingDialog.dismiss();
						}
					}
				}
			})) {
				finish();
			}
		} else {
			showPlayFragment();
		}
	}
	
	@Override
	public void onBackPressed() {
		// In landscape it defers to the base class; in portrait it closes the activity directly.
		if(!AppUtils.isPortrait()) {
			super.onBackPressed();
			return;
		}
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setFullScreen(true);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setFullScreen(false);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != cloudManager) {
			cloudManager.removeListener(deviceListener);
		}
		if (null != mServerObserver && OldPlatformServerEngine.getInstanceOrAcquire() != null) {
			OldPlatformServerEngine.getInstanceOrAcquire().removeObserver(mServerObserver);
		}
		// Drops queued retry messages so `showPlayFragment` cannot run after destruction.
		delayHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*Action发生后处理*/
	@Override
	protected void onEventComming(EventMessage msg) {
		// Only event 8 is handled. A matching top-level id replaces the whole device; otherwise a
		// matching group child is replaced in place. For a non-group device with a matching
		// passive id, only type 30 copies the name into `real_name`.
		switch (msg.what) {
		case 8:
			if (msg.obj != null) {
				DeviceItem dev = (DeviceItem) msg.obj;
				if (device.physical_id.equals(dev.physical_id)) {
					this.device = (DeviceItem) msg.obj;
				} else {
					if (device.isGroup()) {
						for (int i = 0; i < device.devices.size(); i++) {
							DeviceItem temp = device.devices.get(i);
							if (temp.physical_id.equals(dev.physical_id)) {
								device.devices.set(i, dev);
								break;
							}
						}
					} else {
						if (!SystemUtils.isListEmpty(device.passive_device)) {
							for (int i = 0; i < device.passive_device.size(); i++) {
								AccessItem temp = device.passive_device.get(i);
								if (temp.physical_id.equals(dev.physical_id)) {
									if (device.type() == 30) {
										device.real_name = dev.device_name;
									}
									break;
								}
							}
						}
					}
				}
				
				updateTitle();
				supportInvalidateOptionsMenu();
			}
			break;
		}
	}
	
	/*自动登陆服务器监听器*/
	protected class ServerConnectionObserver implements GlobalObserver.OnServerObserver {

		@Override
		public void onEvent(ZEventCode event_code, String message) {
			// Both this path and the delayed handler can show the fragment, so the null check
			// keeps it to a single instance.
			if (event_code == ZEventCode.Z_CONN_ACC_SRV_OK) {
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				if (playFragment == null) {
					showPlayFragment();
				}
				
			} else if(event_code == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				AppUtils.showShortToastRes(R.string.txt_connect_failed);
				finish();
			} else if (event_code == ZEventCode.Z_CONN_ACC_SRV_BROKEN){
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				AppUtils.showShortToastRes(R.string.txt_connect_failed);
				finish();
				
			}
		}
		
	}
	 /**
     * 闪回目录文件数不少于3个时，删除最旧的文件
     */
    private void selectOldestFlashFile() {
    	// Directories count toward the threshold of three, but only regular files can be picked.
    	// For example, with modified times 300, 100 and 200, the file stamped 100 is deleted.
    	String path = CacheFileUtils.getDirPath("/cydedex/flashback/");
    	File targetDir = new File(path);
    	if (targetDir.exists()) {
			File[] files = targetDir.listFiles();
			// With fewer than three entries nothing is removed.
			if (files == null || files.length < 3) {
				return;
			}
			File file;
			String filepath = "";
			long lasttime = 0;
			for (int i = 0; i < files.length; i++) {
				file = files[i];
				if (file.isFile()) {
					long time = file.lastModified();
					String filename = file.getPath();
					if (lasttime == 0) {
						filepath = filename;
						lasttime = time;
					} else if (time < lasttime) {
						filepath = filename;
						lasttime = time;
					}
				}
			}
			
			if (!TextUtils.isEmpty(filepath)) {
				CacheFileUtils.deleteFileAt(filepath);
			}
		}
    }
	
	private void updateTitle() {
		setTitle(R.string.txt_flash_back);
	}
    
	public void showPlayFragment() {
		Logger.logInfo(" -- mCurrentSelectedIndex = "+selectedIndex);
    	playFragment = (PlaybackFragment) getFragment();
    	// A stored value of 1 selects `FlashBackFragment`; any other value, including the default
    	// 0, selects `CloudFlashPlaybackFragment`.
    	int is_use_private_cloud = CommonPrefs.getInt("key_use_private_cloud_play", 0);
    	boolean isUseNewCloudPlay = is_use_private_cloud == 1;	//是否使用私有云播放
    	
		Logger.logInfo(" -- isUseNewCloudPlay = "+isUseNewCloudPlay);
		if(isUseNewCloudPlay) {//开启私有云播放时使用新的播放界面
			playFragment = FlashBackFragment.newInstance(device);
		} else {
			playFragment = CloudFlashPlaybackFragment.newInstance(device);
		}
		Intent intent = getIntent();
		if(null != intent) {
			// Start and end times are copied into the fragment arguments only when the launching
			// intent carries them.
			if(intent.hasExtra("start_time")) {
				playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
			}
			if(intent.hasExtra("end_time")) {
				playFragment.getArguments().putLong("end_time", getIntent().getLongExtra("end_time", 0));
			}
		}
		playFragment.getArguments().putInt("dev_channel", selectedIndex);
		switchFragment(playFragment);
		updateTitle();
		// Cache trimming runs each time a fragment is shown.
		selectOldestFlashFile();
	}
	
	/**
	 * Message 1 retries every 1000 ms until an engine instance exists. It does not show the
	 * fragment once the fragment manager has saved state, because a transaction then would be
	 * rejected.
	 */
	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if(OldPlatformServerEngine.getInstanceOrAcquire() == null) {
					delayHandler.sendEmptyMessageDelayed(1, 1000);
					return;
				}
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}

				if (playFragment == null && !getSupportFragmentManager().isStateSaved()) {
					showPlayFragment();
				}
			}
		}
	};
}
