/*
 * Shows the Wi-Fi setup failure screen and ends the add flow. The extra failure details appear
 * only when statusInfo.errorCode is 1, the value WifiConnectingFragment sets after its second
 * failed attempt. Both buttons finish the activity, and the support button first opens a help page
 * in the browser.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.BrowserLauncher;

/**
 * Wifi 连接 失败
 */
@SuppressLint("ValidFragment")
public class WifiConnectFailedFragment extends AddDeviceBaseFragment {

    /**
     * 根据状态信息 构造实例
     * @param info 状态信息
     */
    public static WifiConnectFailedFragment newInstance(StatusInfo info) {
        Logger.logInfoWithCaller();
        WifiConnectFailedFragment f = new WifiConnectFailedFragment();
        Bundle b = new Bundle();
        b.putSerializable("status_info", info);
        f.setArguments(b);
        return f;
    }

    // 视图
    protected TextView          cancelButton;       // 取消
    protected TextView          supportButton;      // 技术支持
    protected View              failedContent;      // 配置错误内容

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        // failedContent is looked up in initViews, so this step relies on initViews having run
        // first.
        if (statusInfo.errorCode == 1) {
            failedContent.setVisibility(View.VISIBLE);
        }
    }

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

        failedContent = findView(R.id.ll_failed_content);
        cancelButton = (TextView)findView(R.id.btn_cancel);
        supportButton = (TextView)findView(R.id.btn_support);
        
        cancelButton.setOnClickListener(clickListener);
        supportButton.setOnClickListener(clickListener);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_failed, null);
    }


    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    // Cancel ends the whole add-device activity rather than going back one step.
                    finishActivity();
                    break;
                case R.id.btn_support:
                    // Builds for which AppConfig.isBrandThrowBuild is true open the live chat
                    // page, and all others open help and support.
                    if (AppConfig.isBrandThrowBuild()){
                        BrowserLauncher.openLiveChatPage(activity);
                    }else {
                        BrowserLauncher.openHelpAndSupport(activity);
                    }
                    finishActivity();
                    break;
            }
        }
    };

}
