/*
 * Lets the user name each device found in the add flow, optionally enter a local password and pick
 * a time zone, and then submits the named devices. Each row edits one DeviceNameItem, built from
 * the argument device list or from accessInfos for accessories. A per-row TextWatcher writes the
 * name, and buildDeviceJson turns the rows into a JSON array shaped by the device kind in
 * statusInfo. submit chooses a cloud batch add, a hub add, or a status query followed by the hub
 * add. Results go through showAddResult and returnAddedDevices, or through retry dialogs.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class NameDevicesFragment extends AddDeviceBaseFragment implements View.OnClickListener{

	/**
	 * A failed result equal to any of these codes makes showAddResult show the already-registered
	 * dialog.
	 */
	public static final int[] ALREADY_REGISTERED_CODES = new int[]{
		100100057
	};
	
	/**
	 * These are the error kinds collected in showAddResult, where -1 means no recorded failure, so
	 * the values must differ from each other and from -1.
	 */
	private static final int EXC_TIME_OUT = 2;
	private static final int EXC_ALRDY_REGISTED = 1;

	/**
	 * Request code for the time-zone picker, matched in onActivityResult.
	 */
	private static final int SELECT_TIME_ZONE = 1;
	
	private NameAdapter adapter = null;

	private View submitButton;
	private EditText passwordInput;
	private ScrollableListView deviceList;

	private View timeZoneItemView;
	private TextView timeZoneText;
	
	/**
	 * Devices to name, read from the "device_list" argument in onCreate. Accessory rows come from
	 * accessInfos instead, which setAccessInfos must fill before initViews.
	 */
	private List<AddDevInfo> devices = null;
	private List<NewAccessInfo> accessInfos = null;
	/**
	 * Set from the phone's default zone once the zone list loads, or from the picker. While it is
	 * null, getTimeZoneName returns "".
	 */
	private TimeZoneItem timeZone = null;
	
	/**
	 * Package-private so that GroupResolveListener can read and set it. It is fetched lazily from
	 * DeviceManager.getInstance() and can stay null.
	 */
	DeviceManager deviceManager;

	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		// Reacts only to the Done action of the password field: it hides the keyboard if it is
		// active, then submits as the button does.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (v.getId() != R.id.edit_password || actionId != EditorInfo.IME_ACTION_DONE) {
				return false;
			}

			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			submit();
			return true;
		}
	};

	/**
	 * Names are stored trimmed, so a row of only spaces counts as unnamed. An empty row list gives
	 * true.
	 */
	private boolean allNamed() {
		for (DeviceNameItem item : adapter.getItems()) {
			if (TextUtils.isEmpty(item.name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false only for result 100100058. showAddResult maps that one code to EXC_TIME_OUT.
	 */
	private boolean isNotDuplicateError(int result) {
		return 100100058 != result;
	}

	private boolean isAlreadyRegistered(int result) {
		for (int code : ALREADY_REGISTERED_CODES) {
			if (code == result) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Successes are gathered into a list. Among failures, the last one that is either
	 * already-registered or the 100100058 code decides the dialog, and other failure codes are
	 * ignored. Example: [success, 100100057] shows the registered dialog even though one device
	 * was added. With no recorded error, returnAddedDevices gets the successes, which is null when
	 * every failure had an unlisted code.
	 */
	private void showAddResult(List<DeviceManager.DeviceResult> results) {
		Logger.logInfoWithCaller();
		
		if (!SystemUtils.isListEmpty(results)) {
			int error = -1;
			List<DeviceItem> devices = null;
			for (DeviceManager.DeviceResult result : results) {
				if (ResponseUtils.isSuccess(result.result)) {
					if (devices == null) {
						devices = new ArrayList<DeviceItem>();
					}
					
					devices.add(result.device);
				} else {
					if (isAlreadyRegistered(result.result)) {
						error = EXC_ALRDY_REGISTED;
					} else if (!isNotDuplicateError(result.result)) {
						error = EXC_TIME_OUT;
					}
				}
			}
			
			if (error == -1) {	// 没有错误
				returnAddedDevices(devices);
			} else if (error == EXC_ALRDY_REGISTED) {
				DialogHelper.createResourceDialogSimple(context,
						R.string.dlg_adddevs_failed_retry_registered, R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (DialogInterface.BUTTON_POSITIVE == which) {
									finishActivity();
								}
							}
			        	});
			} else if (error == EXC_TIME_OUT) {
				// With more than one result the plural message is used, so 3 results give
				// dlg_adddevs and 1 gives dlg_adddev.
				int rid = results.size() > 1 ? R.string.dlg_adddevs_failed_retry_nothisid : R.string.dlg_adddev_failed_retry_nothisid;
				DialogHelper.createResourceDialogSimple(context, rid, R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (DialogInterface.BUTTON_POSITIVE == which) {
									finishActivity();
								}
							}
			        	});
			}
		} else {
			// A null or empty result list is shown with the same dialog as an already-registered
			// failure.
			DialogHelper.createResourceDialogSimple(context,
					R.string.dlg_adddevs_failed_retry_registered, R.string.ok,
					new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE == which) {
								finishActivity();
							}
						}
		        	});
		}
	}
	
	/**
	 * Queries every device on the account, and GroupResolveListener decides whether to bind the
	 * new ids into a group. The query is skipped when no DeviceManager is available.
	 */
	private void returnAddedDevicesToGroups(final List<DeviceItem> items, final JSONArray devices) {
		if(deviceManager == null) {
			deviceManager = DeviceManager.getInstance();
		}
		
		if(deviceManager != null) {
			deviceManager.queryAllDevices(new GroupResolveListener(this, items, devices));
		}
	}
	
	@Override
	protected void returnAddedDevices(List<DeviceItem> list) {
		super.returnAddedDevices(list);
		
		// For a smart kit with no hub id yet, the first named device becomes the hub. Its id and
		// the chosen zone are saved in statusInfo, and the IPC count screen opens with them.
		if (statusInfo.isSmartKit() && statusInfo.devId == null) {
			statusInfo.devId = devices.get(0).device_id;
			statusInfo.hub_dev_time_zone = getTimeZoneName();
			switchFragment(CountIpcFragment.newInstance(statusInfo), true);
		} else {
			// Other kinds, or a null list, get only the base class handling here.
			if ((statusInfo.isWireless() || statusInfo.isEzlink()) && list != null) {
				JSONArray devices = new JSONArray();
				try {
					for (DeviceItem item : list) {
						// Only items whose type() is 0 are collected for group binding.
						if (item.type() == 0) {
							JSONObject object = new JSONObject();
							object.put("physical_id", item.physical_id);
							devices.put(object);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs in finally, so a JSON error still moves on with the ids collected
					// so far. Two or more ids go through group resolution, while zero or one shows
					// the list and finishes.
					if (devices.length() > 1) {
						returnAddedDevicesToGroups(list, devices);
					} else {
						showCvrDevicesAndFinish(list);
					}
				}
			}
		}
	}

	/**
	 * Stops with a toast if any row is unnamed. Wireless, EZ-link and smart kits without a hub id
	 * use the cloud batch add. Smart kits with a hub id query status first, and accessories go
	 * straight to the hub add. Any other kind does nothing.
	 */
	private void submit() {
		if (!allNamed()) {
			AppUtils.showShortToastRes(R.string.txt_adddev_device_name_empty);
			return;
		}

		if (statusInfo.isWireless()) {
			addDevicesViaCloud();
		} else if (statusInfo.isSmartKit()) {
			if (statusInfo.devId == null) {
				addDevicesViaCloud();
			} else {
				addNewPlatformDevice();
			}
		} else if (statusInfo.isAccessory()) {
			addAccessoryDevice();
		} else if (statusInfo.isEzlink()) {
			addDevicesViaCloud();
		}
	}

	@Override
	protected void initTimeZone(Bundle savedInstanceState) {
		// Shown for the same kinds that submit sends through the cloud add. Because && binds
		// tighter than ||, the devId test applies only to smart kits.
		if ((statusInfo.isWireless() || statusInfo.isSmartKit() && statusInfo.devId == null)
				|| statusInfo.isEzlink()) {
			timeZoneItemView.setVisibility(View.VISIBLE);
			
			TimeZoneCache.loadTimeZones(new  TimeZoneCache.TimeZoneListCallback() {
				
				@Override
				public void onResult(int result, List<TimeZoneItem> list) {
					// The callback can arrive after the fragment is gone, and then its views are
					// not touched.
					if (!isAlive()) {
						return;
					}
					
					if (ResponseUtils.isSuccess(result) && list != null) {
						// Preselects the entry matching the phone's default zone. A failed load
						// leaves timeZone as it was.
						timeZone = TimeZoneCache.findTimeZoneItem(list, TimeZone.getDefault());
						updateTimeZoneText();
					}

				}
			});
		} else {
			timeZoneItemView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the offset in parentheses, then the description in Chinese or English according to the
	 * locale. A null zone clears the text.
	 */
	private void updateTimeZoneText() {
		if (timeZone == null) {
			timeZoneText.setText(null);
		} else {
			if (SystemUtils.isChineseLocale()) {
				final String descZh = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_zh());
				timeZoneText.setText(descZh);
			} else {
				final String descEn = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_en());
				timeZoneText.setText(descEn);
			}
		}
	}

	/**
	 * For accessories this must be called before initViews, which iterates accessInfos. It returns
	 * this so it can be chained after newInstance.
	 */
	public NameDevicesFragment setAccessInfos(List<NewAccessInfo> accInfos){
		accessInfos = accInfos;
		return this;
	}
	
	@Override
	protected void initViews() {
		// EZ-link gets no title from this method.
		if (statusInfo.isWireless()) {
			setTitle(R.string.title_adddev_add_wireless);
		} else if (statusInfo.isSmartKit()) {
			setTitle(R.string.title_adddev_add_smart_kit);
		} else if (statusInfo.isAccessory()) {
			setTitle(R.string.title_adddev_add_accessory);
		}

		submitButton = findViewById(R.id.btn_submit);
		passwordInput = (EditText) findViewById(R.id.edit_password);
		deviceList = (ScrollableListView) findViewById(R.id.lv_device_list);

		timeZoneItemView = findViewById(R.id.item_time_zone);
		timeZoneText = (TextView) timeZoneItemView.findViewById(R.id.tv_timezone);
				
		// The typeface is set after the password input type, so the masked field uses sans serif.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setTypeface(Typeface.SANS_SERIF);
		passwordInput.setOnEditorActionListener(editorActionListener);
		// One row per device to name. The list used, accessInfos or devices, must be non-null
		// here.
		List<DeviceNameItem> items = new ArrayList<DeviceNameItem>();
		if (statusInfo.isAccessory()) {
			for(NewAccessInfo accInfo: accessInfos) {
				items.add(new DeviceNameItem(accInfo));
			}
		} else {
			for (AddDevInfo info : devices) {
				items.add(new DeviceNameItem(info));
			}
		}

		adapter = new NameAdapter(getActivity(), items);
		deviceList.setAdapter(adapter);

		timeZoneItemView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result that carries data is applied. The picker returns a serialized
		// TimeZoneItem under "time_zone_item".
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case SELECT_TIME_ZONE:
				timeZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
				updateTimeZoneText();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shared click handler for the time-zone row and the submit button.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_time_zone:
			openTimeZonePicker();
			break;
			
		case R.id.btn_submit:
			submit();
			break;
			
		default:
			break;
		}
	}

	/**
	 * An empty field falls back to the stored login password. Typed text is sent as its MD5 hash.
	 */
	private String getLocalPassword() {
		String pass = passwordInput.getText().toString();
		if (TextUtils.isEmpty(pass)) {
			pass = LoginManager.getPassword();
		} else {
			pass = CryptoUtil.md5(pass);
		}
		return pass;
	}

	/**
	 * Returns "" rather than null when no zone is chosen, so the JSON fields and the picker extra
	 * get a string.
	 */
	private String getTimeZoneName() {
		if (timeZone == null) {
			return "";
		} else {
			return timeZone.getTimezone();
		}
	}
	
	/**
	 * Builds one JSON object per row, with fields chosen by the device kind. It returns null as
	 * soon as a row is unnamed, so callers test the result for emptiness. A JSON exception ends
	 * the loop, but the objects built so far are still returned.
	 */
	private String buildDeviceJson(boolean isNewPlatform) {
		final String localPassword;

		JSONArray devices = new JSONArray();
		localPassword = getLocalPassword();
		try {
			// Numbers the old-platform hub rows in list order, so three rows get channel_id 0, 1
			// and 2.
			int channelID = 0;
			for (DeviceNameItem item : adapter.getItems()) {
				if (TextUtils.isEmpty(item.name)) {
					return null;
				}

				if (statusInfo.isWireless() || statusInfo.isEzlink()) {
					JSONObject object = new JSONObject();
					object.put("physical_id", item.devInfo.device_id);
					object.put("device_name", item.name);
					object.put("time_zone", getTimeZoneName());
					object.put("local_pwd", localPassword);
					if (!TextUtils.isEmpty(item.devInfo.device_mac)) {
						object.put("device_mac", item.devInfo.device_mac);
					}
					devices.put(object);
				} else if (statusInfo.isSmartKit()) {
					JSONObject object = new JSONObject();
					object.put("physical_id", item.devInfo.device_id);
					object.put("device_name", item.name);
					// Without a hub id the picker zone is sent. With a hub id, the new-platform
					// form also sends the picker zone, while the old form sends the type, the
					// channel and the hub zone saved in returnAddedDevices.
					if (statusInfo.devId == null) {
						object.put("time_zone", getTimeZoneName());
					} else {
						if (isNewPlatform) {
							object.put("time_zone", getTimeZoneName());
						} else {
							object.put("device_type", item.devInfo.devType);
							object.put("channel_id", channelID++);
							object.put("time_zone", statusInfo.hub_dev_time_zone);
						}
					}

					object.put("local_pwd", localPassword);
					if (!TextUtils.isEmpty(item.devInfo.device_mac)) {
						object.put("device_mac", item.devInfo.device_mac);
					}
					devices.put(object);
				} else if (statusInfo.isAccessory()) {
					// Accessories send only id, name and type, with no password or time zone.
					JSONObject object = new JSONObject();
					object.put("physical_id", item.accessInfo.physical_id);
					object.put("device_name", item.name);
					object.put("device_type", item.accessInfo.device_type);
					devices.put(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String list = devices.toString();
		return list;
	}
	
	/**
	 * 添加多个设备到云
	 */
	private void addDevicesViaCloud(){
		// The button stays disabled until a failed batch result re-enables it.
		submitButton.setEnabled(false);

		String deviceList = buildDeviceJson(false);
		if (!TextUtils.isEmpty(deviceList)) {
			adapter.showLoading();
			if(deviceManager == null) {
				deviceManager = DeviceManager.getInstance();
			}
			if(deviceManager != null) {
				deviceManager.batchQueryDevices(true, deviceList, new DeviceManager.DeviceBatchCallback() {
					
					@Override
					public void onBatchResult(int result, List<DeviceManager.DeviceResult> results, JSONObject data) {
						if (!isAlive()) {
							return;
						}
						
						if (ResponseUtils.isSuccess(result)) {
							// In the Smartz build the per-device results are not examined. The
							// first returned physical id is looked up to choose the subscribe
							// page, and then the add finishes.
							if (AppConfig.isSmartzBuild()) {
								try {
									String mPhysicalId = data.getJSONArray("data")
											.getJSONObject(0).getString("physical_id");
									DeviceApi.getDeviceList(mPhysicalId, new RequestManager.HttpResultListener() {
										
										@Override
										public void onHttpResult(int result, JSONObject data) {
											try {
												final JSONObject jdata = data.getJSONArray(
														"data").getJSONObject(0);
												final int devType = jdata.getInt("device_type");
												
												// Device type 36 selects the base-station form of
												// the subscribe page. Any failure reading this reply
												// finishes the activity instead.
												openSubscribePage(devType == 36);
												
												finishAdding();
											} catch (Exception e) {
												finishActivity();
											}
										}
									});
								} catch (Exception e) {
								}
							} else {
								showAddResult(results);
							}
						} else {
							// A failed batch call restores the button and the list, then offers a
							// retry.
							submitButton.setEnabled(true);
							adapter.hideLoading();
							showRetryDialog(context.getString(R.string.dlg_adddev_retry_name_ipc));
						}
					}
				});
			}
		}
	}
	
	/**
	 * Used for smart kits that already have a hub id. It sends the new-platform JSON to
	 * getStatusList, then runs the hub add whatever the reply is. The hub add rebuilds the list in
	 * the old-platform form.
	 */
	private void addNewPlatformDevice() {
		submitButton.setEnabled(false);

		String deviceList = buildDeviceJson(true);
		if (!TextUtils.isEmpty(deviceList)) {
			adapter.showLoading();
			DeviceApi.getStatusList(statusInfo.is_new_platform_dev, deviceList, new RequestManager.HttpResultListener() {
				
				@Override
				public void onHttpResult(int result, JSONObject data) {
					if (!isAlive()) {
						return;
					}
					adapter.hideLoading();
					addAccessoryDevice();
				}
			});
		}
	}
	
	/**
	 * Adds the rows to the hub statusInfo.devId. On success, an accessory add loads that hub's
	 * DeviceItem, passes it to returnAddedDevices if one is found, and finishes. Other kinds
	 * finish at once. A failure restores the button and the list and offers a retry.
	 */
	private void addAccessoryDevice() {
		submitButton.setEnabled(false);

		String deviceList = buildDeviceJson(false);
		if (!TextUtils.isEmpty(deviceList)) {
			adapter.showLoading();
			
			DeviceApi.addHubDevices(true, statusInfo.devId, 0, deviceList, new HttpCallbacks.ResultCallback() {
				
				@Override
				public void onResult(int result) {
					if (!isAlive()) {
						return;
					}
					
					if (ResponseUtils.isSuccess(result)) {
						if (statusInfo.isAccessory()) {
							if(deviceManager == null) {
								deviceManager = DeviceManager.getInstance();
							}
							if(deviceManager != null) {
								deviceManager.getDeviceAsync(statusInfo.devId, new DeviceManager.DeviceItemCallback() {
									
									@Override
									public void onDeviceLoaded(DeviceItem device) {
										if (device != null) {
											List<DeviceItem> list = new ArrayList<DeviceItem>();
											list.add(device);
											
											returnAddedDevices(list);
										}
										
										finishActivity();
									}
								});
							} else {
								finishActivity();
							}
						} else {
							finishActivity();
						}
					} else {
						submitButton.setEnabled(true);
						adapter.hideLoading();
						showRetryDialog(context.getString(R.string.dlg_adddev_retry_name_ipc));
					}
				}
			});
		}
	}

	/**
	 * Cancel finishes the activity. Try again repeats the cloud add for a smart kit without a hub
	 * id, and re-runs the hub add for other smart kits and accessories; for other types the
	 * dialog just closes.
	 */
	private void showRetryDialog(String msg) {
		DialogHelper.createMessageDialog(context, msg, R.string.cancel,
				R.string.try_again, false, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_NEGATIVE == which) {
							finishActivity();
						} else {
							if (statusInfo.isSmartKit()) {
								if (statusInfo.devId == null) {
									addDevicesViaCloud();
								} else {
									addAccessoryDevice();
								}
							} else if (statusInfo.isAccessory()) {
								addAccessoryDevice();
							}
						}
					}
				});
	}
	
	/**
	 * A cloud status other than 0, -1, -2 or -3 opens the order list in a web view. Those four
	 * values open the subscribe lead page instead. Its first flag is 1 only for status 0, and its
	 * second flag is 0 for a base station.
	 */
	private void openSubscribePage(boolean is_base_station){
		int stutus = LoginManager.getCloudStatus();
		if (stutus != 0 && stutus != -1 && stutus != -2 && stutus != -3) {
			Intent intent = new Intent(getContext(), WebActivity.class);
			intent.putExtra("extra_fragment", BrowserFragment.class);
			if (AppConfig.isSmartzBuild()) {
				// Joins every device id with "-", so ids A, B and C give "A-B-C", which is sent as
				// physical_id.
				StringBuffer cam_ids = new StringBuffer();
				
				for(int i = 0; i< devices.size();i++) {
					if (i == devices.size()-1) {
						cam_ids.append(devices.get(i).device_id);
					} else {
						cam_ids.append(devices.get(i).device_id);
						cam_ids.append("-");
					}
				}
				String url = ApiUrls.getOrderListUrl()+"&physical_id="+cam_ids.toString();
				intent.putExtra("load_url",url);
			} else {
				intent.putExtra("load_url", ApiUrls.getOrderListUrl());
			}
			getContext().startActivity(intent);
		
		} else {
			Intent intent = new Intent(context, SubscribeLeadActivityNew.class);
			if (AppConfig.isSmartzBuild()) {
				intent.putExtra("trialurl", ApiUrls.getSubscribeUrl(stutus ==0?1:0, is_base_station?0:1)+"&add_device=1");
			} else {
				intent.putExtra("trialurl", ApiUrls.getSubscribeUrl(stutus ==0?1:0, is_base_station?0:1));
			}
			context.startActivity(intent);
		}
	}
	
	private void openTimeZonePicker() {
		// Sends the current zone name with is_callback set. The choice returns through
		// onActivityResult under SELECT_TIME_ZONE.
		Intent intent = new Intent(context, SelectTimeZone.class);
		intent.putExtra("is_callback", true);
		intent.putExtra("time_zone", getTimeZoneName());
		startActivityForResult(intent, SELECT_TIME_ZONE);
	}

	/**
	 * onCreate reads the device list back under the same "device_list" key.
	 */
	public static NameDevicesFragment newInstance(StatusInfo statusInfo, ArrayList<AddDevInfo> devices) {
		Logger.logInfoWithCaller();
		
		NameDevicesFragment instance = new NameDevicesFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status_info", statusInfo);
        bundle.putParcelableArrayList("device_list", devices);
        instance.setArguments(bundle);
        return instance;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Runs before the view is built, so initViews can iterate the devices.
		devices = parcelableArrayListFromArguments("device_list");
	}

	/**
	 * After each edit it stores the trimmed text in its item, which allNamed and buildDeviceJson
	 * later read.
	 */
	static class NameTextWatcher implements TextWatcher {

		private DeviceNameItem item;

		public NameTextWatcher(DeviceNameItem item) {
			this.item = item;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			item.name = s.toString().trim();
		}

	}

	private class NameAdapter extends LayoutListAdapter<DeviceNameItem> {

		/**
		 * One watcher per item, keyed by identity because DeviceNameItem does not override equals.
		 * It is reused whenever the row is bound again.
		 */
		final HashMap<DeviceNameItem, NameTextWatcher> watchers = new HashMap<DeviceNameItem, NameTextWatcher>();

		/**
		 * Controls the progress bar on every row. It changes only through showLoading and
		 * hideLoading, which redraw the list only when the value actually changes.
		 */
		public boolean loading = false;

		public NameAdapter(Context context, List<DeviceNameItem> items) {
			super(context, items, R.layout.devadd_item_name_ipc);
		}

		private NameTextWatcher watcherFor(DeviceNameItem item) {
			NameTextWatcher watcher = null;
			if (item != null) {
				if (watchers.containsKey(item)) {
					watcher = watchers.get(item);
				} else {
					watcher = new NameTextWatcher(item);
					watchers.put(item, watcher);
				}
			}
			return watcher;
		}

		/**
		 * First sets a drawable for NVR, DVR or other types, then loads the device picture, or the
		 * type's icon URL if there is none, with the token added.
		 */
		private void loadDeviceIcon(SimpleDraweeView ivDevIcon, AddDevInfo devInfo) {
			if (devInfo.isNvr()) {
				ivDevIcon.setActualImageResource(R.drawable.dev_icon_nvr);
			} else if (devInfo.isDvr()) {
				ivDevIcon.setActualImageResource(R.drawable.dev_icon_dvr);
			} else {
				ivDevIcon.setActualImageResource(R.drawable.dev_icon_ipc);
			}

			if (devInfo.devPicUrl != null) {
				ImageLoader.setViewImage(
						UrlUtils.buildUrlWithToken(devInfo.devPicUrl), ivDevIcon);
			} else {
				ImageLoader.setViewImage(
						UrlUtils.buildUrlWithToken(devInfo.iconUrl()), ivDevIcon);
			}
		}

		@Override
		public void bindView(ViewHolder holder, DeviceNameItem item, DeviceNameItem lastItem) {
			// The loading bar is updated on every bind. When lastItem is the same item, the icon,
			// hint and text are left as they are.
			holder.setVisibility(R.id.pbar_loading, loading ? View.VISIBLE : View.GONE);
			if (item == lastItem) {
				return;
			}
			final SimpleDraweeView ivDevIcon = (SimpleDraweeView) holder.findView(R.id.iv_dev_icon);
			final EditText edName = (EditText) holder.findView(R.id.edit_name);
			
			if (statusInfo.isAccessory()) {
				if (TextUtils.isEmpty(item.accessInfo.pic_url)) {
					ivDevIcon.setActualImageResource(AccessItem.getAccIcon(item.accessInfo.device_type));
				} else {
					ImageLoader.setViewImage(
							UrlUtils.buildUrlWithToken(item.accessInfo.pic_url), ivDevIcon);
				}
				//默认名字处理
				edName.setHint(getString(R.string.txt_adddev_devid_prefix, item.accessInfo.physical_id));
			} else {
				loadDeviceIcon(ivDevIcon, item.devInfo);
				//默认名字处理
				edName.setHint(getString(R.string.txt_adddev_devid_prefix, item.devInfo.device_id));
			}
			
			
			// The EditText's tag holds the watcher attached last. Removing it before setText keeps
			// this row's text from being written into the previous item, and then this item's
			// watcher is attached.
			final NameTextWatcher watcher = watcherFor(item);
			final NameTextWatcher last = (NameTextWatcher) edName.getTag();
			
			if (last != null) {
				edName.removeTextChangedListener(last);
			}
			
			edName.setTag(watcher);
			edName.setText(item.name);
			edName.addTextChangedListener(watcher);
		}

		public void showLoading() {
			if (!loading) {
				loading = true;
				notifyDataSetChanged();
			}
		}

		public void hideLoading() {
			if (loading) {
				loading = false;
				notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Holds either devInfo or accessInfo, depending on the constructor, with the other left null.
	 * It also holds the trimmed name, which is null until the user types.
	 */
	public static class DeviceNameItem {
		
		public AddDevInfo devInfo;
		
		public NewAccessInfo accessInfo;
		
		public String name = null;

		public DeviceNameItem(AddDevInfo devInfo) {
			this.devInfo = devInfo;
		}
		
		public DeviceNameItem(NewAccessInfo accInfo) {
			this.accessInfo = accInfo;
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		// Inflates the naming layout without attaching it to a parent.
		return inflater.inflate(R.layout.devadd_fragment_name_devices, null);
	}

}
