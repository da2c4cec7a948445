/*
 * Shows the name of the Wi-Fi network the phone is on, takes a password, and hands both to
 * WifiConnectingFragment. refreshWifi reads the connection info once when the view is created. It
 * reads it again on each RSSI_CHANGED broadcast while the fragment is started, and rewrites the
 * name field only when the network changes. The receiver is registered in onStart and unregistered
 * in onStop, so the two calls must stay paired.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

/**
 * wifi 配置 (选择wifi )
 */
@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDeviceBaseFragment {


    /**
     * 根据状态信息 构造实例
     * @param info 状态信息
     */
    public static WifiConfigFragment newInstance(StatusInfo info) {
        Logger.logInfoWithCaller();
        WifiConfigFragment f = new WifiConfigFragment();
        Bundle b = new Bundle();
        b.putSerializable("status_info", info);
        f.setArguments(b);
        return f;
    }

    /**
     * 提交Wifi 连接, 如果SSID 不为 null 才提交
     */
    protected void submitWifiConfig() {
        // The name comes from the displayed network name, so an empty field, for example after an
        // invalid reading, submits nothing.
        String ssid = wifiNameView.getText().toString();
        String pwd = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(ssid)) {
            replaceFragment(WifiConnectingFragment.newInstance(statusInfo, ssid, pwd), true);
        }
    }

    /**
     * wifi 信息
     */
    protected WifiInfo wifiInfo;



    /**
     * 刷新 Wifi 信息
     */
    protected void refreshWifi() {
        wifiInfo = SystemUtils.getWifiInfo(activity);
        String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
        // A readable network name comes back wrapped in double quotes. Example: the quoted value
        // "Home" becomes Home, and anything of length one or less is treated as invalid.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);    // 去掉两边的引号
        } else {
            // An unquoted value is not a usable network name (e.g. an unknown SSID placeholder).
            ssid = null;
        }

        if (ssid != null) {
            // Only a change of network rewrites the name and clears the password, so RSSI updates
            // on the same network keep what the user typed.
            if (!ssid.equals(lastSsid)) {
                lastSsid = ssid;
                wifiNameView.setText(ssid);
                passwordInput.setText(null);
            }
        } else if (!"".equals(lastSsid)) {        // 无效 ssid --> 重置
            // "" marks the prompt as shown, so repeated RSSI broadcasts don't stack it.
            lastSsid = "";
            wifiNameView.setText(null);
            showWifiSwitchDialog(false);    // 弹出建议 打开wifi 的提示
        }
    }

    /**
     * Null before the first reading, the last valid SSID after one, or "" while no valid network
     * is seen. Since null differs from "", an invalid first reading still shows the prompt.
     */
    private String          lastSsid = null;                // 上次 wifi名

    // 视图
    protected TextView      wifiNameView;                   // wifi 名称
    protected EditText      passwordInput;                  // 密码
    protected View          connectButton;                  // 配置 按钮

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

        // 获取初始化wifi 信息
        refreshWifi();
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

        wifiNameView = (TextView)findView(R.id.tv_wifi_name);
        passwordInput = (EditText)findView(R.id.tv_wifi_password);

        // Setting the password input type can switch the field to a monospace font, so the
        // typeface is set back to sans serif afterwards.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitWifiConfig();
                }
                // Returning false leaves the default handling of the editor action in place.
                return false;
            }
        });

        connectButton = findView(R.id.btn_submit);
        connectButton.setEnabled(true);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWifiConfig();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        activity.registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onStop() {
        activity.unregisterReceiver(wifiReceiver);
        super.onStop();
    }

    /**
     * 用于监听网络状态的广播
     */
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Signal-strength broadcasts arrive repeatedly, which keeps the name field current as
            // the phone joins or leaves networks.
            if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)){
                refreshWifi();
            }
        }
    };


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_config, null);
    }
}
