/*
 * Guides the user onto the device's soft AP Wi-Fi network and moves on to the Wi-Fi input step
 * once the phone is on it. initViews picks the target SSID and texts by whether a beam is being
 * added. loadData remembers the phone's current non-AP SSID so the next step can be given it. The
 * submit button goes through checkLocationPermission to the system Wi-Fi panel on Android 10 and
 * up, or to a direct connect attempt on older versions. While resumed, a Handler loop polls the
 * SSID every 2 seconds, and while started, an RSSI receiver checks isHubApConnected; either one
 * replaces this fragment with ZinkWifiInputAutoFragment.
 */
package com.cydedex.ui.devadd.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SoftApConnectingFragment extends AddDeviceBaseFragment implements View.OnClickListener
{

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop.
     */
    private BroadcastReceiver wifiStateReceiver = null;
    /**
     * Set by connectToSoftAp after enableNetwork succeeds. connectIfPending reads it to fetch the
     * token.
     */
    private boolean wifiConnectPending = false;
    /**
     * Lets openWifiSettings show its "not connected" toast only after the user has pressed the
     * button.
     */
    private boolean submitClicked = false;
    /**
     * Set in openWifiSettings when the phone is already on the target SSID. After that, onStart,
     * onPause and onResume each fetch the adding token again.
     */
    private boolean connectedToTarget = false;
    /**
     * Holds the SSID wrapped in quotes, such as "\"ZMD_SAP\"", which is the quoted form
     * WifiInfo.getSSID returns. This lets a trimmed getSSID value be compared with equals.
     */
    private String targetSsid = "";
    /**
     * 1 for the standard device and 0 for a beam. openWifiSettings uses it to pick the toast text.
     */
    private int networkType = 0;
    /**
     * Stays empty when unknown. A non-empty value is handed on through newInstanceWithSsid.
     */
    private String currentSsid = "";
    Handler h = new Handler();
    Runnable wifiPollTask;
    /**
     * Delay in milliseconds, both before the first poll and between polls.
     */
    int pollInterval = 2000;


    /**
     * Used only below Android 10. It adds an open network config for the target, opens the Wi-Fi
     * picker, and fetches the token if the phone already reports the target SSID. Without
     * ACCESS_FINE_LOCATION it requests the permission and returns before reading the configured
     * networks.
     */
    private void connectToSoftAp() {
        WifiInfo wifiInfo = null;

        WifiConfiguration wcg = new WifiConfiguration();
        wcg.SSID = targetSsid;
        wcg.wepTxKeyIndex = 0;
        wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wcg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int netId = wifiManager.addNetwork(wcg);
        wifiInfo = wifiManager.getConnectionInfo();
        String address = wifiInfo.getMacAddress();

        Intent myIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(myIntent);

        if ((wifiInfo.getSSID()).trim().equals(targetSsid)) {
            onTargetConnected();
        }

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }


        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();

        // True when any saved network has the target SSID. Only then are the other entries
        // disabled.
        boolean targetSaved = false;
        for (WifiConfiguration c : wifiConfigurationList) {
            if (targetSsid.equals(c.SSID)) targetSaved = true;
        }

        // Saved networks listed before the target are disabled. At the target it disconnects,
        // enables the target with disableOthers set, reconnects and stops, so entries after the
        // target are left alone.
        for(final WifiConfiguration wc : wifiConfigurationList) {
            if((wc.SSID != null) &&  (wc.SSID.equals(targetSsid))){
                wifiManager.disconnect();
                boolean b = wifiManager.enableNetwork(wc.networkId, true);
                wifiManager.reconnect();
                // wifiInfo is the connection read at the start of the method and is not read again
                // after reconnect.
                if (b && wifiInfo.getSSID().trim().equals(wc.SSID))   {
                    wifiConnectPending = true;
                    connectIfPending();
                }
                break;
            }else if (targetSaved) {
                wifiManager.disableNetwork(wc.networkId);
            }
        }
    }



    public static SoftApConnectingFragment newInstance(StatusInfo info)
    {
        SoftApConnectingFragment f = new SoftApConnectingFragment();

        Bundle b = new Bundle();
        b.putSerializable("status_info", info);
        f.setArguments(b);

        return f;
    }

    /**
     * Runs only on Wi-Fi. It stores the SSID without quotes and ignores the two soft AP names, so
     * the phone's home network is kept. Any exception leaves currentSsid empty.
     */
    @Override
    protected void loadData(Bundle savedInstanceState) {
        try{
            if (!SystemUtils.isWifiNetwork(getContext())) return;
            WifiInfo wifiInfo = SystemUtils.getWifiInfo(getContext());
            if(wifiInfo != null)
            {
                String currentSsid = wifiInfo.getSSID().replace("\"", "").trim();
                if (!currentSsid.contentEquals("ZMD_SAP") && !currentSsid.contentEquals("AP_ZMD"))
                    this.currentSsid = currentSsid;
            }
        }
        catch (Exception e){
        }
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_zink_connection);
        TextView textStep1 = (TextView)findViewById(R.id.tvadddev_standard_step1_standard);
        TextView textApNotAppear = (TextView)findViewById(R.id.tv_adddev_standard_ap_not_appear_to_wait);
        ImageView softApIcon = (ImageView)findViewById(R.id.iv_adddev_standard_step1_standard);
        TextView tipText1 = (TextView) findViewById(R.id.mesharemessage);

        if(AppConfig.isBrandThrowBuild())
            findViewById(R.id.tv_adddev_standard_read_instruction_tip).setVisibility(View.GONE);

        // For a beam, the target is "AP_ZMD" and networkType stays 0. Otherwise the target is
        // "ZMD_SAP" and networkType is 1.
        if (statusInfo.isAddBeam) {
            setTitleText("Add Beam");
            targetSsid = "\"AP_ZMD\"";
            Log.d("devadd_softap","ssid is 2"+targetSsid.toString());
            tipText1.setText(R.string.txt_addev_zink_step2_zink_improvement2);
            textStep1.setText(R.string.txt_adddev_zink_step1_beam);
            textApNotAppear.setText(R.string.txt_adddev_zink_beam_ap_not_appear_to_wait);
            softApIcon.setImageResource(R.drawable.adddev_standard_step1_beam);
        }else{
            targetSsid = "\"ZMD_SAP\"";
            tipText1.setText(R.string.txt_addev_zink_step2_zink_improvement);

            networkType =1;
            textStep1.setText(R.string.txt_adddev_zink_step1_zink);
            textApNotAppear.setText(R.string.txt_adddev_zink_zink_ap_not_appear_to_wait);
            softApIcon.setImageResource(R.drawable.adddev_standard_step1_standard);
        }


        LoadingBtn btnSubmit = (LoadingBtn)findViewById(R.id.btn_submit);
        btnSubmit.setText(R.string.text_softap_goto_wifi_setting);
        btnSubmit.setOnClickListener(this);
    }

    public void onTargetConnected(){

        fetchAddingToken();

    }

    /**
     * Requests only adding_token, with no loading dialog. JSON errors are ignored and leave the
     * previous token in place, and a failed request shows its error message as a toast.
     */
    public void fetchAddingToken()
    {
        DeviceApi.searchDevices("", statusInfo.devId, new RequestManager.HttpResultListener()
        {
            @Override
            public void onHttpResult(int result, JSONObject json)
            {
                if(ResponseUtils.isSuccess(result))
                {
                    try
                    {
                        if(json.has("data"))
                        {
                            JSONObject object = json.getJSONObject("data");
                            if(object != null)
                            {
                                if(object.has("adding_token"))
                                {
                                    statusInfo.adding_token = object.getString("adding_token");
                                }
                            }
                        }
                    }
                    catch(JSONException e)
                    {

                    }
                }
                else
                {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                }
            }
        });
    }

    /**
     * Called by the poll loop. It moves on only when the current SSID equals the quoted target,
     * and passes currentSsid when one was recorded in loadData.
     */
    public void checkConnectedAndProceed(){
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String name = wifiInfo.getSSID();

        if ((name.trim()).equals(targetSsid)) {
            if(TextUtils.isEmpty(currentSsid))
                replaceFragment(ZinkWifiInputAutoFragment.newInstance(statusInfo), true);
            else
                replaceFragment(ZinkWifiInputAutoFragment.newInstanceWithSsid(statusInfo, currentSsid), true);
        }
    }

    /**
     * Starts the Wi-Fi panel with request code 545, then reads the connection straight away. The
     * check therefore sees the network the phone is on right after the panel is launched. It shows
     * a toast when not on the target, flags connectedToTarget when on it, and then tries
     * openAddDevice.
     */
    public void openWifiSettings() {
        Intent myIntent = new Intent(Settings.Panel.ACTION_WIFI);
        startActivityForResult(myIntent, 545);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null) {
            String name = wifiInfo.getSSID();
            if (!(name.trim()).equals(targetSsid) && submitClicked ) {
                if(networkType == 1){
                    AppUtils.showShortToastRes(R.string.txt_adddev_type_zink_notconnect_zap);
                }else{
                    AppUtils.showShortToastRes(R.string.txt_adddev_type_zink_notconnect_zap2);
                }
            }
            if ((name.trim()).equals(targetSsid) && submitClicked ) {
                connectedToTarget = true;
            }

            openAddDevice();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            submitClicked = true;
            checkLocationPermission();
        }
    }

    /**
     * Fetches the token only after connectToSoftAp has marked a successful enable.
     */
    private void connectIfPending()
    {
        if(wifiConnectPending)
        {
            onTargetConnected();
        }
    }

    /**
     * Makes the same move as the poll, but it depends on isHubApConnected rather than an SSID
     * match.
     */
    private void openAddDevice() {
        if (isHubApConnected()) {
            if(TextUtils.isEmpty(currentSsid))
                replaceFragment(ZinkWifiInputAutoFragment.newInstance(statusInfo), true);
            else
                replaceFragment(ZinkWifiInputAutoFragment.newInstanceWithSsid(statusInfo, currentSsid), true);

        }
    }

    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Signal-strength changes act as a frequent trigger to check isHubApConnected again.
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        wifiStateReceiver = new WifiRssiReceiver();
        context.registerReceiver(wifiStateReceiver, intentFilter);
    }

    private void unregisterWifiReceiver() {
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterWifiReceiver in onStop, so the receiver is active only while the
        // fragment is started.
        registerWifiReceiver();
        if (connectedToTarget) {
            onTargetConnected();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterWifiReceiver();
        // networkType is reset to match the device type, so the matching "not connected" toast
        // text is used.
        networkType = statusInfo.isAddBeam ? 0 : 1;
        Log.d("devadd_softap","registerBroadcastReceiver on stop");
    }

    @Override
    public void onPause() {
        Log.d("devadd_softap","registerBroadcastReceiver on pause");
        // Stops the poll so it cannot swap fragments while this one is paused.
        h.removeCallbacks(wifiPollTask);
        if (connectedToTarget) {
            onTargetConnected();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        // Each run posts itself again through the wifiPollTask field. Because of that,
        // removeCallbacks in onPause cancels whichever run is pending.
        h.postDelayed(wifiPollTask = new Runnable() {
            @Override
            public void run() {

                checkConnectedAndProceed();

                h.postDelayed(wifiPollTask, pollInterval);
            }
        }, pollInterval);
        if (connectedToTarget) {
            onTargetConnected();
        }
        super.onResume();
    }


    /**
     * Ignores requestCode and checks only NEARBY_WIFI_DEVICES. The Wi-Fi panel opens only when
     * that permission is granted; on denial nothing further happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("aaa", "返回权限========== " + requestCode);

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.e("aaa", "获取权限成功   ");
            openWifiSettings();
        }

    }

    protected void checkLocationPermission() {

        // Android 13 及以上：检查NEARBY_WIFI_DEVICES权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.e("aaa", "=======  无权限");
                requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 999);
            } else {
                Log.e("aaa", "=======  有权限");
                openWifiSettings();
            }
        }
        // Android 10-12：直接打开WiFi设置
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openWifiSettings();
        }
        // Android 9 及以下：连接SoftAP
        else {
            connectToSoftAp();
        }

    }

    /**
     * Tries to move on at each RSSI change, but only when isHubApConnected is true.
     */
    public class WifiRssiReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION))
            {
                openAddDevice();

            }
        }
    }

    @Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		View rootView = inflater.inflate(R.layout.devadd_fragment_softapp_connecting, null);
		return rootView;
	}


}
