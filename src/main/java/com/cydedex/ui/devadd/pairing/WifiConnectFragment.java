/*
 * Searches for devices that joined Wi-Fi through Ezlink while an animation plays. The search ends
 * on enough results, a failed result or a 100 second timeout. initData starts both the countdown
 * timer and Ezlink, and both callbacks lead into onSearchFinished. That method either keeps
 * waiting, moves to naming the found devices, or hands off to onRetry. onRetry counts attempts in
 * the shared StatusInfo and, from the second failed attempt, shows the failure screen instead of
 * offering another try.
 */
package com.cydedex.ui.devadd.pairing;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.CommonResources;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;
import com.evdavel.wifi.Ezlink;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 搜索通过 Ezlink 连接到 Wi-Fi 的设备
 *
 */
@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment
{
    private AnimateImage animateImage;
    private TextView foundText;

    /**
     * Null until the first successful Ezlink result; each later successful result replaces it.
     */
    private ArrayList<AddDevInfo> devices;
    private CountdownTimer timer;

    public static WifiConnectFragment newInstance(StatusInfo statusInfo)
    {
        Logger.logInfoWithCaller();

        WifiConnectFragment fragment = new WifiConnectFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("status_info", statusInfo);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect, null);
    }

    @Override
    protected void initViews()
    {
        foundText = (TextView) findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);

        animateImage.setImageResources(CommonResources.iconIds);
        animateImage.startAnimation(750L);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        timer = new CountdownTimer();
        // 100000 ms, that is 100 seconds, before the search is treated as timed out.
        timer.postTimer(timerCallback, 100000L);

        Ezlink.start(respondListener);
    }

    final Ezlink.OnRespondListener respondListener = new Ezlink.OnRespondListener()
    {
        @Override
        public void onResult(int result, List<AddDevInfo> list)
        {
            // Results that arrive after the fragment is no longer active are ignored.
            if (!isActive())
            {
                return;
            }

            if (ResponseUtils.isSuccess(result))
            {
                devices = (ArrayList<AddDevInfo>)list;

                onSearchFinished(false);
            }
            else
            {
                // A failed result is handled like a timeout, so devices found earlier are still
                // passed on.
                onSearchFinished(true);
            }
        }
    };

    final CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int id)
        {
            if (!isActive())
            {
                return;
            }

            onSearchFinished(true);
        }
    };

    protected void onSearchFinished(boolean isTimeout)
    {
        if (SystemUtils.isListEmpty(devices))
        {
            /* No device found yet */
            if (isTimeout)
            {
                Ezlink.stop();
                timer.removeTimer(timerCallback);

                onRetry();
            }
        }
        else
        {
            // 更新设备发现数目文本
            final String txt = getString(R.string.txt_adddev_device_found_tip, devices.size());

            // The singular form comes from text replacement, so the text changes only if the
            // formatted string contains "devices are".
            foundText.setText(devices.size() <= 1 ? txt.replace("devices are", "device is") : txt);

            // 如果找到的摄像头数量足够或搜索超时, 停止搜索
            if (isTimeout || statusInfo.totalDeviceCount <= devices.size())
            {
                Ezlink.stop();
                timer.removeTimer(timerCallback);

                showFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
            }
        }
    }

    protected void onRetry()
    {
        // Starting from 0, the first failure raises wifiTryTimes to 1 and offers a retry. The
        // second raises it to 2 and opens the failure screen with errorCode 1.
        statusInfo.wifiTryTimes++;

        if (2 <= statusInfo.wifiTryTimes)
        {
            statusInfo.errorCode = 1;

            showFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
        }
        else
        {
            DialogHelper.createTitledResourceDialog(context,
                    R.string.dlg_adddev_wifi_config_failed,
                    R.string.cancel, R.string.try_again, false,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (DialogInterface.BUTTON_POSITIVE == which)
                            {
                                // A retry goes back to the password screen with a device count of
                                // 1, handing statusInfo and its attempt count on.
                                showFragment(WifiConfigFragment.newInstance(statusInfo, 1), true);
                            }
                            else if (DialogInterface.BUTTON_NEGATIVE == which)
                            {
                                // Cancel closes the whole hosting activity.
                                getActivity().finish();
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Stops the timer, the search and the animation, so no callback acts after the fragment is
        // gone.
        timer.removeTimer(timerCallback);
        timer = null;

        Ezlink.stop();
        animateImage.stopAnimation();

        super.onDestroy();
    }
}
