/*
 * Shows a device's SD card usage and runs a card format for low-power devices, with the cloud
 * section always shown as empty. A 1.5 s poll sends op_type 5 requests through DeviceAccSetEngine.
 * Replies arrive in engineListener.onResult6, which reads capacities and card status, format
 * command results, the wake marker and format progress. formatState moves through 0 idle, 1
 * command sent, 2 formatting, 3 failed, 4 progress at 100 and 5 success, and setFormatState
 * applies those moves on the UI thread. When opened with format type 5, a one-second wake task
 * starts the format once the device reports it is awake.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.api.DeviceApi;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.http.RequestManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.StoragePieChart;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.timeview.CovedProgressBar;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DeviceStorageFragment extends BaseFragment2 implements View.OnClickListener{

	private View emptyContainer;
	private View localContainer;
	private View cloudContainer;

	private View sdcardEmptyIcon;
	private View sdcardEmptyText;
	private View cloudEmptyIcon;
	private View cloudEmptyTips;

	private TipsColorTextView usedSdcardTips;
	private TipsColorTextView availableSdcardTips;

	private TipsColorTextView availableCloudTips;
	private TipsColorTextView usedCloudTips;

	private StoragePieChart sdcardStorageChart;
	private StoragePieChart cloudStorageChart;

	private TextView formatButton;
	protected  DeviceItem deviceItem;

	private Dialog formatDialog = null;

	private CountdownTimer timerHelper = null;
	private DeviceAccSetEngine accSetEngine = null;

	/**
	 * Holds -255 until the first showStatus call, then the last status code that was displayed.
	 */
	private int status = -255;// 当前SD卡状态
	/**
	 * Raw figures from the card query. They are displayed after division by 1000 with a "G"
	 * suffix.
	 */
	private float usedCapacity = 0;
	private float freeCapacity = 0;

	private TextView offlineText;// 设备离线状态

	private CovedProgressBar formatProgressBar;// 格式化进度条

	/**
	 * Runs queryTask and formatProgressTask. The wake task has its own pollTimer, so stopTimers
	 * can end waking without stopping the status and progress polls.
	 */
	Timer timer = new Timer();

	/**
	 * Read from the EXTRA_FORMAT_TYPE argument. The value 5 starts wake polling in onCreate, hides
	 * the format button and skips stopOperation on the 5 s timeout. stopTimers resets it to -1.
	 */
	int formatType = -1;// 用于是否进入的是格式化页面

	private EmptyDialog dialog;// 对话框

	/**
	 * Set after the first start so this task, which repeats every second, calls startFormat at
	 * most once.
	 */
	boolean formatStarted = false;// 格式化命令   已经发出

	Timer pollTimer = new Timer();

	/**
	 * Runs on pollTimer's background thread, which is why startFormat posts its work to the UI
	 * thread. Every run calls stopOperation, and any exception from that call, including a null
	 * engine, is ignored.
	 */
	TimerTask wakeTask = new TimerTask() {//格式化唤醒任务
		@Override
		public void run() {
			if (awake&&!formatStarted) {// 已经唤醒
				startFormat();
				formatStarted = true;
			}
			// 停止主动操作
			try {
				accSetEngine.stopOperation();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The device is stored under "device_item" and read back in onCreate.
	 */
	public static  DeviceStorageFragment newInstance(DeviceItem deviceItem) {
		DeviceStorageFragment fragment = new DeviceStorageFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		fragment.setArguments(bundle);
		return fragment;
	}

	private boolean isLowPowerSupported() {
		// Extend bit 17 selects the low-power path. Only on this path are the engine and
		// timerHelper created.
		return deviceItem != null && deviceItem.isExtendValid(17, false);
	}

	/**
	 * 1 shows a chart filled to 100 with 0G tips. 0 hides the chart and shows the empty-cloud
	 * placeholder. Any other value changes nothing.
	 */
	private void updateCloudVisibility(int cloudState) {

		switch (cloudState) {

			case 1:// 显示空的云存储
				cloudStorageChart.setVisibility(View.VISIBLE);
				availableCloudTips.setVisibility(View.VISIBLE);
				usedCloudTips.setVisibility(View.VISIBLE);

				cloudStorageChart.setmUsedStorage(100);
				availableCloudTips.setTips(getString(R.string.tip_storage_local_used_storage,  0+ "G"));
				usedCloudTips.setTips(getString(R.string.tip_storage_local_free_storage, 0+  "G"));
				break;

			case 0:// 隐藏云存储图表
				cloudStorageChart.setVisibility(View.GONE);
				availableCloudTips.setVisibility(View.GONE);
				usedCloudTips.setVisibility(View.GONE);

				cloudEmptyIcon.setVisibility(View.VISIBLE);
				cloudEmptyTips.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	/**
	 * -1 shows the no-card layout with the empty cloud section and returns early. Every other code
	 * shows the local section, hides the cloud section and enables the format button only for
	 * status 0, before the switch below adjusts the rest.
	 */
	private void showStatus(int sdcardStatus) {
		Logger.logInfo("total status===" + sdcardStatus);
		status = sdcardStatus;

		if (sdcardStatus == -1) {// 显示无SD卡页面

			localContainer.setVisibility(View.VISIBLE);
			sdcardEmptyIcon.setVisibility(View.VISIBLE);
			sdcardEmptyText.setVisibility(View.VISIBLE);
			formatButton.setVisibility(View.GONE);
			sdcardStorageChart.setVisibility(View.GONE);
			usedSdcardTips.setVisibility(View.GONE);
			availableSdcardTips.setVisibility(View.GONE);

			cloudContainer.setVisibility(View.VISIBLE);
			updateCloudVisibility(0);
			return;
		}

		localContainer.setVisibility(View.VISIBLE);
		cloudContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.VISIBLE);

		if (sdcardStatus == 0) {
			formatButton.setEnabled(true);
		} else {
			formatButton.setEnabled(false);
		}

		switch (sdcardStatus) {
		case 0:
		case 3:// 显示存储空间

			sdcardEmptyIcon.setVisibility(View.GONE);
			sdcardEmptyText.setVisibility(View.GONE);
			sdcardStorageChart.setVisibility(View.VISIBLE);
			offlineText.setVisibility(View.GONE);
			usedSdcardTips.setVisibility(View.VISIBLE);
			availableSdcardTips.setVisibility(View.VISIBLE);

			if (isFormatSupported()) {// 支持格式化功能
				// Right after a format the progress bar may still be on screen, so the button is
				// shown after a 1 s delay instead of at once.
				if (formatProgressBar.getVisibility() != View.VISIBLE) {// 进度条不显示   直接显示格式化按钮
					formatButton.setVisibility(View.VISIBLE);
				} else {// 进度条还显示    延迟1s让按钮显示
					formatButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							formatButton.setVisibility(View.VISIBLE);
						}
					}, 1 * 1000);
				}
			} else {
				formatButton.setVisibility(View.INVISIBLE);
			}

			// With used 2000 and free 6000 the total is 8000, so the chart gets 25. The "0.##"
			// format turns the tips into "2G" and "6G", and 1234 would show as "1.23G". A total of
			// 0 shows 0 and 0G, avoiding a division by zero.
			float totalCapacity = usedCapacity + freeCapacity;
			Log.e("aaa", "total mUsedCapacity=" + usedCapacity);
			Log.e("aaa", "total mFreeCapacity=" + freeCapacity);
			if (totalCapacity > 0) {
				sdcardStorageChart.setmUsedStorage(usedCapacity * 100 / totalCapacity);
				DecimalFormat df = new DecimalFormat("0.##");
				usedSdcardTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(usedCapacity / 1000f) + "G"));
				availableSdcardTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(freeCapacity / 1000f) + "G"));
			} else {
				sdcardStorageChart.setmUsedStorage(0);
				DecimalFormat df = new DecimalFormat("0.##");
				usedSdcardTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(0) + "G"));
				availableSdcardTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(0) + "G"));
			}
			break;

		case -2:
		case 1:// 显示无卡提示
			sdcardEmptyIcon.setVisibility(View.VISIBLE);
			sdcardEmptyText.setVisibility(View.VISIBLE);
			formatButton.setVisibility(View.GONE);
			sdcardStorageChart.setVisibility(View.GONE);

			usedSdcardTips.setVisibility(View.GONE);
			availableSdcardTips.setVisibility(View.GONE);
			break;

		case 2:// 显示格式化提示
			offlineText.setVisibility(View.VISIBLE);
			offlineText.setText(getString(R.string.txt_lowpower_sdcard_format_title));
			formatButton.setEnabled(true);
			formatButton.setVisibility(View.VISIBLE);

			usedSdcardTips.setVisibility(View.GONE);
			availableSdcardTips.setVisibility(View.GONE);
			formatProgressBar.setVisibility(View.GONE);
			sdcardStorageChart.setVisibility(View.GONE);
			break;
		case 4:// 显示无SD卡文字提示
			sdcardStorageChart.setVisibility(View.GONE);
			formatButton.setVisibility(View.GONE);
			usedSdcardTips.setVisibility(View.GONE);
			availableSdcardTips.setVisibility(View.GONE);

			offlineText.setVisibility(View.VISIBLE);
			offlineText.setText("No microSD card in your camera.");
			break;
		default:
			break;
		}
	}

	/**
	 * Sends op type 1, sets state 1, swaps the button for a zeroed progress bar and starts
	 * progress polling. All of it runs on the UI thread because the wake task calls this method
	 * from a timer thread.
	 */
	private void startFormat() {
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				accSetEngine.sendOpType(1);
				setFormatState(1);
				formatButton.setVisibility(View.INVISIBLE);
				// 显示进度条
				formatProgressBar.setmProgress(0);
				formatProgressBar.setVisibility(View.VISIBLE);
				offlineText.setVisibility(View.GONE);

				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				startProgressPolling();
			}
		});
	}

	private boolean isFormatSupported() {
		// Formatting is offered for every device type except 7, and for type 7 only when extend
		// bit 29 is set.
		return deviceItem.type() != 7 || deviceItem.isExtendValid(29, false);
	}

	boolean awake = false;// 设备已经唤醒
	private int retryCount = 0;// 总重传次数
	private int formatState = 0;// 格式化当前状态
	/**
	 * Handles every engine reply. The payload is checked for the wake marker and for progress
	 * before the cmd switch, so one reply can update both.
	 */
	final DeviceAccSetEngine.OperateCallback engineListener = new DeviceAccSetEngine.OperateCallback() {
		@Override
		public void onResult6(int cmd, boolean isOK, String payload) {
			Log.e("aaa", "total content=" + payload);
			if (!isFragmentValid()) {
				return;
			}

			try {
                // awake gates both the format button click and the wake task's start of the
                // format.
                if (payload.contains("low_power_ipc")&&!awake) {// 命令返回OK 说明已经唤醒
                    awake = true;// 已经可以格式化  需要通知格式化任务开始执行
					Log.e("aaa", "唤醒成功 #############################################################");
                }
				// 只有是进度的时候才有数据
				if (payload.contains("tf_card_format_progress")) {
					JSONObject progressJson = new JSONObject(payload);
					int formatProgress = progressJson.getInt("tf_card_format_progress");
					formatProgressBar.setmProgress(formatProgress);
					formatState = 2;
					Log.e("aaa", "========================================   格式化进度   " + formatProgress + "%");

					if (formatProgress >= 100) {
						setFormatState(4);
						formatProgressTask.cancel();
						formatProgressTask = null;
						formatButton.setEnabled(true);
						formatProgressBar.setVisibility(View.INVISIBLE);
						formatButton.setVisibility(View.VISIBLE);
						setFormatState(5);
					}
				}
			} catch (Exception e) {
			}


			switch (cmd) {
				case 21:// 查询SD卡状态

					// The first card-status reply closes the loading dialog created in initData.
					if (formatDialog != null) {
						formatDialog.dismiss();
						formatDialog = null;
					}
					// A failed query changes the view only while idle, where -2 shows the no-card
					// tip.
					if (!isOK) {// 服务器返回错误
						if (formatState == 0) {
							showStatus(-2);
						}
					} else {
						Log.e("aaa", "底层返回   " + payload);
						Map<String, String> map = JsonUtil.getStringMap(payload, new String[] {"desc", "free", "sd_card", "used", });
						// Stays -1 when the reply has no "sd_card" key, which shows the no-card
						// layout if the state is 0 or 5.
						int sdcardStatu = -1;
						if ((payload != null) && (map.size() != 0)) {
							if (map.containsKey("sd_card" )) {
								sdcardStatu = Integer.valueOf(map.get("sd_card"));
							}
							if (map.containsKey("free" )) {
								float fa = Float.valueOf(map.get("free"));
								freeCapacity = fa;
								Log.e("aaa", "查询数据mFreeCapacity   " + freeCapacity);
							}
							if (map.containsKey("used" )) {
								float fu = Float.valueOf(map.get("used"));
								usedCapacity = fu;
								Log.e("aaa", "查询数据mUsedCapacity   " + usedCapacity);
							}

							// Before any format or after a shown success, the reply only updates
							// the view. During a format, card status 0 means success and 2 means failure.
							if (formatState == 0 || formatState == 5) {
								// 最初的进入页面第一次
								showStatus(sdcardStatu);
							} else if (sdcardStatu == 0) {//正常
								// 格式化成功 显示数据
								setFormatState(5);// 格式化成功
							} else if (sdcardStatu == 2) {
								// 格式化失败
								setFormatState(3);// 格式化失败
							}
						}
					}
					break;

				// A successful reply moves state 1 to 2. A failed one moves state 1 or 2 to 3.
				case 22:// 格式化命令返回
					if (isOK) {
						setFormatState(2);
					} else {
						// setFormatState(3) acts only from state 2, so a failure while in state 1
						// is first moved to 2 here.
						if (formatState == 1) {
							formatState = 2;
						}
						setFormatState(3);
					}
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_format:

				// Taps are ignored until a reply has carried the wake marker. The confirm dialog's
				// positive button starts the format.
				if (!awake) {
					Log.e("aaa", "正在唤醒   ==================  ");
					return;
				}
				DialogHelper.createResourceDialogFull(context, R.string.tip_storage_local_format_title, R.string.tip_storage_local_format_content, R.string.cancel, R.string.txt_sdcard_btn_format, true, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (whichButton == Dialog.BUTTON_POSITIVE) {
							// 显示进度条
							startFormat();
						}
					}
				});
				break;
			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		try {
			// Casting a missing argument to int throws. The exception is caught, so formatType
			// stays -1.
			formatType = (int) serializeFromArguments("EXTRA_FORMAT_TYPE");
		} catch (Exception e) {
		}

		// 直接进入格式化页面  要调用唤醒命令
		if (formatType == 5) {// 直接点击格式化按钮
			Log.e("aaa", "进入格式化   ========================================  ");
			// Begins wake polling during onCreate, before any views exist. startFormat needs the
			// views, so the 1 s initial delay comes before its first possible call.
			startTimers();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_storage, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.title_sdcard_manage);

		// Without low-power support there is no engine, so the status poll sends nothing and the
		// screen stays on the no-card layout.
		if (isLowPowerSupported()) {
			timerHelper = new CountdownTimer();

			formatDialog = DialogHelper.createDefaultLoadingDialog(context);
			accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
			accSetEngine.setCallback(engineListener);
			accSetEngine.stopOperation();
		} else {
			showStatus(-1);
		}

		updateCloudVisibility(0);
		// Runs on both paths. The poll only reaches the device when an engine exists.
		startStatusPolling(deviceItem.physical_id);
	}

	@Override
	protected void initViews() {
		localContainer = findView(R.id.local_container);
		cloudContainer = findView(R.id.cloud_container);
		emptyContainer =  findView(R.id.empty_container);

		sdcardEmptyIcon = localContainer.findViewById(R.id.iv_sdcard_empty);
		sdcardEmptyText = localContainer.findViewById(R.id.tv_sdcard_empty);

		cloudEmptyIcon = cloudContainer.findViewById(R.id.iv_cloud_empty);
		cloudEmptyTips = cloudContainer.findViewById(R.id.tips_cloud_empty);

		availableCloudTips = (TipsColorTextView)findView(R.id.tips_status_cloud_used);
		usedCloudTips = (TipsColorTextView)findView(R.id.tips_status_cloud_available);

		usedSdcardTips = (TipsColorTextView)findView(R.id.tips_status_sdcard_used);
		availableSdcardTips = (TipsColorTextView)findView(R.id.tips_status_sdcard_available);

		sdcardStorageChart = (StoragePieChart) localContainer.findViewById(R.id.cpb_sdcard_storage);
		cloudStorageChart = (StoragePieChart) cloudContainer.findViewById(R.id.cpb_cloud_storage);
		offlineText = (TextView) localContainer.findViewById(R.id.tv_device_off_line);
		formatButton = (TextView) localContainer.findViewById(R.id.btn_format);

		// 用于进度条显示
		formatProgressBar = (CovedProgressBar) localContainer.findViewById(R.id.format_progress_bar);

		formatButton.setOnClickListener(this);

		// When opened straight into formatting, the button stays hidden until a status or success
		// update shows it again.
		if (formatType == 5) {// 直接点击格式化按钮
			formatButton.setVisibility(View.GONE);
		}

	}

	static class EmptyDialog extends Dialog {

		protected EmptyDialog() {
			super(null);
		}
	}

	/**
	 * Nulling the engine makes the progress and status tasks skip their requests. stopTimers ends
	 * the wake task.
	 */
	@Override
	public void onDestroyView() {
		if (accSetEngine != null) {
			accSetEngine.release();
			accSetEngine = null;
		}
		if (timerHelper != null) {
			timerHelper.clearTimers();
		}
		if (formatDialog != null) {
			formatDialog.dismiss();
			formatDialog = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		stopTimers();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Cancelling timer also ends formatProgressTask, which shares that timer with queryTask.
		super.onDestroy();
		if (queryTask != null) {
			queryTask.cancel();
		}
		timer.cancel();
	}

	/**
	 * The parameter shadows the field, so the field is written through DeviceStorageFragment.this.
	 * State 1 applies from any state. State 2 applies only from 1. States 3 and 4 apply only from
	 * 2. State 5 applies from any state.
	 */
	protected void setFormatState(final int formatState) {
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				if (formatState == 1) {
					retryCount = 0;//重传次数置0
					formatButton.setEnabled(false);
					DeviceStorageFragment.this.formatState = formatState;
				} else if (formatState == 2) {
					if (DeviceStorageFragment.this.formatState == 1) {// 底层返回成功之后   设置格式化中状态
						DeviceStorageFragment.this.formatState = formatState;
						// 设置5s超时时间  给设备一点时间去格式化
						timerHelper.postTimer(new CountdownTimer.TimerListener() {
							@Override
							public void onTimer(int counter) {
								if (!isFragmentValid()) {
									return;
								}
								if (formatType != 5) {// 不是直接进入格式化页面时才查询
									accSetEngine.stopOperation();
								}
							}
						}, 5 * 1000);
					}
				} else if ((formatState == 4) || (formatState == 3)) {
					if (DeviceStorageFragment.this.formatState == 2) {
						DeviceStorageFragment.this.formatState = formatState;
						retryCount = 0;
						timerHelper.clearTimers();
						formatButton.setEnabled(true);
						formatProgressBar.setVisibility(View.INVISIBLE);
						formatButton.setVisibility(View.VISIBLE);
					}
				} else if (formatState == 5) {
					DeviceStorageFragment.this.formatState = formatState;
					retryCount = 0;
					timerHelper.clearTimers();// 如果超时方法执行  这里体现不出超时作用
					formatButton.setEnabled(true);
					// Zeroing the used figure makes showStatus(0) draw an empty chart until the
					// next status reply brings real numbers.
					usedCapacity = 0.0f;
					showStatus(0);
					accSetEngine.stopOperation();// 格式化成功 停止任务
					// 显示usedSdcardTips  availableSdcardTips
					availableSdcardTips.setVisibility(View.VISIBLE);
					usedSdcardTips.setVisibility(View.VISIBLE);

					stopTimers();// 格式化成功  停止唤醒的定时任务
					// Hides the progress bar only after it reports that it is finished, then shows
					// the button 1 s later.
					formatProgressBar.setDone(new CovedProgressBar.OnFinishListener() {
						@Override
						public void onFinish() {
							formatProgressBar.setVisibility(View.INVISIBLE);
							formatButton.postDelayed(new Runnable() {
								@Override
								public void run() {
									formatButton.setVisibility(View.VISIBLE);
								}
							}, 1 * 1000);
						}
					});
				}
			}
		});
	}

	/**
	 * Cancels any earlier progress task first, so repeated starts do not stack polls. The first
	 * request goes out after 500 ms, then one each second. Copying accSetEngine into a local makes
	 * the null check and the call use the same reference.
	 */
	public void startProgressPolling() {// 查询格式化进度的定时器
		if (formatProgressTask != null) {
			formatProgressTask.cancel();
		}
		formatProgressTask = new TimerTask() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("get_type", "tf_card_format_progress");
					json.put("physical_id", deviceItem.physical_id);
					Log.e("aaa", "发送指令============2  " + json.toString());
				} catch (JSONException e) {
				}
				DeviceAccSetEngine engine = accSetEngine;
				if (engine != null) {
					engine.getCommonDevice(json.toString());
				}
			}
		};
		timer.schedule(formatProgressTask, 500, 1 * 1000);
	}
	TimerTask queryTask;
	TimerTask formatProgressTask;
	/**
	 * java.util.Timer rejects a task that is already scheduled or a timer that is cancelled, so
	 * this can succeed only once per fragment instance.
	 */
	public void startTimers() {
		pollTimer.schedule(wakeTask, 1 * 1000, 1 * 1000);// 1s执行一次  收到唤醒之后  需要关闭timer
	}

	/**
	 * Resetting formatType to -1 also lets the 5 s timeout in state 2 call stopOperation again.
	 */
	public void stopTimers() {
		try {
			pollTimer.cancel();
			wakeTask.cancel();
			formatType = -1;
		} catch (Exception e) {
		}
	}

	/**
	 * Requests device info with a handler that ignores the reply. It then sends an op_type 5
	 * request at once and every 1.5 s. Replies come back through engineListener.
	 */
	public void startStatusPolling(final  String physicalId) {
		DeviceApi.getDeviceInfo(physicalId, new RequestManager.HttpResultListener() {
			@Override
			public void onHttpResult(int iRet, JSONObject result) {

			}
		});

		queryTask = new TimerTask() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("op_type", 5);
					json.put("physical_id", physicalId);
				} catch (JSONException e) {
				}
				if (accSetEngine != null) {
					accSetEngine.getCommonDevice(json.toString());
				}
			}
		};
		timer.schedule(queryTask, 0, 1500);
	}


}
