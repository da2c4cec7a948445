/*
 * Collects a Wi-Fi network name and password during device setup and sends them to the device
 * through SoftApRequest calls. When the views are set up, a background thread polls the device for
 * a token; if one arrives it is kept in dataToken, and later SSID-list loads and the final config
 * send use the token variants of the requests, otherwise the plain ones. Tapping the SSID field
 * opens a popup listing SSIDs reported by the device, and picking one fills both fields.
 * Submitting validates the input, stores the password, sends the config, waits five seconds, then
 * picks the next fragment from the phone's connectivity state.
 */
package com.cydedex.ui.devadd.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.SoftApRequest;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ValidFragment"})
public class ZinkWifiInputAutoFragment extends AddDeviceBaseFragment implements OnClickListener {
    // Created lazily in showSsidPopup and reused for later popups; the loadSsidList callbacks call
    // notifyDataSetChanged on it, so the popup must have been opened at least once before those
    // callbacks run.
    private BaseAdapter ssidAdapter;
    private TextView bandTipView;
    protected View submitButton;
    private Dialog loadingDialog;
    protected InputEditTextView passwordEdit;
    private InputEditTextView ssidEdit;
    private View popupBackground;
    private TextView errorTipView;
    private PopupWindow ssidPopup;
    private TextView manualSetupView;
    // Hint text that is placed into the SSID field as real text, not as a hint; submitWifiInput
    // treats an SSID equal to it as empty, and the text watcher grays it.
    private String ssidHint;
    // Holds the field's text color captured before initViews grays the hint, and is restored
    // whenever the field holds anything other than the hint.
    private int hintColor;
    // Shared by the WLAN callbacks and the adapter; each load clears and refills it in place
    // rather than replacing it, and it is created on demand wherever it may still be null.
    private List<String> ssidList;
    // Set from "is_sup_5g" by every WLAN reply that carries that key; only the value 1 selects the
    // 5G tip, and the value is also handed to the manual band screen.
    private int is5gSupported = 0;
    // Empty means no token was obtained; loadSsidList and submitWifiInput choose between plain and
    // token requests by testing it. It is written from the polling thread.
    private String dataToken = "";
    // Static, so it is shared across every instance: newInstance clears it and newInstanceWithSsid
    // sets it, meaning the most recent factory call decides what the next encrypted SSID load can
    // fall back on.
    private static String presetSsid;
    // Attempt counter for pollForToken, reset at the start of each poll.
    int pollCount = 0;

    // Asks the device for a token up to three times, then loads the SSID info with or without it.
    private void pollForToken() {
        // Resetting here gives every call its own three attempts even if an earlier poll stopped
        // early.
        pollCount = 0;

        // Kept in a local so the polling thread can dismiss it once polling ends, whether or not a
        // token was found.
        final Dialog loadingDlg = DialogHelper.createDefaultLoadingDialog(mContext);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each attempt sleeps one second first, so a device that never answers costs about
                // three seconds before the fallback. Example: a token on the second try leaves
                // pollCount at 2 and breaks out.
                while (pollCount < 3) {
                    SystemClock.sleep(1000);
                    pollCount++;

                    // Stops issuing requests once the fragment is no longer active.
                    if (!isFragmentActive()) break;

                    JSONObject resp = SoftApRequest.getAesKey();
                    // A reply counts only when it is non-null and carries "data"; a JSONException
                    // leaves dataToken empty and the loop simply tries again.
                    if (resp != null && resp.has("data")) {
                        try {
                            String token = resp.getString("data");
                            statusInfo.is_new_force = true;
                            dataToken = token;
                            break;
                        } catch (JSONException e) {
                        }
                    }
                }

                if (loadingDlg != null && loadingDlg.isShowing()) {
                    loadingDlg.dismiss();
                }

                // Checked again after the sleeps and requests, because the fragment may have gone
                // inactive while the thread was waiting.
                if (!isFragmentActive()) return;

                // With a token the encrypted query runs; without one the plain load runs, and that
                // load can send the user back to the first step if the device reports no SSIDs.
                if (!TextUtils.isEmpty(dataToken)) {
                    queryPlatformDevices(dataToken);
                } else {
                    loadPlatformDevices();
                }
            }
        }).start();
    }

    // Shows the spinner and hides the list, then issues the plain or token WLAN request depending
    // on dataToken. Both callbacks restore visibility on the UI thread whatever the result. On
    // success they parse the "data" array of strings into a new list off the UI thread and swap it
    // into ssidList only on the UI thread, so the adapter never sees a half-filled list. On
    // failure the old list stays as it was.
    private void loadSsidList(final ProgressBar progressBar, final ListView listView) {
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(dataToken)) {
            SoftApRequest.getWlanInfo(new HttpResultListener() {
                @Override
                public void onHttpResult(int reqCode, JSONObject data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restored before the result is checked, so the spinner also goes away
                            // on a failed request.
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    });
                    if (ResponseUtils.isSuccess(reqCode)) {
                        try {
                            // "is_sup_5g" is optional; when it is absent the previous value of
                            // is5gSupported is kept.
                            if (data.has("is_sup_5g"))
                                is5gSupported = data.getInt("is_sup_5g");
                            // Throws JSONException if "data" is missing or is not an array; that
                            // is caught below and leaves the shown list unchanged.
                            JSONArray jsonArray = data.getJSONArray("data");
                            final List<String> newList = new ArrayList<String>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                newList.add(jsonArray.getString(i));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter reads the ssidList field on every call, so
                                    // clearing and refilling it followed by notifyDataSetChanged
                                    // is enough to redraw the popup.
                                    if (ssidList == null) {
                                        ssidList = new ArrayList<String>();
                                    } else {
                                        ssidList.clear();
                                    }
                                    ssidList.addAll(newList);
                                    updateBandTip(is5gSupported);
                                    ssidAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else {
            // Same handling as the plain branch, except for the preset-SSID fallback below.
            SoftApRequest.getWlanInfoEncrypted(dataToken, new HttpResultListener() {
                @Override
                public void onHttpResult(int reqCode, JSONObject data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    });
                    if (ResponseUtils.isSuccess(reqCode)) {
                        try {
                            if (data.has("is_sup_5g"))
                                is5gSupported = data.getInt("is_sup_5g");
                            JSONArray jsonArray = data.getJSONArray("data");
                            final List<String> newList = new ArrayList<String>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                newList.add(jsonArray.getString(i));
                            }
                            // Only on the token branch: an empty reply with a preset SSID shows
                            // that preset as the only choice. Example: "data" is [] and presetSsid
                            // is "Home", so the list becomes ["Home"].
                            if (newList.isEmpty() && !TextUtils.isEmpty(presetSsid)) {
                                newList.add(presetSsid);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ssidList == null) {
                                        ssidList = new ArrayList<String>();
                                    } else {
                                        ssidList.clear();
                                    }
                                    ssidList.addAll(newList);
                                    updateBandTip(is5gSupported);
                                    ssidAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    // Clears the static preset so one set by an earlier newInstanceWithSsid call cannot show up in
    // this instance's list.
    public static ZinkWifiInputAutoFragment newInstance(StatusInfo statusInfo) {
        Logger.logInfoWithCaller();
        ZinkWifiInputAutoFragment fragment = new ZinkWifiInputAutoFragment();
        presetSsid = null;

        Bundle args = new Bundle();
        // The status object travels in the arguments under "status_info".
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    // ssid must be non-null because replace is called on it directly. Example: "\"Home Net\" "
    // becomes "Home Net" after the quote removal and trim.
    public static ZinkWifiInputAutoFragment newInstanceWithSsid(StatusInfo statusInfo, String ssid) {
        Logger.logInfoWithCaller();
        ZinkWifiInputAutoFragment fragment = new ZinkWifiInputAutoFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        // Strip quotes from the SSID
        presetSsid = ssid.replace("\"", "").trim();
        return fragment;
    }

    // Fallback used when polling found no token. On success it refills ssidList directly inside
    // the callback, without posting to the UI thread. A non-empty list marks statusInfo as a new
    // platform device; an empty list or a JSON error replaces this screen with the first step. A
    // failed request does nothing.
    private void loadPlatformDevices() {
        SoftApRequest.getWlanInfo(new HttpResultListener() {
            @Override
            public void onHttpResult(int reqCode, JSONObject data) {
                if (ResponseUtils.isSuccess(reqCode)) {
                    try {
                        if (data.has("is_sup_5g"))
                            is5gSupported = data.getInt("is_sup_5g");
                        JSONArray jsonArray = data.getJSONArray("data");
                        if (ssidList == null) {
                            ssidList = new ArrayList<String>();
                        } else {
                            ssidList.clear();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ssidList.add(jsonArray.getString(i));
                        }
                        if (!ssidList.isEmpty()) {
                            statusInfo.is_new_platform_dev = true;
                        } else {
                            navigateToFirstStep();
                        }
                        // Only the tip update is posted, because bandTipView is a view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBandTip(is5gSupported);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        navigateToFirstStep();
                    }
                }
            }
        });
    }

    // Marks statusInfo as a new platform device before the request is sent. The parameter shadows
    // the dataToken field. It does not fill ssidList; the list is loaded when the popup opens. A
    // failed request sends the user back to the first step.
    private void queryPlatformDevices(String dataToken) {
        statusInfo.is_new_platform_dev = true;
        SoftApRequest.getWlanInfoEncrypted(dataToken, new HttpResultListener() {
            @Override
            public void onHttpResult(int reqCode, JSONObject data) {
                // Dismisses whatever dialog the loadingDialog field holds at that moment, if it is
                // showing.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ResponseUtils.isSuccess(reqCode)) {
                    if (data.has("is_sup_5g")) {
                        try {
                            is5gSupported = data.getInt("is_sup_5g");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateBandTip(is5gSupported);
                                }
                            });
                        }
                    }
                } else {
                    navigateToFirstStep();
                }
            }
        });
    }

    // Replaces this screen with ZinkWifiInputFragment, passing the same statusInfo.
    private void navigateToFirstStep() {
        replaceFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
    }

    // Passes the current is5gSupported so the manual band screen gets the last value the device
    // reported.
    private void navigateToManualSetup() {
        replaceFragment(ZinkWifiBandInputFragment.newInstance(statusInfo, is5gSupported), true);
    }

    // Binds the popup's list to the shared list and adapter, creating either if needed, and sizes
    // the popup to the full screen width and the x286 height. It is shown with its top at
    // screenHeight minus that height, so it sits against the bottom of the screen. Example: a
    // 1920-pixel screen and a 600-pixel popup give y = 1320. Opening it also starts a fresh SSID
    // load.
    private void showSsidPopup() {
        int screenWidth;
        int[] location;
        int screenHeight;
        View popupView = View.inflate(getActivity(), R.layout.layout_popupwindow_ssid_list, null);
        ListView listView = (ListView) popupView.findViewById(R.id.lv_popupwindow_list);
        TextView refreshTv = (TextView) popupView.findViewById(R.id.tv_refresh);
        ProgressBar progressBar = (ProgressBar) popupView.findViewById(R.id.pb_loading);
        if (ssidList == null) {
            ssidList = new ArrayList<String>();
        }
        if (ssidAdapter == null) {
            ssidAdapter = new SsidListAdapter(getContext());
        }
        listView.setAdapter(ssidAdapter);
        location = new int[2];
        ssidEdit.getLocationOnScreen(location);
        location[1] = location[1] + ssidEdit.getHeight();
        screenHeight = DisplayUtils.getScreenHeight(getContext());
        screenWidth = DisplayUtils.getScreenWidth(getContext());
        ssidPopup = new PopupWindow(popupView, screenWidth, getResources().getDimensionPixelOffset(R.dimen.x286));
        ssidPopup.setOutsideTouchable(true);
        // The overlay view is hidden again by the dismiss listener below and by a click on it in
        // onClick.
        popupBackground.setVisibility(View.VISIBLE);
        ssidPopup.setAnimationStyle(R.style.SsidPopupWindowAnimation);
        ssidPopup.showAtLocation(ssidEdit, Gravity.LEFT | Gravity.TOP, 0,
                screenHeight - getResources().getDimensionPixelOffset(R.dimen.x286));
        // Refresh reuses the same spinner and list, so the list is hidden while the reload runs.
        refreshTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSsidList(progressBar, listView);
            }
        });
        ssidPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupBackground.setVisibility(View.GONE);
            }
        });
        popupBackground.setOnClickListener(this);
        loadSsidList(progressBar, listView);
    }

    // Only the value 1 selects the 5G tip; 0 and any other value get the plain tip.
    private void updateBandTip(int is5gSupported) {
        if (is5gSupported == 1) {
            bandTipView.setText(R.string.txt_zink_wifi_input_auto_tip2_support_5g);
        } else {
            bandTipView.setText(R.string.txt_zink_wifi_input_auto_tip2);
        }
    }

    // Checks the SSID first, then the password, and stops at the first failure with a visible
    // error. An empty password is allowed, but a non-empty one needs at least 8 characters.
    // Example: "abc1234" (7 characters) is rejected, while "" passes.
    protected void submitWifiInput() {
        String ssid = ssidEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Comparing with ssidHint catches the case where the user never picked a network, because
        // the hint is real text in the field.
        if (TextUtils.isEmpty(ssid) || ssid.equals(ssidHint)) {
            AppUtils.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            errorTipView.setText(R.string.text_zink_wifi_input_tip3_ssid);
            errorTipView.setVisibility(View.VISIBLE);
            return;
        }
        if (!TextUtils.isEmpty(password) && password.length() < 8) {
            errorTipView.setText(R.string.text_zink_wifi_input_tip3_pwd);
            errorTipView.setVisibility(View.VISIBLE);
            return;
        }
        if (!isFragmentActive()) {
            return;
        }

        // Stored under a key suffixed with the SSID and read back by the adapter when that SSID is
        // picked; an empty password is not stored, so an earlier saved value survives.
        if (!TextUtils.isEmpty(password)) {
            CommonPrefs.putString("key_zink_wifi_password-" + ssid, password);
        }

        if (TextUtils.isEmpty(dataToken)) {
            connectDevice(ssid, password);
        } else {
            connectDeviceWithToken(ssid, password, dataToken);
        }
    }

    // Sends the SSID and password with statusInfo, then records is_new from the reply. On success
    // it disconnects Wi-Fi, waits five seconds on a new thread, then on the UI thread reads the
    // mobile and Wi-Fi state. Wi-Fi connected together with isHubApConnected leads to
    // SoftApGuideFragment, any other connection leads to WifiConnectFragment, and no connection at
    // all leads to SoftApGuideFragment. A failed request only dismisses the dialog.
    protected void connectDevice(String ssid, String password) {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);
        SoftApRequest.sendClientConfigFromDevice(ssid, password, statusInfo, new HttpResultListener() {
            @Override
            public void onHttpResult(int reqCode, final JSONObject data) {
                try {
                    // The broad catch also covers a null data object, because calling has on null
                    // throws; is_new_platform_dev is false in that case.
                    statusInfo.is_new_platform_dev = data.has("is_new") && data.getInt("is_new") == 1;
                } catch (Exception e) {
                    statusInfo.is_new_platform_dev = false;
                }
                if (ResponseUtils.isSuccess(reqCode)) {
                    // Disconnecting before the wait means the later check reads the connection
                    // state after the phone has left the current Wi-Fi network.
                    SystemUtils.disconnectWifi(mContext);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobileNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    loadingDialog.dismiss();
                                    // Example: mobile data connected and Wi-Fi off gives
                                    // WifiConnectFragment; both disconnected gives
                                    // SoftApGuideFragment.
                                    if ((mobileNetInfo != null && mobileNetInfo.isConnected())
                                            || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                                        if (wifiNetInfo != null && wifiNetInfo.isConnected() && isHubApConnected()) {
                                            replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
                                        } else {
                                            replaceFragment(WifiConnectFragment.newInstance(statusInfo), true);
                                        }
                                    } else {
                                        replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    // Same flow as connectDevice, except the config goes through sendSoftApConfig together with
    // the adding token, the wireless device count and the token. The parameter shadows the
    // dataToken field.
    protected void connectDeviceWithToken(String ssid, String password, String dataToken) {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);
        SoftApRequest.sendSoftApConfig(ssid, password, statusInfo.adding_token, statusInfo.wirelessDeviceCount, dataToken, new HttpResultListener() {
            @Override
            public void onHttpResult(int reqCode, final JSONObject data) {
                try {
                    statusInfo.is_new_platform_dev = data.has("is_new") && data.getInt("is_new") == 1;
                } catch (Exception e) {
                    statusInfo.is_new_platform_dev = false;
                }
                if (ResponseUtils.isSuccess(reqCode)) {
                    SystemUtils.disconnectWifi(mContext);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobileNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    loadingDialog.dismiss();
                                    if ((mobileNetInfo != null && mobileNetInfo.isConnected())
                                            || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                                        if (wifiNetInfo != null && wifiNetInfo.isConnected() && isHubApConnected()) {
                                            replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
                                        } else {
                                            replaceFragment(WifiConnectFragment.newInstance(statusInfo), true);
                                        }
                                    } else {
                                        replaceFragment(SoftApGuideFragment.newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        // Starts the token poll in the background while the rest of the view setup continues on
        // this thread.
        pollForToken();

        submitButton = findViewById(R.id.btn_submit);
        passwordEdit = (InputEditTextView) findViewById(R.id.edit_password);
        ssidEdit = (InputEditTextView) findViewById(R.id.edit_ssid);
        popupBackground = findViewById(R.id.bg);
        bandTipView = (TextView) findViewById(R.id.tv_network_band_tip);
        errorTipView = (TextView) findViewById(R.id.tv_zink_wifi_input_tip3);
        manualSetupView = (TextView) findViewById(R.id.tv_manual_setup);
        // Wrapping the text in <u> and passing it through Html.fromHtml underlines it.
        String html = "<u>" + getString(R.string.fragment_zink_wifi_input_auto_manual_setup) + "</u>";
        manualSetupView.setText(Html.fromHtml(html));

        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        submitButton.setOnClickListener(this);
        ssidEdit.setOnClickListener(this);
        manualSetupView.setOnClickListener(this);

        // The hint is written as real text and grayed; the original color is captured first, so
        // the watcher can restore it.
        ssidHint = getContext().getString(R.string.fragment_zink_wifi_input_auto_tap_to_select_ssid);
        ssidEdit.setText(ssidHint);
        hintColor = ssidEdit.getTextColor();
        ssidEdit.setTextColor(getResources().getColor(R.color.text_color_gray));
        ssidEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text stays gray only while it equals the hint exactly; any other text,
                // including an SSID picked from the popup, gets the original color back.
                if (editable.toString().equals(ssidHint)) {
                    ssidEdit.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    ssidEdit.setTextColor(hintColor);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One listener serves all clickable views and dispatches on the view id. A click on the
        // background overlay dismisses the popup, if one exists, and hides the overlay.
        switch (v.getId()) {
            case R.id.btn_submit:
                submitWifiInput();
                break;
            case R.id.edit_ssid:
                showSsidPopup();
                break;
            case R.id.tv_manual_setup:
                navigateToManualSetup();
                break;
            case R.id.bg:
                if (ssidPopup != null) {
                    ssidPopup.dismiss();
                }
                popupBackground.setVisibility(View.GONE);
                break;
        }
    }

    // Reads the outer ssidList live on every call instead of keeping its own copy, and writes the
    // picked SSID and its saved password back into the outer fields.
    private class SsidListAdapter extends BaseAdapter {
        private Context context;

        public SsidListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows rather than failing.
            return ssidList != null ? ssidList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ssidList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ssidTextView;
            // The row's TextView is kept as the view's tag, so a recycled row skips findViewById.
            if (convertView == null) {
                View newView = View.inflate(context, R.layout.devadd_item_ssid_list, null);
                ssidTextView = (TextView) newView.findViewById(R.id.tv_ssid);
                newView.setTag(ssidTextView);
                convertView = newView;
            } else {
                ssidTextView = (TextView) convertView.getTag();
            }
            final String ssid = (String) getItem(position);
            ssidTextView.setText(ssid);
            // The listener is set again on every bind, so a recycled row captures the SSID of its
            // current position and not its old one.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ssidEdit.setText(ssid);

                    // The password field is cleared when nothing is saved for this SSID, so a
                    // password left over from another network is not kept.
                    String password = CommonPrefs.getString("key_zink_wifi_password-" + ssid, null);
                    if (TextUtils.isEmpty(password)) {
                        passwordEdit.setText("");
                    } else {
                        passwordEdit.setText(password);
                    }

                    // Dismissing fires the popup's dismiss listener, which hides the background
                    // overlay.
                    ssidPopup.dismiss();
                }
            });
            return convertView;
        }
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with a null parent, so the layout is not attached here.
        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input_auto, null);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }
}
