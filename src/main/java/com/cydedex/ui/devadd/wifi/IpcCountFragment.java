/*
 * Lets the user pick how many devices to add, between 1 and 255, and works out how many wireless
 * devices are still left to add before moving to the next step. On load it requests an adding
 * token and device settings and stores them in the shared statusInfo. On submit, a count above 1
 * for a non-beam add goes through queryAddingDevices, which lowers the count by one if the server
 * lists a matching device. goNext then records the count, closes the loading dialog and swaps in
 * the Wi-Fi input or soft AP step.
 */
package com.cydedex.ui.devadd.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
	protected View 		submitButton;
	protected View 		plusButton;
	protected View 		minusButton;
	protected TextView 	countText;

	/* 添加的IPC设备数量 */
	private int deviceCount = 1;
	
	private Dialog loadingDialog = null;
	
	/**
	 * These two flags let only one lookup lower deviceCount. The adding-devices pass skips its
	 * decrement when foundOldDevice is set, and the old-list pass skips its decrement when
	 * foundAddingDevice is set.
	 */
	private boolean foundOldDevice = false;
	private boolean foundAddingDevice = false;
	private boolean oldListLoaded = false;
	
	private boolean addingListLoaded = false;
	/**
	 * Makes sure the old-list callback calls goNext only once. queryAddingDevices resets it on
	 * each submit.
	 */
	private boolean mNext = false;

	/**
	 * The StatusInfo travels to the fragment as a serializable argument under "status_info", the
	 * same key the sibling add-device fragments use.
	 */
	public static IpcCountFragment newInstance(StatusInfo info)
	{
		Logger.logInfoWithCaller();
		IpcCountFragment f = new IpcCountFragment();
		
		Bundle b = new Bundle();
		b.putSerializable("status_info", info);
		f.setArguments(b);
		
		return f;
	}

	@Override
	protected void loadData(Bundle savedInstanceState)
	{	
		// Passes an empty device name and statusInfo.devId into the parameter named usrName.
		requestAddingToken("", statusInfo.devId);
	}

	@Override
	protected void initViews( )
	{
		setTitleRes(R.string.txt_adddev_type_zink_connection);

		submitButton = findViewById(R.id.btn_submit);

		plusButton = findViewById(R.id.iv_plus);
		minusButton = findViewById(R.id.iv_minus);
		countText = (TextView)findViewById(R.id.tv_count);
		countText.setText("" + deviceCount);
		countText.setTextColor(getColor( R.color.color_accent));

		submitButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		
		//注册广播，接收token失效广播
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000000);
		filter.addAction(AppConfig.oldTokenInvalidAction);
		// Registered on the activity, so onDestroy must unregister it from the same activity. It
		// stays registered for the fragment's whole life.
		getActivity().registerReceiver(dismissReceiver, filter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_submit:
			// totalDeviceCount keeps the number the user chose. wirelessDeviceCount, set later in
			// goNext, may be one lower after the lookup.
			statusInfo.totalDeviceCount = deviceCount;
			
			// Beam adds skip the server lookup and keep the full count.
			if(statusInfo.isAddBeam){
				goNext();
				break;
			}
			
			// With a count of 1 no decrement is possible, so the lookup is skipped.
			if(deviceCount>1){
				queryAddingDevices();
			}else{
				goNext();
			}
			break;
		case R.id.iv_minus:
			if(1 < deviceCount){
				--deviceCount;
				countText.setText("" + deviceCount);
			}
			break;
		case R.id.iv_plus:
			if(deviceCount < 255){
				++deviceCount;
				countText.setText("" + deviceCount);
			}
			break;
		}
	}
	
	//查询正在添加的设备和旧平台设备，已有设备时减少待添加的无线设备数量
	protected void queryAddingDevices() {
		
		// Opens a cancelable loading dialog, which is closed in goNext or by the token-invalid
		// broadcast. The adding-devices result is handled first, and for some builds the
		// old-platform list is then chained after it.
		mNext = false;
		loadingDialog = DialogHelper.createLoadingDialogCancelable(getActivity(), true);
		
		DeviceApi.getAddingDevices(true, new HttpCallbacks.ListIntResultListener<AddingDeviceItem>(){

			@Override
			public void onListResultWithInt(int result, List<AddingDeviceItem> addingDevices ,int total) {

				// Returns early if the fragment was detached while the request ran, so it never
				// navigates from a removed fragment.
				if(!isAdded())
				{
					return ;
				}
				
				// A failed or empty result still falls through, so navigation happens anyway with
				// the count unchanged.
				if (ResponseUtils.isSuccess(result) && !SystemUtils.isListEmpty(addingDevices)) {
					
	    			for(AddingDeviceItem item : addingDevices) {
	    				// Only the first item with device_type 1 counts. For example, a count of 3
	    				// becomes 2, however many such items there are.
	    				if(item.device_type == 1) {
	    					if(!foundOldDevice && deviceCount > 1){
								deviceCount--;
							}
	    					foundAddingDevice = true;
	    					break;
	    				}
	    			}
	    			
	    		}

				addingListLoaded = true;

				// These builds go straight on after the adding-devices lookup and never query the
				// old-platform list.
				if(AppConfig.isBrandThrowBuild() || AppConfig.isCydedexGlobalBuild() || AppConfig.isOemBuild() || AppConfig.isOwnBrandBuild()
						|| AppConfig.isCydedexBuild() || AppConfig.isPartnerBuild() || AppConfig.isResellerBuild()){
					goNext();
				}else{
					DeviceApi.getOldDeviceList(0, 300, 1, new DeviceApi.DeviceListCallback() {
						@Override
						public void onDeviceList(int result, List<DeviceItem> list, int offset) {
							if(!isAdded())
							{
								return ;
							}
							Logger.logInfo("------getOldPlatformDeviceList----result:" + result);

							if(ResponseUtils.isSuccess(result) && !SystemUtils.isListEmpty(list))
							{
								for(DeviceItem item : list)
								{
									// The first item that is both a new device and an NVR lowers
									// the count once, unless the adding pass already did. For
									// example, a count of 3 that the adding pass lowered to 2
									// stays at 2.
									if(item.isNewDevice() && item.isNvr())
									{
										if(!foundAddingDevice && deviceCount > 1){
											deviceCount--;
										}
										foundOldDevice = true;
										break;
									}
								}
							}

							oldListLoaded = true;

							Logger.logInfo("------getAddingDevices--------");

							// Both loaded flags are already true by this point, so every callback
							// that gets here enters the branch. mNext limits it to one goNext.
							if(foundOldDevice || foundAddingDevice || (oldListLoaded && addingListLoaded)){
								if(mNext == false) {
									mNext = true;
									goNext();
								}

							}
						}
					});
				}
			}
		});
		
	}
	
	protected void goNext(){
		
		dismissDialog();
		
		// Stores the possibly lowered count for the following steps.
		statusInfo.wirelessDeviceCount = deviceCount;
		
		// Skips the soft AP connection step when the phone already reaches the hub AP.
		if(isHubApConnected())
			replaceFragment(ZinkWifiInputAutoFragment.newInstance(statusInfo), true);
		else
			replaceFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(dismissReceiver != null) {
			getActivity().unregisterReceiver(dismissReceiver);
		}
	}

	/**
	 * Closes the loading dialog on the UI thread when the token-invalid broadcast arrives. It does
	 * not null the field.
	 */
	private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(AppConfig.oldTokenInvalidAction)){
				runOnUi(new Runnable() {
					@Override
					public void run() {
						if (loadingDialog != null)
							loadingDialog.dismiss();
					}
				});
			}
		}
	};
	
	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	private void dismissDialog(){
		if(loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		View rootView = inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
		return rootView;
	}

	/**
	 * Shows a default loading dialog and closes it as soon as any result comes back. On success,
	 * each optional key under "data" is copied into statusInfo only if present, so missing keys
	 * keep their earlier values. If a JSONException occurs, fields read before it stay set. On
	 * failure, the error message is shown as a toast.
	 */
	protected void requestAddingToken(final String devName, final String usrName) {

		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		DeviceApi.searchDevices(devName, usrName, new RequestManager.HttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject json) {
				if(loadingDialog != null){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Logger.logInfo("json result = " + result);
				if(ResponseUtils.isSuccess(result))
				{
					try {
						if(json.has("data")) {
							JSONObject object = json.getJSONObject("data");
							
							if(object != null) {
								if(object.has("adding_token")) {
									statusInfo.adding_token = object.getString("adding_token");
								}
								if(object.has("add_mode")) {
									statusInfo.add_mode = object.getInt("add_mode");
								}
								if(object.has("is_support_5G")) {
									statusInfo.is_support_5G = object.getInt("is_support_5G");
								}
								if(object.has("product_url")) {
									statusInfo.product_url = object.getString("product_url");
								}
								if(object.has("brightness")) {
									statusInfo.brightness = object.getInt("brightness");
								}
								if(object.has("distance")) {
									statusInfo.distance = object.getInt("distance");
								}
								if(object.has("adding_token")) {
									statusInfo.adding_token = object.getString("adding_token");
								}								
							}							
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
			}
		});
	}
}
