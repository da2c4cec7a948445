/*
 * Asks for the password of the WiFi network the phone is on, then passes the SSID and password to
 * QrCodeFragment. The SSID is read in loadData and again on each RSSI_CHANGED broadcast, through a
 * receiver that is live from onStart to onStop. A network change clears the field, and a password
 * saved for that SSID in user preferences is filled in. Submitting uses the same keyboard wait as
 * the device ID screen: with the keyboard up, a tap hides it and a Handler checks every 100 ms
 * until it is reported hidden. A bundled sound clip plays each time the fragment starts.
 */
package com.cydedex.ui.devadd.qrcode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.immersionbar.OnKeyboardChangeListener;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import org.json.JSONObject;

/**
 * Wifi password input fragment.
 */
@SuppressLint("ValidFragment")
public class WifiPasswordFragment extends AddDeviceBaseFragment {

    /**
     * Held per instance; only the keyboard listener in loadData writes it.
     */
    private boolean keyboardVisible;

    private InputEditTextView passwordInput;
    private View nextButton;
    private TextView currentWifiText;
    private CheckBox rememberPasswordCheckBox;
    private ScrollView scrollView;

    private WifiInfo currentWifiInfo;
    /**
     * Unquoted SSID of the current network, or null; submitPassword does nothing while it is
     * empty.
     */
    private String currentSsid;

    private MediaPlayer mediaPlayer;

    private int scrollMessage = 1;
    private int checkKeyboardMessage = 2;

    /**
     * Message 1 scrolls the form to its bottom. Message 2 submits once keyboardVisible is false,
     * re-posting itself every 100 ms until then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollMessage) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (msg.what == checkKeyboardMessage) {
                if (!keyboardVisible) {
                    submitPassword();
                } else {
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        }
    };

    public static WifiPasswordFragment newInstance(StatusInfo bundle, String password) {

        Logger.logInfoWithCaller();
        WifiPasswordFragment fragment = new WifiPasswordFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", bundle);
        // A null or empty password is not stored, so initViews leaves the field empty.
        if (!TextUtils.isEmpty(password)) {
            args.putString("extra_password", password);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Drops any pending scroll and check messages, so none of them runs after destruction.
        handler = null;
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();
        // Register Broadcast Receiver
        IntentFilter intent = new IntentFilter();
        intent.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Paired with the unregister in onStop, so broadcast-driven SSID updates arrive only while
        // the fragment is started.
        activity.registerReceiver(wifiReceiver, intent);

        // The player is released in onStop, so the clip plays again on every start, not only the
        // first.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(activity, R.raw.qrcode_v2_wifi_pwd);
            mediaPlayer.setVolume(0.8F, 0.8F);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        activity.unregisterReceiver(wifiReceiver);
        super.onStop();

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_wifi_config_pwd, null);
    }

    /** {@inheritDoc} */
    @Override
    protected void initViews() {
        setTitle(R.string.txt_adddev_type_qr_title);
        scrollView = (ScrollView) findView(R.id.scroll_view);
        currentWifiText = (TextView) findView(R.id.tv_current_wifi);
        passwordInput = (InputEditTextView) findView(R.id.input_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /** {@inheritDoc} */
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false leaves the event unconsumed, so
                // the IME still applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (!keyboardVisible) {
                        submitPassword();
                    } else {
                        hideKeyboard();
                        handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                    }
                }
                return false;
            }
        });
        nextButton = findView(R.id.btn_next);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                if (!keyboardVisible) {
                    submitPassword();
                } else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        });

        // Prefills the password passed to newInstance. Note that updateWifiInfo clears the field
        // whenever it sees a different SSID, and currentSsid starts as null.
        String password = stringFromArguments("extra_password");
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }

        rememberPasswordCheckBox = (CheckBox) findView(R.id.mCheckBox);
        // The remember row is shown and wired only in one build type. The checkbox writes its
        // state to the "key_qrcode_remember" preference on every change.
        if (AppConfig.isRememberPasswordBuild()) {
            findView(R.id.mRl_pwd).setVisibility(View.VISIBLE);

            rememberPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    Log.e("aaa", "写入  AA ---------  " + isChecked);
                    UserPrefs.getPrefs().putBoolean("key_qrcode_remember", isChecked);
                }
            });
        }
    }

    private void submitPassword() {
        String wifiPwd = passwordInput.getText().toString();
        // Without a known SSID the tap does nothing. An empty password is allowed and passed on.
        if (TextUtils.isEmpty(currentSsid)) return;

        String wifiSsid = currentSsid;

        // The values go both into the shared statusInfo and into the QrCodeFragment arguments.
        statusInfo.wifi_ssid = wifiSsid;
        statusInfo.wifi_pwd = wifiPwd;
        startFragment(QrCodeFragment.newInstance(statusInfo, wifiSsid, wifiPwd), true);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    /** {@inheritDoc} */
    @Override
    protected void loadData(Bundle savedInstanceState) {
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new OnKeyboardChangeListener() {
                        @Override
                        public void onKeyboardChanged(boolean isShow, int h) {
                            keyboardVisible = isShow;
                            if (isShow) {
                                handler.sendEmptyMessageDelayed(scrollMessage, 200L);
                            }
                        }
                    }).init();
        }
        updateWifiInfo();
    }

    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only RSSI_CHANGED_ACTION, so changes in signal strength are what
            // trigger a fresh read of the network.
            if (intent.getAction().equals((WifiManager.RSSI_CHANGED_ACTION))) {
                updateWifiInfo();
            }
        }
    };

    protected void updateWifiInfo() {
        currentWifiInfo = SystemUtils.getWifiInfo(activity);

        String ssid = null;
        if (currentWifiInfo != null) {
            ssid = currentWifiInfo.getSSID();
            // Strip the surrounding quotes from the SSID
            if (!TextUtils.isEmpty(ssid)) {
                // getSSID wraps the name in double quotes, so the first and last characters are
                // dropped: "Home" with its quotes becomes Home.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }

        if (ssid != null) {
            // An unchanged SSID leaves the field alone, so repeated RSSI broadcasts keep what the
            // user typed. A new SSID shows its name and clears the password.
            if (!ssid.equals(currentSsid)) {
                currentSsid = ssid;
                currentWifiText.setText(ssid);
                passwordInput.setText(null);
            }
        } else {
            // Reached when there is no WiFi info or it reports a null SSID. It clears the shown
            // name and calls showWifiSwitchDialog(false).
            currentSsid = null;
            currentWifiText.setText(null);
            showWifiSwitchDialog(false);
        }

        if (!TextUtils.isEmpty(currentSsid)) {

            // The saved list is a JSON object keyed by SSID with the password as the value; for
            // example, {"Home":"abc"} fills in abc when the current SSID is Home. This runs on
            // every call, so a saved entry replaces typed text each time a broadcast arrives. A
            // list that fails to parse is ignored, and the field stays as it was.
            String jsonStr = UserPrefs.getPrefs().getString("key_qrcode_wifi_list", "");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    if (json.has(currentSsid)) {
                        String password = json.getString(currentSsid);
                        passwordInput.setText(password);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

}
