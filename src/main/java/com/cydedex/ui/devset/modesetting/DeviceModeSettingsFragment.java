/*
 * Shows on/off switches for one device's settings within a given mode and sends each change to the
 * server. newInstance packs the device, mode type and current alarm values into arguments.
 * initData reads them back, sets each switch from the alarm values, and picks which rows are shown
 * from ownership, device type and capability checks. A tap or checked change on a row maps it to a
 * setting key, sends a value through DeviceApi.setModeSetting and, on success, writes that value
 * into the shared PushAlarmItem; on failure the switch is cancelled and a toast shown. The switch
 * being updated is kept in a field that both listeners overwrite.
 */
package com.cydedex.ui.devset.modesetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class DeviceModeSettingsFragment extends BaseFragment2
{
    /**
     * Device whose settings are edited; its type chooses the value encoding and the visible rows,
     * and its physical_id and type are sent with every request.
     */
    private DeviceItem mDeviceItem = null;
    /**
     * Mode whose settings are edited; it is sent with every request and compared with the saved
     * current scene mode to decide whether share_on is also written to the local device record.
     */
    private int mModeType = 0;
    /**
     * Last known setting values; initData reads them to set the switches, and each successful
     * request updates the matching field in place, so they track what the server accepted.
     */
    private PushAlarmItem mAlarmItem = null;
    private TextTextItemView mCameraItemView = null;
    private TextTextItemView mShareItemView = null;
    private TextTextItemView mAlertItemView = null;
    private TextTextItemView mMotionItemView = null;
    private TextTextItemView mLampItemView = null;
    /**
     * Switch of the row most recently tapped or changed, overwritten by each event in either
     * listener.
     */
    private LoadingSwitch mLoadingSwitch = null;

    /**
     * The argument keys written here must match those read back in initData; the alarm item must
     * be non-null because initData and updateItemVisibility dereference it.
     */
    public static DeviceModeSettingsFragment newInstance(DeviceItem deviceItem, int modeType, PushAlarmItem alarmItem)
    {
        DeviceModeSettingsFragment fragment = new DeviceModeSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putInt("extra_mode_type", modeType);
        args.putParcelable("extra_alarm_item", alarmItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.fragment_set_device_mode_settings, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleBarVisible(false);

        // Relies on initViews having already found the item views, since the setSwitchState calls
        // below use those fields.
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
        mModeType = intFromArguments("extra_mode_type", 0);
        mAlarmItem = (PushAlarmItem) parcelableFromArguments("extra_alarm_item");
        // Only the value 1 counts as on; for example a type 6 device with light_switch stored as 2
        // shows its switch off, as does any value other than 1.
        mCameraItemView.setSwitchState(mAlarmItem.device_on == 1 ? 1 : 0);
        mAlertItemView.setSwitchState(mAlarmItem.alarm_push == 1 ? 1 : 0);
        mShareItemView.setSwitchState(mAlarmItem.share_on == 1 ? 1 : 0);
        mMotionItemView.setSwitchState(mAlarmItem.motion_detection == 1 ? 1 : 0);
        mLampItemView.setSwitchState(mAlarmItem.light_switch == 1 ? 1 : 0);

        // Visibility needs both mDeviceItem and mAlarmItem, so it runs only after both are read
        // from the arguments.
        updateItemVisibility();
    }

    @Override
    protected void initViews()
    {
        mCameraItemView = (TextTextItemView) findView(R.id.item_camera);
        mAlertItemView = (TextTextItemView) findView(R.id.item_alert);
        mShareItemView = (TextTextItemView) findView(R.id.item_share);
        mMotionItemView = (TextTextItemView) findView(R.id.item_motion_detection);
        mLampItemView = (TextTextItemView) findView(R.id.item_lamp);


        // The same two listeners serve all five rows and tell them apart by view id, so these ids
        // must match the case labels in the listeners.
        mCameraItemView.setOnSwitchListener(mSwitchListener);
        mAlertItemView.setOnSwitchListener(mSwitchListener);
        mShareItemView.setOnSwitchListener(mSwitchListener);
        mMotionItemView.setOnSwitchListener(mSwitchListener);
        mLampItemView.setOnSwitchListener(mSwitchListener);

        mCameraItemView.setOnCheckedChangedListener(mCheckedChangedListener);
        mAlertItemView.setOnCheckedChangedListener(mCheckedChangedListener);
        mShareItemView.setOnCheckedChangedListener(mCheckedChangedListener);
        mMotionItemView.setOnCheckedChangedListener(mCheckedChangedListener);
        mLampItemView.setOnCheckedChangedListener(mCheckedChangedListener);
    }

    /**
     * A device that is not owned shows only the alert row, plus the lamp row for type 6. For owned
     * devices the rules below run in order, and later ones override earlier ones.
     */
    private void updateItemVisibility()
    {
        boolean isFamily = mDeviceItem.isOwned();
        boolean cameraVisible = false;
        boolean alarmVisible = true;
        boolean shareVisible = false;
        boolean motionVisible = false;

        if (isFamily)
        {
            // The camera row starts from capability check 0, then is hidden for type 1 or when the
            // alarm item's device_type is 8 or 3.
            cameraVisible = mDeviceItem.isFuncCapacityValid(0);
            if (mDeviceItem.type() == 1 || mAlarmItem.device_type == 8
                    || mAlarmItem.device_type == 3)
            {
                cameraVisible = false;
            }

            // When capability 1 is valid the camera row is hidden whatever the check above gave,
            // and the alert row is kept only for type 30. For example, an owned type 30 device
            // with capability 1 shows the alert and share rows but not the camera row.
            if (mDeviceItem.isFuncCapacityValid(1))
            {
                cameraVisible = false;
                alarmVisible = mDeviceItem.type() == 30;
            }
            else
            {
                alarmVisible = true;
            }


            // Type 31 shows the motion detection item instead of camera and share
            if (mDeviceItem.type() == 31)
            {
                cameraVisible = false;
                alarmVisible = true;
                motionVisible = true;
                shareVisible = false;
            }
            else
            {
                // The share row appears for owned devices of every type except 31.
                shareVisible = true;
            }

        }

        mCameraItemView.setVisibility(cameraVisible ? View.VISIBLE : View.GONE);
        mAlertItemView.setVisibility(alarmVisible ? View.VISIBLE : View.GONE);
        mShareItemView.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
        mMotionItemView.setVisibility(motionVisible ? View.VISIBLE : View.GONE);
        // The lamp row depends only on type 6 and not on ownership, so a type 6 device that is not
        // owned still shows it.
        mLampItemView.setVisibility(mDeviceItem.type() == 6  ? View.VISIBLE : View.GONE);
    }

    /**
     * Tap handler: it derives the new value from the switch's current state rather than from the
     * state argument, then sends it.
     */
    private LoadingSwitch.OnSwitchListener mSwitchListener = new LoadingSwitch.OnSwitchListener()
    {
        @Override
        public void onSwitchClick(final View view, int state)
        {
            String setKey = null;
            switch (view.getId())
            {
                case R.id.item_camera:
                    mLoadingSwitch = mCameraItemView.getLoadingSwitchView();
                    setKey = "device_on";
                    break;
                case R.id.item_alert:
                    mLoadingSwitch = mAlertItemView.getLoadingSwitchView();
                    setKey = "alarm_push";
                    break;
                case R.id.item_share:
                    mLoadingSwitch = mShareItemView.getLoadingSwitchView();
                    setKey = "share_on";
                    break;
                case R.id.item_motion_detection:
                    mLoadingSwitch = mMotionItemView.getLoadingSwitchView();
                    setKey = "motion_detection";
                    break;
                case R.id.item_lamp:
                    mLoadingSwitch = mLampItemView.getLoadingSwitchView();
                    setKey = "light_switch";
                    break;
                default:
                    break;
            }
            // Type 6 devices send 2 instead of 0 when switched off; state 2 marks the switch as loading
            final int value;
            // The callbacks below use the switch captured here, when the request was sent.
            final LoadingSwitch loadingSwitch = mLoadingSwitch;
            if (mDeviceItem.type() == 6)
            {
                // A current state of 0 gives 1 (on); any other state gives 2. For example, a tap
                // on a switch in state 1 sends 2.
                value = mLoadingSwitch.getState() == 0 ? 1 : 2;
                // Shows the requested position first, then puts the switch into state 2 until the
                // reply arrives.
                mLoadingSwitch.setState(value == 1 ? 1 : 0);
                mLoadingSwitch.setState(2);
                DeviceApi.setModeSetting(mDeviceItem.physical_id, mDeviceItem.type(), mModeType, setKey, value, new HttpCallbacks.ResultCallback()
                {
                    @Override
                    public void onResult(int result)
                    {
                        // Loading is cleared on every reply, whether or not the request succeeded.
                        loadingSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(result))
                        {
                            // Stores the value actually sent, 1 or 2, so the ==1 check in initData
                            // reads a stored 2 as off.
                            switch (view.getId())
                            {
                                case R.id.item_camera:
                                    mAlarmItem.device_on = value;
                                    break;
                                case R.id.item_alert:
                                    mAlarmItem.alarm_push = value;
                                    break;
                                case R.id.item_share:
                                    mAlarmItem.share_on = value;
                                    break;
                                case R.id.item_motion_detection:
                                    mAlarmItem.motion_detection = value;
                                    break;
                                case R.id.item_lamp:
                                    mAlarmItem.light_switch = value;
                                    break;
                                default:
                                    break;
                            }
                            // A change to the share row in the mode that is currently active, as
                            // saved in UserPrefs, is also copied into the local device record held
                            // by DeviceManager.
                            if (mModeType == UserPrefs.getInt("key_current_scene_mode", 0) && view.getId() == R.id.item_share)
                            {
                                DeviceManager.getInstance().updateLocalField(mDeviceItem, "share_on", value);
                            }
                        }
                        else
                        {
                            // On failure the alarm item is left unchanged, so it still holds the
                            // last value the server accepted.
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
            else
            {
                // A plain toggle for other types: 0 gives 1 and 1 gives 0.
                value = mLoadingSwitch.getState() == 0 ? 1 : 0;
                mLoadingSwitch.setState(value == 1 ? 1 : 0);
                mLoadingSwitch.setState(2);
                DeviceApi.setModeSetting(mDeviceItem.physical_id, mDeviceItem.type(), mModeType, setKey, value, new HttpCallbacks.ResultCallback()
                {
                    @Override
                    public void onResult(int result)
                    {
                        loadingSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(result))
                        {
                            // Stores the sent 0 or 1 into the field of the tapped row, as in the
                            // type 6 branch.
                            switch (view.getId())
                            {
                                case R.id.item_camera:
                                    mAlarmItem.device_on = value;
                                    break;
                                case R.id.item_alert:
                                    mAlarmItem.alarm_push = value;
                                    break;
                                case R.id.item_share:
                                    mAlarmItem.share_on = value;
                                    break;
                                case R.id.item_motion_detection:
                                    mAlarmItem.motion_detection = value;
                                    break;
                                default:
                                    break;
                            }
                            if (mModeType == UserPrefs.getInt("key_current_scene_mode", 0) && view.getId() == R.id.item_share)
                            {
                                DeviceManager.getInstance().updateLocalField(mDeviceItem, "share_on", value);
                            }
                        }
                        else
                        {
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

    /**
     * Checked-change handler: it trusts the state the switch reports instead of reading the
     * switch, and shows progress through setLoading(true) instead of state 2.
     */
    private LoadingSwitch.OnCheckedChangedListener mCheckedChangedListener = new LoadingSwitch.OnCheckedChangedListener()
    {
        @Override
        public void onCheckedChanged(final View view, final int state)
        {
            String setKey = null;
            switch (view.getId())
            {
                case R.id.item_camera:
                    mLoadingSwitch = mCameraItemView.getLoadingSwitchView();
                    setKey = "device_on";
                    break;
                case R.id.item_alert:
                    mLoadingSwitch = mAlertItemView.getLoadingSwitchView();
                    setKey = "alarm_push";
                    break;
                case R.id.item_share:
                    mLoadingSwitch = mShareItemView.getLoadingSwitchView();
                    setKey = "share_on";
                    break;
                case R.id.item_motion_detection:
                    mLoadingSwitch = mMotionItemView.getLoadingSwitchView();
                    setKey = "motion_detection";
                    break;
                case R.id.item_lamp:
                    mLoadingSwitch = mLampItemView.getLoadingSwitchView();
                    setKey = "light_switch";
                    break;
                default:
                    break;
            }
            // Loading is set before the request, so the row shows progress until onResult clears
            // it.
            mLoadingSwitch.setLoading(true);
            // Captured before the request so the reply updates this row even if a later event
            // reassigns mLoadingSwitch.
            final LoadingSwitch loadingSwitch = mLoadingSwitch;
            if (mDeviceItem.type() == 6)
            {
                // Type 6 devices send 2 instead of 0 when switched off
                final int value = (state == 1) ? 1 : 2;
                // A reported state of 1 sends 1; 0 or any other state sends 2.
                DeviceApi.setModeSetting(mDeviceItem.physical_id, mDeviceItem.type(), mModeType, setKey, value, new HttpCallbacks.ResultCallback()
                {
                    @Override
                    public void onResult(int result)
                    {
                        loadingSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(result))
                        {
                            switch (view.getId())
                            {
                                case R.id.item_camera:
                                    mAlarmItem.device_on = value;
                                    break;
                                case R.id.item_alert:
                                    mAlarmItem.alarm_push = value;
                                    break;
                                case R.id.item_share:
                                    mAlarmItem.share_on = value;
                                    break;
                                case R.id.item_motion_detection:
                                    mAlarmItem.motion_detection = value;
                                    break;
                                case R.id.item_lamp:
                                    mAlarmItem.light_switch = value;
                                    break;
                                default:
                                    break;
                            }
                            if (mModeType == UserPrefs.getInt("key_current_scene_mode", 0) && view.getId() == R.id.item_share)
                            {
                                DeviceManager.getInstance().updateLocalField(mDeviceItem, "share_on", value);
                            }
                        }
                        else
                        {
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
            else
            {
                // Other types receive the reported state unchanged, normally 0 or 1.
                DeviceApi.setModeSetting(mDeviceItem.physical_id, mDeviceItem.type(), mModeType, setKey, state, new HttpCallbacks.ResultCallback()
                {
                    @Override
                    public void onResult(int result)
                    {
                        loadingSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(result))
                        {
                            switch (view.getId())
                            {
                                case R.id.item_camera:
                                    mAlarmItem.device_on = state;
                                    break;
                                case R.id.item_alert:
                                    mAlarmItem.alarm_push = state;
                                    break;
                                case R.id.item_share:
                                    mAlarmItem.share_on = state;
                                    break;
                                case R.id.item_motion_detection:
                                    mAlarmItem.motion_detection = state;
                                    break;
                                default:
                                    break;
                            }
                            // Uses the same share_on sync rule as the other branches, passing the
                            // reported state.
                            if (mModeType == UserPrefs.getInt("key_current_scene_mode", 0) && view.getId() == R.id.item_share)
                            {
                                DeviceManager.getInstance().updateLocalField(mDeviceItem, "share_on", state);
                            }
                        }
                        else
                        {
                            // Failure handling matches the tap listener: the switch is cancelled
                            // and the stored value kept.
                            loadingSwitch.cancel();
                            AppUtils.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        }
    };
}
