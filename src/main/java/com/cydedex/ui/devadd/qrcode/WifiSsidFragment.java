/*
 * Shows the name of the Wi-Fi network the phone is on as the first step of QR-code adding, and
 * moves to WifiPasswordFragment once a name is shown. Reading the name needs the fine-location
 * permission and location turned on. refreshWifiInfo asks for the permission and prompts the user
 * when it is refused or location is off: SGG builds show a dialog leading to location settings,
 * other builds a toast. The label is refreshed on each Wi-Fi signal-strength broadcast between
 * onStart and onStop, and on SGG builds on every onResume. A voice prompt plays each time the
 * fragment starts.
 */
package com.cydedex.ui.devadd.qrcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.LocationUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class WifiSsidFragment extends AddDeviceBaseFragment {
    /**
     * Last SSID written to currentWifiText, used to skip label updates that would change nothing.
     */
    private String ssid;
    private WifiInfo wifiInfo;
    private View nextButton;
    private TextView currentWifiText;
    private TextView changeWifiLink;
    private TextView no5gSupportText;
    private TextView no5gWifiHint;
    private MediaPlayer player;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_wifi_config_ssid, null);
    }

    public static WifiSsidFragment newInstance(StatusInfo statusInfo) {
        Logger.logInfoWithCaller();
        WifiSsidFragment fragment = new WifiSsidFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns the system SSID into a display name. Example: "\"HomeNet\"" becomes HomeNet, and the
     * "<unknown ssid>" placeholder becomes an empty label. With no WifiInfo at all, the label is
     * cleared and showWifiSwitchDialog(false) is called.
     */
    private void updateWifiSsid() {
        wifiInfo = SystemUtils.getWifiInfo(context);
        String fssid = wifiInfo != null ? wifiInfo.getSSID() : null;
        // the system reports a placeholder when the name is not available; show no name then
        if ("<unknown ssid>".equals(fssid)) {
            fssid = "";
        }
        // strip the surrounding quotes of the SSID
        if (!TextUtils.isEmpty(fssid)) {
            fssid = fssid.substring(1, fssid.length() - 1);
        }

        // The label is only rewritten when the name changed, since this runs on every RSSI
        // broadcast.
        if (fssid != null) {
            if (!fssid.equals(ssid)) {
                ssid = fssid;
                currentWifiText.setText(fssid);
            }
        } else {
            ssid = null;
            currentWifiText.setText(null);
            showWifiSwitchDialog(false);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // immersionBar may be null, so the keyboard setting is applied only when one exists.
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, 16).init();
        }

        // SGG builds never show the 5G support note. Elsewhere that note, like the hint below, is
        // shown unless is_support_5G equals 1.
        if (AppConfig.isSggBuild()) {
            no5gSupportText.setVisibility(View.GONE);
        } else {
            no5gSupportText.setVisibility(statusInfo.is_support_5G == 1 ? View.GONE : View.VISIBLE);
        }
        no5gWifiHint.setVisibility(statusInfo.is_support_5G == 1 ? View.GONE : View.VISIBLE);
        refreshWifiInfo();
    }

    protected void goNext() {
        // Proceeds only while a network name is displayed, so an empty or cleared label blocks
        // this step. null is passed as the second argument of WifiPasswordFragment.newInstance.
        if (!TextUtils.isEmpty(currentWifiText.getText().toString())) {
            startFragment(WifiPasswordFragment.newInstance(statusInfo, null), true);
        }
    }

    protected void refreshWifiInfo() {
        PermissionRequest.from(this)
             .setRequestCode(200)
             .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
             .setCallback(new PermissionCallback() {
                 @Override
                 public void onPermissionGranted(int code) {
                     // With permission granted but location off, the name is not read; the user is
                     // asked to enable location instead.
                     if (LocationUtil.getInstance(getContext()).isLocationEnabled()) {
                         updateWifiSsid();
                     } else if(AppConfig.isSggBuild()) {
                         showLocationDialog();
                     }else{
                         showToast("to get the wifi name please turn location on,then try again!");
                     }
                 }

                 @Override
                 public void onPermissionDenied(int code) {
                     // The name is still read after a refusal. Without the permission the system
                     // usually reports the placeholder, which shows as an empty label.
                     updateWifiSsid();
                     if (AppConfig.isSggBuild()) {
                         showLocationDialog();
                     }else {
                         showToast(getResources().getString(R.string.need_current_wifi));
                     }
                 }
             }).execute();
    }

    /**
     * Only the positive button acts, opening the system location settings; any other button does
     * nothing here.
     */
    public void showLocationDialog() {
        DialogHelper.createMessageDialogWithButtons(getActivity(), "To obtain the Wi-Fi information, please ensure that the location service on your phone is enabled.", R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        });
    }


    @Override
    protected void initViews() {
        setTitle(R.string.txt_adddev_type_qr_title);

        currentWifiText = (TextView) findView(R.id.tv_current_wifi);
        nextButton = findView(R.id.btn_next);
        no5gSupportText = (TextView) findView(R.id.tv_5g_no_support);
        no5gWifiHint = (TextView) findView(R.id.dev_add_qr_wifi_no_5g);
        changeWifiLink = (TextView) findView(R.id.tv_change);
        // The button is always enabled; goNext decides whether the step can proceed.
        nextButton.setEnabled(true);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        changeWifiLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the user returns from Wi-Fi settings, the RSSI broadcast or the SGG
                // onResume check picks up the new name.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On SGG builds the name is re-read on every return, for example from settings, but only
        // when location is already on.
        if (AppConfig.isSggBuild()) {
            if (LocationUtil.getInstance(getContext()).isLocationEnabled()) {
                updateWifiSsid();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // register wifi rssi receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Registered on every start and removed in onStop, so each registration has exactly one
        // matching unregister.
        context.registerReceiver(wifiRssiReceiver, filter);

        // Created at most once per start. onStop releases it and sets it back to null, so the
        // prompt plays again the next time the fragment starts.
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.qrcode_v2_ssid);
            player.setVolume(0.8f, 0.8f);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.start();
        }
    }

    @Override
    public void onStop() {
        // unregister wifi rssi receiver
        context.unregisterReceiver(wifiRssiReceiver);

        super.onStop();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Used to receive RSSI_CHANGED_ACTION from {@link WifiManager}
     */
    final BroadcastReceiver wifiRssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each signal-strength change re-reads the SSID while permission and location are
            // available, which keeps the label current after the user switches networks.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)
                    && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                    && LocationUtil.getInstance(context).isLocationEnabled()) {
                updateWifiSsid();
            }
        }
    };
}
