/*
 * Collects a Wi-Fi name and password and sends them to a device reached over its own access point,
 * then moves on to the next step of adding the device. On creation a background poll asks
 * SoftApRequest.getAesKey for a "data" value; if it gets one, it stores it in pendingData and sets
 * statusInfo.is_new_force. When pendingData is non-empty, onSubmit uses sendDeviceInfoWithData,
 * and otherwise it uses sendDeviceInfo. Both send paths record the response's is_new flag, and on
 * success they disconnect Wi-Fi, wait five seconds, then choose between SoftApGuideFragment and
 * WifiConnectFragment from the phone's current connection. The band tip text depends on the 5 GHz
 * flag given to newInstance.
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
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiBandInputFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    private InputEditTextView ssidInput;
    protected InputEditTextView passwordInput;
    private TextView titleView, rightButton, bandTip;
    private View leftButton;
    protected View submitButton;
    private TextView ssidTip;
    /**
     * 5 GHz flag read from the arguments in onCreate; only the value 1 selects the 5 GHz band tip,
     * and any other value gives the default tip.
     */
    private int supports5g = 0;
    private TextView alertText;
    /**
     * Shows alertText only while the trimmed SSID equals "ZMD_SAP" exactly, case-sensitive: "
     * ZMD_SAP " shows it, while "zmd_sap" or "ZMD_SAP1" hides it.
     */
    private TextWatcher ssidWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String ssid = ssidInput.getEditText().getText().toString().trim();
            if (ssid.equals("ZMD_SAP")) {
                alertText.setVisibility(View.VISIBLE);
            } else {
                alertText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Result of the poll thread, read later by onSubmit on the main thread; volatile makes that
     * write visible across threads. Empty means no data was obtained, which routes onSubmit to
     * sendDeviceInfo.
     */
    volatile String pendingData = "";

    public ZinkWifiBandInputFragment() {
    }

    /**
     * Cancel action: replaces this screen with ZinkWifiInputAutoFragment, carrying the current
     * statusInfo forward.
     */
    private void navigateToTypeChooser() {
        replaceFragment(ZinkWifiInputAutoFragment.newInstance(statusInfo), true);
    }

    private void updateBandTip(int supports5g) {

        if (supports5g == 1) {
            bandTip.setText(R.string.txt_zink_wifi_input_tip2_sup_5g);
        } else {
            bandTip.setText(R.string.txt_zink_wifi_input_tip2);
        }
    }

    /**
     * 构造一个Fragment
     *
     * @param info 设备信息
     * @return 实例化的Fragment
     */
    public static ZinkWifiBandInputFragment newInstance(StatusInfo info, int supports_5g) {
        Logger.logInfoWithCaller();
        // Stores statusInfo under "status_info" and the 5 GHz flag under "is_support_5g"; onCreate
        // reads the flag back by that same key.
        ZinkWifiBandInputFragment fragment = new ZinkWifiBandInputFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        bundle.putInt("is_support_5g", supports_5g);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reads back the flag that newInstance stored under is_support_5g, passing the field's
        // current value as the second argument.
        supports5g = intFromArguments("is_support_5g", supports5g);
        // Polling starts here, before the user can submit, but it may not have finished by then;
        // if pendingData is still empty at submit time, the plain sendDeviceInfo path is used.
        startPolling();
    }

    /**
     * Number of attempts made by the poll thread; reset to 0 each time startPolling runs.
     */
    int pollCount = 0;

    /**
     * Makes up to three attempts on a background thread, each after a 500 ms sleep. It stops early
     * when checkNetwork returns false or when a response with "data" yields a string; a
     * JSONException just moves on to the next attempt. The loading dialog is dismissed at the end
     * only if it is showing.
     */
    private void startPolling() {
        pollCount = 0;
        Dialog progress = DialogHelper.createDefaultLoadingDialog(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: attempts 1 and 2 return null and attempt 3 returns an object with
                // "data": pendingData is set after about 1.5 s plus request time. If all three
                // fail, pendingData stays empty.
                while (pollCount < 3) {
                    SystemClock.sleep(500);
                    pollCount++;
                    if (!checkNetwork()) {
                        break;
                    }
                    JSONObject obj = SoftApRequest.getAesKey();
                    if (null != obj && obj.has("data")) {
                        try {
                            String dataString = obj.getString("data");
                            // Same flag that sendDeviceInfo sets when getAesKey is non-null, so
                            // either path marks the flow as new-force.
                            statusInfo.is_new_force = true;
                            pendingData = dataString;
                            break;
                        } catch (JSONException e) {
                            // 下次轮询重试
                        }
                    }
                }
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }).start();
    }

    @Override
    protected void onFragmentReady(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        this.submitButton = findView(R.id.btn_submit);
        passwordInput = (InputEditTextView) findView(R.id.edit_password);
        ssidInput = (InputEditTextView) findView(R.id.edit_ssid);
        bandTip = (TextView) findView(R.id.tv_network_band_tip);
        // bandTip must already be assigned on the line above; supports5g holds the value read in
        // onCreate.
        updateBandTip(supports5g);
        ssidTip = (TextView) findView(R.id.tv_zink_wifi_input_tip3);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        ssidInput.addTextChangedListener(ssidWatcher);
        alertText = (TextView) findView(R.id.tv_alert);
        submitButton.setOnClickListener(this);

        leftButton = findView(R.id.text_left);
        titleView = (TextView) findView(R.id.text_title);
        rightButton = (TextView) findView(R.id.text_right);

        // Title bar setup: the left button is hidden but keeps its space (INVISIBLE, not GONE),
        // and the right text acts as Cancel, routed through onClick to navigateToTypeChooser.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setText(R.string.cancel);
        titleView.setText(R.string.txt_adddev_type_zink_connection);
        rightButton.setOnClickListener(this);
        ssidInput.setFocusable(true);

    }

    /**
     * 提交输入
     */
    protected void onSubmit() {
        // Checks run in order and the first failure returns. An empty SSID shows a toast plus the
        // SSID tip; a password of 1 to 7 characters shows the password tip. An empty password
        // passes, and "abcd1234" passes while "abc1234" is blocked. The SSID is not trimmed here,
        // unlike in the watcher, so spaces alone count as a name.
        String wifiName = ssidInput.getText().toString();
        String wifiPwd = passwordInput.getText().toString();
        if (TextUtils.isEmpty(wifiName)) {
            AppUtils.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            ssidTip.setText(R.string.text_zink_wifi_input_tip3_ssid);
            ssidTip.setVisibility(View.VISIBLE);
            return;//wifi 名称不能为空
        }

        if (!TextUtils.isEmpty(wifiPwd) && wifiPwd.length() < 8) {
            ssidTip.setText(R.string.text_zink_wifi_input_tip3_pwd);//如有密码，长度不能小于8位
            ssidTip.setVisibility(View.VISIBLE);
            return;
        }
        // Nothing is sent when checkNetwork returns false.
        if (!checkNetwork()) {
            return;
        }
        //开始发送设备的信息
        if (TextUtils.isEmpty(pendingData)) {
            // No polled data, so the user id is chosen inside sendDeviceInfo instead.
            sendDeviceInfo(wifiName, wifiPwd);
        } else {
            sendDeviceInfoWithData(wifiName, wifiPwd, pendingData);
        }
    }

    /**
     * Loading dialog shared by both send paths; each send creates a new one, and every response
     * branch dismisses it.
     */
    private Dialog progressDialog;

    /**
     * Runs on a new thread, which calls getAesKey again. A non-null result sends
     * statusInfo.adding_token as the user id and sets is_new_force; null sends the logged-in user
     * id. On failure the response handler only dismisses the dialog; on success it disconnects
     * Wi-Fi and schedules the screen choice.
     */
    protected void sendDeviceInfo(String wifiName, String wifiPwd) {
        progressDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId;
                if (SoftApRequest.getAesKey() == null) {
                    userId = LoginManager.getUserId();
                } else {
                    statusInfo.is_new_force = true;
                    userId = statusInfo.adding_token;
                }
                Log.e("aaa", "发送设备的信息1");
                SoftApRequest.sendAddClientConfig(wifiName, wifiPwd, userId, statusInfo.wirelessDeviceCount, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int nCmd, JSONObject jSession) {
                        Logger.logInfoWithTag("aaa", "返回信息  " + jSession.toString());
                        try {
                            // True only when is_new is present and equals 1; a non-integer value
                            // makes getInt throw, and the catch stores false.
                            boolean isNewPlatform = jSession.has("is_new") && jSession.getInt("is_new") == 1;
                            statusInfo.is_new_platform_dev = isNewPlatform;
                        } catch (Exception e) {
                            statusInfo.is_new_platform_dev = false;
                        }
                        if (ResponseUtils.isSuccess(nCmd)) {
                            SystemUtils.disconnectWifi(context);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Gives the phone time to join another network after
                                        // disconnectWifi before the connection state is read; this
                                        // runs on its own thread so the main thread is not held.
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
                                            // Routing: with neither mobile nor Wi-Fi connected, go
                                            // to SoftApGuideFragment. Wi-Fi whose SSID, with
                                            // quotes removed and lowercased, contains zmd_sap or
                                            // ap_zmd also goes there. Any other connected state
                                            // goes to WifiConnectFragment. For example
                                            // "ZMD_SAP_01" becomes zmd_sap_01 and matches.
                                            if ((info != null && info.isConnected()) || (info1 != null && info1.isConnected())) {
                                                boolean succToSmartRouter = false;
                                                if (info1 != null && info1.isConnected()) {
                                                    String currWifiSSID = null;
                                                    WifiInfo wifiinfo = SystemUtils.getWifiInfo(context);
                                                    if (wifiinfo != null) {
                                                        currWifiSSID = wifiinfo.getSSID();
                                                        if (!TextUtils.isEmpty(currWifiSSID)) {
                                                            // WifiInfo.getSSID returns names wrapped in double
                                                            // quotes; stripping them keeps the substring test
                                                            // independent of that wrapping.
                                                            currWifiSSID = currWifiSSID.replace("\"", "");
                                                        }
                                                    }
                                                    if (null != currWifiSSID) {
                                                        currWifiSSID = currWifiSSID.toLowerCase();
                                                        if (currWifiSSID.contains("zmd_sap") || currWifiSSID.contains("ap_zmd")) {
                                                            progressDialog.dismiss();
                                                            replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
                                                            succToSmartRouter = true;
                                                        }
                                                    }
                                                }

                                                // Guards against a second replaceFragment once the
                                                // guide screen has already been chosen.
                                                if (!succToSmartRouter) {
                                                    progressDialog.dismiss();
                                                    replaceFragment(WifiConnectFragment.newInstance(statusInfo), true);
                                                }
                                            } else {
                                                progressDialog.dismiss();
                                                replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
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
        }).start();

    }

    /**
     * Sends the polled data together with adding_token from the caller's thread, without looking
     * up getAesKey. Response handling follows sendDeviceInfo, except that the dialog is dismissed
     * before routing and the access-point test uses AddDeviceBaseFragment.isHubApConnected instead
     * of checking the SSID.
     */
    protected void sendDeviceInfoWithData(String wifiName, String wifiPwd, String data) {
        progressDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        SoftApRequest.sendSoftApConfig(wifiName, wifiPwd, statusInfo.adding_token, statusInfo.wirelessDeviceCount, data, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int nCmd, JSONObject jSession) {
                try {
                    boolean isNewPlatform = jSession.has("is_new") && jSession.getInt("is_new") == 1;
                    statusInfo.is_new_platform_dev = isNewPlatform;
                } catch (Exception e) {
                    statusInfo.is_new_platform_dev = false;
                }
                if (ResponseUtils.isSuccess(nCmd)) {//发送成功，跳到下个界面进行连接
                    SystemUtils.disconnectWifi(context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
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
                                    progressDialog.dismiss();
                                    if ((info != null && info.isConnected()) || (info1 != null && info1.isConnected())) {
                                        if (info1 != null && info1.isConnected()) {//连接成功
                                            // Wi-Fi is connected and the base class reports the
                                            // hub access point, so the flow returns to the guide;
                                            // the return skips WifiConnectFragment.
                                            if (AddDeviceBaseFragment.isHubApConnected()) {
                                                replaceFragment(SoftApGuideFragment
                                                        .newInstance(statusInfo), true);
                                                return;
                                            }
                                        }
                                        replaceFragment(WifiConnectFragment.newInstance(statusInfo), true);
                                    } else {
                                        replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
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
        // Only the submit button and the right title text are dispatched; clicks on any other view
        // do nothing.
        switch (v.getId()) {
            case R.id.btn_submit:
                onSubmit();
                break;
            case R.id.text_right:
                navigateToTypeChooser();
                break;

        }

    }

    /**
     * Reports false for the base class's network-check flag; this screen calls checkNetwork itself
     * in startPolling and onSubmit.
     */
    @Override
    protected boolean isNetworkCheckEnabled() {
        return false;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the view is not attached here and the container is
        // unused.
        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input_2, null);

    }
}
