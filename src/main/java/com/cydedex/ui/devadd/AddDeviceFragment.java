/*
 * Shows the add-device menu and sends each choice into a pairing flow, building or reusing a
 * StatusInfo and handing it to the next fragment. initViews binds the menu and hides items per
 * build; in hub SAP builds it jumps straight into the Zink flow. initData then loads owned
 * hub-type devices into deviceList, which later picks the automatic path. LAN and device-list
 * searches end in callbacks that dismiss a loading dialog and stop if the view is gone. The
 * accessory path converts devices on a worker thread and posts the result back to the UI thread.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.pairing.EzlinkPowerUpFragment;
import com.cydedex.ui.devadd.qrcode.PowerUpGuideFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;
import com.cydedex.ui.devadd.wifi.SoftApConnectingFragment;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
	/**
	 * Kept so onDestroyView and onDestroy can reset a running search; each search click replaces
	 * it.
	 */
	protected DeviceSearcher addDevTask = null;
	private TextView titleText;
	
	/**
	 * The menu shows one of three panels at a time: itemsContainer (the main list),
	 * smartLinkContainer or smartHomeContainer. btn_close uses itemsContainer's visibility to tell
	 * whether a sub-panel is open.
	 */
	private View titleContainer, itemsContainer, smartLinkContainer, smartHomeContainer, footerContainer;
	private View zinkItem, automaticItem, automaticNewItem, qrCodeItem, smartLinkItem, ezlinkItem;
	private View smartLinkWirelessItem, smartKitsItem, accessoriesItem, smartHomeBeamItem;
	private ImageView closeButton;
	private TextView needBeamText,addBeamText;
	
	private Animation slideInTopAnim, slideInBottomAnim, slideOutTopAnim, slideOutBottomAnim;
	private Animation vibrateAnim, fadeInAnim;

	private DeviceManager deviceListManager;

	private Dialog loadingDialog = null;

	/**
	 * Stays null until loadDeviceList's query answers. It then holds only owned devices of types
	 * 15, 16 or 30, and may be empty.
	 */
	private List<DeviceItem> deviceList = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	protected View onCreateContentView( LayoutInflater inflater, ViewGroup container )
	{
		View view = inflater.inflate( R.layout.devadd_fragment_add_device, null );
		return view;
	}

	/**
	 * Resetting here and in onDestroy, then nulling the field, lets whichever runs first stop the
	 * search and turns the second into a no-op.
	 */
	@Override
	public void onDestroyView()
	{
		if(addDevTask != null)
		{
			addDevTask.resetState();
			addDevTask = null;
		}

		super.onDestroyView();

	}

	@Override
	public void onDestroy()
	{
		if(addDevTask != null)
		{
			addDevTask.resetState();
			addDevTask = null;
		}

		super.onDestroy();
	}


	@Override
	public void onClick( View v )
	{
		switch (v.getId())
		{
		// On the main menu, close acts like back and asks whether to quit. In a sub-panel it
		// returns to the main menu and restores the footer that the automatic panel hid.
		case R.id.btn_close:
			if(itemsContainer.getVisibility() == View.VISIBLE)
				onBackPressed();
			else
			{
				showMainMenu();
				footerContainer.setVisibility( View.VISIBLE );
			}
			break;

		case R.id.item_zink:
			openZinkAdd();
			break;

		case R.id.item_automatic:
			footerContainer.setVisibility( View.INVISIBLE );
			showAutomaticPanel();
			break;

		case R.id.item_qr_code:
			openQrCodeAdd();
			break;

		case R.id.item_smart_link:
			showSmartLinkPanel();
			break;

		case R.id.item_smart_link_wireless_device:
			// The wireless-device and smart-kit entries need a Wi-Fi network. Without one they
			// show the Wi-Fi notice and stop there.
			if (!SystemUtils.isWifiNetwork( context ))
			{
				showWifiSwitchDialog( true );
				return;
			}
			openWirelessDeviceAdd();
			break;

		case R.id.item_smart_link_accessories:
			openAccessoryList();
			break;
		case R.id.tv_add_beam:
			// Here Wi-Fi only has to be switched on; if it is off, a centred toast is shown and no
			// search starts.
			if (!SystemUtils.isWifiEnabled( getContext() ))
			{
				AppUtils.showCenteredToastRes( R.string.wifi_not_connect );
				return;
			}
			openBeamDeviceAdd();
			break;
		case R.id.item_smart_home_beam:
			openBeamAdd();
			break;

		case R.id.item_automatic_new:
			onAutomaticAddClick();
			break;

		case R.id.item_smart_link_smart_kits:
			if (!SystemUtils.isWifiNetwork( context ))
			{
				showWifiSwitchDialog( true );
				return;
			}
			openSmartKitAddStep();
			break;
		case R.id.item_ezlink:
			openEzlinkAdd();
			break;
		default:
			break;
		}
	}

	/**
	 * Searches the LAN and then replaces this fragment rather than stacking on it. An empty result
	 * goes to LanSearchFailFragment; a non-empty one goes to SelectIpcFragment with LAN-search
	 * mode on.
	 */
	private void openBeamDeviceAdd()
	{
		addDevTask = new DeviceSearcher();
		Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
		addDevTask.searchFilteredDevices( new DeviceSearcher.ListResultListener() {
			@Override
			public void onResult( List<AddDevInfo> list )
			{
				// The dialog is dismissed before the view check, so it is closed even when the
				// view is already gone.
				dialog.dismiss();
				/* returned if fragment on view destroyed */
				if (!isViewAlive()) return;

				AddDeviceBaseFragment.StatusInfo info = new AddDeviceBaseFragment.StatusInfo( StatusInfo.ADD_TYPE_WIRELESS );
				info.is_new_platform_dev = true;
				if (SystemUtils.isListEmpty( list ))
				{
					replaceFragment(LanSearchFailFragment.newInstance( info,(ArrayList<AddDevInfo>)list ));
				}
				else
				{
					replaceFragment(SelectIpcFragment.newInstanceWithLanSearch( info, (ArrayList<AddDevInfo>)list, true ));
				}
			}
		} );
	}

	private void openQrCodeAdd()
	{
		showFragment(new PowerUpGuideFragment(), true );
	}

	/**
	 * Reuses statusInfo when present, so isZink is set on the shared object and stays set if the
	 * user comes back and picks another entry. Without it, a fresh wireless status is used.
	 */
	private void openZinkAdd()
	{
		StatusInfo info = new StatusInfo( StatusInfo.ADD_TYPE_WIRELESS );
		if (null != statusInfo) info = statusInfo;
		info.isZink = true;

		showFragment( com.cydedex.ui.devadd.wifi.IpcCountFragment.newInstance( info ) , true);
	}

	public void openEzlinkAdd()
	{
		showFragment( new EzlinkPowerUpFragment(), true );
	}

	/**
	 * Same reuse as openZinkAdd, but also marks isAddBeam and goes straight to the soft-AP
	 * connecting step.
	 */
	private void openBeamAdd()
	{
		StatusInfo info = new StatusInfo( StatusInfo.ADD_TYPE_WIRELESS );
		if (null != statusInfo) info = statusInfo;
		info.isZink = true;
		info.isAddBeam = true;
		showFragment( SoftApConnectingFragment.newInstance( info ) , true);
	}
	
	/**
	 * Like openBeamDeviceAdd, but the next step is stacked with showFragment. No devices found
	 * leads to PowerUpFragment; otherwise the user picks in SelectIpcFragment.
	 */
	private void openWirelessDeviceAdd()
	{
		addDevTask = new DeviceSearcher();
		final Dialog dialog = DialogHelper.createDefaultLoadingDialog( context );
		addDevTask.searchFilteredDevices( new DeviceSearcher.ListResultListener()
		{
			@Override
			public void onResult( List<AddDevInfo> list )
			{
				dialog.dismiss();
				/* returned if fragment on view destroyed */
				if (!isViewAlive()) return;

				StatusInfo status = new StatusInfo( StatusInfo.ADD_TYPE_WIRELESS );
				status.is_new_platform_dev = true;

				if (SystemUtils.isListEmpty( list ))
				{
					showFragment( PowerUpFragment.newInstance( status), true );
				}
				else
				{
					showFragment( SelectIpcFragment.newInstance( status, (ArrayList<AddDevInfo>)list) , true);
				}
			}
		} );
	}

	/**
	 * Picks a path from the loaded hub-type devices. With none, the need-Beam text shakes if the
	 * footer is showing, otherwise a toast appears. With exactly one of type 30, accessory adding
	 * starts with that device's accessory count: 3 passive devices set oldDeviceChannel to 3. With
	 * exactly one of another type, smart-kit adding starts. With two or more, the user picks in
	 * RepeaterListFragment.
	 */
	private void onAutomaticAddClick()
	{
		if (SystemUtils.isListEmpty( deviceList ))
		{
			if (footerContainer.getVisibility() == View.VISIBLE)
				needBeamText.startAnimation( vibrateAnim );
			else
				Toast.makeText( getContext(), "Beam device not found, please add a Beam device first.", Toast.LENGTH_SHORT ).show();
		}
		else if(deviceList.size() == 1)
		{
			DeviceItem hub = deviceList.get( 0 );
			if ( hub.type() == 30)
			{
				int accCount = 0;
				// A null passive_device list counts as zero accessories.
				if ( hub.passive_device != null)
				{
					accCount = hub.passive_device.size();
				}
				openAccessoryAdd( accCount );
			}
			else
			{
				openSmartKitAdd();
			}
		}
		else
		{
			openWirelessAdd();
		}
	}

	/**
	 * This and the next two helpers follow openZinkAdd's reuse rule and attach deviceList as
	 * repeaterList. They differ in the next fragment, and openAccessoryAdd also records the
	 * accessory count.
	 */
	private void openSmartKitAdd()
	{
		StatusInfo status = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
		if (null != statusInfo) status = statusInfo;
		status.repeaterList = deviceList;
		showFragment( com.cydedex.ui.devadd.onekey.IpcCountFragment.newInstance( status ), true);
	}

	private void openWirelessAdd()
	{
		StatusInfo status = new StatusInfo( StatusInfo.ADD_TYPE_WIRELESS );
		if (null != statusInfo) status = statusInfo;
		status.repeaterList = deviceList;
		showFragment( RepeaterListFragment.newInstance( status ), true );
	}

	private void openAccessoryAdd( int hubAccCount )
	{
		StatusInfo status = new StatusInfo( StatusInfo.ADD_TYPE_WIRELESS );
		if (null != statusInfo) status = statusInfo;
		status.repeaterList = deviceList;
		status.oldDeviceChannel = hubAccCount;
		showFragment( com.cydedex.ui.devadd.repeater.IpcCountFragment.newInstance( status ) , true);
	}

	/**
	 * Queries all devices for accessory adding; DeviceListCallback takes over the dialog and
	 * chooses the next screen.
	 */
	private void openAccessoryList()
	{
		Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);
		deviceListManager = DeviceManager.getInstance();
		deviceListManager.queryAllDevices( new DeviceListCallback(this, dialog) );
	}

	/**
	 * Always starts from a fresh smart-kit status instead of reusing statusInfo.
	 */
	private void openSmartKitAddStep()
	{
		showFragment( PowerUpFragment.newInstance( new StatusInfo( StatusInfo.ADD_TYPE_SMART_KIT ) ) , true);
	}

	/**
	 * Hides both sub-panels and slides the title and main list back in. The footer only gets a
	 * fade animation; its visibility is left to the caller.
	 */
	private void showMainMenu()
	{
		smartLinkContainer.setVisibility( View.GONE );
		smartHomeContainer.setVisibility( View.GONE );

		titleContainer.startAnimation( slideInTopAnim );
		itemsContainer.startAnimation( slideInBottomAnim );
		footerContainer.startAnimation( fadeInAnim );

		titleContainer.setVisibility( View.VISIBLE );
		itemsContainer.setVisibility( View.VISIBLE );

		titleText.setText( R.string.title_more_adddev );
	}

	private void showSmartLinkPanel()
	{
		titleText.setText( R.string.title_more_adddev );

		itemsContainer.setVisibility( View.GONE );
		smartLinkContainer.startAnimation( slideInBottomAnim );
		smartLinkContainer.setVisibility( View.VISIBLE );
	}

	/**
	 * Hides the main list and the smart-link panel and slides in the smart-home panel.
	 */
	private void showAutomaticPanel()
	{
		titleText.setText( R.string.title_more_adddev );

		itemsContainer.setVisibility( View.GONE );
		smartLinkContainer.setVisibility( View.GONE );
		smartHomeContainer.startAnimation( slideInBottomAnim );
		smartHomeContainer.setVisibility( View.VISIBLE );
	}

	/**
	 * Each answer builds a new list, so an earlier load is thrown away. The dialog is kept in a
	 * field so dismissLoading can close it from the callback.
	 */
	private void loadDeviceList()
	{
		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		deviceListManager = DeviceManager.getInstance();
		if(deviceListManager != null)
		{
			deviceListManager.queryAllDevices( new DeviceManager.DeviceItemsCallback() {
				@Override
				public void onResult(List<DeviceItem> list) {
					dismissLoading();
					deviceList = new ArrayList<>();
					if (!SystemUtils.isListEmpty(list)) {
						/* keep only owned devices of types 15, 16 and 30 */
						for (DeviceItem dev : list) {
							if(!dev.isOwned() || (dev.type() != 15 &&
									dev.type() != 16 &&
									dev.type() != 30)) continue;
							deviceList.add(dev);
						}
					}
				}
			});
		}
	}

	/**
	 * Nulling the field makes repeated calls do nothing.
	 */
	private void dismissLoading()
	{
		if(loadingDialog !=null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	protected void initViews()
	{
		titleText = (TextView) findViewById( R.id.tv_title );
		titleContainer = findViewById( R.id.title_container );
		closeButton = (ImageView) findViewById( R.id.btn_close );
		itemsContainer = findViewById( R.id.container_items );
		zinkItem = findViewById( R.id.item_zink );
		automaticItem = findViewById( R.id.item_automatic );
		automaticNewItem = findViewById( R.id.item_automatic_new );
		qrCodeItem = findViewById( R.id.item_qr_code );
		smartLinkItem = findViewById( R.id.item_smart_link );
		smartLinkContainer = findViewById( R.id.container_smart_link );
		smartLinkWirelessItem = findViewById( R.id.item_smart_link_wireless_device );
		smartKitsItem = findViewById( R.id.item_smart_link_smart_kits );
		accessoriesItem = findViewById( R.id.item_smart_link_accessories );
		ezlinkItem = findViewById( R.id.item_ezlink );
		footerContainer = findViewById( R.id.container_adddev_footer );

		needBeamText = (TextView)findViewById( R.id.tv_need_beam_to_connect );
		addBeamText = (TextView)findViewById( R.id.tv_add_beam );
		smartHomeContainer = findViewById(R.id.container_smart_home);
		smartHomeBeamItem = findViewById(R.id.item_smart_home_beam);

		// The build checks run one after another, and each one only hides items or shows the
		// add-Beam link. In hub SAP builds, openZinkAdd runs at once, before the listeners and
		// animations below are set up.
		if(AppConfig.isHubSapBuild())
		{
			automaticItem.setVisibility(View.GONE);
			automaticNewItem.setVisibility(View.GONE);
			smartLinkItem.setVisibility(View.GONE);
			qrCodeItem.setVisibility(View.GONE);
			openZinkAdd();/**直接调到zinklist 列表**/
		}
		if(AppConfig.isSmartLinkHiddenBuild())
		{
			automaticItem.setVisibility(View.GONE);
			smartLinkItem.setVisibility(View.GONE);
		}
		if(AppConfig.isBeamAddBuild() || AppConfig.isWirelessAddBuild()) {
			automaticNewItem.setVisibility(View.GONE);
			addBeamText.setVisibility(View.VISIBLE);
			smartLinkItem.setVisibility(View.GONE);
			automaticItem.setVisibility(View.GONE);
		}

		closeButton.setOnClickListener( this );
		zinkItem.setOnClickListener( this );
		automaticItem.setOnClickListener( this );
		automaticNewItem.setOnClickListener( this );
		qrCodeItem.setOnClickListener( this );
		smartLinkItem.setOnClickListener( this );
		smartLinkWirelessItem.setOnClickListener( this );
		smartKitsItem.setOnClickListener( this );
		accessoriesItem.setOnClickListener( this );
		ezlinkItem.setOnClickListener( this );
		addBeamText.setOnClickListener( this );
		smartHomeBeamItem.setOnClickListener(this);
		needBeamText.setOnClickListener( this );

		slideInTopAnim = AnimationUtils.loadAnimation( getContext(), R.anim.slide_in_from_top );
		slideOutTopAnim = AnimationUtils.loadAnimation( getContext(), R.anim.slide_out_to_top );
		slideInBottomAnim = AnimationUtils.loadAnimation( getContext(), R.anim.slide_in_from_bottom );
		slideOutBottomAnim = AnimationUtils.loadAnimation( getContext(), R.anim.slide_out_to_bottom );
		vibrateAnim = AnimationUtils.loadAnimation( getContext(), R.anim.anim_vibration );
		fadeInAnim = AnimationUtils.loadAnimation( getContext(), R.anim.anim_fade_in );

		// Must run after the animations are loaded, because showMainMenu starts three of them.
		showMainMenu();
	}

	@Override
	protected void initData( Bundle savedInstanceState )
	{
		// With the white theme, ImmersionBar turns off dark status-bar text.
		if (BaseActivity.IS_USE_WHITE_THEME)	ImmersionBar.with( this ).statusBarDarkFont( false, 0.2f ).init();
		setTitleBarVisibility( View.GONE );
		titleText.setText( R.string.title_more_adddev );

		// Starts the hub-device load that onAutomaticAddClick depends on.
		loadDeviceList();
	}

	/**
	 * A static nested class that holds the fragment explicitly. An empty device list goes straight
	 * to AddDeviceFailedFragment with ERR_DEV_EMPTY.
	 */
	private static class DeviceListCallback implements DeviceManager.DeviceItemsCallback
	{
		private final AddDeviceFragment addFragment;
		private final Dialog dialog;

		private DeviceListCallback( AddDeviceFragment fragment, Dialog d )
		{
			addFragment = fragment;
			dialog = d;
		}

		@Override
		public void onResult( List<DeviceItem> list )
		{
			/* returned if fragment on view destroyed */
			dialog.dismiss();
			if (!addFragment.isViewAlive()) return;

			StatusInfo status = new StatusInfo( StatusInfo.ADD_TYPE_ACCESSORY );
			if (SystemUtils.isListEmpty( list ))
			{
				status.errorCode = StatusInfo.ERR_DEV_EMPTY;
				addFragment.showFragment( AddDeviceFailedFragment.newInstance( status ), true );
			}
			else
			{
				ArrayList<AddDevInfo> accessDevices = new ArrayList<AddDevInfo>();
				// The conversion runs on a new thread. accessDevices and status are read back only
				// in HubFinishRunnable, after it is posted to the UI thread.
				new Thread( new HubInfoBuilder( this, list, accessDevices, status ) ).start();
			}
		}

	}

	/**
	 * Adds one entry per device that createHubDevInfoFromDeviceItem accepts and skips null
	 * results. It then posts HubFinishRunnable to the fragment's UI thread.
	 */
	private static class HubInfoBuilder implements Runnable
	{
		final DeviceListCallback callback;
		final List devices;
		final ArrayList accessDevices;
		final StatusInfo statusInfo;

		HubInfoBuilder( DeviceListCallback listCallback, List list, ArrayList infoList, StatusInfo status )
		{
			callback = listCallback;
			devices = list;
			accessDevices = infoList;
			statusInfo = status;
		}

		@Override
		public void run()
		{
			for ( Object dev : devices)
			{
				AddDevInfo adddev = AddDevInfo.createHubDevInfoFromDeviceItem( (DeviceItem) dev );
				if ( adddev != null) accessDevices.add( adddev );
			}
			callback.addFragment.runOnUiThread( new HubFinishRunnable( this ) );
		}
	}

	/**
	 * Runs on the UI thread and checks the view again, since it may have gone during the
	 * conversion. It shows SelectDeviceFragment with the entries, or the failed screen with
	 * ERR_DEV_EMPTY when none converted, for example 4 devices that all return null.
	 */
	private static class HubFinishRunnable implements Runnable
	{
		final HubInfoBuilder builder;

		HubFinishRunnable( HubInfoBuilder b )
		{
			builder = b;
		}

		@Override
		public void run()
		{
			if (!builder.callback.addFragment.isViewAlive()) return;
			if ( builder.accessDevices.size() > 0)
			{
				builder.callback.addFragment.showFragment( SelectDeviceFragment.newInstance( builder.statusInfo,
						(ArrayList<AddDevInfo>)builder.accessDevices ), true );
			}
			else
			{
				builder.statusInfo.errorCode = StatusInfo.ERR_DEV_EMPTY;
				builder.callback.addFragment.showFragment( AddDeviceFailedFragment.newInstance( builder.statusInfo ), true );
			}
		}
	}
}
