/*
 * Collects a name and optional local password for a scanned device, submits it through
 * DeviceManager's batch call, then decides the next screen. onCreate reads the AddDevInfo from the
 * arguments. initViews builds the form, and initData loads the time zone list and calls
 * updateDeviceView, which also asks the cloud whether a free trial applies. Pressing next runs
 * requestAddDevice. On success it may first run waitDeviceOnline, then reaches checkAddResult,
 * either at once or once pollHandler sees the soft keyboard closed. checkAddResult either loads
 * the next pending device into this same form or moves on to a finish, kit-type or subscription
 * page.
 */
package com.cydedex.ui.devadd.qrcode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;
import com.cydedex.ui.devadd.kit.KitTypeFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 输入设备名称界面
 */
@SuppressLint("ValidFragment")
public class DeviceNameFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /**
     * Device being named right now. It is set from the arguments in onCreate and replaced by the
     * next pending device in checkAddResult, so every request and view update uses whichever
     * device is currently shown.
     */
    private AddDevInfo addDevInfo;

    private SimpleDraweeView deviceIcon;
    private TextView deviceIdText;
    private EditText deviceNameEdit;
    private EditText passwordEdit;
    private TextView websiteText;
    private View freeCloudView;
    private ImageView checkBox;
    private View nextButton;

    /**
     * Stays null until the time zone list loads and a match for the phone's default zone is found;
     * until then getTimeZoneId yields an empty string for the request.
     */
    private TimeZoneItem timeZoneItem = null;

    /**
     * Loading dialog opened by requestAddDevice. Whichever callback ends the request dismisses and
     * clears it, and the null checks keep a later branch from dismissing it twice.
     */
    private Dialog progressDialog;

    /**
     * At most one player is held: playSound releases the previous one before creating another, and
     * onDestroy releases the last.
     */
    private MediaPlayer mediaPlayer;

    /**
     * What-code used both to queue the delayed poll and to remove it in onDestroy, so the two must
     * stay the same value.
     */
    private int pollMessage = 2;
    /** 是否保持轮询状态 **/
    private boolean keepPolling = true;
    /**
     * Checks every 100 ms until keepPolling is false, then runs checkAddResult exactly once.
     * keepPolling is held per instance.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == pollMessage) {
                // keepPolling mirrors the soft keyboard, set from the keyboard listener in
                // initData. The add result is therefore handled only after the keyboard has gone
                // away.
                if (keepPolling == false) {
                    checkAddResult();
                } else {
                    pollHandler.sendEmptyMessageDelayed(pollMessage, 100);
                }
            }
        }
    };

    /**
     * Looks up the form views, starts with the free-cloud checkbox ticked, and builds the website
     * line as plain text followed by a clickable word.
     */
    @Override
    protected void initViews() {

        deviceIcon = findView(R.id.iv_device_icon);
        deviceIdText = findView(R.id.tv_device_id);
        deviceNameEdit = findView(R.id.et_device_name);
        passwordEdit = findView(R.id.et_device_password);
        websiteText = findView(R.id.tv_website);
        freeCloudView = findView(R.id.ll_free_cloud_service_view);

        checkBox = findView(R.id.iv_check_box);
        nextButton = findView(R.id.btn_next);

        // Ticked by default. A visible free-cloud view therefore leads into waitDeviceOnline
        // unless the user unticks it.
        checkBox.setSelected(true);

        checkBox.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // we need to add website link dynamically
        websiteText.setText("For more information, visit our ");

        SpannableString ss = new SpannableString("website");
        // The span covers characters 0 to 7, all seven letters of "website". Clicks go to
        // openCloudWebsite, and updateDrawState draws the word underlined in blue_1.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue_1));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openCloudWebsite();
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // A highlight color of 0 is transparent, so pressing the link shows no background.
        // LinkMovementMethod is what lets the ClickableSpan receive the click at all.
        websiteText.setHighlightColor(0);
        websiteText.append(ss);
        websiteText.setMovementMethod(LinkMovementMethod.getInstance());
        websiteText.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 页面标题
        setTitleRes(R.string.txt_home_add_device);
        // 软键盘状态监听
        ImmersionBar immersionBar = this.immersionBar;
        if (immersionBar != null) {
            // Tracks keyboard visibility into keepPolling: true while the keyboard is shown, false
            // once it hides. That value gates checkAddResult in pollHandler, waitDeviceOnline and
            // requestAddDevice.
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new OnKeyboardListener() {
                        @Override
                        public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                            keepPolling = isPopup;
                        }

                    }).init();
        }
        // 加载时区列表
        TimeZoneCache.loadTimeZones(new TimeZoneCache.TimeZoneListCallback() {
            @Override
            public void onResult(int result, List<TimeZoneItem> timeZoneItems) {
                // The callback can arrive after the fragment is detached; nothing is stored then.
                if (!isAttached()) {
                    return;
                }
                // On a failed result or a null list, timeZoneItem stays null and the request later
                // sends an empty time_zone.
                if (!ResponseUtils.isSuccess(result) || timeZoneItems == null) {
                    return;
                }
                TimeZone defaultTimezone = TimeZone.getDefault();
                // Picks the list entry corresponding to the phone's current default zone; this
                // value is only read when the add request JSON is built.
                timeZoneItem = TimeZoneCache.findTimeZoneItem(timeZoneItems, defaultTimezone);
            }
        });
        // Runs without waiting for the time zone callback, so the form and the cloud query start
        // immediately.
        updateDeviceView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which the fragment lifecycle runs before the view exists, so initViews
        // and initData can rely on it. The key matches the one written in newInstance.
        addDevInfo = parcelableFromArguments("extra_add_dev_info");
        // 播放扫码成功提示音
        if (addDevInfo.devType == 36) {
            playSound("scan_ok", new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                }
            });
        }
        // Saves the Wi-Fi name and password from statusInfo, provided the remember preference is
        // on.
        if (AppConfig.isKeystoneBuild()) {
            rememberWifi();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued poll so checkAddResult cannot run after the fragment is destroyed.
        pollHandler.removeMessages(pollMessage);
        // Nulling the player after release lets playSound and this method skip a player that has
        // already been freed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_name, null);
    }

    /** 返回新的设备名称输入界面 **/
    public static DeviceNameFragment newInstance(StatusInfo statusInfo, AddDevInfo addDevInfo) {

        Logger.logInfoWithCaller();

        DeviceNameFragment fragment = new DeviceNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        // onCreate reads this device back under the same key; status_info carries the StatusInfo.
        bundle.putParcelable("extra_add_dev_info", addDevInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 获取下一个添加的设备信息 **/
    private AddDevInfo getActivityDevInfo() {
        // Casts the host to AddDeviceActivity, so this fragment works only inside that activity. A
        // null result means no device is left to name.
        return ((AddDeviceActivity) getActivity()).getFirstPendingDevice();
    }

    /**
     * 密码获取类型,返回本地密码
     *
     * @return
     */
    private String getLocalPassword() {
        // A typed password is sent as its MD5 hash. A blank field sends the account email instead,
        // or the phone number if the email is empty too. Example: "1234" sends md5("1234"), while
        // a blank field sends the email unhashed.
        String pwd = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            pwd = LoginManager.getAccountEmail();
            if (TextUtils.isEmpty(pwd)) {
                pwd = LoginManager.getPhoneNumber();
            }
        } else {
            // encode local password
            pwd = CryptoUtil.md5(pwd);
        }
        return pwd;
    }

    private int getRawResourceId(String url) {
        // Looks up a raw resource by name in the app package. getIdentifier returns 0 for an
        // unknown name, which playSound checks before playing.
        return getResources().getIdentifier(url, "raw", CydedexApp.getInstance().getPackageName());
    }

    /**
     * 得到当前时区id
     *
     * @return
     */
    private String getTimeZoneId() {
        // Empty until the time zone list has loaded and matched the default zone.
        if (timeZoneItem == null)
            return "";
        return timeZoneItem.getTimezone();
    }

    /** 打开云服务网站 **/
    private void openCloudWebsite() {
        // Only three build checks map to a site. For any other build webUrl stays null and a click
        // on the link does nothing.
        String webUrl = null;
        if (AppConfig.isNorthcamBuild()){
            webUrl = "https://www.northcam.example/northcam-cloud/";
        } else if (AppConfig.isHarborBuild()) {
            webUrl = "https://www.harbor.example/cloud";
        } else if (AppConfig.isBrightlaneBuild()) {
            webUrl = "https://www.brightlane.example/cloud/";
        }

        if (!TextUtils.isEmpty(webUrl)) {
            BrowserLauncher.openWebUrl(context, webUrl);
        }
    }

    private void openTrialPage(boolean isKitDev) {
        int statutType = LoginManager.getCloudStatus();
        // A cloud status of 0, -1, -2 or -3 goes to the subscribe page; any other status opens the
        // order list in a WebActivity.
        if (statutType == 0 ||
                statutType == -1 ||
                statutType == -2 ||
                statutType == -3) {
            Intent intent = new Intent(context, SubscribeLeadActivityNew.class);
            if (AppConfig.isKeystoneBuild()) {
                // The first getSubscribeUrl argument is 1 only for status 0; the second is 0 for a
                // kit device and 1 otherwise. Example: status -2 with a kit device gives
                // getSubscribeUrl(0, 0) plus "&add_device=1".
                intent.putExtra("trialurl", ApiUrls.getSubscribeUrl(statutType == 0 ? 1 : 0, isKitDev ? 0 : 1) + "&add_device=1");
            } else {
                intent.putExtra("trialurl", ApiUrls.getSubscribeUrl(statutType == 0 ? 1 : 0, isKitDev ? 0 : 1));
            }
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            if (AppConfig.isKeystoneBuild()) {
                // The current device id is appended as physical_id only when isKeystoneBuild is
                // true.
                intent.putExtra("load_url", ApiUrls.getOrderListUrl() + "&physical_id=" + addDevInfo.device_id);
            } else {
                intent.putExtra("load_url", ApiUrls.getOrderListUrl());
            }
            getContext().startActivity(intent);
        }
    }

    /** 处理添加结果：还有待添加的设备则继续命名，否则进入下一步 **/
    private void checkAddResult() {
        // isKeystoneBuild builds skip the pending-device loop: they fetch this device and choose
        // the trial page from its type.
        if (AppConfig.isKeystoneBuild()) {
            DeviceApi.getDeviceList(addDevInfo.device_id, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int rcode, JSONObject jsonObject) {
                    // Any parse failure, such as a missing data array, an empty array or no
                    // device_type, is swallowed and no page opens, but getLoginInfo still runs
                    // afterwards.
                    try {
                        JSONArray deviceArr = jsonObject.getJSONArray("data");
                        JSONObject jo = deviceArr.getJSONObject(0);
                        int type = jo.getInt("device_type");
                        // A device_type of 36 is passed to openTrialPage as a kit device.
                        openTrialPage(type == 36);
                    } catch (Exception e) {

                    }
                    LoginManager.getLoginInfo();
                }
            });
        } else {
            Logger.logInfoWithCaller();
            // 触发发送添加设备信息
            sendDeviceToActivity();
            // Runs after the current device has been handed to addExcludedDevice. A null result
            // ends the naming loop and the flow leaves this screen.
            AddDevInfo nextDevInfo = getActivityDevInfo();
            if (nextDevInfo == null) {
                int kitTypeBit = statusInfo.kit_type_bit;
                // Bit 0 or bit 1 of kit_type_bit marks a kit. Example: kit_type_bit 2 gives isKit
                // true and goes to KitTypeFragment, while 4 gives false and goes to the finish
                // branch.
                boolean isKit = (kitTypeBit & 0x1) != 0 || (kitTypeBit & 0x02) != 0;
                if (!isKit) {
                    if (AppConfig.isHarborBuild()) {
                        HashMap<String, AddDevInfo> devInfoMap = ((AddDeviceActivity) getActivity()).getExcludedDevices();
                        StringBuffer buffer = new StringBuffer();
                        for (AddDevInfo info : devInfoMap.values()) {
                            // Collects the physicalIds of excluded devices whose trialDuration is
                            // 6, in map iteration order, each followed by "-". Example: ids A and
                            // B give "A-B-", and the trailing dash is cut below to "A-B".
                            if (info.trialDuration == 6) {
                                buffer.append(info.physicalId).append("-");
                            }
                        }
                        String ids = buffer.toString();
                        if (ids.length() > 0) {
                            ids = ids.substring(0, ids.length() - 1);
                            // With at least one such device, the finish screen uses finish type 6
                            // and the cloud service page opens for the joined ids.
                            addFragment(FinishFragment.newInstanceWithFinishType(statusInfo, 6), true);
                            BrowserLauncher.openCloudServiceFormattedWithId(getActivity(), ids);
                        } else {
                            addFragment(FinishFragment.newInstance(statusInfo), true);
                        }
                    } else {
                        addFragment(FinishFragment.newInstance(statusInfo), true);
                    }
                } else {
                    addFragment(KitTypeFragment.newInstance(statusInfo), true);
                }

            } else {
                // More devices remain: show a tip, then reuse this same fragment for the next
                // device instead of pushing a new screen.
                DialogHelper.createResourceDialogDefault(context, R.string.dlg_add_device_tips, R.string.ok);
                // 隐藏软键盘
                hideKeyboard();
                // Replacing addDevInfo before updateDeviceView makes the id text, the icon and the
                // cloud query all refer to the next device.
                addDevInfo = nextDevInfo;
                deviceNameEdit.setText("");
                deviceNameEdit.requestFocus();
                updateDeviceView();
            }
        }
    }

    private void hideKeyboard() {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);
    }

    private void updateDeviceView() {

        if (addDevInfo != null) {
            deviceIdText.setText(getString(R.string.txt_home_device_set_id) + ": " + addDevInfo.device_id);
            // devPicUrl is preferred when present; otherwise iconUrl() is used. Either one goes
            // through buildUrlWithToken before loading.
            if (addDevInfo.devPicUrl != null) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(addDevInfo.devPicUrl), deviceIcon);
            } else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(addDevInfo.iconUrl()), deviceIcon);
            }
        }
        // Hidden on every refresh. While it stays hidden, requestAddDevice skips waitDeviceOnline
        // whatever the checkbox says.
        freeCloudView.setVisibility(View.GONE);
        queryCloudService();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_check_box: {
                checkBox.setSelected(!checkBox.isSelected());
                break;
            }
            case R.id.btn_next: {

                // Only an empty name is rejected. A name of only spaces passes, and the password
                // may stay blank.
                if (TextUtils.isEmpty(deviceNameEdit.getText().toString())) {
                    AppUtils.showShortToastRes(R.string.tip_device_name_empty);
                    return;
                }
                submitDevice();
                break;
            }
        }
    }

    /** 添加设备 **/
    private void submitDevice() {
        requestAddDevice();
    }

    /* 播放声音 */
    private void playSound(String soundName, MediaPlayer.OnCompletionListener onPlayComplete) {
        // Sound names map to raw resources with a qrcode_v2_ prefix, so "scan_ok" looks up
        // qrcode_v2_scan_ok. If there is no such resource, nothing plays.
        int rawId = getRawResourceId("qrcode_v2_" + soundName);
        if (rawId > 0) {
            // Releases any previous player before creating a new one, so only one player exists at
            // a time.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = MediaPlayer.create(context, rawId);
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    DeviceNameFragment.this.mediaPlayer.start();
                }
            });
            if (null != onPlayComplete) {
                mediaPlayer.setOnCompletionListener(onPlayComplete);
            }
            mediaPlayer.start();
        }
    }

    private void waitDeviceOnline() {
        // The cloud operation uses fixed arguments for this device. Its result code is not
        // inspected, so success and failure both continue to the add result.
        CloudApi.operateCloudService(addDevInfo.device_id, 0, 1, 1, 1, new CloudApi.CloudOperationCallback() {
            @Override
            public void onOperationResult(int rcode, JSONObject jsonObject) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Posts the same event 308 that requestAddDevice posts on success.
                PermissionResultPoster.postResult(new EventMessage(308));
                // Same gate as the other paths: handle the result now if the keyboard is already
                // hidden, otherwise hide it and let pollHandler wait.
                if (keepPolling == false) {
                    checkAddResult();
                } else {
                    //先隐藏软键盘再轮询
                    hideKeyboard();
                    pollHandler.sendEmptyMessageDelayed(pollMessage, 100);
                }
            }
        });
    }

    /**
     * 发送添加设备信息
     */
    private void sendDeviceToActivity() {
        Logger.logInfoWithCaller();
        ((AddDeviceActivity) getActivity()).addExcludedDevice(addDevInfo);
    }

    /** 发送设备添加请求 **/
    private void requestAddDevice() {
        hideKeyboard();

        // Stays open until a branch of the callback below, or waitDeviceOnline's callback,
        // dismisses it.
        progressDialog = DialogHelper.createDefaultLoadingDialog(context);
        //批量添加设备信息
        DeviceManager.getInstance().batchQueryDevices(statusInfo.is_new_platform_dev, buildAddDeviceJson(), new DeviceManager.DeviceBatchCallback() {
            @Override
            public void onBatchResult(int rcode, List<DeviceManager.DeviceResult> list, JSONObject jsonObject) {
                Logger.logInfo("json = " + jsonObject.toString());
                if (ResponseUtils.isSuccess(rcode)) {
                    PermissionResultPoster.postResult(new EventMessage(308));
                    // Only a visible free-cloud view with the box still ticked waits on the cloud
                    // call first; the dialog then stays up until that call returns.
                    if (freeCloudView.getVisibility() == View.VISIBLE && checkBox.isSelected()) {
                        waitDeviceOnline();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Above Android 10 the result is handled at once and the keyboard hidden
                        // afterwards. On Android 10 and below, handling waits for keepPolling to
                        // turn false.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            checkAddResult();
                            hideKeyboard();
                        } else {
                            if (keepPolling == false) {
                                checkAddResult();
                            } else {
                                //先隐藏软键盘再轮询
                                hideKeyboard();
                                pollHandler.sendEmptyMessageDelayed(pollMessage, 100);
                            }
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    AppUtils.showShortToastRes(R.string.operate_failed);
                    // Re-enables next so the user can retry after the failure toast.
                    nextButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * 生成设备添加json
     *
     * @return
     */
    private String buildAddDeviceJson() {
        // Builds a one-element array for the batch call. Example:
        // [{"physical_id":"<id>","device_name":"Cam","time_zone":"","local_pwd":"<md5>"}] when the
        // time zones have not loaded yet.
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("physical_id", addDevInfo.device_id);
            jsonObject.put("device_name", deviceNameEdit.getText().toString());
            jsonObject.put("time_zone", getTimeZoneId());
            jsonObject.put("local_pwd", getLocalPassword());
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /** 开启免费试用云服务选项 **/
    private void enableFreeCloud() {
        // Sets the flag on statusInfo, the same object later passed to FinishFragment or
        // KitTypeFragment.
        statusInfo.free_cloud_service = true;
    }

    /** 查询云服务**/
    private void queryCloudService() {

        // Only addType 4 triggers the cloud query; other add types never set the free-cloud flag.
        if (!(statusInfo.addType == 4))
            return;

        CloudApi.queryCloudDeviceList(addDevInfo.device_id,
                new CloudApi.CloudDeviceListCallback() {
                    @Override
                    public void onCloudDevices(int rcode, List<CloudDeviceItem> list, String message) {
                        // Only the first cloud entry is checked. The trial is enabled when
                        // support_cvr is 1, status is 0 and this device's trialDuration is not 6.
                        if (!ResponseUtils.isSuccess(rcode) || SystemUtils.isListEmpty(list))
                            return;
                        CloudDeviceItem item = list.get(0);
                        if (item.support_cvr != 1 || item.status != 0 || addDevInfo.trialDuration == 6)
                            return;

                        enableFreeCloud();
                    }
                });
    }

    public void rememberWifi() {
        // Does nothing unless the key_qrcode_remember preference is true.
        boolean rememberEnabled = UserPrefs.getPrefs().getBoolean("key_qrcode_remember", false);
        if (rememberEnabled) {
            String wifiName = statusInfo.wifi_ssid;
            String wifiPass = statusInfo.wifi_pwd;

            // Stored as one JSON object mapping SSID to password, so an existing SSID gets its
            // password overwritten: {"Home":"a"} plus Home/b becomes {"Home":"b"}. A failure such
            // as a null SSID leaves the stored list unchanged.
            String wifiList = UserPrefs.getPrefs().getString("key_qrcode_wifi_list", "");
            try {
                JSONObject json;
                if (TextUtils.isEmpty(wifiList)) {
                    json = new JSONObject();
                    json.put(wifiName, wifiPass);
                } else {
                    json = new JSONObject(wifiList);
                    json.put(wifiName, wifiPass);
                }
                UserPrefs.getPrefs().putString("key_qrcode_wifi_list", json.toString());
            } catch (Exception e) {
            }
        }
    }
}
