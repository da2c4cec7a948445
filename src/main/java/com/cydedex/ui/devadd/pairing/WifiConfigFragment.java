/*
 * Shows the name of the phone's current Wi-Fi network and lets the user type its password before
 * moving to the QR code screen. refreshWifiInfo reads the connection, strips the quotes around the
 * SSID and updates the name field. It runs once in initData and again on each signal strength
 * broadcast received between onStart and onStop, so a network switch while the screen is open is
 * picked up. goToQrCode takes the shown name and the typed password and passes them to
 * QrCodeFragment, with the device count from the arguments.
 */
package com.cydedex.ui.devadd.pairing;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SoftKeyboardWatcher;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

/**
 * Description: 输入 Wi-Fi 密码
 *
 */
@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDeviceBaseFragment
{

    protected View nextButton;

    protected TextView wifiNameText;

    protected EditText passwordEdit;

    /**
     * Last connection info read by refreshWifiInfo; null when SystemUtils returns none.
     */
    protected WifiInfo wifiInfo;

    /**
     * Number of devices passed on to the QR code screen; 1 when the argument is missing.
     */
    private int deviceCount;
    /**
     * Last SSID shown, used to notice a change of network.
     */
    private String ssid;
    private ScrollView scrollView;

    public static WifiConfigFragment newInstance(StatusInfo statusInfo, int deviceCount)
    {
        Logger.logInfoWithCaller();

        WifiConfigFragment fragment = new WifiConfigFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("status_info", statusInfo);
        arguments.putInt("extra_device_count", deviceCount);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_wifi_config_ezlink, null);
    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.title_ezlink);

        scrollView = (ScrollView) findView(R.id.scroll_view);
        wifiNameText = (TextView) findView(R.id.tv_wifi_name);
        passwordEdit = (EditText) findView(R.id.tv_wifi_password);

        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Set after setInputType so the field keeps the sans serif font rather than the one the
        // password type picks.
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Pressing done on the keyboard does the same as the next button. Returning false
                // still lets the editor run its default handling of the action.
                if (EditorInfo.IME_ACTION_DONE == actionId)
                {
                    goToQrCode();
                }

                return false;
            }
        });

        nextButton = findView(R.id.tv_next);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToQrCode();
            }
        });

        SoftKeyboardWatcher.attach(getActivity(), new SoftKeyboardWatcher.KeyboardListener()
        {
            @Override
            public void onKeyboardShow(int layoutHeight)
            {
                // Scrolls to the bottom when the keyboard opens, so the fields lower in the layout
                // stay in view.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }

            @Override
            public void onKeyboardHide(int layoutHeight)
            {

            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        refreshWifiInfo();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        deviceCount = intFromArguments("extra_device_count", 1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        // Registered in onStart and removed in onStop, so the calls stay paired and no broadcasts
        // arrive while the fragment is stopped.
        context.registerReceiver(rssiReceiver, filter);
    }

    @Override
    public void onStop()
    {
        context.unregisterReceiver(rssiReceiver);

        super.onStop();
    }

    final BroadcastReceiver rssiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
            {
                refreshWifiInfo();
            }
        }
    };

    protected void refreshWifiInfo()
    {
        // A connection whose getSSID returns "\"Home\"" yields Home. A null result leads to the
        // no-network branch below.
        wifiInfo = SystemUtils.getWifiInfo(context);

        String newSsid = null;
        if (null != wifiInfo)
        {
            // SSID被""包起来了
            newSsid = wifiInfo.getSSID();

            if (!TextUtils.isEmpty(newSsid) && newSsid.length() >= 2 && newSsid.startsWith("\"")
                    && newSsid.endsWith("\""))
            {
                newSsid = newSsid.substring(1, newSsid.length() - 1);
            }
            else
            {
                // An unquoted value, such as "<unknown ssid>", names no network.
                newSsid = "";
            }
        }

        if (null != newSsid)
        {
            // Signal broadcasts arrive often, so the name is updated and the password cleared only
            // when the SSID really differs; a new network needs its own password.
            if (!newSsid.equals(ssid))
            {
                ssid = newSsid;
                wifiNameText.setText(ssid);

                passwordEdit.setText(null);
            }
        }
        else
        {
            // With no Wi-Fi info, clears the shown name and opens the base class's Wi-Fi switch
            // dialog.
            ssid = null;
            wifiNameText.setText(null);
            showWifiSwitchDialog(false);
        }
    }

    protected void goToQrCode()
    {
        // Uses the name shown on screen rather than the ssid field; after refreshWifiInfo both
        // hold the same value.
        final String ssid = wifiNameText.getText().toString();
        final String password = passwordEdit.getText().toString();

        // With an empty name nothing happens, so the user cannot go on without a network; an empty
        // password is allowed.
        if (!TextUtils.isEmpty(ssid))
        {
            showFragment(QrCodeFragment.newInstance(statusInfo, ssid, password, deviceCount), true);
        }
    }
}
