/*
 * Shows one loading switch for a device's motion tracking and writes each toggle to the device
 * through DeviceManager. onCreate looks the device up by the id in the arguments, and setupViews
 * needs it to set the initial switch state. MotionTrackingSwitchListener puts the switch into its
 * loading state and sends motion_trace with the new checked value; on success it stores that value
 * on deviceItem, and on failure it calls cancel on the switch.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class MotionTrackingFragment extends BaseFragment2 {

    private TextTextItemView titleItem;
    private LoadingSwitch switchView;
    private DeviceItem deviceItem;
    private MotionTrackingSwitchListener switchListener;

    public static MotionTrackingFragment newInstance(String deviceId) {

        MotionTrackingFragment fragment = new MotionTrackingFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable but read back with stringFromArguments in onCreate.
        args.putSerializable("extra_device_id", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews() {

        setTitle(R.string.txt_setting_item_motion_tracking);

        titleItem = (TextTextItemView) findView(R.id.item_motion_tracking);
        switchView = titleItem.getLoadingSwitchView();
        switchListener = new MotionTrackingSwitchListener();
        titleItem.setOnCheckedChangedListener(switchListener);
        // Only motion_trace 1 shows the switch as on; 0 or any other value shows it as off.
        switchView.setSwitchState(deviceItem.motion_trace != 1 ? 0 : 1);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.fragment_motion_tracking, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String deviceId = stringFromArguments("extra_device_id");
        // setupViews and the listener read this record directly, so the id must resolve to a known
        // device.
        deviceItem = DeviceManager.getInstance().getDevice(deviceId);
    }

    @Override
    protected void setupData(Bundle savedInstanceState) {
    }

    private class MotionTrackingSwitchListener implements LoadingSwitch.OnCheckedChangedListener {

        @Override
        public void onCheckedChanged(final View view, final int checked) {

            switchView.setLoading(true);
            DeviceManager.getInstance().setHubDeviceAttribute(deviceItem, "motion_trace", checked, new HttpCallbacks.ResultCallback() {

                @Override
                public void onResult(int result) {

                    // Loading is turned off only here, where the checked value is also copied into
                    // deviceItem so the in-memory record matches the device; on failure deviceItem
                    // keeps its old value and the switch's cancel is called instead.
                    if (ResponseUtils.isSuccess(result)) {

                        switchView.setLoading(false);
                        deviceItem.motion_trace = checked;
                    } else {

                        switchView.cancel();
                    }
                }
            });
        }

    }
}
