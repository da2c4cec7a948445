/*
 * Shows the Wi-Fi provisioning QR code for a device being added and reacts to progress messages
 * from the add flow. onCreate reads the SSID and password from the arguments. initViews binds the
 * views and calls loadAddingToken, whose HTTP callback copies server settings into statusInfo and
 * then encodes the payload into a bitmap on a background AsyncTask. initData shows the distance
 * tips, plays the opening voice prompt, sets the window brightness and tells AddDeviceActivity to
 * start adding devices. Event messages later play timeout prompts, reveal the password link, or
 * move once to DeviceNameFragment, while one shared MediaPlayer plays every prompt.
 */
package com.cydedex.ui.devadd.qrcode;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import lib.barcode.qrcode.encode.QrCodeEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /** wifi 的密码 */
    private String password;

    /** wifi 名字 */
    private String ssid;

    /** 是否已经跳转到下一步 */
    private boolean navigated = false;

    private ImageView qrImage;

    /** 输入配网密码按钮 */
    private TextView checkPwdView;

    /** 距离提示语 */
    private TextView distanceTips;

    /** 底部提示语 */
    private TextView scanTips;

    /**
     * Holds at most one prompt at a time; playVoice, the password link and onDestroy each stop and
     * release it and null the field before anything else uses it.
     */
    private MediaPlayer player;

    /** 获取二维码的token */
    private void loadAddingToken() {
        // Passes an empty first argument and the device id. Only fields present in the response's
        // data object overwrite statusInfo, so absent ones keep their earlier values, such as -1
        // for distance or brightness.
        DeviceApi.searchDevices("", statusInfo.devId, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject json) {
                Logger.logInfo("json = " + json.toString());
                if (ResponseUtils.isSuccess(code)) {
                    try {
                        if (json.has("data")) {

                            JSONObject jsonObject = json.getJSONObject("data");
                            if (jsonObject != null) {
                                if (jsonObject.has("adding_token")) {
                                    statusInfo.adding_token = jsonObject.getString("adding_token");
                                }
                                if (jsonObject.has("add_mode")) {
                                    statusInfo.add_mode = jsonObject.getInt("add_mode");
                                }
                                if (jsonObject.has("is_support_5G")) {
                                    statusInfo.is_support_5G = jsonObject.getInt("is_support_5G");
                                }
                                if (jsonObject.has("product_url")) {
                                    statusInfo.product_url = jsonObject.getString("product_url");
                                }
                                if (jsonObject.has("brightness")) {
                                    statusInfo.brightness = jsonObject.getInt("brightness");
                                }
                                if (jsonObject.has("distance")) {
                                    statusInfo.distance = jsonObject.getInt("distance");
                                }
                                if (jsonObject.has("adding_token")) {
                                    statusInfo.adding_token = jsonObject.getString("adding_token");
                                }
                            }
                            // The payload is four newline-separated lines: the fixed "1", the
                            // SSID, the password and the adding token, e.g.
                            // "1\nMyWifi\npass123\nabc". It is built only when the response has a
                            // data object.
                            String type = "1";
                            // Logs the type and SSID but leaves the password out of the log.
                            Logger.logInfoWithTag("generateQrCode", type + "\n" + ssid);
                            new QrCodeTask().execute(type + "\n" + ssid + "\n" + password + "\n" + statusInfo.adding_token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed request only shows the error as a toast, so no QR code is drawn and
                    // the image view stays empty.
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                }
            }
        });
    }

    /**
     * The SSID and password travel under extra_wifi_ssid and extra_wifi_pwd, which onCreate reads
     * back into the fields.
     */
    public static QrCodeFragment newInstance(StatusInfo status_info, String wifi_ssid, String wifi_password) {
        Logger.logInfoWithCaller();
        QrCodeFragment fragment = new QrCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status_info);
        args.putString("extra_wifi_ssid", wifi_ssid);
        args.putString("extra_wifi_pwd", wifi_password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.devadd_qr_code_v2_fragment_generate, null);
        return view;
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitle(R.string.txt_home_add_device);
        if (immersionBar != null) {
            immersionBar.setDarkFont(false).init();
        }
        // A distance of -1 means the server sent none and falls back to 8 inches.
        int distance = statusInfo.distance == -1 ? 8 : statusInfo.distance;
        // Relies on distanceTips and scanTips already being bound by initViews.
        showDistanceTips(distance);
        playVoice("scan", null);
        applyBrightness();
        ((AddDeviceActivity) getActivity()).startAddingDevices();
    }

    private void applyBrightness() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // Treats brightness as a percentage, e.g. 80 becomes 0.8, and -1 falls back to 0.6; only
        // this activity's window is affected.
        if (statusInfo.brightness != -1) {
            attr.screenBrightness = statusInfo.brightness / 100.0f;
        } else {
            attr.screenBrightness = 0.6f;
        }
        window.setAttributes(attr);
    }

    private void showDistanceTips(int inch) {
        // The cast truncates, e.g. 8 inches gives 20.32 and so 20 cm.
        int cm = (int) (inch * 2.54);
        distanceTips.setText(String.format(this.getString(R.string.txt_qrcode_distance_to_camera), inch, cm));
        // In a Chinese locale the same string gets the arguments as (cm, inch) rather than (inch,
        // cm), so that translation expects centimetres first.
        if (SystemUtils.isChineseLocale()) {
            scanTips.setText(String.format(this.getString(R.string.dev_add_qr_code_scan_tips), cm, inch));
        } else {
            scanTips.setText(String.format(this.getString(R.string.dev_add_qr_code_scan_tips), inch, cm));
        }
    }

    /**
     * 在后台生成二维码图片并显示
     */
    private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // Encodes the payload into a 600 by 600 bitmap off the main thread. onPostExecute
            // leaves the image unchanged when the result is null or recycled.
            return QrCodeEncoder.encodeBitmap(params[0], 600, 600, null);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && !result.isRecycled()) {
                qrImage.setImageBitmap(result);
            }
        }
    }

    @Override
    protected void initViews() {
        qrImage = (ImageView) findView(R.id.iv_qrcode);
        distanceTips = (TextView) findView(R.id.tv_tips);
        scanTips = (TextView) findView(R.id.tv_tips_bottom);
        checkPwdView = (TextView) findView(R.id.tv_check_wifi_pwd);

        // Starts the token request as soon as the views exist, because the QR payload cannot be
        // built until the response supplies the adding token.
        loadAddingToken();

        checkPwdView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_check_wifi_pwd:
                ((AddDeviceActivity) getActivity()).clearPendingMessages();
                // Stops and releases the voice prompt so it does not keep playing over the
                // password page, which receives the current password.
                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }
                addFragment(WifiPasswordFragment.newInstance(statusInfo, password), true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ssid = stringFromArguments("extra_wifi_ssid");
        password = stringFromArguments("extra_wifi_pwd");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        String helpTitle = getString(R.string.help);
        SpannableString itemTitle = new SpannableString(helpTitle);
        itemTitle.setSpan(new ForegroundColorSpan(AppUtils.getColorValue(R.color.color_accent)), 0, helpTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Adds the accent-tinted help item with id 14 only outside lite, partner and reseller
        // builds; onOptionsItemSelected matches the same id to open the support video page.
        if (!AppConfig.isLiteBuild() && !AppConfig.isPartnerBuild() && !AppConfig.isResellerBuild()) {
            menu.add(0, 14, 0, itemTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player so it does not outlive the fragment.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private int getRawResId(String name) {
        // getIdentifier returns 0 for an unknown name, which playVoice treats as no such prompt.
        return getResources().getIdentifier(name, "raw", CydedexApp.getInstance().getPackageName());
    }

    private void playVoice(String fileName, MediaPlayer.OnCompletionListener listener) {
        // Prefixes the name with qrcode_v2_, so "scan" looks up raw/qrcode_v2_scan. When that
        // resource is missing, nothing plays, the current prompt keeps going, and the listener is
        // never attached.
        int rawResId = getRawResId("qrcode_v2_" + fileName);
        if (rawResId > 0) {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            player = MediaPlayer.create(context, rawResId);
            player.setVolume(0.8f, 0.8f);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                }
            });
            if (listener != null) {
                player.setOnCompletionListener(listener);
            }
        }
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        super.onEventMessage(msg);
        // 323 plays the timeout prompt and reveals the link to WifiPasswordFragment, while 324
        // only plays the prompt.
        if (msg.what == 323) {
            playVoice("timed_out", null);
            checkPwdView.setVisibility(View.VISIBLE);
        } else if (msg.what == 324) {
            playVoice("timed_out", null);
        } else if (msg.what == 325) {
            // Guards against repeated 325 messages pushing more than one DeviceNameFragment.
            if (navigated) return;
            navigated = true;
            // Device type 36 moves on at once. Other types wait for the scan_ok prompt to finish,
            // and they read the first pending device again only at that point.
            if (((AddDeviceActivity) getActivity()).getFirstPendingDevice().devType == 36) {
                addFragment(DeviceNameFragment.newInstance(statusInfo, ((AddDeviceActivity) getActivity()).getFirstPendingDevice()), true);
            } else {
                playVoice("scan_ok", new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        addFragment(DeviceNameFragment.newInstance(statusInfo, ((AddDeviceActivity) getActivity()).getFirstPendingDevice()), true);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 14) {
            BrowserLauncher.openUrl(context, AppConfig.videoSupportUrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isBackHandled() {
        return true;
    }
}
