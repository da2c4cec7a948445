/*
 * Shows the power-up instruction screen of one-key adding, with a fixed image and text, and passes
 * the same statusInfo on to IpcCountFragment when the user confirms.
 */
package com.cydedex.ui.devadd.onekey;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class PowerUpFragment extends AddDeviceBaseFragment {
    protected View submitButton;
    protected TextView contentText;
    protected ImageView powerImage;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        contentText = (TextView) findView(R.id.tv_content);
        powerImage = (ImageView) findView(R.id.iv_power_up);
        powerImage.setImageResource(R.drawable.adddev_wireless_power);
        contentText.setText(R.string.txt_adddev_wireless_power_up);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is changed here; statusInfo is passed on as is, so values set earlier in
                // the flow reach the count screen.
                startFragment(IpcCountFragment.newInstance(statusInfo), true);
            }
        });
    }

    /**
     * Stores statusInfo in the argument Bundle under "status_info", the key used by every fragment
     * shown in this flow.
     */
    public static PowerUpFragment newInstance(StatusInfo statusInfo) {
        Logger.logInfoWithCaller();
        PowerUpFragment fragment = new PowerUpFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }
}
