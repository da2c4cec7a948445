/*
 * Collects a Wi-Fi name and password and sends them to the device with
 * SoftApRequest.sendAddClientConfig, then moves on in the device-adding flow. onClick passes the
 * submit button to onSubmit, which validates the input and checks the network before calling
 * sendDeviceInfo. The response sets statusInfo.is_new_platform_dev. On success, Wi-Fi is
 * disconnected, a helper thread waits five seconds, and the main thread picks SoftApGuideFragment
 * or WifiConnectFragment from the current connection and SSID.
 */
package com.cydedex.ui.devadd.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.SoftApRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import org.json.JSONObject;

/**
 * 输入连接Wi-Fi信息
 */
@SuppressLint("ValidFragment")
public class ZinkWifiInputFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    protected InputEditTextView passwordInput;
    protected View submitButton;
    private InputEditTextView ssidInput;
    /**
     * Shared tip line; onSubmit puts either the SSID message or the password message in it and
     * makes it visible.
     */
    private TextView tipText;


    public ZinkWifiInputFragment() {
    }

    /**
     * 构造一个Fragment
     *
     * @param info 设备信息
     * @return 实例化的Fragment
     */
    public static ZinkWifiInputFragment newInstance(StatusInfo info) {
        Logger.logInfoWithCaller();
        ZinkWifiInputFragment fragment = new ZinkWifiInputFragment();
        Bundle bundle = new Bundle();
        // Stores only statusInfo under "status_info"; this screen takes no other arguments.
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onFragmentReady(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        this.submitButton = findView(R.id.btn_submit);
        passwordInput = (InputEditTextView) findView(R.id.edit_password);
        ssidInput = (InputEditTextView) findView(R.id.edit_ssid);
        tipText = (TextView) findView(R.id.tv_zink_wifi_input_tip3);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        // Only the submit button gets this listener, so onClick handles btn_submit alone.
        submitButton.setOnClickListener(this);

    }

    /**
     * 提交输入
     */
    protected void onSubmit() {
        // Checks run in order and the first failure returns: an empty SSID (toast plus tip), then
        // a password of 1 to 7 characters, then checkNetwork. An empty password passes, while
        // "pass123" is blocked. The SSID is not trimmed, so spaces alone count as a name.
        String wifiName = ssidInput.getText().toString();
        String wifiPwd = passwordInput.getText().toString();
        if (TextUtils.isEmpty(wifiName)) {
            AppUtils.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            tipText.setText(R.string.text_zink_wifi_input_tip3_ssid);
            tipText.setVisibility(View.VISIBLE);
            return;//wifi 名称不能为空
        }

        if (!TextUtils.isEmpty(wifiPwd) && wifiPwd.length() < 8) {
            tipText.setText(R.string.text_zink_wifi_input_tip3_pwd);//如有密码，长度不能小于8位
            tipText.setVisibility(View.VISIBLE);
            return;
        }
        if (!checkNetwork()) {
            return;
        }
        //开始发送设备的信息
        sendDeviceInfo(wifiName, wifiPwd);
    }

    private Dialog progressDialog;

    /**
     * Runs on the calling thread, including the getAesKey call. A non-null result sends
     * statusInfo.adding_token as the user id and sets is_new_force; null sends the logged-in user
     * id.
     */
    protected void sendDeviceInfo(String wifiName, String wifiPwd) {
        progressDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        String userId;
        if (SoftApRequest.getAesKey() == null) {
            Log.e("aaa", "case0");
            userId = LoginManager.getUserId();
        } else {
            Log.e("aaa", "case1");
            statusInfo.is_new_force = true;

            userId = statusInfo.adding_token;
        }
        Log.e("aaa", "发送设备的信息0");
        SoftApRequest.sendAddClientConfig(wifiName, wifiPwd, userId, statusInfo.wirelessDeviceCount, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int nCmd, JSONObject jSession) {

                try {
                    // True only when is_new is present and equals 1; a non-integer value makes
                    // getInt throw, and the catch stores false.
                    statusInfo.is_new_platform_dev = (jSession.has("is_new") && jSession.getInt("is_new") == 1);
                } catch (Exception e) {
                    statusInfo.is_new_platform_dev = false;
                }

                if (ResponseUtils.isSuccess(nCmd)) {//发送成功，跳到下个界面进行连接
                    SystemUtils.disconnectWifi(context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The 5 s wait lets the phone settle on another network after
                            // disconnectWifi; it runs on its own thread so the main thread is not
                            // held.
                            try {
                                Thread.sleep(5000l);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo info1 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    // No mobile or Wi-Fi connection leads to SoftApGuideFragment.
                                    // So does Wi-Fi whose unquoted, lowercased SSID contains
                                    // zmd_sap or ap_zmd, for example "AP_ZMD_2" becomes ap_zmd_2
                                    // and matches. Anything else leads to WifiConnectFragment.
                                    if ((info != null && info.isConnected()) || (info1 != null && info1.isConnected())) {
                                        boolean succToSmartRouter = false;
                                        if (info1 != null && info1.isConnected()) {
                                            String currWifiSSID = null;
                                            WifiInfo wifiinfo = SystemUtils.getWifiInfo(context);
                                            if (wifiinfo != null) {
                                                currWifiSSID = wifiinfo.getSSID();
                                                if (!TextUtils.isEmpty(currWifiSSID)) {
                                                    currWifiSSID = currWifiSSID.replace("\"", "");
                                                }
                                            }
                                            if (null != currWifiSSID) {
                                                currWifiSSID = currWifiSSID.toLowerCase();
                                                if (currWifiSSID.contains("zmd_sap") || currWifiSSID.contains("ap_zmd")) {
                                                    progressDialog.dismiss();
                                                    replaceFragment(SoftApGuideFragment
                                                            .newInstance(statusInfo), true);
                                                    succToSmartRouter = true;
                                                }
                                            }
                                        }

                                        // Prevents a second replaceFragment after the guide screen
                                        // was already chosen.
                                        if (!succToSmartRouter) {
                                            progressDialog.dismiss();
                                            replaceFragment(WifiConnectFragment
                                                    .newInstance(statusInfo), true);
                                        }
                                    } else {
                                        progressDialog.dismiss();
                                        replaceFragment(SoftApGuideFragment
                                                .newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_submit://提交网络配置
                onSubmit();
                break;
        }

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the view is not attached here and the container is
        // unused.
        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input, null);

    }
}
