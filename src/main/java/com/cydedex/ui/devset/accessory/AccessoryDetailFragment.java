/*
 * Shows one accessory of a hub and lets the user rename it, open its password and custom-button
 * screens, or delete it. newInstance packs the hub and the accessory into the arguments, onCreate
 * reads them back, and setupViews fills the rows from the accessory. A rename runs as a sub-screen
 * started for a result; when it returns, the new name is shown and event 102 is posted. A
 * confirmed delete sends the accessory's physical_id to the server, posts event 101 and leaves the
 * screen. AccessoryListFragment handles both events to keep its grid current.
 */
package com.cydedex.ui.devset.accessory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.ModifySettingFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配件设置界面。
 */
@SuppressLint("ValidFragment")
public class AccessoryDetailFragment extends BaseFragment2 implements View.OnClickListener {
    private TextTextItemView idView, nameView, holeNameView, batteryView;
    private LoadingBtn deleteButton;

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    
    /**
     * Sends a one-entry array such as [{"physical_id":"<id>"}] to the hub's remove call. If
     * building the JSON throws, the error is printed and neither the dialog nor the request is
     * created.
     */
    private void deleteAccessory() {
    	try {
	    	 JSONArray jsonArray = new  JSONArray();
	         JSONObject tmpObj = new  JSONObject();
	         tmpObj.put("physical_id", accessItem.physical_id);
	         jsonArray.put(tmpObj);
	         
			final Dialog dialog = DialogHelper.createDefaultLoadingDialog(getContext());
			DeviceApi.removeSubDevices(deviceItem, jsonArray.toString(), new HttpCallbacks.ResultCallback() {

				@Override
				public void onResult(int requestCode) {
					// The loading dialog closes on every reply, before the result is checked.
					dialog.dismiss();
					if (ResponseUtils.isSuccess(requestCode)) {
						// Event 101 carries the removed physical_id so the accessory list can drop
						// that entry without reloading.
						PermissionResultPoster.postResult(new EventMessage(101, accessItem.physical_id));
						navigateBack();
					} else {
						AppUtils.showShortToast(ResponseUtils.getErrorMessage(requestCode));
					}
				}
			});
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Both objects go into the arguments bundle under the keys that onCreate reads, so they are
     * restored with the fragment.
     */
    public static AccessoryDetailFragment newInstance(DeviceItem device, AccessItem acc) {
        AccessoryDetailFragment fragment = new AccessoryDetailFragment();
        
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("extra_accessory_item", acc);
        fragment.setArguments(bundle);
        
        return fragment;
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        setTitle(R.string.title_access_setting);
        // init values
        idView.getValueView().setText(accessItem.physical_id);
        nameView.getValueView().setText(accessItem.device_name);

        // Hide some view
        if (accessItem.battery_level == BatteryLevel.UNSUPPORT.value()) {
			batteryView.setVisibility(View.GONE);
		}else {
			batteryView.setVisibility(View.VISIBLE);
			if (accessItem.battery_level == BatteryLevel.FULL.value()) {
				batteryView.getValueView().setText(R.string.txt_battery_level_full);
			}else if (accessItem.battery_level == BatteryLevel.HIGH_80.value()) {
				batteryView.getValueView().setText(R.string.txt_battery_level_high);
			}else if (accessItem.battery_level == BatteryLevel.LOW.value()) {
				batteryView.getValueView().setText(R.string.txt_battery_level_low);
			}
		}
        
        holeNameView.setVisibility(View.GONE);
        // The delete button appears only when is_owner equals 1.
        deleteButton.setVisibility(deviceItem.is_owner == 1?View.VISIBLE:View.GONE);
    }

    @Override
    protected void bindViews() {
        idView = (TextTextItemView) findViewById(R.id.ittv_itemview_device_id);
        holeNameView = (TextTextItemView) findViewById(R.id.ittv_itemview_hole_name);
        batteryView = (TextTextItemView) findViewById(R.id.ittv_itemview_battery_level);
        TextTextItemView pwdView =(TextTextItemView) findViewById(R.id.ittav_itemview_device_password);
        TextTextItemView customButtonView =(TextTextItemView) findViewById(R.id.ittav_itemview_custom_button);
        TextTextItemView statusView = (TextTextItemView) findViewById(R.id.ittv_itemview_net_status);

        nameView = (TextTextItemView) findViewById(R.id.ittav_itemview_device_name);
        nameView.setOnClickListener(this);
        pwdView.setOnClickListener(this);
        customButtonView.setOnClickListener(this);

        holeNameView.setOnClickListener(this);

        deleteButton = (LoadingBtn) findViewById(R.id.item_delete);
        deleteButton.setOnClickListener(this);
    }
    
    @Override
    public void onActivityResult(int requsetCode,int resultCode,Intent data) {
    	// Only request code 1, the rename screen started from onClick, is handled, and only on
    	// RESULT_OK.
    	if(resultCode == Activity.RESULT_OK) {
    		switch (requsetCode) {
    		case 1:
				// Shows device_name from the accessory item held here, then posts event 102, which
				// makes the accessory list reload.
				nameView.getValueView().setText(accessItem.device_name);
				//can notify device and access setting update immediately 
				PermissionResultPoster.postResult(new EventMessage(102, accessItem));
				break;
    		default:
    			break;
    		}
    	}
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
    	case R.id.ittav_itemview_device_name:
			// Renaming is offered only when the hub reports isOwned; otherwise the tap does
			// nothing.
			if(deviceItem.isOwned())
			{
				// Request code 1 routes the rename result to onActivityResult.
				startFragmentForResult(ModifySettingFragment.newInstance(240,deviceItem,accessItem), 1);
			}
    		break;
    	case R.id.item_delete:
    		// Device type 29 gets its own delete warning. Both texts take the accessory name as a
    		// format argument.
    		int tipId = accessItem.device_type == 29 ? R.string.txt_smartlock_delete_tip : R.string.title_dlg_home_delete_device;
    		String title = String.format(getString(tipId),accessItem.device_name);
    		DialogHelper.createMessageDialogWithButtons(activity, title,
    				R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button deletes; cancel just closes the dialog.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteAccessory();
							}
						}
					});
    		break;
    	case R.id.ittav_itemview_device_password:
    		// Started without a result, so nothing here refreshes after the password screen
    		// closes.
    		startFragment(ModifySettingFragment.newInstance(241,deviceItem,accessItem));
    		break;
    	case R.id.ittav_itemview_custom_button:
    		// The custom-button screen gets the hub's physical_id, not the accessory's, together
    		// with the accessory item.
    		startFragment(CustomButtonFragment.newInstance(deviceItem.physical_id,accessItem));
    		break;
        default:
            break;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys match those written in newInstance. bindViews and setupViews dereference these
		// fields, so they must be set here first.
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
		accessItem = (AccessItem)serializeFromArguments("extra_accessory_item");
	}
	
	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_access, null);
	}
}
