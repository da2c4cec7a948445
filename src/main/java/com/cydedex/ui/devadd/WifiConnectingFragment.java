/*
 * Starts SmartLink with the Wi-Fi name and password and waits for devices to report back, with a
 * 100000 ms countdown as the deadline. Each SmartLink result and the countdown firing both go to
 * onDevicesFound. It moves on to naming the found devices once enough have reported or time runs
 * out, and calls retryConfig when none were found. onCreate reads the name and password from the
 * arguments before onViewCreated starts SmartLink and the timer, and onDestroy cancels both.
 */
package com.cydedex.ui.devadd;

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
import com.evdavel.wifi.SmartLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi 连接 (搜索设备等待添加)
 */
@SuppressLint("ValidFragment")
public class WifiConnectingFragment extends AddDeviceBaseFragment {


    /**
     * 根据状态信息和wifi信息 构造实例
     * @param info 状态信息
     * @param ssid 待连接的wifi ssid
     * @param pwd 待连接的wifi 密码
     */
    public static WifiConnectingFragment newInstance(StatusInfo info, String ssid, String pwd) {
        Logger.logInfoWithCaller();
        WifiConnectingFragment f = new WifiConnectingFragment();
        Bundle b = new Bundle();
        b.putSerializable("status_info", info);
        b.putString("ssid", ssid);
        b.putString("pwd", pwd);
        f.setArguments(b);
        return f;
    }


    /**
     * 重试配置
     */
    protected void retryConfig() {
        // The try count lives in statusInfo, which is handed to each next fragment. Example: the
        // first failure makes it 1 and offers a retry dialog leading back to WifiConfigFragment;
        // the second makes it 2 and shows WifiConnectFailedFragment with errorCode 1.
        statusInfo.wifiTryTimes++;
        if (2 <= statusInfo.wifiTryTimes) {
            statusInfo.errorCode = 1;
            replaceFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
        } else {
            DialogHelper.createResourceDialogWithListener(activity, R.string.dlg_adddev_wifi_config_failed,
                    R.string.try_again, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                replaceFragment(WifiConfigFragment.newInstance(statusInfo), true);
                            }
                        }
                    });
        }
    }

    /**
     * 发现的设备 回调
     * @param timeout 是否超时
     */
    protected void onDevicesFound(boolean timeout) {
        // With nothing found, only a timeout ends the search; an empty successful result keeps
        // waiting.
        if (SystemUtils.isListEmpty(foundDevices)) {        // 未发现设备
            if (timeout) {                          // 超时
                SmartLink.stop();
                countdownTimer.removeTimer(countdownListener);
                retryConfig();
            }
        } else {
            String tip = getString(R.string.txt_adddev_device_found_tip, foundDevices.size());
            // The plural wording is patched to singular for one device, which only changes a
            // string that contains the English phrase "devices are".
            if (foundDevices.size() <= 1) {
                tip = tip.replace("devices are", "device is");
            }
            foundTipView.setText(tip);
            // The search ends early once the found count reaches statusInfo.totalDeviceCount.
            // Example: when expecting 3 and seeing 2, it keeps waiting until a third arrives or
            // the timer fires, then names whatever was found.
            if (timeout || statusInfo.totalDeviceCount <= foundDevices.size()) {
                SmartLink.stop();
                countdownTimer.removeTimer(countdownListener);
                replaceFragment(NameDevicesFragment.newInstance(statusInfo, foundDevices), true);
            }
        }

    }

    private String                  ssid;       // 连接wifi ssid
    private String                  wifiPassword;       // 连接wifi password
    private ArrayList<AddDevInfo>   foundDevices;       // 已经发现的设备
    private CountdownTimer          countdownTimer;     // 倒计时

    // 视图
    private TextView                foundTipView;       // 发现设备 提示
    private AnimateImage            animateImage;       // 连接动画


    // 倒计时结束 回调
    final CountdownTimer.TimerListener countdownListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int time) {
            // The timer may fire after the fragment is no longer active; such calls are ignored.
            if (!isActive()) {      // 非活跃状态 忽略
                return;
            }
            onDevicesFound(true);
        }
    };

    // SmartLink 设备 监听
    final SmartLink.OnRespondListener smartLinkListener = new SmartLink.OnRespondListener() {
        @Override
        public void onResult(int result, List<AddDevInfo> devices) {
            if (!isActive()) {      // 非活跃状态 忽略
                return;
            }
            if (ResponseUtils.isSuccess(result)) {
                // Each successful result replaces the whole found list rather than adding to it,
                // and the cast requires SmartLink to deliver an ArrayList.
                foundDevices = (ArrayList<AddDevInfo>)devices;
                onDevicesFound(false);
            } else {
                // A failed SmartLink result is handled like a timeout: naming if any devices were
                // already found, otherwise a retry.
                onDevicesFound(true);
            }
        }
    };



    @Override
    protected void initViews() {
        // 根据添加类型 显示对应标题
        if (statusInfo.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (statusInfo.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else if (statusInfo.isAccessory()) {
            setTitle(R.string.title_adddev_add_accessory);
        }

        foundTipView = (TextView)findView(R.id.tv_device_found);
        animateImage = (AnimateImage)findView(R.id.piv_content);
        animateImage.setImageResources(CommonResources.iconIds);

        animateImage.startAnimation(750L);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        countdownTimer = new CountdownTimer();
        // The deadline is posted before SmartLink starts, so a search that never answers still
        // ends.
        countdownTimer.postTimer(countdownListener, 100000L);

        SmartLink.start(ssid, wifiPassword, smartLinkListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so they are set before onViewCreated passes them to SmartLink.start.
        ssid = stringFromArguments("ssid");
        wifiPassword = stringFromArguments("pwd");
    }

    @Override
    public void onDestroy() {
        // Tears down what onViewCreated and initViews started: the countdown, SmartLink and the
        // connecting animation.
        countdownTimer.removeTimer(countdownListener);
        countdownTimer = null;
        SmartLink.stop();

        animateImage.stopAnimation();

        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect, null);
    }

}
