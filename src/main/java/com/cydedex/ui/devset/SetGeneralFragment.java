/*
 * Settings screen for one device: it shows the device's ID, name, firmware state, battery level
 * and time zone, and offers rename, password change, time zone choice, firmware upgrade, reset,
 * reconfigure and removal. onCreate reads the device from the arguments, starts a battery query
 * for low-power devices and refreshes the online flag; initViews binds the rows and sets their
 * visibility; initData fills the values and starts the upgrade check, time zone lookup and battery
 * fetch. Taps reach onClick, which opens dialogs or screens whose listeners call DeviceApi or
 * DeviceManager. Their callbacks and onActivityResult (request codes 1, 2 and 4) write back into
 * shared state: deviceItem, upgradableIds, batteryPercent, addMode and timeZone.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.qrcode.QrCodeScanFragment;
import com.cydedex.ui.devadd.wifi.IpcCountFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivityLowPower;
import com.cydedex.ui.devset.devupgrade.UpgradeListActivity;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SetGeneralFragment extends AddDeviceBaseFragment implements View.OnClickListener{
	
	private TextTextItemView deviceIdItem;
	private TextTextItemView deviceNameItem;
	private TextTextItemView deviceVersionItem;
	private TextTextItemView batteryItem;
	private TextTextItemView timeZoneItem;
	/**
	 * Created only for low-power devices in initAccSetEngine, then released and set to null in
	 * onDestroy; sendDeviceCommand needs it to exist.
	 */
	private DeviceAccSetEngine accSetEngine;
	private TextTextItemView passwordItem;
	private TextView  resetDeviceButton;
	private TextTextItemView reconfigureButton;
	private TextView removeDeviceButton;
	
	private DeviceItem deviceItem;
	/**
	 * Physical IDs that can take a firmware update: this device and any of its passive devices.
	 * updateUpgradeStatus appends to it, and its size picks the branch in checkUpgrade.
	 */
	private List<String> upgradableIds = new ArrayList<String>();
	/**
	 * The time zone item now shown. setTimeZone compares against it by reference, not by value.
	 */
	private TimeZoneItem timeZone = null;
	/**
	 * Read from the arguments in onCreate; initViews uses both. When hubDeviceType is 1, the time
	 * zone row is disabled.
	 */
	private boolean isPassiveDevice = false;
	private int hubDeviceType = -1;
	private DeviceAccSetEngine.OperateCallback accSetCallback;
	/**
	 * These keys must match the ones onCreate reads back. The device must be Serializable because
	 * it is put into the Bundle.
	 */
	public static SetGeneralFragment newInstance(DeviceItem item, boolean isPassive, int hubDeviceType)
	{
		SetGeneralFragment instance = new SetGeneralFragment();

		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		args.putBoolean("extra_is_passive_device", isPassive);
		args.putInt("extra_hub_device_type", hubDeviceType);
		instance.setArguments(args);
		
		return instance;
	}
	
	private class ReconfigureDeviceListener implements DialogInterface.OnClickListener {
		final DeviceItem device;
		public ReconfigureDeviceListener(DeviceItem item) {
			device = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the confirming button acts; the cancel button just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				reconfigureDevice();
			}
		}
	}


	/**
	 * Looks the device up by its trimmed model and physical ID. On success it stores the
	 * response's add_mode, sends a reset and opens the add flow. On failure it only dismisses the
	 * loading dialog.
	 */
	private void reconfigureDevice() {
		final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		Log.d("DevSetDebug","passing device model "+ deviceItem.device_model.toString() +" device physical id " + deviceItem.physical_id.toString() );
		DeviceApi.searchDevices(deviceItem.device_model.trim().toString(),deviceItem.physical_id.trim().toString(),new RequestManager.HttpResultListener(){

			@Override
			public void onHttpResult(int result, JSONObject jsonObj) {
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
				}
				Logger.logInfo("---jsonObj:"+jsonObj.toString());
				if(ResponseUtils.isSuccess(result)){
					Log.d("DevSetDebug","here ");
					Log.d("DevSetDebug","here "+ addMode);
					try {
						if(jsonObj.has("data")){
							JSONObject dataObject = jsonObj.getJSONObject("data");
							if(dataObject != null && dataObject.has("add_mode"))
								addMode = dataObject.getInt("add_mode");
							Log.d("DevSetDebug","here");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("DevSetDebug","add mode is (in json)  "+addMode);
					Log.d("DevSetDebug","going to gotpages" + result);

					// Once add_mode from the response is stored, a device reset is requested and
					// the add flow opens with that mode. A missing or unparsable add_mode
					// leaves the earlier value.
					resetDevice();
					goToAddFragment(addMode);
				}
			}

		});	}

	/**
	 * Default 0, which makes goToAddFragment choose IpcCountFragment unless a search response sets
	 * it to 1.
	 */
	private int addMode = 0 ;
	/**
	 * Sends operation 1 for this device's physical ID and type. Success is silent, while failure
	 * shows the server's error message. Both the reset dialog and reconfigureDevice call it.
	 */
	private void resetDevice() {
		final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);

		/* Call for reset using set operation API  */
		DeviceApi.setDeviceOperation(deviceItem.physical_id,deviceItem.device_type, 1, new RequestManager.HttpResultListener(){

			@Override
			public void onHttpResult(int result, JSONObject jsonObj) {
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
				}
				Logger.logInfo("---jsonObj:"+jsonObj.toString());
				if (!ResponseUtils.isSuccess(result))
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
			}

		});
	}

	/**
	 * Maps a level to an icon and a label. FULL gets the full icon and text; HIGH_80, HIGH_75 and
	 * HIGH_50 get their own icons with the default high text; any other value gets the low icon
	 * and text. Example: HIGH_75 shows icon_battery_level_high_75 with txt_battery_level_high.
	 */
	private void setBatteryLevel(BatteryLevel level)
	{
		int levelImgId;
		int levelTextRes = R.string.txt_battery_level_high;
		if (level == BatteryLevel.FULL)
		{
			levelImgId = R.drawable.icon_battery_level_full;
			levelTextRes = R.string.txt_battery_level_full;
		}
		else if (level == BatteryLevel.HIGH_80)
		{
			levelImgId = R.drawable.icon_battery_level_high_80;
		}
		else if (level == BatteryLevel.HIGH_75)
		{
			levelImgId = R.drawable.icon_battery_level_high_75;
		}
		else if (level == BatteryLevel.HIGH_50)
		{
			levelImgId = R.drawable.icon_battery_level_high_50;
		}
		else
		{
			levelImgId = R.drawable.icon_battery_level_low;
			levelTextRes = R.string.txt_battery_level_low;
		}
		
		// The icon is placed to the left of the label text.
		batteryItem.getValueView().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(levelImgId), null, null, null);
		batteryItem.getValueView().setText(levelTextRes);
	}
	
	private void setItemValue(TextTextItemView item, String value) {
		item.getValueView().setText(value);
	}
	
	/**
	 * The view must be a TextTextItemView or the cast throws; every caller here passes
	 * deviceVersionItem.
	 */
	private void setItemValueColor(View view, String value, int color) {
        TextTextItemView item = (TextTextItemView)view;
        item.getValueView().setTextColor(color);
        item.getValueView().setText(value);
    }
	
	private void removeDevice() {
		 // The device name is formatted into the title. RemoveDeviceListener does the removal once
		 // the user confirms.
		 DialogHelper.createMessageDialogWithButtons(context,
	             String.format(getString(R.string.title_dlg_home_delete_device), deviceItem.device_name),
	             R.string.cancel, R.string.ok, new RemoveDeviceListener(deviceItem));
	}
	
	private void showReconfigureDialog(){
		DialogHelper.createTitledDialog(context,
	    		 "Are you sure?",
	             getString(R.string.title_dlg_home_reconfigure_device),
	             R.string.neverminder, R.string.reconfiguredevice, new ReconfigureDeviceListener(deviceItem));
	}
	
	/**
	 * Removes the device once the user confirms: either directly through DeviceManager or through
	 * its hub.
	 */
	private class RemoveDeviceListener implements DialogInterface.OnClickListener {
		final DeviceItem device;

		public RemoveDeviceListener(DeviceItem item) {
			device = item;
		}
		
		@Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
            	final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
            	HttpCallbacks.ResultCallback completeCallback = new HttpCallbacks.ResultCallback(){

					@Override
					public void onResult(int result) {
						// Dismissed before the activity check so the dialog is never left showing
						// after a detached fragment returns early.
						loadingDialog.dismiss();
						if(!isFragmentActive())
							return;
						if(ResponseUtils.isSuccess(result)){
	                		// Posts events 100 and 308 carrying the removed device's physical ID,
	                		// then leaves to the main screen.
	                		PermissionResultPoster.postResult(new EventMessage(100, device.physical_id));
	                		PermissionResultPoster.postResult(new EventMessage(308, device.physical_id));
	                        finishActivity();
						}
						else
							AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
					}
            	};
            	
            	// Owned devices of type 31 or 29 are removed through their hub. Shared devices go
            	// through the hub only for type 31. A device that is neither owned nor shared gets
            	// only the loading dialog dismissed.
            	if (device.isOwned()) {
            		if (deviceItem.type() == 31 || deviceItem.type() == 29) {
            			removeHubDevice(loadingDialog);
            		} else {
            			DeviceManager.getInstance().deleteDevice(device.physical_id, completeCallback);	
            		}
				} else if (device.isShared()) {
					if (deviceItem.type() == 31){
						removeHubDevice(loadingDialog);
					} else {
						DeviceManager.getInstance().deleteDevice(device.physical_id, completeCallback);
					}
				} else {
					loadingDialog.dismiss();
				}
            }
        }
		
		/**
		 * Sends a one-element JSON array to the hub's delete call. Example: an ID "A1" becomes
		 * [{"physical_id":"A1"}], sent with hub_id and hub_type. Success posts event 101 and
		 * closes the screen.
		 */
		private void removeHubDevice(final Dialog loadingDialog) {
			final JSONArray devicesJson = new JSONArray();
    		JSONObject obj = new JSONObject();
			try {
				obj.put("physical_id", deviceItem.physical_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		devicesJson.put(obj);
    		
    		DeviceApi.deleteHubDevices(deviceItem.hub_id, deviceItem.hub_type, devicesJson.toString(), new HttpCallbacks.ResultCallback(){

    			@Override
				public void onResult(int result) {
    				loadingDialog.dismiss();
    				if(ResponseUtils.isSuccess(result)){
                		PermissionResultPoster.postResult(new EventMessage(101, deviceItem.physical_id));
                        finishActivity();
					}
					else
						AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
        			
        	});
		}
	}
	
	/**
	 * Confirmation goes through ResetDeviceListener, which calls resetDevice.
	 */
	private void showResetDialog(){
        DialogHelper.createTitledDialog(context,
	    		 "Are you sure?",
	             getString(R.string.title_dlg_home_reset_device),
	             R.string.neverminder, R.string.resetdevice, new ResetDeviceListener(deviceItem));
	}
	
	private class ResetDeviceListener implements DialogInterface.OnClickListener {
		final DeviceItem device;

		public ResetDeviceListener(DeviceItem item) {
			device = item;
		}
		
		@Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
				resetDevice();
            }
        }
	}
	
	/**
	 * Collects every upgradable ID. The device itself counts when canUpgrade is true; each passive
	 * device counts when a matching item in deviceItems can upgrade. Example: the device can
	 * upgrade and one of two passive devices can too, so two IDs are stored and the version row
	 * shows red "update available" text.
	 */
	private void updateUpgradeStatus(List<DeviceItem> deviceItems) {
		if (deviceItem.canUpgrade()) {
			upgradableIds.add(deviceItem.physical_id);
		}
		
		ArrayList<AccessItem> accessItems = 	deviceItem.passive_device;
		if(accessItems != null){
			for(AccessItem item : accessItems){
				for( int i = 0 ; i < deviceItems.size(); i++){
					DeviceItem device = deviceItems.get(i);
					if(device.physical_id.equals(item.physical_id) && device.canUpgrade())
						upgradableIds.add(device.physical_id);
				}
			}
		}
		
		// With no upgradable IDs, the row shows the version string in grey instead.
		if (upgradableIds.size() > 0) {
			setItemValueColor(deviceVersionItem, getString(R.string.txt_home_device_set_new_update_available), Color.RED);
		} else {
			setItemValueColor(deviceVersionItem, deviceItem.version(), 0xFF888888);
		}
	}
	
	/**
	 * Only owned devices with support_cvr and if_cvr both 1, whose cloud cache entry has status 4,
	 * get the subscription warning. Confirming opens a browser page for the device and does not
	 * remove it; declining goes on to removeDevice. Every other device goes straight to
	 * removeDevice.
	 */
	private void confirmRemoveDevice() {
		boolean hasSubscribe = false;
		if(deviceItem.isOwned() && deviceItem.support_cvr == 1 && deviceItem.if_cvr == 1){
			final CloudDeviceItem item = CloudDeviceCache.getInstance().findByPhysicalId(deviceItem.physical_id);
			if(item != null && item.status == 4)
				hasSubscribe = true;
				
		}
		if(hasSubscribe){
			DialogHelper.createMessageDialogWithButtons(context,
					String.format(getString(R.string.txt_delete_subscribe_cloud_device), deviceItem.device_name),
					R.string.no, R.string.txt_delete_subscribe_cloud_device_unsubscribe, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								BrowserLauncher.openFormattedUrl(context, deviceItem.physical_id);
							} else {
								removeDevice();
							}
						}
				
			});
		}
		else
			removeDevice();
	}
	public void loadDeviceOnline() {
		// Low-power devices skip this request, so their device_online stays as passed in.
		if(deviceItem.isLowpowerDevice())
			return;
		DeviceApi.getDeviceList(deviceItem.physical_id,new RequestManager.HttpResultListener() {

			@Override
			public void onHttpResult(int result, JSONObject jsonObj) {
				if(!isFragmentActive())
					return;
				if(ResponseUtils.isSuccess(result)){
					try {
						// Reads device_online from the first element of data and stores it in
						// deviceItem, so the offline checks in onClick use the fresh value. Any
						// exception, such as an empty array, is swallowed and leaves the earlier
						// state.
						JSONArray dataArray = jsonObj.getJSONArray("data");
						JSONObject deviceJson = dataArray.getJSONObject(0);
						int reset_device_online;
						reset_device_online = deviceJson.getInt("device_online");
						deviceItem.device_online=reset_device_online;
						// Offline devices get a grey background and white text on the reset
						// button; both branches mark it selected.
						if (deviceItem.device_online==0){
							resetDeviceButton.setBackgroundColor(0xFF888888);
							resetDeviceButton.setTextColor(Color.WHITE);
							resetDeviceButton.setSelected(true);
						}
						
						
						else{
							resetDeviceButton.setSelected(true);
						}
					
					
					
					} catch (Exception e) {
					}
				}
				
			}});
	}
	/*
	 * ADD DEVICE 
	 */
	public void goToAddFragment(int mode) {
		Log.d("DevSetDebug","gotopages");
		Log.d("DevSetDebug","mstatus is "+mode);
		// Mode 1 opens the QR scan flow; any other mode, such as the default 0, opens
		// IpcCountFragment.
		if(mode == 1)
		{
			addFragment(QrCodeScanFragment.newInstance(new StatusInfo(4)), true);
		}
		else
		{
			addFragment(IpcCountFragment.newInstance(new StatusInfo(0)), true);
		}		
		
	}
	/**
	 * Builds the engine for this device and registers a callback that reads battery_percent
	 * replies into batteryPercent. Replies without that key are ignored, and parse errors are
	 * swallowed.
	 */
	public void initAccSetEngine()
	{
		accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);

		accSetCallback = new DeviceAccSetEngine.OperateCallback()
		{
			@Override
			public void onResult6(int stream_id,boolean received, String result) {
				if (!isFragmentActive())
				{
					return;
				}
				try {
					// Cheap substring test first, so only replies naming the key are parsed as
					// JSON.
					if(result.contains("battery_percent"))
					{
						JSONObject jsonObject = new JSONObject(result);
						int percent = jsonObject.getInt("battery_percent");
						Message msg = new Message();
						msg.what = percent;
						
						batteryPercent = percent;
						
						Log.e("aaa", "查询电量   "+percent);
					}
				} catch (Exception e) {
				}
			
			}
		};

		accSetEngine.setCallback(accSetCallback);
	}

	/**
	 * Negative means no battery reply has arrived yet; checkUpgrade sends a new query in that
	 * case.
	 */
	private int batteryPercent = -1;
	protected void setTimeZone(TimeZoneItem item) {
		// Ignores null and the item already shown, then displays the item's offset through %s.
		if (item != null && timeZone != item) {
			timeZone = item;
			setItemValue(timeZoneItem, String.format("%s", item.getOffset()));
		}
	}

	/**
	 * 查询ipc_lite电量
	 */
	public void sendDeviceCommand(){
		// Sends {"op_type":6,"physical_id":...} through accSetEngine; the answer comes back in
		// onResult6. initAccSetEngine must run first.
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("op_type", 6);
			jsonObject.put("physical_id", deviceItem.physical_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		accSetEngine.getCommonDevice(jsonObject.toString());

	}
	public void showLowBatteryTip()
	{
		DialogHelper.createTextDialogDefault(context, "The battery level is too low for upgrading.\nPlease charge the battery to more than 10% before upgrading."
				,R.string.ok);
	}
	/**
	 * With no upgradable IDs it only shows a latest-firmware toast. Type 31 checks its battery and
	 * its hub first; otherwise several IDs open the upgrade list, and a single ID opens an upgrade
	 * screen directly. Every screen uses request code 1, which onActivityResult handles.
	 */
	public void checkUpgrade() {

		if (upgradableIds.size() > 0) {
				if (deviceItem.type() == 31) {
					// The limit is inclusive: 20 blocks the upgrade and 21 lets it go on.
					if(deviceItem.battery_percent <= 20){
						DialogHelper.createResourceDialogDefault(context,R.string.txt_snap_battery_is_low, R.string.ok);
						return;
					}
					
					DeviceManager.getInstance().getDeviceAsync(deviceItem.hub_id,new DeviceManager.DeviceItemCallback(){
						@Override
						public void onDeviceLoaded(DeviceItem item) {
							// When the hub is found, its upgrade is checked first. When it isn't,
							// the device's own upgrade screen opens at once.
							if(item != null){
								final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
								DeviceManager.getInstance().checkUpgradeForDevice(item, false, new DeviceManager.DeviceListCallback() {
									@Override
									public void onResult(int result, List<DeviceItem> items) {
										if(!isFragmentActive())
											return;
										if (loadingDialog != null && loadingDialog.isShowing())
										{
											loadingDialog.dismiss();
										}
										
										boolean needUpgradeHub = false;
										
										if (ResponseUtils.isSuccess(result) && !SystemUtils.isListEmpty(items)) {
											for (DeviceItem device : items) {
												// The hub must be upgraded first only when its own
												// ID is among the upgradable results.
												if(device.physical_id.equals(deviceItem.hub_id)){
													needUpgradeHub = true;
													break;
												}
											}
										}
										
										if(needUpgradeHub){
											DialogHelper.createResourceDialogDefault(context,R.string.txt_please_upgrade_repeater_before_snap_ipc, R.string.ok);
											return;
										}
										// Device type 36 uses the low-power upgrade screen; other
										// types use the standard one.
										if(deviceItem.device_type == 36){
											/*开启升级界面*/
											Log.e("aaa", "进入升级界面   ================  000");
											Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
											intent.putExtra("device_item", deviceItem);
											startActivityForResult(intent, 1);
										}else {
											Intent intent = new Intent(context, UpdateDeviceActivity.class);
											intent.putExtra("device_item", deviceItem);
											startActivityForResult(intent, 1);
										}
									}
								});
							}else{
								if(deviceItem.device_type == 36){
									/*开启升级界面*/
									Log.e("aaa", "进入升级界面   ================  111");
									Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
									intent.putExtra("device_item", deviceItem);
									startActivityForResult(intent, 1);

								}else{
									Intent intent = new Intent(context, UpdateDeviceActivity.class);
									intent.putExtra("device_item", deviceItem);
									startActivityForResult(intent, 1);
								}


							}
						}
					});
					
				} else if (upgradableIds.size() > 1) {
					Intent intent = new Intent(context, UpgradeListActivity.class);
					// upgradableIds is an ArrayList, so the cast to Serializable succeeds.
					intent.putExtra("upgrade_list", (Serializable) upgradableIds);
					startActivityForResult(intent, 1);
				} else {
							if(deviceItem.device_type == 36){//有电量值 对比是否大于10
								Log.e("aaa", "进入升级界面   ================  222");
								int electricity = batteryPercent;
								// No reading yet, so it queries and opens nothing; a later tap
								// uses the value that onResult6 stored. Example: -1 sends a query,
								// 10 shows the tip, and 11 opens the upgrade screen.
								if (electricity < 0 ){
									Log.e("aaa", "正在查询电量");
									sendDeviceCommand();
								}else if(electricity <=10)//不超过10 电量太低
								{
									// At 10 or below it refreshes the reading and warns, so the
									// next tap can see a charged battery.
									sendDeviceCommand();
									Log.e("aaa", "电量太低");
									showLowBatteryTip();
								}
								else
								{
									Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
									intent.putExtra("device_item", deviceItem);
									startActivityForResult(intent, 1);
								}
							}
					else{
						Intent intent = new Intent(context, UpdateDeviceActivity.class);
						intent.putExtra("device_item", deviceItem);
						startActivityForResult(intent, 1);
					}
				}
		} else if (upgradableIds.size() == 0){
			AppUtils.showCenteredToastRes(R.string.tips_latest_firmware);
        }
	}
	
	@Override
	public void finishActivity()
	{
		if (getActivity() != null)
		{
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and clears the
			// activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		goBack();
	}
	@Override
	protected void initData(Bundle savedInstanceState) {
		
		// Sets the title and fills ID and name right away, then starts the async work. Whichever
		// upgrade-check callback runs dismisses the loading dialog.
		setTitle(R.string.txt_setting_set_general);
		
		setItemValue(deviceIdItem, deviceItem.physical_id);
		setItemValue(deviceNameItem, deviceItem.device_name);
		final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		
		// An NVR with passive devices is checked by ID and version. Every other device is checked
		// as a single item.
		if (deviceItem.isNvr() && !SystemUtils.isListEmpty(deviceItem.passive_device)) {
			DeviceManager.getInstance().checkUpgrade(deviceItem.physical_id, deviceItem.device_version, new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(int result, List<DeviceItem> items) {
					if(!isFragmentActive())
						return;
					if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
					
					if (ResponseUtils.isSuccess(result) && !SystemUtils.isListEmpty(items)) {
						for (DeviceItem device : items) {
							if(device.physical_id.equals(deviceItem.physical_id)){
								// Replaces the fragment's device with the fresher copy from the
								// results, so later reads such as version() use it. Dialog
								// listeners built earlier keep their own reference.
								deviceItem = device;
								break;
							}
						}
					}

					updateUpgradeStatus(items);
				}
			});
		} else {
			DeviceManager.getInstance().checkUpgradeForDevice(deviceItem, false, new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(int result, List<DeviceItem> items) {
					if(!isFragmentActive())
						return;
					if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
					
					if (ResponseUtils.isSuccess(result) && !SystemUtils.isListEmpty(items)) {
						for (DeviceItem device : items) {
							if(device.physical_id.equals(deviceItem.physical_id)){
								deviceItem = device;
								break;
							}
						}
					}

					updateUpgradeStatus(items);
				}
			});
		}


		// Type 31 skips the lookup, matching the time zone row that initViews hides for it. The
		// device's zone is matched by string equality against each item's timezone.
		if (deviceItem.type() != 31) {
			TimeZoneCache.loadTimeZones(new TimeZoneCache.TimeZoneListCallback() {
				@Override
				public void onResult(int result, List<TimeZoneItem> items) {
					if (ResponseUtils.isSuccess(result) && items != null) {
						if (!TextUtils.isEmpty(deviceItem.time_zone)) {
							for (int i = 0; i < items.size(); i++) {
								TimeZoneItem item = items.get(i);
								if (deviceItem.time_zone.equals(item.getTimezone())) {
									setTimeZone(item);
									break;
								}
							}
						}
					}
				}
			});
		}

		deviceVersionItem.setClickable(true);
		
		// The same isExtendValid(3, true) test decides whether initViews shows the battery row.
		if (deviceItem.isExtendValid(3, true)) {

			DeviceApi.getDeviceList(deviceItem.physical_id,new RequestManager.HttpResultListener() {

				@Override
				public void onHttpResult(int result, JSONObject jsonObj) {
					if(ResponseUtils.isSuccess(result)){
						try {
							JSONArray dataArray = jsonObj.getJSONArray("data");
							JSONObject deviceJson = dataArray.getJSONObject(0);

							// The view is touched only while the fragment is active and the
							// response carries battery_level.
							if (isFragmentActive() && deviceJson.has("battery_level")) {
								int batteryVal = deviceJson.getInt("battery_level");
								setBatteryLevel(BatteryLevel.valueOf(batteryVal));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}});

		}
	}

	@Override
	protected void initViews() {
		deviceIdItem = (TextTextItemView) findView(R.id.item_device_id);
		deviceNameItem = (TextTextItemView) findView(R.id.item_device_name);
		deviceVersionItem = (TextTextItemView) findView(R.id.item_device_version);
		batteryItem = (TextTextItemView) findView(R.id.item_device_battery);
		resetDeviceButton = (TextView)findView(R.id.btn_reset_device);
		reconfigureButton = (TextTextItemView)findView(R.id.btn_reconfigure_device);
		timeZoneItem = (TextTextItemView) findView(R.id.item_device_timezone);
		passwordItem = (TextTextItemView) findView(R.id.item_device_password);
		removeDeviceButton = (TextView) findView(R.id.btn_remove_device);
		// Passive devices hide the remove button unless they are type 31, and type 19 always hides
		// it. Example: a passive type 31 device keeps the button.
		removeDeviceButton.setVisibility(isPassiveDevice && deviceItem.type() != 31 ? View.GONE : View.VISIBLE);
		if(deviceItem.type() == 19)
			removeDeviceButton.setVisibility(View.GONE);
		// Same offline styling as loadDeviceOnline, applied from the flag passed in the arguments.
		if (deviceItem.device_online==0){
			resetDeviceButton.setBackgroundColor(0xFF888888);
			resetDeviceButton.setTextColor(Color.WHITE);
			resetDeviceButton.setSelected(true);
		}
		else{
			resetDeviceButton.setSelected(true);
		}
		
		if (AppConfig.isBrandedBuild())
			removeDeviceButton.setBackgroundColor(0x8000759E);
		
		deviceNameItem.setOnClickListener(this);
		removeDeviceButton.setOnClickListener(this);
		timeZoneItem.setOnClickListener(this);
		passwordItem.setOnClickListener(this);
		deviceVersionItem.setOnClickListener(this);
		reconfigureButton.setOnClickListener(this);
		resetDeviceButton.setOnClickListener(this);
		// Type 31 hides the time zone and password rows, and the battery row follows the extend
		// flag.
		timeZoneItem.setVisibility(deviceItem.type() == 31 ? View.GONE : View.VISIBLE);
		passwordItem.setVisibility(deviceItem.type() == 31 ? View.GONE : View.VISIBLE);
		batteryItem.setVisibility(deviceItem.isExtendValid(3, true) ? View.VISIBLE : View.GONE);
		timeZoneItem.setEnabled(hubDeviceType != 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every upgrade screen returns with code 1. Whatever its result, the row then shows
		// last_version in grey and stops reacting to taps.
		if(requestCode == 1){
			setItemValueColor(deviceVersionItem, deviceItem.last_version, 0xFF888888);
    		deviceVersionItem.setClickable(false);
			return ;
		}
		// Rename (2) and time zone (4) results apply only when the result is RESULT_OK.
		if (resultCode != Activity.RESULT_OK) return;
		
		if (requestCode == 2) {
			// Redisplays the name from deviceItem.
			setItemValue(deviceNameItem, deviceItem.device_name);
		} else if (requestCode == 1){
			List<String> devices = new ArrayList<String>();
			DeviceManager.getInstance().selectByPhysicalIds(upgradableIds, new DeviceManager.DeviceItemsCallback() {
				@Override
				public void onResult(List<DeviceItem> items) {
					for (int i = 0; items != null && i < items.size(); i++) {
						DeviceItem item = items.get(i);
						if (!item.canUpgrade()) {
							devices.add(item.physical_id);
						}

						for (String device : devices) {
							upgradableIds.remove(device);
						}

						if (upgradableIds.size() <= 0) {
							if (item.physical_id.equalsIgnoreCase(deviceItem.physical_id))
								deviceItem = item;
							setItemValueColor(deviceVersionItem, deviceItem.version(), 0xFF888888);
						}
					}
				}
			});
			
		} else if (requestCode == 4) {
			// With no data there is nothing to read, so it returns.
			if (data == null) return;
			
			TimeZoneItem item = (TimeZoneItem)data.getSerializableExtra("time_zone_item");
			// Stores the chosen zone on the device as well, so the next selector launch and any
			// later checks see it.
			deviceItem.time_zone = item.getTimezone();
			setTimeZone(item);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.item_device_name:
			// Rename uses mode 0 and request code 2; the password change uses mode 1 and expects
			// no result.
			startFragmentForResult(ModifySettingFragment.newInstance(0, deviceItem, null), 2);
			break;
		case R.id.item_device_password:
			pushFragment(ModifySettingFragment.newInstance(1, deviceItem, null));
			break;
		case R.id.item_device_timezone:
			{
				Intent intent = new Intent(context, SelectTimeZone.class);
				intent.putExtra("is_callback", false);
				intent.putExtra("extra_device_id", deviceItem.physical_id);
				// A zone already chosen on this screen is preferred over the device's stored
				// time_zone.
				if (timeZone != null) {
					intent.putExtra("time_zone", timeZone.getTimezone());
				} else {
					intent.putExtra("time_zone", deviceItem.time_zone);
				}
				startActivityForResult(intent, 4);
			}
			break;
		case R.id.btn_remove_device:
			confirmRemoveDevice();
			break;
		case R.id.item_device_version:
			checkUpgrade();
			break;
		case R.id.btn_reset_device:
			Logger.logInfoWithCaller();
			// Reset and reconfigure are refused with a toast while device_online is 0; otherwise a
			// confirmation dialog opens.
			if (deviceItem.device_online==0){
				Toast.makeText(context, "Device cannot be reset while offline", Toast.LENGTH_LONG).show();
			}
			else {
				showResetDialog();
			}
			break;
		case R.id.btn_reconfigure_device:

			if (deviceItem.device_online==0){
				Toast.makeText(context, "Device cannot be reconfigured while offline", Toast.LENGTH_LONG).show();
			}
			else {
				Logger.logInfoWithCaller();
				showReconfigureDialog();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads the keys written by newInstance. A missing device triggers goBack, but the code
		// below still runs.
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
		if (deviceItem == null) {
			goBack();
		}
		isPassiveDevice = booleanFromArguments("extra_is_passive_device", false);
		hubDeviceType = intFromArguments("extra_hub_device_type", -1);

		// Low-power devices start the engine and query the battery at once, so batteryPercent may
		// be set before the user taps the version row.
		if(deviceItem.isLowpowerDevice()){
			initAccSetEngine();
			sendDeviceCommand();
		}

		loadDeviceOnline();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases the engine and clears the field, so sendDeviceCommand cannot reach a released
		// engine through it.
		if (accSetEngine!=null){

			accSetEngine.release();
			accSetEngine = null;

		}
	}

	@Override
	public boolean onBackPressed() {
		// Back finishes the whole hosting activity.
		getActivity().finish();
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflating with a null parent means the root's layout parameters from the XML are not
		// resolved against a container.
		View v =inflater.inflate(R.layout.fragment_set_general, null);
		return v;
	}
}
