/*
 * Lists a hub's accessories in a grid and routes taps to the add, detail or sound-light screens.
 * loadAccessories fetches the list from the server into accessItems, and refreshView notifies the
 * adapter and sets the preset button. AccessoryAdapter pads the list with one add cell and blank
 * cells so that rows of three are filled. Tapping the add cell checks the hub and then opens the
 * add-device flow; its return (request code 2) triggers a reload. handleMessage handles events 101
 * and 102, posted by the detail screen after a delete or a rename, by removing the entry locally
 * or by reloading.
 */
package com.cydedex.ui.devset.accessory;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.WaitStartFragment;
import com.cydedex.ui.devset.buzzer2.SoundLightFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.preset.PivotPresetFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理配件列表的界面。
 */
public class AccessoryListFragment extends BaseFragment2 implements AdapterView.OnItemClickListener
{
	private GridView gridView;
	private TextView				createPresetButton;
	private AccessoryAdapter adapter;
	/**
	 * Stays null until loaded, and also when the server returns an empty array. The adapter and
	 * refreshView treat null as an empty list.
	 */
	private List<AccessItem> accessItems;
	private DeviceItem deviceItem;
	
	/**
	 * 判断设备版本是否支持直接添加配件
	 * @param version String
	 * @return boolean
	 */
	private boolean isVersionSupported(String version)
	{
		String[]	dev_version = version.split("\\.");
		int 		versionCode  = Integer.parseInt(dev_version[dev_version.length-1].trim());
		int 		versionCode1 = Integer.parseInt(dev_version[0].trim().substring(1));
		int 		versionCode2 = Integer.parseInt(dev_version[1].trim());
		int 		versionCode3 = Integer.parseInt(dev_version[2].trim());
		Logger.logInfo(String.format("version = %s, versionCode = %d, versionCode1 = %d, versionCode2 = %d, versionCode3 = %d",
										version, versionCode, versionCode1, versionCode2, versionCode3));
		return versionCode1 != 6 || versionCode2 != 2 || versionCode >= 54 || versionCode3 > 0;
	}
	
	/**
	 * 弹出推荐界面
	 */
	@SuppressLint("StringFormatInvalid")
	private void showNewAccessoryDialog() {
		// The base message is used as-is when the language code is "zh".
		String message = activity.getString(R.string.dlg_title_preset_pivot_new_access);
		if (!CydedexApp.getLanguageCode().equals("zh")) {
			// Other languages put the hub name into the message. If formatting throws, the
			// unformatted message is kept.
			try {
				message = String.format(activity.getString(R.string.dlg_title_preset_pivot_new_access),
						deviceItem.getDeviceName());
			} catch (Exception e) {
			}
		}
		DialogHelper.createMessageDialog(activity, message, R.string.later, R.string.txt_set_now, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					startAddAccessory();
				}
			}
		});
	}

	private void removeAccessItem(String physical_id)
	{
		if (accessItems != null)
		{
			// Removes the first match, then returns at once; going on with the for-each after
			// remove would throw ConcurrentModificationException. A null list or an unmatched id
			// changes nothing.
			for (AccessItem item : accessItems)
			{
				if (item.physical_id.equals(physical_id))
				{
					accessItems.remove(item);
					refreshView();
					return;
				}
			}
		}
	}

	public static AccessoryListFragment newInstance(DeviceItem item)
	{
		AccessoryListFragment fragment = new AccessoryListFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		fragment.setArguments(bundle);

		return fragment;
	}

	final View.OnClickListener createPresetClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId()==R.id.tv_create_preset) {
				startAddAccessory();
			}
		}
	};

	private void startAddAccessory() {
		startFragment(PivotPresetFragment.newInstance(deviceItem));
	}

	private void addAccessory()
    {
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(activity);
        // Asks for the hub's details first. Only success opens the add flow; any failure shows a
        // fixed error dialog.
        DeviceApi.getHubDetails(true, deviceItem.physical_id, deviceItem.type(), new RequestManager.HttpResultListener()
        {
            @Override
            public void onHttpResult(int requestCode, JSONObject jsonObject)
            {
                // Ignores the reply once the fragment is no longer alive, so no view or dialog of
                // a closed screen is touched.
                if (!isAlive()) return;
                dialog.dismiss();

                if (ResponseUtils.isSuccess(requestCode))
                {
                    Intent intent = new Intent(activity, AddDeviceActivity.class);
                    intent.putExtra("extra_fragment", WaitStartFragment.class);
                    // StatusInfo(2) with isOperationFromDevSet set is passed to the add flow.
                    // Request code 2 brings the result back to onActivityResult.
                    AddDeviceBaseFragment.StatusInfo statusInfo = new AddDeviceBaseFragment.StatusInfo(2);
                    statusInfo.is_new_platform_dev = deviceItem.isNewPlatformDevice();
                    statusInfo.devId	= deviceItem.physical_id;
                    statusInfo.devType	= deviceItem.type();
                    statusInfo.isOperationFromDevSet = true;	// 是否从设备设置发起
                    intent.putExtra("status_info", statusInfo);
                    startActivityForResult(intent, 2);
                }
                else
                {
                    DialogHelper.createResourceDialogSimple(activity, R.string.errcode_100100107, R.string.ok, null);
                }
            };
        });
    }

	private void loadAccessories() {
		final Dialog dialog = DialogHelper.createDefaultLoadingDialog(activity);
		DeviceApi.getHubInfo(deviceItem.physical_id, deviceItem.type(), new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int requestCode, JSONObject jsonObject)
            {
				if (!isAlive()) return;
				dialog.dismiss();
				
				if (ResponseUtils.isSuccess(requestCode)) {
					// Remains null when the data array is empty.
					List<AccessItem> items = null;
					
					try {
						JSONArray dataArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject info = dataArray.getJSONObject(i);
							if (items == null) {
								items = new ArrayList<AccessItem>();
							}
							items.add(AccessItem.createFromJson(info));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally {
						// The finally block stores whatever was parsed. If item k fails, the first
						// k items are kept; if "data" is missing, the list becomes null and the
						// grid shows only the add cell.
						accessItems = items;
						refreshView();
					}
					
				}
				else
				{
					// On failure, the previous list stays on screen and a toast shows the error.
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(requestCode));
				}
			}
		});
	}
	
	
    @Override
    protected void setupViews(Bundle savedInstanceState)
    {
        // The adapter exists before the first load, so refreshView always has something to notify.
        adapter = new AccessoryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        loadAccessories();
    }
    
    @Override
    protected void bindViews()
    {
        setTitle(R.string.title_devset_accessories);

        gridView = (GridView) findViewById(R.id.item_conatiner);
		createPresetButton =(TextView) findViewById(R.id.tv_create_preset);
		createPresetButton.setOnClickListener(createPresetClickListener);
    }

	protected void refreshView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The preset button shows only when there is at least one accessory and extend flag 25 is
		// valid.
		if (SystemUtils.isListEmpty(accessItems)) {
			createPresetButton.setVisibility(View.GONE);
		}else {
			if (deviceItem.isExtendValid(25,false)) {
				createPresetButton.setVisibility(View.VISIBLE);
			}else {
				createPresetButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the add flow reloads the list, whatever the resultCode, and event 13 is
		// posted each time.
		if (requestCode == 2) {
			loadAccessories();
			if (data != null && data.hasExtra("add_dev_type")) {
				int add_dev_type = data.getIntExtra("add_dev_type", -1);
				// When the add flow reports add_dev_type 2 and flag 25 is valid, the
				// recommendation dialog is shown.
				if (add_dev_type == 2) {
					if (deviceItem.isExtendValid(25,false)) {
						showNewAccessoryDialog();
					}
				}
			}
			PermissionResultPoster.postResult(new EventMessage(13));
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem)serializeFromArguments("device_item");
    }
	
	private class AccessoryViewHolder
	{
		public View container = null;
		public TextView nameView = null;
		public TextView roomNameView = null;
		public SimpleDraweeView photoView = null;
		public ImageView batteryIcon = null;
		public ImageView addIcon = null;
	}

	private class AccessoryAdapter extends BaseAdapter
	{
		private void bindItem(AccessoryViewHolder holder, AccessItem item)
		{
			holder.nameView.setText(item.device_name);
			holder.roomNameView.setText(item.preset_name);
			// Starts with a built-in icon for the device type. When device_model is known, it is
			// replaced by the server icon, whose URL carries the token.
			holder.photoView.setActualImageResource(AccessItem.getAccIcon(item.device_type));
			
			//refresh accessory with from server
			if(!TextUtils.isEmpty(item.device_model))
			{
				String url = ApiUrls.getIconUrl(item.device_model);
				url = UrlUtils.buildUrlWithToken(url);
				ImageLoader.setViewImage(url,holder.photoView);
			}

			if (item.battery_level == BatteryLevel.UNSUPPORT.value()) {
				// INVISIBLE rather than GONE keeps the cell's layout the same for every accessory.
				holder.batteryIcon.setVisibility(View.INVISIBLE);
			}else {
				holder.batteryIcon.setVisibility(View.VISIBLE);
				if (item.battery_level == BatteryLevel.FULL.value()) {
					holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_full);
				}else if (item.battery_level == BatteryLevel.HIGH_80.value()) {
					holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_high_80);
				}else if (item.battery_level == BatteryLevel.HIGH_75.value()) {
					holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_high_75);
				}else if (item.battery_level == BatteryLevel.HIGH_50.value()) {
					holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_high_50);
				}else if (item.battery_level == BatteryLevel.LOW.value()) {
					holder.batteryIcon.setImageResource(R.drawable.icon_battery_level_low);
				}
			}
		}
		
		/**
		 * Type 0 is a real item, 1 is the single add cell right after the items, and 2 is blank
		 * padding. With a null list, position 0 is the add cell.
		 */
		public int getItemType(int position)
		{
			int type = 0;
			if (accessItems != null) {
				if (position < accessItems.size()) {
					type = 0;
				}else if (position == accessItems.size()) {
					type = 1;
				}else {
					type = 2;
				}
			}else {
				if (position == 0) {
					type = 1;
				}else {
					type = 2;
				}
			}
			return type;
		}
		
		@Override
		public int getCount()
		{
			// Pads the grid to a multiple of three, always leaving at least one non-item cell for
			// the add cell. With 4 items, tempSize is 2, giving 6 cells (4 items, add, blank).
			// With 3 items, tempSize is 0, giving 6 cells (3 items, add, 2 blanks). A null or
			// empty list gives 3 cells.
			int itemCount = 3;
			if (accessItems != null) {
				int tempSize = (3 - (accessItems.size() % 3)) % 3;
				if (tempSize == 0) {
					itemCount = accessItems.size() + 3;
				}else {
					itemCount = accessItems.size() + tempSize;
				}
			}
			
			return itemCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AccessoryViewHolder holder = null;
			View v = convertView;

			if (convertView == null)
			{
				holder = new AccessoryViewHolder();
				// Inflated once, with the holder kept in the tag. Recycled views reuse it, so
				// every branch below sets each visibility again.
				v = View.inflate(activity, R.layout.item_connect_access, null);
				holder.container = v.findViewById(R.id.item_container);
				holder.nameView = (TextView) v.findViewById(R.id.tv_access_name);
				holder.roomNameView = (TextView) v.findViewById(R.id.tv_room_name);
				holder.photoView = (SimpleDraweeView) v.findViewById(R.id.iv_access_icon);
				holder.batteryIcon = (ImageView) v.findViewById(R.id.iv_battery_level);
				holder.addIcon = (ImageView) v.findViewById(R.id.iv_item_add);
				
				v.setTag(holder);
			}
			else
			{
				holder = (AccessoryViewHolder) convertView.getTag();
			}

			// Padding cells hide the item content; only the add cell shows the plus icon.
			if (getItem(position) == null) {
				if (getItemType(position) == 1) {
					holder.addIcon.setVisibility(View.VISIBLE);
				}else {
					holder.addIcon.setVisibility(View.INVISIBLE);
				}
				holder.container.setVisibility(View.INVISIBLE);
			}else {
				holder.addIcon.setVisibility(View.INVISIBLE);
				holder.container.setVisibility(View.VISIBLE);
				bindItem(holder, getItem(position));
			}

			return v;
		}

		@Override
		public AccessItem getItem(int position)
		{
			// Returns null for every padding position, which callers use to tell add and blank
			// cells from items.
			if(accessItems == null || (position >= accessItems.size())) return null;
			return accessItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AccessItem item = adapter.getItem(position);
		// A null item with type 2 is a blank cell and ignores the tap.
		if (item == null) {
			if (adapter.getItemType(position) == 1) {
				// Hubs of any type other than 7 add directly; type 7 must pass the version check
				// first.
				if (deviceItem.type() != 7) {
					addAccessory();
				} else if (isVersionSupported(deviceItem.version())) {
					addAccessory();
				} else {
					// An older type-7 hub gets an upgrade offer instead. Its positive button opens
					// the update screen with request code 6.
					DialogHelper.createTitledTextDialogNoListener(activity,
							activity.getString(R.string.dlg_force_device_with_accessory_upgrade_content),
							getString(R.string.cancel),
							activity.getString(R.string.dlg_force_upgrade_now),
							false,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										Intent intent = new Intent(activity, UpdateDeviceActivity.class);
										intent.putExtra("extra_device_id", deviceItem.physical_id);
										startActivityForResult(intent, 6);
									}
								}
							});
				}
			}
		}else {
			// Device type 17 opens the sound-light screen; every other type opens the detail
			// screen.
			if (item.device_type == 17) {
				startFragment(SoundLightFragment.newInstance(deviceItem, item));
			}else {
				startFragment(AccessoryDetailFragment.newInstance(deviceItem, item));
			}
		}
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_grid_view, null);
	}

	@Override
	protected boolean allowsBackNavigation() {
		return true;
	}

	@Override
	protected void handleMessage(EventMessage msg) {
		// 101 carries the physical_id deleted in AccessoryDetailFragment; 102 follows a rename
		// there.
		switch (msg.what) {
		case 101:
			removeAccessItem((String)msg.obj);
			break;
		case 102:
			loadAccessories();
			break;
		default:
			break;
		}
	}
}
