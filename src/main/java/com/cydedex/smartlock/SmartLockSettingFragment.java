/*
 * Shows a smart lock's settings page: picture, name, and either its physical id (owner) or the
 * sharer's email (shared), plus entries for fingerprints, auto-lock, sharing and device details.
 * deviceItem is read from arguments in onCreate, bound in initViews and kept current by onEvent.
 * onEvent replaces it on event 415, renames on 8 and closes the page on 101 for a matching device
 * id. Clicks open other screens with deviceItem attached; the detail page opens only for owners,
 * after the hub device is fetched.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.accessory.AccessoryDetailFragment;
import com.cydedex.ui.devset.shared.SharingMgrFragment;

/**
 * 智能锁设置界面
 */
public class SmartLockSettingFragment extends BaseFragment2 implements View.OnClickListener {

    //设备信息item
    private DeviceItem deviceItem;
    /**
     * Header area; tapping it opens accessory details for owners only.
     */
    private LinearLayout smartLockLayout;
    //智能锁名字
    private TextView nameText;
    //设备id text
    private TextView deviceIdText;
    //share from
    private TextView shareFromText;
    //图片
    private SimpleDraweeView pictureView;
    //指纹item
    private TextTextItemView fingerprintItem;
    //警报开关item
    private TextTextItemView alertItem;
    //自动上锁
    private TextTextItemView autoLockItem;
    //共享管理
    private TextTextItemView sharingItem;

    /**
     * Ownership is read from the deviceItem field rather than the parameter; initViews passes the
     * field, so both agree. For a shared lock the sharing entry is hidden, and the id line shows
     * from_email under a "share from" label.
     */
    private void bindDevice(DeviceItem item) {
        nameText.setText(item.device_name);
        if (deviceItem.is_owner == 1) {
            sharingItem.setVisibility(View.VISIBLE);
            deviceIdText.setText(item.physical_id);
        } else {
            sharingItem.setVisibility(View.GONE);
            shareFromText.setText(R.string.thermostat_setting_tvshare);
            deviceIdText.setText(item.from_email);
        }
    }

    @Override
    protected boolean useDefaultTitle() {
        return true;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setTitle(R.string.txt_device_set);
    }

    @Override
    protected void initViews() {
        smartLockLayout = (LinearLayout) findViewById(R.id.ll_smartlock);
        nameText = (TextView) findViewById(R.id.tv_smartlock_name);
        deviceIdText = (TextView) findViewById(R.id.tv_dev_id);
        shareFromText = (TextView) findViewById(R.id.tv_share_from);
        fingerprintItem = (TextTextItemView) findViewById(R.id.item_smartlock_fingerprintmana);
        alertItem = (TextTextItemView) findViewById(R.id.item_smartlock_alert);
        autoLockItem = (TextTextItemView) findViewById(R.id.item_smartlock_autolock);
        sharingItem = (TextTextItemView) findViewById(R.id.item_smartlock_sharingmana);
        pictureView = (SimpleDraweeView) findViewById(R.id.iv_smartlock_pic);
        // The device's own image URL is shown when present; otherwise the model icon URL with the
        // token attached.
        if (deviceItem.getImageUrl() != null && !deviceItem.getImageUrl().toString().isEmpty()) {
            pictureView.setImageURI(deviceItem.getImageUrl());
        } else {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), pictureView);
        }
        bindDevice(deviceItem);
        smartLockLayout.setOnClickListener(this);
        fingerprintItem.setOnClickListener(this);
        alertItem.setOnClickListener(this);
        autoLockItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This intent is built on every click but started only in the auto-lock case; fingerprint
        // management uses its own activity intent.
        Intent intent = new Intent(activity, StandardActivity2.class);
        switch (v.getId()) {
            case R.id.item_smartlock_fingerprintmana:
                Intent fingerprintIntent = new Intent(activity, FingerPrintMgrActivity.class);
                fingerprintIntent.putExtra("device_item", deviceItem);
                activity.startActivity(fingerprintIntent);
                break;
            case R.id.item_smartlock_autolock:
                // The hosted fragment class goes in "extra_fragment" and the device goes in
                // "device_item".
                intent.putExtra("extra_fragment", AutoLockFragment.class);
                intent.putExtra("device_item", deviceItem);
                activity.startActivity(intent);
                break;
            case R.id.item_smartlock_sharingmana:
                startFragment(SharingMgrFragment.newInstance(deviceItem, false));
                break;
            case R.id.ll_smartlock:
                //只允许智能锁的owner显示详情界面
                if (deviceItem.is_owner == 1) {
                    // The full hub device is loaded by hub_id, and its AccessItem for this lock's
                    // physical_id is passed to the detail screen; a null result opens nothing, and
                    // non-owners get no response.
                    DeviceManager.getInstance().getDeviceAsync(deviceItem.hub_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDeviceLoaded(DeviceItem data) {
                            if (data != null) {
                                AccessItem access = data.getAccessItem(deviceItem.physical_id);
                                startFragment(AccessoryDetailFragment.newInstance(data, access));
                            }
                        }
                    });

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting, container, false);
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        // After the base handler runs, events without an obj are ignored here.
        if (event.obj == null) {
            return;
        }
        switch (event.what) {
            case 415:
                // Only the field is replaced and bound views are not refreshed, but later clicks
                // pass the updated device on.
                deviceItem = (DeviceItem) event.obj;
                break;
            case 8:
                AccessItem item = (AccessItem) event.obj;
                nameText.setText(item.device_name);
                break;
            case 101:
                String deviceId = (String) event.obj;
                // The device id comparison ignores case; a match closes this page.
                if (deviceItem.physical_id.equalsIgnoreCase(deviceId)) {
                    finishFragment();
                }
                break;
            default:
                break;
        }
    }
}
