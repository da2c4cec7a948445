/*
 * Shares state and behaviour for every screen of the add-device flow. Each subclass gets a
 * serialized StatusInfo from the "status_info" argument in onCreate, reads and changes it while
 * the user moves through the steps, and hands it to the next fragment. Back and swipe navigation
 * are replaced by a quit confirmation. The flow ends either by finishing the host activity or by
 * returning the added devices as the activity result. A static helper also checks whether the
 * current Wi-Fi network name matches the hub access-point patterns for the build.
 */
package com.cydedex.ui.devadd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.io.Serializable;
import java.util.List;

public abstract class AddDeviceBaseFragment extends BaseFragment2 {

	/**
	 * Filled in onCreate from the "status_info" argument; the screens of the flow read their state
	 * from it and write their changes to it.
	 */
	protected StatusInfo statusInfo;

	/**
	 * Carries the choices and results of one add-device attempt from step to step; being
	 * Serializable lets it travel inside fragment argument Bundles.
	 */
	public static class StatusInfo implements Serializable, Cloneable
	{
		/**
		 * The error codes run 0..3, each one built by adding one to the previous constant, so a
		 * new code would chain on ERR_ACC_EMPTY.
		 */
		public static final int ERR_NULL = 0;
		public static final int ERR_WIFI_FAIL = ERR_NULL + 1;
		public static final int ERR_DEV_EMPTY = ERR_WIFI_FAIL + 1;
		public static final int ERR_ACC_EMPTY = ERR_DEV_EMPTY + 1;

		/**
		 * The add types run the same way from -1 (invalid) to 5 (bluetooth); the is*() helpers
		 * below compare addType against them.
		 */
		public static final int ADD_TYPE_INVALID = -1;
		public static final int ADD_TYPE_WIRELESS = ADD_TYPE_INVALID + 1;
		public static final int ADD_TYPE_SMART_KIT = ADD_TYPE_WIRELESS + 1;
		public static final int ADD_TYPE_ACCESSORY = ADD_TYPE_SMART_KIT + 1;
		public static final int ADD_TYPE_EZLINK = ADD_TYPE_ACCESSORY + 1;
		public static final int ADD_TYPE_QRCODE = ADD_TYPE_EZLINK + 1;
		public static final int ADD_TYPE_BLUETOOTH = ADD_TYPE_QRCODE + 1;

		/**
		 * These are distinct bits, so both can be set together: 0x01 | 0x02 gives 0x03.
		 */
		public static final int KIT_TYPE_BIT_WIRELESS = 0x01;
		public static final int KIT_TYPE_BIT_WIRED = 0x02;

		public int addType;

		public int wifiTryTimes = 0;

		public int errorCode = ERR_NULL;

		public boolean isZink = false;
		public boolean isAddBeam = false;

		/**
		 * Both counts default to one device. AddDeviceFragment.openAccessoryAdd sets
		 * oldDeviceChannel to the number of accessories already attached to the chosen hub.
		 */
		public int totalDeviceCount = 1;
		public int wirelessDeviceCount = 1;
		public int oldDeviceChannel = 0;

		public int devType = -1;
		public String devId = null;
		public String hub_dev_pic_url = "";
		public String hub_dev_time_zone ="";

		/**
		 * returnAddedDevices fills addDevices. AddDeviceFragment sets repeaterList to its filtered
		 * list of owned devices before it opens a hub-based flow.
		 */
		public List<DeviceItem> addDevices = null, repeaterList = null;

		/* indicates current operation was started from device settings */
		public boolean isOperationFromDevSet = false;
		public boolean is_new_platform_dev = true;
		public boolean is_new_force = false;
		public int is_support_5G = 0;
		public String product_url = null;

		public int add_mode = -1;
		public int brightness = -1;
		public int distance = -1;
		public int kit_type_bit = 0;

		public boolean free_cloud_service = false;
		public String adding_token = "";
		public String wifi_ssid = "";
		public String wifi_pwd = "";

		private static final long serialVersionUID = 1L;

		public StatusInfo( int type )
		{
			addType = type;
		}

		public boolean isSmartKit() { return addType == ADD_TYPE_SMART_KIT; }

		public boolean isWireless() { return addType == ADD_TYPE_WIRELESS; }

		public boolean isAccessory() { return addType == ADD_TYPE_ACCESSORY; }

		public boolean isEzlink() { return addType == ADD_TYPE_EZLINK; }
	}

	/**
	 * Reads the current SSID and lower-cases it. Returns true when the name contains one of two
	 * substrings chosen by AppConfig.isHubSapBuild(), and false when there is no Wi-Fi info or the
	 * name is empty.
	 */
	public static boolean isHubApConnected()
	{
		String ssid = null;
		WifiInfo info = SystemUtils.getWifiInfo(CydedexApp.getContext());
		if ( info != null)
		{
			ssid = info.getSSID();
			// The first and last characters are always dropped. A name like "\"AP_ZMD_01\""
			// becomes AP_ZMD_01, then ap_zmd_01 after lower-casing, which matches the "ap_zmd"
			// check.
			if (!TextUtils.isEmpty(ssid))
			{
				//和路由器SSID有关  如果连接的SID是带有引号的则需要脱去引号   带有“” 会无法正常识别SSID
				ssid = ssid.substring(1, ssid.length() - 1);
			}
		}
		// Lower-casing makes the substring checks below case-insensitive.
		if ( ssid != null) ssid = ssid.toLowerCase();
		
		if ( AppConfig.isHubSapBuild())
		{
			if ( ssid != null && ( ssid.contains( "hub_sap" ) || ssid.contains( "ap_zmd" )))
			{
				return true;
			}
		}
		else
		{
			if ( ssid != null && ( ssid.contains( "zmd_sap" ) || ssid.contains( "ap_zmd" )))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * In builds with the cloud prompt disabled this only goes back. Otherwise it may open the
	 * cloud service page, then finishes the host activity whether or not anything qualified.
	 */
	protected void showCvrDevicesAndFinish( List<DeviceItem> list )
	{
		if ( AppConfig.isCloudPromptDisabledBuild())
		{
			goBack();
		}
		else if ( !SystemUtils.isListEmpty( list ) )
		{
			// Joins physical_id of each device with support_cvr 1 and if_cvr 0. Ids A1 and B2 give
			// "A1-B2-", and the trailing dash is then removed. When no device qualifies, no page
			// opens.
			StringBuilder devices = new StringBuilder();
			for ( DeviceItem d : list )
			{
				if ( d.support_cvr == 1 && d.if_cvr == 0 )
				{
					devices.append( d.physical_id );
					devices.append( "-" );
				}
			}
			if ( devices.length() > 0 )
			{
				/* remove last dash('-') */
				devices.deleteCharAt( devices.length() - 1 );
				BrowserLauncher.openCloudServiceFormatted( getContext(), devices.toString() );
			}

			getActivity().finish();
		}
		else
		{
			getActivity().finish();
		}
	}

	protected void finishActivity()
	{
		getActivity().finish();
	}

	/**
	 * The quit button dismisses the dialog and finishes the whole host activity, which abandons
	 * every step. Any other button only dismisses the dialog.
	 */
	protected void showQuitConfirm()
	{
		DialogHelper.createResourceDialogFull( getContext(), R.string.dlg_adddev_quit_cfm_title, R.string.dlg_adddev_quit_cfm_content,
				R.string.cancel, R.string.quit, true, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						if ( which == DialogInterface.BUTTON_POSITIVE )
						{
							dialog.dismiss();
							getActivity().finish();
						}
						else
						{
							dialog.dismiss();
						}
					}
				} );
	}

	/**
	 * Swipe-back is disabled when the host is a BaseActivity2, and setBackEnable(false) is called,
	 * so back presses reach onBackPressed and its confirmation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity2) {
			((BaseActivity2) activity).setSwipeBackEnable(false);
		}

		setBackEnable( false );
	}

	/**
	 * Returning true marks the press as handled, so the default back navigation does not also run.
	 */
	@Override
	public boolean onBackPressed()
	{
		showQuitConfirm();
		return true;
	}

	/**
	 * A null list leaves the activity result untouched. Otherwise the list is stored on statusInfo
	 * and returned with RESULT_OK under "add_dev_type" and "devices". Requires statusInfo to be
	 * non-null.
	 */
	protected void returnAddedDevices( List<DeviceItem> addDevices )
	{
		if ( addDevices == null) return;
		statusInfo.addDevices = addDevices;
		Intent intent = new Intent();
		intent.putExtra( "add_dev_type", statusInfo.addType );
		// The cast needs the given List implementation to be Serializable.
		intent.putExtra( "devices", (Serializable) statusInfo.addDevices );
		setResult( Activity.RESULT_OK, intent );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Subclass overrides call super.onCreate first, so this field is set before their own
		// setup uses it.
		statusInfo = (StatusInfo) serializeFromArguments( "status_info" );
	}

	/**
	 * Shows a one-button notice asking the user to turn Wi-Fi on. The button only dismisses it;
	 * callers return right after showing it.
	 */
	protected void showWifiSwitchDialog( boolean force )
	{
		DialogHelper.createResourceDialogWithListener( getContext(), R.string.dlg_adddev_check_open_wifi_switch, R.string.ok, true, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
			}
		} );
	}
}
