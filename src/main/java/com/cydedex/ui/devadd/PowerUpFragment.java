/*
 * Shows the power-up instructions for the device kind in statusInfo and moves to the next step
 * when the user confirms. A wireless setup goes to CountFragment. A smart kit setup runs
 * DeviceSearcher and then goes to SelectDeviceFragment with the devices found, or to
 * AddDeviceFailedFragment with errorCode 2 when none are found.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class PowerUpFragment extends AddDeviceBaseFragment
{
    private TextView contentText;
    private ImageView powerImage;

    private View submitButton;

    private DeviceSearcher deviceSearch = null;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }

    @Override
    protected void onSetup(Bundle savedInstanceState)
    {
    }

    @Override
    protected void initViews()
    {
        submitButton = findView(R.id.btn_submit);
        contentText = (TextView)findView(R.id.tv_content);
        powerImage = (ImageView)findView(R.id.iv_power_up);

        // Checked in this order, so a status matching several kinds uses the first match. An
        // accessory setup changes only the title and keeps the layout's default image and text.
        if (statusInfo.isWireless())
        {
            setTitle(R.string.title_adddev_add_wireless);

            powerImage.setImageResource(R.drawable.adddev_wireless_power);
            contentText.setText(R.string.txt_adddev_wireless_power_up);
        }
        else if (statusInfo.isSmartKit())
        {
            setTitle(R.string.title_adddev_add_smart_kit);

            powerImage.setImageResource(R.drawable.adddev_smart_kit_power);
            contentText.setText(R.string.txt_adddev_smart_kit_power_up);
        }
        else if (statusInfo.isAccessory())
            setTitle(R.string.title_adddev_add_accessory);

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only wireless and smart kit setups react to the button.
                if (statusInfo.isWireless())
                    navigateTo(CountFragment.newInstance(statusInfo), true);
                else if (statusInfo.isSmartKit())
                    searchDevices();
            }
        });
    }

    /**
     * The button is disabled so only one search runs, and the loading dialog is dismissed before
     * navigating.
     */
    private void searchDevices()
    {
        deviceSearch = new DeviceSearcher();

        submitButton.setEnabled(false);

        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(context);

        deviceSearch.searchLocalDevices(new DeviceSearcher.ListResultListener()
        {
            @Override
            public void onResult(List<AddDevInfo> devices)
            {
                if (!isActive()) return;

                dialog.dismiss();

                if (SystemUtils.isListEmpty(devices))
                {
                    statusInfo.errorCode = 2;

                    navigateTo(AddDeviceFailedFragment.newInstance(statusInfo), true);
                }
                else
                    navigateTo(SelectDeviceFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>)devices), true);
            }
        });
    }

    /**
     * Stores the status under "status_info", the key the base fragment reads back into statusInfo.
     */
    public static PowerUpFragment newInstance(StatusInfo stateInfo)
    {
        Logger.logInfoWithCaller();

        PowerUpFragment fragment = new PowerUpFragment();

        Bundle args = new Bundle();

        args.putSerializable("status_info", stateInfo);

        fragment.setArguments(args);

        return fragment;
    }
}
