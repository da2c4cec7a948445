/*
 * Lets the user pick how many devices to set up, capped by the channel count of the device named
 * in statusInfo.devId, or finish the flow. onCreate asks DeviceManager for that device
 * asynchronously and stores its channelCount. initViews wires four views to one listener. Continue
 * writes the count into statusInfo.totalDeviceCount and adds a WifiConfigFragment; finish closes
 * the activity without storing the count.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.Logger;

/**
 * Select count of device to be set up
 */
@SuppressLint("ValidFragment")
public class CountIpcFragment extends AddDeviceBaseFragment {

    private View finishButton;
    private View continueButton;
    private View plusButton;
    private View minusButton;
    private TextView countView;

    private int count = 1;
    /**
     * Upper bound for count; it stays 0 until the lookup returns a non-null item, and while it is
     * 0 or 1 a plus click does nothing.
     */
    private int channelCount;

    public static CountIpcFragment newInstance(StatusInfo statusInfo) {
        Logger.logInfoWithCaller();
        CountIpcFragment fragment = new CountIpcFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews() {

        finishButton = findView(R.id.btn_finish);
        continueButton = findView(R.id.btn_continue);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countView = (TextView)findView(R.id.tv_count);
        countView.setText(count + "");

        finishButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_finish:
                // Ends the whole activity; the chosen count is not written anywhere.
                finishActivity();
                break;
            case R.id.btn_continue:
                statusInfo.totalDeviceCount = count;
                addFragment(WifiConfigFragment.newInstance(statusInfo), true);
                break;
            case R.id.iv_plus:
                // Bound comes from the loaded device: with channelCount 4, count can rise from 1
                // to 4 and further clicks are ignored.
                if (count < channelCount)
                    countView.setText((++count) + "");
                break;
            case R.id.iv_minus:
                // Lower bound 1, the same as the starting value.
                if (1 < count)
                    countView.setText((--count) + "");
                break;
            default:
                return;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // channelCount is read only when plus is clicked, so whenever this callback runs, the new
        // limit applies to later clicks.
        DeviceManager.getInstance().getDeviceAsync(statusInfo.devId, new DeviceManager.DeviceItemCallback() {

            @Override
            public void onDeviceLoaded(DeviceItem item) {
                // A null item leaves channelCount unchanged, which is 0 if nothing was loaded
                // before.
                if (null != item)
                    channelCount = item.channelCount();
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_continue_ipc, null);
    }
}
