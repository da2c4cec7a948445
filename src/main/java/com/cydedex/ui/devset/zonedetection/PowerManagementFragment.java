/*
 * Lets the user pick one of three power modes for the device passed in the arguments, where each
 * mode carries a fixed alarm duration (1 to 10, 2 to 20, 3 to 30). On setup it first shows the
 * mode cached in deviceItem, then fetches the hub's device list, finds the matching passive device
 * by physical_id, and redraws from the refreshed mode. Tapping a different row sets powerMode and
 * alarmDuration before savePowerMode sends them as a one-element JSON array. On success deviceItem
 * takes the new mode; on failure the mode is rolled back from deviceItem, so deviceItem always
 * holds the last confirmed value.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerManagementFragment extends BaseFragment2 implements View.OnClickListener {
    private RelativeLayout batteryLayout, balancedLayout, prioritizeLayout;
    private ImageView batteryIcon, balancedIcon, prioritizeIcon;
    private DeviceItem deviceItem;
    private Dialog loadingDialog = null;
    /**
     * Pending selection sent by the next save; updateModeIcons and onClick keep it paired with
     * powerMode.
     */
    private int alarmDuration = 10;
    private int powerMode = 1;

    /**
     * Nulling the field makes a second call a no-op instead of dismissing a stale dialog.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The item is stored under "device_item", the same key onCreate reads back.
     */
    public static PowerManagementFragment newInstance(DeviceItem item) {
        PowerManagementFragment fragment = new PowerManagementFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_power_management, container, false);
    }

    @Override
    protected void setupViews() {
        initPageViews();
        initData();
    }

    private void initPageViews() {
        setTitle(R.string.txt_setting_item_power_management);

        batteryLayout = findView(R.id.rlt_battery);
        balancedLayout = findView(R.id.rlt_balanced);
        prioritizeLayout = findView(R.id.rlt_prioritize);

        batteryLayout.setOnClickListener(this);
        balancedLayout.setOnClickListener(this);
        prioritizeLayout.setOnClickListener(this);

        batteryIcon = findView(R.id.img1);
        balancedIcon = findView(R.id.img2);
        prioritizeIcon = findView(R.id.img3);
    }

    /**
     * Hides all three check icons, then shows only the one for the mode and syncs both fields; a
     * mode outside 1 to 3 leaves every icon hidden and the fields unchanged.
     */
    private void updateModeIcons(int mode) {
        batteryIcon.setVisibility(View.INVISIBLE);
        balancedIcon.setVisibility(View.INVISIBLE);
        prioritizeIcon.setVisibility(View.INVISIBLE);

        if (mode == 1) {
            batteryIcon.setVisibility(View.VISIBLE);
            this.powerMode = 1;
            this.alarmDuration = 10;
        } else if (mode == 2) {
            balancedIcon.setVisibility(View.VISIBLE);
            this.powerMode = 2;
            this.alarmDuration = 20;
        } else if (mode == 3) {
            prioritizeIcon.setVisibility(View.VISIBLE);
            this.powerMode = 3;
            this.alarmDuration = 30;
        }
    }

    /**
     * For mode 2 this yields a one-element array such as
     * [{"physical_id":…,"channel_id":…,"alarm_duration":20,"power_mode":2}]; if a put throws, the
     * object is never added and "[]" is returned.
     */
    private String buildSettingsJson() {
        JSONArray jarr = new JSONArray();
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("physical_id", deviceItem.physical_id);
            jobj.put("channel_id", deviceItem.channel_id);
            jobj.put("alarm_duration", this.alarmDuration);
            jobj.put("power_mode", this.powerMode);
            jarr.put(jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jarr.toString();
    }

    private void initData() {
        // Draws the cached mode right away so the page shows a selection while the request runs.
        updateModeIcons(deviceItem.power_mode);

        loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        DeviceApi.getDeviceList(deviceItem.hub_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject json) {
                loadingDialog.dismiss();
                if (ResponseUtils.isSuccess(result)) {
                    try {
                        JSONArray ja = json.getJSONArray("data");
                        // Only the first entry of "data" is treated as the hub; its passive_device
                        // list is searched for this device.
                        DeviceItem refreshItem = DeviceItem.createFromJson(ja.getJSONObject(0));
                        // The null check sits in the loop condition, so a hub without passive
                        // devices skips the loop; the first physical_id match wins, and no match
                        // leaves deviceItem unchanged.
                        for (int i = 0; refreshItem.passive_device != null && i < refreshItem.passive_device.size(); i++) {
                            if (refreshItem.passive_device.get(i).physical_id.equals(deviceItem.physical_id)) {
                                deviceItem.alarm_duration = refreshItem.passive_device.get(i).alarm_duration;
                                deviceItem.power_mode = refreshItem.passive_device.get(i).power_mode;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure still reaches the icon update below, which then redraws
                        // from deviceItem's existing values.
                        e.printStackTrace();
                    }
                    // 更新图标
                    updateModeIcons(deviceItem.power_mode);
                } else {
                    // On a failed load the icons keep showing the cached mode drawn before the
                    // request.
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Expects onClick to have set powerMode and alarmDuration already, since buildSettingsJson
     * reads them.
     */
    public void savePowerMode() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);
        DeviceApi.setHubSubDeviceList(deviceItem.hub_id, deviceItem.hub_type, buildSettingsJson(),
                new HttpCallbacks.ResultCallback(){
            @Override
            public void onResult(int result) {
                dismissLoadingDialog();
                if (ResponseUtils.isSuccess(result)) {
                    // updateModeIcons also rewrites alarmDuration from the mode; storing the mode
                    // in deviceItem makes it the value later failures roll back to.
                    updateModeIcons(powerMode);
                    deviceItem.power_mode = powerMode;
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    // Restores the last confirmed mode; updateModeIcons resets alarmDuration to
                    // match it as well.
                    powerMode = deviceItem.power_mode;
                    updateModeIcons(powerMode);
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlt_battery:
                // Tapping the row that is already selected sends nothing.
                if (this.powerMode != 1) {
                    this.powerMode = 1;
                    this.alarmDuration = 10;
                    savePowerMode();
                }
                break;
            case R.id.rlt_balanced:
                if (this.powerMode != 2) {
                    this.powerMode = 2;
                    this.alarmDuration = 20;
                    savePowerMode();
                }
                break;
            case R.id.rlt_prioritize:
                if (this.powerMode != 3) {
                    this.powerMode = 3;
                    this.alarmDuration = 30;
                    savePowerMode();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the item that newInstance stored in the arguments.
        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // setHasOptionsMenu in onCreate makes this callback run; it hides the item with id 5
            // when the menu has one.
            MenuItem item = menu.findItem(5);
            if (item != null)
                item.setVisible(false);
        }
    }
}
