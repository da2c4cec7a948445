/*
 * Shows a guide screen whose button opens the system Wi-Fi settings and leaves for
 * WifiConnectFragment once the phone has a mobile or Wi-Fi connection that is not the hub AP. The
 * network check runs on every resume. While the fragment is started, it also runs on each
 * connectivity broadcast, through a receiver registered on the application context.
 */
package com.cydedex.ui.devadd.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class SoftApGuideFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    protected TextView 	tipText;

    public static SoftApGuideFragment newInstance(StatusInfo info)
    {
        SoftApGuideFragment f = new SoftApGuideFragment();

        Bundle b = new Bundle();
        b.putSerializable("status_info", info);
        f.setArguments(b);

        return f;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_devtype_zink);
        tipText = (TextView) findViewById(R.id.tv_content);

        LoadingBtn btnSubmit = (LoadingBtn)findViewById(R.id.btn_submit);
        btnSubmit.setText(R.string.text_softap_goto_wifi_setting);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            int sdk_version = Build.VERSION.SDK_INT;
            // API 33 is Android 13, where NEARBY_WIFI_DEVICES has to be granted before the panel
            // opens. API 29 is Android 10, the first level with Settings.Panel.
            if(sdk_version>=33){
               int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 999);
                }else{
                    startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                }
            }else if(sdk_version>=29){
                startActivity(new Intent(Settings.Panel.ACTION_WIFI));
            }else {
                // Below Android 10 there is no Wi-Fi panel, so the full Wi-Fi settings screen
                // opens instead.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkAndProceed();
        }
    };

    /**
     * Stays put when there is no connection, and also when the phone is on Wi-Fi and the hub AP is
     * connected. For example, on a home Wi-Fi network without the hub AP it goes to
     * WifiConnectFragment, and on mobile data alone it also goes there.
     */
    private void checkNetworkAndProceed() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
            if(wifi != null && wifi.isConnected() && isHubApConnected()){
                return;
            }
            replaceFragment(WifiConnectFragment.newInstance(statusInfo), true);
        }
    }

    /**
     * Guards unregistering, because unregisterReceiver throws for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered = false;

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so unregisterConnectivityReceiver must use the
        // same context.
        CydedexApp.getContext().registerReceiver(connectivityReceiver, intentFilter);
        receiverRegistered = true;
    }

    private void unregisterConnectivityReceiver() {
        if(receiverRegistered) {
            CydedexApp.getContext().unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerConnectivityReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterConnectivityReceiver();
    }

    //页面resume里刷新数据
    @Override
    public void onResume() {
        super.onResume();
        // Checks on every resume, so returning from the settings screen moves on even if no
        // broadcast arrives.
        refreshNetworkState();
    }

    protected void refreshNetworkState() {
        checkNetworkAndProceed();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        View rootView = inflater.inflate(R.layout.devadd_fragment_softapp_connecting2, null);
        return rootView;
    }
}
