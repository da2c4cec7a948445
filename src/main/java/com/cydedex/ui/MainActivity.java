/*
 * Hosts the logged-in home screen: a bottom bar of tab buttons and a matching array of fragments,
 * both chosen by build type, between which selectTab and its two variants switch by hiding the
 * current fragment and adding or showing the next in one transaction. Launch and new intents
 * carrying a push alarm are routed by alarm type and redirect code to live play, alarm playback,
 * an emergency screen, another tab or a web page. Red spots on the tab buttons are set at start,
 * on resume, from event-bus messages and from a listener on the CommonPrefs and UserPrefs stores.
 * A pending forced app upgrade is shown as a dialog that the static upgradeHandler updates, and
 * every resume checks Play subscription purchases for ones not yet reported. onDestroy unwinds the
 * receivers, multicast lock, server engines and database set up at start.
 */
package com.cydedex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceOrderApi;
import com.cydedex.api.OpReporter;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.library.activity.ActivityStack;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.ContactDao;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.FileDownloader;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.VersionCheckTask;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.discovery.DiscoveryFragment;
import com.cydedex.ui.event.AlarmListFragment;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.homedevice.HomeDeviceFragment;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.media.playback.DeviceActivity;
import com.cydedex.ui.media.playback.CameraPlayLauncher;
import com.cydedex.ui.service.UpgradeService;
import com.cydedex.ui.service.meshareservice.AlarmNotificationReceiver;
import com.cydedex.ui.service.remote.CydedexServiceReceiver;
import com.cydedex.ui.service.remote.OldCydedexReceiver;
import com.cydedex.ui.settings.HomeStoreFragment;
import com.cydedex.ui.settings.MeFragment;
import com.cydedex.browser.BrowserFragment2;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three callbacks: tab-button clicks arrive in onClick, runtime permission results in
 * onRequestPermissionsResult, which forwards them to the home fragment, and preference changes
 * from both stores in onSharedPreferenceChanged.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Position of the Me tab in tabViews and tabFragments, used by onClick and by openRedirect
     * case 4. It starts at 4 for the five-tab store and disk builds, and initTabs sets it to 3
     * when the bar has four tabs. Being static, the value outlives this instance.
     */
    public  static int meTabIndex = 4;

    /**
     * Static so the static upgradeHandler can reach the views of the most recently shown
     * force-upgrade dialog without holding the activity; both stay null until
     * showForceUpgradeDialog runs, and the handler checks for that.
     */
    private static ProgressBar forceUpgradeProgress;

    /**
     * Positive button of that dialog; showForceUpgradeDialog gives it the download listener and
     * upgradeHandler message 3 swaps in the install listener.
     */
    private static Button forceUpgradeButton;

    private RadioItemView homeTab;
    private RadioItemView eventTab;
    private RadioItemView discoveryTab;
    private RadioItemView meTab;
    private RadioItemView storeTab;
    private RadioItemView diskTab;

    private WifiManager.MulticastLock  multicastLock;
    private BroadcastReceiver liveRefreshReceiver;
    /**
     * Tab buttons in bar order. The switching methods use the same index here and in tabFragments,
     * so position i of both arrays must belong to the same tab.
     */
    private View[] tabViews;
    /**
     * One fragment per tab, created by initTabFragments; a fragment is added to the content
     * container the first time its tab is selected and after that is only hidden or shown.
     */
    private Fragment[] tabFragments;
    /**
     * Until the first tab switch the value is -1, which tells the switching methods there is no
     * fragment to hide and no button to deselect.
     */
    private int currentTabIndex = -1; //当前fragment角标

    private ContactDao pushEngine;
    private CydedexServiceReceiver   connectivityReceiver = null; //网络连接改变的广播
    private OldCydedexReceiver   remoteServiceReceiver = null;
    private AlarmNotificationReceiver   alarmNotificationReceiver = null;

    /**
     * Read from the launch intent's "fragment_index" extra in onCreate; any value above 0 opens
     * the events tab shortly after start, while 0 and the default -1 leave the home tab in place.
     */
    private int fragmentIndex = -1;

    private final int oneDayMillis = 24*60*60*1000;

    /**
     * Receives progress from the upgrade download. what 1 sets the progress bar to arg1; what 2
     * re-enables the button with the retry text; what 3 carries the downloaded package as a Uri in
     * obj and turns the button into an install action. Other values are ignored. Built with no
     * Looper argument, it binds to the Looper of the thread that loads this class.
     */
    public static android.os.Handler upgradeHandler = new android.os.Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (forceUpgradeProgress != null) {
                        forceUpgradeProgress.setProgress(msg.arg1);
                    }
                    break;
                case 2:
                    if (forceUpgradeButton != null) {
                        // The button keeps the listener set in showForceUpgradeDialog, so tapping
                        // it after a failure starts the upgrade service again.
                        forceUpgradeButton.setText(R.string.force_upgrade_try_again);
                        forceUpgradeButton.setEnabled(true);
                    }
                    break;
                case 3:
                    final Uri uri = (Uri) msg.obj;
                    if (forceUpgradeButton != null) {
                        forceUpgradeButton.setText(R.string.force_upgrade_start_install);
                        forceUpgradeButton.setEnabled(true);
                        // Replaces the download listener, so from now on a tap launches the
                        // installer instead of downloading again.
                        forceUpgradeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the flag first means showForceUpgradeDialog, which
                                // opens only while this flag is true, does not return on the next
                                // start once the installer has been launched.
                                UserPrefs.putBoolean("key_force_upgrade", false);
                                // 通过Intent安装apk文件
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                // NEW_TASK is needed because the activity is started from the
                                // application context rather than from an activity; the grant flag
                                // lets the installer read the content Uri.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                CydedexApp.getContext().startActivity(intent);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Runs in a fixed order: receivers, the database and the multicast lock first; then the
     * layout, so initTabs can find the tab views; click listeners only once those views exist;
     * then the fragment array that selectTab needs. The red spots are read directly before
     * registerPreferenceListeners, which keeps them current from then on.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initReceiversAndLocks();
        setContentView(R.layout.activity_main);
        initTabs();
        setupTabListeners();
        initTabFragments();
        requestNotificationPermission();
        showServerMaintenanceNotice();
        updateAlarmRedSpot();
        updateActivityRedSpot();
        registerPreferenceListeners();
        // Reports op code 1 with the current time in whole seconds, milliseconds divided by 1000;
        // the result is only logged.
        OpReporter.reportOp("",1,System.currentTimeMillis()/1000, "ok", new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject json) {
                Logger.logInfoWithTag("op_report","CODE_START_APP result:"+resultCode);
            }
        });
    }
    private void initReceiversAndLocks() {
        prepareAppState();

        // The per-user database is opened only when login info exists; releaseResources releases
        // it through DatabaseHelper.releaseDb.
        if (LoginManager.getLoginInfoLazy() != null){
            DatabaseHelper.open(this,LoginManager.getLoginInfoLazy().userId());
        }
        CommonPrefs.putBoolean("run_after_exit", true);

        // Registered for three actions, but LiveRefreshReceiver acts on the forced-offline action
        // alone; releaseResources unregisters it.
        liveRefreshReceiver = new LiveRefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConfig.tokenForceOfflineAction);
        intentFilter.addAction(AppConfig.chatNewMsgAction);
        intentFilter.addAction(AppConfig.friendsListChangedAction); //好友列表发生变化
        registerReceiver(liveRefreshReceiver, intentFilter);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A multicast lock lets the Wi-Fi driver pass multicast packets it would otherwise filter.
        // With reference counting on, every acquire needs its own release; this single acquire is
        // matched by the single release in releaseResources.
        multicastLock = wifiManager.createMulticastLock("udp broadcast");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        // getPushEngine caches the ContactDao singleton on first use; contacts are fetched once
        // per start of this screen.
        if (getPushEngine() != null) {
            getPushEngine().fetchContacts(true, false, null);
        }
        LoginManager.fetchSceneModeList(new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject data) {

            }

        });
    }
    private void initTabs() {
        homeTab = findViewById(R.id.riv_home);
        eventTab = findViewById(R.id.riv_event);
        // Hidden here and then set from the stored alarm info by updateAlarmRedSpot later in
        // initViewsAndEvents.
        eventTab.setRedSpotVisibility(false);
        discoveryTab = findViewById(R.id.riv_discovery);
        storeTab = findViewById(R.id.riv_store);
        diskTab = findViewById(R.id.riv_disk);
        meTab = findViewById(R.id.riv_me);
        //有未读消息或没有填写邮箱时，显示小红点
        meTab.setRedSpotVisibility(UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) > 0 ? true : TextUtils.isEmpty(LoginManager.getContactEmail()));
        // Custom builds hide single tabs by configuration. Hidden tabs still keep their place in
        // tabViews below, so the indexes do not shift.
        if (AppConfig.isCustomBuild()){
            homeTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.home));
            eventTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.event));
            discoveryTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.discovery));
            meTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.me));
        }
        // Example: in a store build the array is home, event, discovery, store, me, so the store
        // tab is index 3 and the Me tab stays at the default 4.
        if (AppConfig.isStoreTabBuild()) {
            storeTab.setVisibility(View.VISIBLE);
            tabViews = new View[]{homeTab, eventTab, discoveryTab, storeTab, meTab};
        } else if(AppConfig.isDiskTabBuild()){
            diskTab.setVisibility(View.VISIBLE);
            tabViews = new View[]{homeTab, eventTab, discoveryTab, diskTab, meTab};
        } else {
            // Four-tab bar: the Me tab moves to index 3, the last slot of every four-fragment
            // array in initTabFragments.
            meTabIndex = 3;
            tabViews = new View[]{homeTab, eventTab, discoveryTab, meTab};
        }
    }
    private void initTabFragments() {
        // Tab fragments restored from saved state are removed, so only the new ones below remain.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction removeTx = fm.beginTransaction();
        for (Fragment old : fm.getFragments()) {
            if (old.getId() == R.id.main_activity_content) {
                removeTx.remove(old);
            }
        }
        // Commit only schedules the removal; the new fragments below enter the container later,
        // when a tab switch first shows each one.
        removeTx.commit();
        // The checks run in this order and the first match wins. In the cloud-browser build index
        // 2 holds a BrowserFragment for the cloud home page instead of a DiscoveryFragment. Every
        // branch puts HomeDeviceFragment at index 0 and MeFragment last.
        if (AppConfig.isCloudBrowserBuild()){
            BrowserFragment fragment = BrowserFragment.newInstance(getString(R.string.title_cloud_service),
                    ApiUrls.getCloudHomeUrl(), 5);
            tabFragments = new Fragment[] {
                    new HomeDeviceFragment(),
                    new AlarmListFragment(),
                    fragment,
                    new MeFragment()
            };
        }else if (AppConfig.isStandardBuild()) {
            tabFragments = new Fragment[]{
                    new HomeDeviceFragment(),
                    new AlarmListFragment(),
                    new DiscoveryFragment(),
                    new MeFragment()
            };
        } else if (AppConfig.isStoreTabBuild()) {
            // Five entries; HomeStoreFragment at index 3 lines up with storeTab at index 3 in
            // tabViews.
            tabFragments = new Fragment[]{
                    new HomeDeviceFragment(),
                    new AlarmListFragment(),
                    new DiscoveryFragment(),
                    new HomeStoreFragment(),
                    new MeFragment()
            };
        } else if(AppConfig.isDiskTabBuild()) {
            // Five entries; BrowserFragment2 at index 3 lines up with diskTab at index 3 in
            // tabViews.
            tabFragments = new Fragment[] {
                    new HomeDeviceFragment(),
                    new AlarmListFragment(),
                    new DiscoveryFragment(),
                    new BrowserFragment2(),
                    new MeFragment()
            };
        } else {
            tabFragments = new Fragment[] {
                    new HomeDeviceFragment(),
                    new AlarmListFragment(),
                    new DiscoveryFragment(),
                    new MeFragment()
            };
        }
    }
    private void showServerMaintenanceNotice() {
        // When a maintenance URL is stored under "key_srv_maint" it is opened at once; with the
        // key absent nothing opens.
        String url = UserPrefs.getString("key_srv_maint", "");
        if (!SystemUtils.isNullOrEmpty(url)) {
            BrowserLauncher.openMaintenanceUrl(mContext, url);
        }
    }
    private void setupTabListeners() {
        // All six buttons route to onClick, which tells them apart by view id.
        discoveryTab.setOnClickListener(this);
        eventTab.setOnClickListener(this);
        homeTab.setOnClickListener(this);
        storeTab.setOnClickListener(this);
        diskTab.setOnClickListener(this);
        meTab.setOnClickListener(this);

        // Calendar.MONTH is zero-based, hence month+1. Since && binds tighter than ||, the test
        // reads (month 12 and day >= 22) or (month 1 and day <= 15). Example: MONTH 0 and day 10
        // gives 1 and 10 <= 15, so the seasonal icons replace the usual ones; MONTH 0 and day 16
        // leaves them unchanged.
        Calendar calendar=Calendar.getInstance();
        int month=calendar.get(Calendar.MONTH);
        int day=calendar.get(Calendar.DAY_OF_MONTH);
        if (month+1==12&&day>=22||month+1==1&&day<=15){
            homeTab.setNewicon(R.drawable.bottom_radio_home_cherismes);
            eventTab.setNewicon(R.drawable.bottom_radio_events_cherismes);
            discoveryTab.setNewicon(R.drawable.bottom_radio_more_cherismes);
            meTab.setNewicon(R.drawable.bottom_radio_me_cherismes);
        }
    }
    /**
     * 跳转至警报信息界面（显示详情界面）
     *
     * @param pushAlarmInfo 详细参数
     */
    final void gotoAlarmDetail(PushAlarmInfo pushAlarmInfo, DeviceItem item) {
        // Builds a minimal AlarmItem from the push data alone, creation time, alarm id and device
        // id, with video_url set to the fixed string "http" rather than left empty.
        // handleAlarmPush falls back to this when the alarm list query fails or returns nothing.
        AlarmItem alarmItem = new AlarmItem();
        alarmItem.create_time = pushAlarmInfo.create_time;
        alarmItem.id = pushAlarmInfo.id;
        alarmItem.from_id = pushAlarmInfo.dev_id;
        alarmItem.video_url = "http";
        Intent intent = new Intent(this, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", alarmItem);
        intent.putExtra("device_item", item);
        startActivity(intent);
    }

    /**
     * 让视图获取焦点
     */
    public void enableView(View view) {
        // Makes the view focusable, including in touch mode, and moves focus to it, so a guide
        // overlay added by showHomeGuide holds focus over the screen below.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }
    /**
     * 注册广播接收
     */
    private void registerConnectivityReceiver() {
        // The null check makes repeat calls do nothing, so the receiver is created and registered
        // once; releaseResources unregisters it. It listens for connectivity changes and the
        // token-invalid action.
        if (connectivityReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000000);
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction(AppConfig.tokenInvalidAction);
            connectivityReceiver = new CydedexServiceReceiver();
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }
    private void registerRemoteReceiver() {
        if (remoteServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000000);
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction(AppConfig.oldTokenInvalidAction);
            remoteServiceReceiver = new OldCydedexReceiver(this);
            // A registration failure is ignored; the field is already set, so later calls do not
            // retry.
            try {
                registerReceiver(remoteServiceReceiver, intentFilter);
            } catch (Exception e) {

            }
        }
    }
    private void registerCydedexServiceReceiver() {
        // Same once-only pattern for the notification live and click actions; a failed
        // registration is ignored and not retried.
        if (alarmNotificationReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000000);

            intentFilter.addAction(AppConfig.notificationLiveAction);
            intentFilter.addAction(AppConfig.notificationClickAction);
            alarmNotificationReceiver = new AlarmNotificationReceiver();
            try {
                registerReceiver(alarmNotificationReceiver, intentFilter);
            } catch (Exception e) {
            }
        }
    }
    private void showForceUpgradeDialog() {
        // 当前强制升级未完成，弹出提示框
        if (UserPrefs.getBoolean("key_force_upgrade", false)) {
            // Built only while "key_force_upgrade" is true; upgradeHandler message 3 clears it
            // when the user taps install.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog dialog;
            builder.setTitle(R.string.force_upgrade);
            builder.setCancelable(true);
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_force_upgrade, null);
            forceUpgradeProgress = dialogView.findViewById(R.id.progress_bar);
            forceUpgradeProgress.setProgress(0);
            // The inflated content, which holds the progress bar, stays hidden until the download
            // starts.
            dialogView.setVisibility(View.GONE);
            builder.setView(dialogView);
            // This later setCancelable(false) overrides the earlier true, so back presses and
            // outside taps cannot close the dialog.
            builder.setCancelable(false);
            // The builder gets a null listener and the real one is attached to the button after
            // show(), because getButton returns null before the dialog is shown; a listener set on
            // the button itself also keeps the dialog from closing on tap.
            builder.setPositiveButton(R.string.force_upgrade_start_download, null);
            dialog = builder.create();
            dialog.show();
            forceUpgradeButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (forceUpgradeButton != null) {
                forceUpgradeButton.setTextColor(getResources().getColor(R.color.text_color_accent));
                forceUpgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击按钮后，按钮不可用，文字变成“加载中”， 进度条显示出来，启动升级服务
                        forceUpgradeButton.setEnabled(false);
                        forceUpgradeButton.setText(R.string.force_upgrade_loading);
                        dialogView.setVisibility(View.VISIBLE);
                        // Starts UpgradeService marked as a forced app upgrade. The button stays
                        // disabled until upgradeHandler handles what 2 or what 3.
                        Intent fotaIntent = new Intent(MainActivity.this, UpgradeService.class);
                        fotaIntent.putExtra("is_force_upgrade_app", true);
                        AppUtils.startServiceCompat(MainActivity.this, fotaIntent);
                    }
                });
            }
        }
    }
    /**
     * 获取推送对象
     *
     * @return 推送对象
     */
    private ContactDao getPushEngine() {
        // Fetches the ContactDao singleton once and keeps it in pushEngine for later calls.
        if (pushEngine == null) {
            pushEngine = ContactDao.getInstance();
        }
        return pushEngine;
    }
    /**
     * 更新事件标签的小红点
     */
    private void updateAlarmRedSpot() {
        // Any non-empty stored alarm info shows the event tab's spot, and null or empty hides it;
        // gotoAlarmInfo stores an empty value, which hides the spot again through the preference
        // listener.
        String alarmInfo = UserPrefs.getString("key_alarm_info_new", null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(alarmInfo));
    }

    /**
     * 跳转至紧急警报界面
     *
     * @param pushAlarmInfo 详细参数
     */
    private void gotoUrgentAlarm(long timestamp, PushAlarmInfo pushAlarmInfo) {
        // Opens StandardActivity hosting EmergencyFragment, passing the timestamp as the urgent
        // time along with the whole alarm info.
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", EmergencyFragment.class);
        intent.putExtra("extra_urgent_time", timestamp);
        intent.putExtra("extra_alarm_info", pushAlarmInfo);
       startActivity(intent);
    }

    private void startBackgroundTask() {
        // One core and one maximum thread with an unbounded queue run tasks one at a time off the
        // main thread; keep-alive 0 has no effect here because core threads do not time out by
        // default.
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // 核心线程1条最大线程1条
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,queue);
        // The version check is the only task handed to this executor.
        new VersionCheckTask().executeOnExecutor(executor);
    }


    /**
     * Uploads Google Play subscription orders that have not been
     * reported to the server yet.
     */
    private void checkSubscriptions() {
        final PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                               List<Purchase> purchases) {
            }
        };
        // A new client is built and connected on every onResume; the builder requires a purchase
        // listener, while the results used here come from the query callback.
        final BillingClient billingClient = BillingClient.newBuilder(MainActivity.this)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
        // The callbacks are asynchronous; the dialogs below are posted through runOnUiThread
        // because server replies may arrive on another thread.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the billing library's OK response code; on any other code no query runs.
                if (billingResult.getResponseCode() == 0) {
                    // "subs" limits the query to subscription purchases that Play reports for the
                    // signed-in account.
                    billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list != null) {
                                try {
                                    JSONArray jsonArray = new JSONArray();
                                    for (int i = 0; i < list.size(); i++) {
                                        // The stored string starts as " " and collects one getOrderId()
                                        // value per reported purchase, each followed by ";". It is
                                        // reread on every pass, so a value repeated within the
                                        // same list is sent only once. The check is a substring
                                        // match.
                                        String orders = CommonPrefs.getString("key_new_iap_order", " ");
                                        Logger.logInfoWithTag("iap jsonArray", "orders: " + orders);
                                        // Example: stored value " X1;" and a purchase with order
                                        // id X2: the check fails, the value becomes " X1;X2;" and
                                        // X2's JSON joins the batch; a later pass seeing X1 again
                                        // adds nothing. Ids are stored before either upload
                                        // answers, so later passes skip them whatever the server
                                        // replies.
                                        if (!orders.contains(list.get(i).getOrderId())) {
                                            CommonPrefs.putString("key_new_iap_order", orders + list.get(i).getOrderId() + ";");
                                            jsonArray.put(new JSONObject(list.get(i).getOriginalJson()));
                                        }
                                    }
                                    Logger.logInfo("iap jsonArray list:" + list.size() + " "
                                            + " jsonArray len:" + jsonArray.length());

                                    // With no new purchases there is nothing to upload, and the
                                    // method returns before calling either endpoint.
                                    if (list.size() == 0 || jsonArray.length() == 0) return;
                                    // Both endpoints receive the same batch and answer
                                    // independently. Each returned entry whose flag is 1 raises
                                    // its own dialog on the UI thread, so two such entries show
                                    // two dialogs; a positive tap opens tab 2.
                                    DeviceOrderApi.queryDevices(jsonArray.toString(), new RequestManager.HttpResultListener() {
                                        @Override
                                        public void onHttpResult(int resultCode, JSONObject data) {
                                            // A failed result code, a missing "data" array or a
                                            // parse error leaves the UI unchanged; the exception
                                            // is swallowed.
                                            if (ResponseUtils.isSuccess(resultCode)) {
                                                try {
                                                    if (data.has("data")) {
                                                        JSONArray array = data.getJSONArray("data");
                                                        for (int i = 0; i < array.length(); i++) {
                                                            JSONObject object = array.getJSONObject(i);

                                                            if (object.has("flag")) {
                                                                int flag = object.getInt("flag");
                                                                Logger.logInfoWithTag("iap jsonArray:", "flag:" + flag);
                                                                if (flag == 1) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DialogHelper.createTitledResourceDialog(MainActivity.this,
                                                                                    R.string.txt_enable_device, R.string.cancel, R.string.ok, false,
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                                                selectTab(2);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    });

                                    // Same handling as queryDevices, differing only in the
                                    // endpoint and the dialog's message text.
                                    DeviceOrderApi.queryVdrDevices(jsonArray.toString(), new RequestManager.HttpResultListener() {
                                        @Override
                                        public void onHttpResult(int resultCode, JSONObject data) {
                                            if (ResponseUtils.isSuccess(resultCode)) {
                                                try {
                                                    if (data.has("data")) {
                                                        JSONArray array = data.getJSONArray("data");
                                                        for (int i = 0; i < array.length(); i++) {
                                                            JSONObject object = array.getJSONObject(i);

                                                            if (object.has("flag")) {
                                                                int flag = object.getInt("flag");
                                                                Logger.logInfoWithTag("iap jsonArray:", "flag:" + flag);
                                                                if (flag == 1) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DialogHelper.createMessageDialog(MainActivity.this,
                                                                                    "Resubscribe successfully and your service has been restored automatically.",
                                                                                    R.string.cancel, R.string.ok, false,
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                                                selectTab(2);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                  }
                            }
                            // Ends the connection once the query has been handled; isReady keeps
                            // endConnection from being called on a client that is no longer
                            // connected.
                            if (billingClient != null && billingClient.isReady()) {
                                billingClient.endConnection();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 切换至底部指定的标签页
     *
     * @param index 标签页角标
     */
    public void selectTab(int index) {
        // Switches tabs in one transaction: hide the current fragment and deselect its button,
        // then add the target fragment to the content container on first use or show it otherwise.
        // Example: going from tab 0 to tab 3 in a store build hides fragment 0 and adds
        // HomeStoreFragment on the first visit, only showing it on later ones. Selecting the
        // current tab hides and shows the same fragment, leaving it visible.
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentTabIndex != -1) {
            transaction.hide(tabFragments[currentTabIndex]);
            tabViews[currentTabIndex].setSelected(false);
        }
        Fragment next = tabFragments[index];
        // isAdded is false for fragments created in initTabFragments until their first visit, so
        // each fragment enters the container once per activity.
        if (!next.isAdded()) {
            transaction.add(R.id.main_activity_content, next).commit();
        } else {
            transaction.show(next).commit();
        }
        tabViews[index].setSelected(true);
        currentTabIndex = index;
        // Rebuilds the options menu so it matches the newly shown fragment.
        supportInvalidateOptionsMenu();
        if (BaseActivity.IS_USE_WHITE_THEME) {
            if (isImmersionBarEnabled()) {
                if (currentTabIndex == 0) {
                    mImmersionBar.statusBarDarkFont(true, (float) 0.2).init();
                } else {
                    mImmersionBar.statusBarDarkFont(true, (float) 0.2).init();
                }
            }
        }

    }

    /**
     * 选中底部指定的标签页及子页面
     */
    public void selectTabWithSub(int index, int sub) {
        // Like selectTab, but when the target is index 2 it passes sub to that fragment's setMode
        // before showing it; at that index the fragment is cast to DiscoveryFragment.
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentTabIndex != -1) {
            transaction.hide(tabFragments[currentTabIndex]);
            tabViews[currentTabIndex].setSelected(false);
        }
        Fragment next = tabFragments[index];
        if (index == 2) {
            ((DiscoveryFragment) tabFragments[index]).setMode(sub);
        }
        if (!next.isAdded()) {
            transaction.add(R.id.main_activity_content, next).commit();
        } else {
            transaction.show(next).commit();
        }
        tabViews[index].setSelected(true);
        currentTabIndex = index;
        supportInvalidateOptionsMenu();
        if (BaseActivity.IS_USE_WHITE_THEME) {
            if (isImmersionBarEnabled()) {
                if (currentTabIndex == 0) {
                    mImmersionBar.statusBarDarkFont(true, (float) 0.2).init();
                } else {
                    mImmersionBar.statusBarDarkFont(true, (float) 0.2).init();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The resource flag chooses between sending the whole task to the background, which keeps
        // this activity alive, and finishing the activity.
        if (AppUtils.getBooleanRes(R.bool.minimize_app_when_press_back_in_main_activity)) {
            // Minimize app
            moveTaskToBack(true);
        } else {
            // Exit app
            finish();
        }
    }

    /**
     * Maps button ids to tab indexes. Disk and store both use index 3, the slot they hold in the
     * five-tab arrays; the Me button uses meTabIndex because its index depends on the tab count.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_home:
                selectTab(0);
                break;
            case R.id.riv_disk:
                selectTab(3);
                break;
            case R.id.riv_store:
                storeTab.setRedSpotVisibility(false);
                selectTab(3);
                break;
            case R.id.riv_event:
                // Reports op code 10 with the time in seconds and ignores the result; event 322 is
                // posted after the tab switch.
                OpReporter.reportOp("",10, System.currentTimeMillis()/1000, "ok", new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject json) {

                    }
                });
                selectTab(1);
                PermissionResultPoster.postResult(new EventMessage(322));
                break;
            case R.id.riv_discovery:
                // With no cloud_tag_batch the plain tab opens. Otherwise the discovery tab opens
                // in sub mode 2 and the batch is saved as "key_new_deal"; updateActivityRedSpot
                // compares that key with the batch, so this cause of the spot stays off until
                // cloud_tag_batch changes.
                if (TextUtils.isEmpty(LoginManager.getLoginInfoLazy().cloud_tag_batch)){
                    selectTab(2);
                } else {
                    selectTabWithSub(2, 2);
                    discoveryTab.setRedSpotVisibility(false);
                    UserPrefs.putString("key_new_deal", LoginManager.getLoginInfoLazy().cloud_tag_batch);
                }
                // Reports op code 5 whichever branch ran; the result is only logged.
                OpReporter.reportOp("",5, System.currentTimeMillis()/1000, "ok", new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject json) {
                        Logger.logInfoWithTag("op_report","HOME_CLICK_CLOUD_TAB result:"+resultCode);
                    }
                });
                break;
            case R.id.riv_me:
                // Hiding the spot here is not stored; initTabs, event messages and later
                // preference changes can show it again.
                meTab.setRedSpotVisibility(false);
                selectTab(meTabIndex);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.finishAll();
        super.onCreate(savedInstanceState);
        // Without a login the activity finishes at once, skipping the receivers, the tab switch
        // and the alarm handling below.
        if (!LoginManager.isLoggedIn()) {
            finish();
            return;
        }
        // These three receivers are registered here, while the live-refresh receiver and the
        // multicast lock come from initReceiversAndLocks.
        registerConnectivityReceiver();
        registerRemoteReceiver();
        registerCydedexServiceReceiver();
        // selectTab(0) reads tabViews and tabFragments, which initViewsAndEvents fills, so that
        // must have run before this line; the home tab is the first one shown.
        selectTab(0);
        showForceUpgradeDialog();
        startBackgroundTask();

        // The launch intent may carry a push alarm; onNewIntent handles alarms that arrive while
        // the activity already exists.
        handleAlarmIntent(getIntent());
        fragmentIndex = getIntent().getIntExtra("fragment_index", -1);

        // Example: fragment_index 1 clicks the event tab after 100 ms, which runs the whole
        // onClick event branch, including the op report and event 322, not just selectTab(1).
        if (fragmentIndex > 0){//enter alarmListfragment
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //performClick()更能模拟点击
                    eventTab.performClick();
                }
            }, 100);
        }

        AppConfig.isDiskTabBuild();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending network requests and file downloads are stopped when this screen is destroyed.
        RequestManager.release();
        FileDownloader.stopAll();
        // 取消偏好设置的注册
        if (UserPrefs.getPrefs() != null) {
            // Removes this listener from the UserPrefs store, with null stores skipped.
            SharedPreferences sharedPreferences = UserPrefs.getPrefs().getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        // Each server engine drops its observers before it disconnects and is then released; the
        // old-platform engine is touched only when getInstanceOrAcquire returns non-null.
        ServerEngine.getInstance().clearObservers();
        ServerEngine.getInstance().disconnect();
        ServerEngine.release();
        if (OldPlatformServerEngine.getInstanceOrAcquire() != null) {
            OldPlatformServerEngine.getInstanceOrAcquire().clearObservers();
            OldPlatformServerEngine.getInstanceOrAcquire().disconnect();
            OldPlatformServerEngine.release();
        }

        // releaseResources runs last, after the engines are closed.
        releaseResources();
    }

    private void prepareAppState() {
    }

    /**
     * 注册偏好设置的监听
     */
    private void registerPreferenceListeners() {
        // The same listener is registered on both stores, so onSharedPreferenceChanged sees keys
        // from either; a null store or SharedPreferences is skipped.
        if (CommonPrefs.getPrefs() != null) {
            SharedPreferences sharedPreferences = CommonPrefs.getPrefs().getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
        if (UserPrefs.getPrefs() != null) {
            SharedPreferences sharedPreferences = UserPrefs.getPrefs().getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }
    /**
     * Undoes the setup from initReceiversAndLocks and onCreate: the multicast lock's single
     * acquire is released, the live-refresh, connectivity and alarm-notification receivers are
     * unregistered, and the database is released.
     */
    private void releaseResources() {
        // 释放UDP组播锁及广播接收
        if (multicastLock != null) {
            // Nulling the field makes a second call skip the release, which would otherwise
            // unbalance the reference count.
            multicastLock.release();
            multicastLock = null;
        }
        if (liveRefreshReceiver != null) {
            unregisterReceiver(liveRefreshReceiver);
            liveRefreshReceiver = null;
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (alarmNotificationReceiver != null) {
            unregisterReceiver(alarmNotificationReceiver);
        }
        DatabaseHelper.releaseDb();
    }

    /**
     * Acts only on the forced-offline action: when the top activity is a DeviceActivity it shows
     * that activity's offline dialog; other top activities, and the other two registered actions,
     * get no response here.
     */
    private class LiveRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AppConfig.tokenForceOfflineAction)) {
                Activity activity = ActivityStack.getTopActivity();
                if (activity instanceof DeviceActivity) {
                    ((DeviceActivity) activity).showForceOfflineDialog();
                }
            }
        }
    }
    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);
        // 214 shows the Me spot; 309 carries a Boolean in obj that turns the spot on or off. Other
        // codes are left to the base class.
        switch (eventMessage.what) {
            case 214:
                meTab.setRedSpotVisibility(true);
                break;

            case 309:
                if((boolean)eventMessage.obj) {
                    meTab.setRedSpotVisibility(true);
                }
                else {
                    meTab.setRedSpotVisibility(false);
                }

                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Routes the alarm before the base class sees the new intent.
        handleAlarmIntent(intent);
        super.onNewIntent(intent);
    }
    public void handleAlarmIntent(Intent intent) {
        // A stored urgent time other than 0, or alarm type 24, sends the alarm to the emergency
        // screen; otherwise the type picks the handler. Example: urgent time 0 and type 11 goes to
        // handleCallAlarm, while urgent time 5 and type 11 goes to gotoUrgentAlarm. An intent
        // without "alarm_info" does nothing.
        long time = UserPrefs.getLong("key_urgent_time", 0);
        PushAlarmInfo pushAlarmInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
        if (pushAlarmInfo != null) {

            if (time == 0 && pushAlarmInfo.alarm_type != 24) {
                // Types 31, 32 and 33 open live play, 11 is handled as a call, 40 opens payment
                // methods, 37 follows its redirect code, and every other type goes through
                // handleAlarmPush.
                if (pushAlarmInfo.alarm_type == 31
                        || pushAlarmInfo.alarm_type == 32
                        || pushAlarmInfo.alarm_type == 33) {
                    gotoLivePlay(pushAlarmInfo);
                } else if (pushAlarmInfo.alarm_type == 11) {
                    handleCallAlarm(pushAlarmInfo);
                } else if (pushAlarmInfo.alarm_type == 40) {
                    BrowserLauncher.openPaymentMethods(this);
                } else if (pushAlarmInfo.alarm_type == 37) {
                    // For type 37, redirect 18 passes the push URL, 19 opens tab 3, 13 opens tab 2
                    // in sub mode 2, and any other code goes to openRedirect with an empty URL.
                    Logger.logInfo("--ALARM_TYPE_APP_NOTIFICATION--redirect:"+pushAlarmInfo.redirect);
                    if (pushAlarmInfo.redirect == 18) {
                        openRedirect(pushAlarmInfo.redirect, pushAlarmInfo.redirect_url,
                                pushAlarmInfo.title, pushAlarmInfo.alarm_type);
                    }else if (pushAlarmInfo.redirect == 19){
                        ((MainActivity) mContext).selectTab(3);
                    }else if (pushAlarmInfo.redirect == 13) {
                        selectTabWithSub(2, 2);
                    } else {
                        openRedirect(pushAlarmInfo.redirect, "", pushAlarmInfo.title, pushAlarmInfo.alarm_type);
                    }


                } else {
                    handleAlarmPush(pushAlarmInfo);
                }
            } else {
                gotoUrgentAlarm(pushAlarmInfo.create_time, pushAlarmInfo);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission requests made through this activity report here, so the results are forwarded
        // to tabFragments[0], which is HomeDeviceFragment in every build.
        tabFragments[0].onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the alarm spot on each resume, in addition to the preference listener.
        String alarmInfo = UserPrefs.getString("key_alarm_info_new", null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(alarmInfo));
        // Runs the subscription check on every resume; each call builds and connects its own
        // billing client.
        checkSubscriptions();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // The listener is registered on both CommonPrefs and UserPrefs, so keys from either store
        // arrive here. On Android 11 and later, clear() delivers a null key; key.equals then
        // throws, and the catch swallows it.
        try {
            if (key.equals("key_alarm_info_new")) {
                updateAlarmRedSpot();
            } else if(key.equals("has_unread_message") ||
                       key.equals("has_new_friend")
                    ){
                // Both flags are read again from UserPrefs whichever one changed, so the spot
                // shows when either is true. Example: has_unread_message false and has_new_friend
                // true shows it.
                boolean has_unread_msm = UserPrefs.getBoolean("has_unread_message", false);
                boolean has_new_friend = UserPrefs.getBoolean("has_new_friend", false);
                if(has_unread_msm || has_new_friend ){
                    meTab.setRedSpotVisibility(true);
                }else {
                    meTab.setRedSpotVisibility(false);
                }
            } else if(key.equals("key_new_activity") || key.equals("key_promotion_page")
                    ){
                updateActivityRedSpot();

            } else if(key.equals("key_unread_msg_number")){
                // Only the count decides here: 0 hides the spot even when the contact email is
                // empty, unlike the start-up rule in initTabs.
                meTab.setRedSpotVisibility(UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) > 0 ? true : false);
            }
        } catch (Exception e) {
            // Ignore
        }

    }

    /**
     * 展示活动小红点
     */
    private void updateActivityRedSpot() {
         // Example: stored key_new_deal "b6" and batch "b7" differ, so the spot shows; after a
         // discovery click stores "b7" it hides unless key_new_activity or key_promotion_page is
         // true. A null batch never equals the stored string, so the spot shows.
         discoveryTab.setRedSpotVisibility(UserPrefs.getBoolean("key_new_activity", false) || UserPrefs.getBoolean("key_promotion_page", false)
        ||!UserPrefs.getString("key_new_deal", "").equals(LoginManager.getLoginInfo().cloud_tag_batch));
    }
    /**
     * On API 33 (TIRAMISU) and later the request runs once per user store, because
     * "hasrequestpermission" is set after the first pass whatever the user answers. On older
     * versions the request runs at every start while getPermissionMask returns non-zero.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (UserPrefs.getPrefs().getBoolean("hasrequestpermission", false)){
                return;
            }
            int permissionMask = PermissionUtils.getPermissionMaskWithNotification(this);
            if (permissionMask != 0) {
                PermissionUtils.requestAllPermissionsWithNotification(this, permissionMask);
            }
            UserPrefs.getPrefs().putBoolean("hasrequestpermission",true);
        }else {
            int permissionMask = PermissionUtils.getPermissionMask(this);
            if (permissionMask != 0) {
                PermissionUtils.requestAllPermissions(this, permissionMask);
            }
        }
    }
    /**
     * 处理来电报警信息
     *
     * @param pushAlarmInfo 详细信息
     */
    private void handleCallAlarm(final PushAlarmInfo pushAlarmInfo) {
        // Devices come from an asynchronous query, and the first device whose physical_id equals
        // the push's dev_id is used; a null list or no match opens nothing.
        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> list) {
                if (list == null){
                    return;
                }
                DeviceItem item = null;
                for (DeviceItem deviceItem : list) {
                    if (pushAlarmInfo.dev_id.equals(deviceItem.physical_id)) {
                        item = deviceItem;
                        break;
                    }
                }
                if (item != null) {
                    // Marks the matched item online before it is passed on; this edits the object
                    // taken from the query's list.
                    item.device_online = 1;
                }
                // A calling push with a match opens the doorbell screen in call state 1; a match
                // without a call opens the alarm list instead.
                if (item != null && pushAlarmInfo.isCalling()) {
                    Logger.logInfoWithCaller();
                    Intent intent = new Intent(MainActivity.this, DoorbellCameraPlayActivity.class);
                    intent.putExtra("device_item", item);
                    intent.putExtra("call_state", 1);
                    startActivity(intent);
                } else if (item != null) {
                    gotoAlarmInfo();
                }
            }
        });

    }

    /**
     * 跳转至警报信息界面（显示文字）
     */
    public void gotoAlarmInfo() {
        // Clearing the stored alarm info fires onSharedPreferenceChanged, which hides the event
        // tab's spot through updateAlarmRedSpot.
        UserPrefs.putString("key_alarm_info_new", "");
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", AlarmListFragment.class);
        startActivity(intent);
    }
    /**
     * 跳转至实时播放界面
     *
     * @param pushAlarmInfo 详细参数
     */
    final void gotoLivePlay(final PushAlarmInfo pushAlarmInfo) {
        Logger.logInfoWithTag("MainActivity","-----gotoLivePlayActivity-----");
        // Looks up the device by physical_id as the other handlers do and, on a match, starts live
        // play on the push's channel; with no match nothing opens.
        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> list) {
                Logger.logInfo("-----gotoLivePlayActivity---list--"+list.size());
                DeviceItem  deviceItem = null;
                Logger.logInfo("-----gotoLivePlayActivity---dev_id:"+pushAlarmInfo.dev_id);
                for (DeviceItem item : list) {
                    Logger.logInfo("-----gotoLivePlayActivity---physical_id:"+item.physical_id);
                    if (pushAlarmInfo.dev_id.equals(item.physical_id)) {
                        deviceItem = item;
                        break;
                    }
                }
                if (deviceItem != null){
                    Logger.logInfo("-----startPlayLiveActivity-----pid:"+deviceItem.physical_id);
                    CameraPlayLauncher.playLive(MainActivity.this, deviceItem, pushAlarmInfo.channel);
                }
            }
        });
    }
    private void handleAlarmPush(final PushAlarmInfo pushAlarmInfo) {
        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> list) {
                if(list == null){
                    return;
                }
                DeviceItem deviceItem = null;
                for (DeviceItem item : list) {
                    if (pushAlarmInfo.dev_id.equals(item.physical_id)) {
                        deviceItem = item;
                        break;
                    }
                }
                if (deviceItem != null) {
                    final DeviceItem finalDeviceItem = deviceItem;
                    // View types 1, 2 and 3 open camera playback at the alarm time, converted from
                    // seconds to milliseconds: create_time 1000 becomes 1000000. Other view types
                    // look the alarm up by device and alarm id.
                    if (pushAlarmInfo.view_type == 1
                            || pushAlarmInfo.view_type == 2
                            || pushAlarmInfo.view_type == 3
                    ) {
                        Logger.logInfoWithTag("aaa","##云告警   ");
                        CameraPlayLauncher.launchCameraPlay(MainActivity.this, deviceItem, 0, 2, pushAlarmInfo.create_time * 1000L, false);
                    } else {
                        Logger.logInfoWithTag("aaa","##普通告警   ");
                        AlarmManager.getInstance().queryAllAlarms(finalDeviceItem.physical_id,
                                pushAlarmInfo.id,
                                new AlarmManager.OnAlarmListResultListener() {
                                    @Override
                                    public void onAlarmListResult(int resultCode, List<AlarmItem> list, int total) {
                                        // With a successful non-empty result the first alarm
                                        // decides: no video_url and no video_file_url means live
                                        // play, otherwise the detail player gets that alarm. An
                                        // empty result or a failed query falls back to
                                        // gotoAlarmDetail built from the push data.
                                        if (ResponseUtils.isSuccess(resultCode)) {
                                            if (list.size() > 0) {
                                                if (TextUtils.isEmpty(list.get(0).video_url) && TextUtils.isEmpty(list.get(0).video_file_url)) {
                                                    Logger.logInfoWithTag("aaa","=============================  faaa");
                                                    gotoLivePlay(pushAlarmInfo);
                                                } else {
                                                    Logger.logInfoWithTag("aaa","------------------ a");
                                                    Intent intent = new Intent(MainActivity.this, AlarmDetailPlayActivity.class);
                                                    intent.putExtra("extra_alarm_item", list.get(0));
                                                    intent.putExtra("device_item", finalDeviceItem);
                                                    startActivity(intent);
                                                }
                                            } else {
                                                Logger.logInfoWithTag("aaa","------------------ b");
                                                gotoAlarmDetail(pushAlarmInfo, finalDeviceItem);
                                            }
                                        } else {
                                            Logger.logInfoWithTag("aaa","------------------ c");
                                            gotoAlarmDetail(pushAlarmInfo, finalDeviceItem);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Overlays guide views on the frame holding the activity's root layout. With isNeedTip1 the
     * chain tip1, tip2, tip3 runs, each tap removing one overlay and adding the next; otherwise
     * tip4 shows alone. Tapping tip3 or tip4 ends the guide, stores both flags and refreshes the
     * home fragment. Returns at once if the root layout is not found.
     */
    public void showHomeGuide(boolean isNeedTip1) {
        View content = getWindow().getDecorView().findViewById(R.id.activity_main);
        if (content == null) {
            return;
        }
        // The root layout's parent is cast to FrameLayout so the tips can be stacked above the
        // screen.
        final FrameLayout frameLayout = (FrameLayout) content.getParent();
        final View tip1 = getLayoutInflater().inflate(R.layout.view_guide_tip1, null);
        final View tip2 = getLayoutInflater().inflate(R.layout.view_guide_tip2, null);
        final View tip3 = getLayoutInflater().inflate(R.layout.view_guide_tip3, null);
        final View tip4 = getLayoutInflater().inflate(R.layout.view_guide_tip4, null);

        tip1.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
        tip2.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
        tip3.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
        tip4.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));

        if (isNeedTip1) {
            enableView(tip1);
            frameLayout.addView(tip1);
            tip1.findViewById(R.id.mIv).startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_finger_tap));
        } else {
            enableView(tip4);
            frameLayout.addView(tip4);
            tip4.findViewById(R.id.mIv).startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_finger_tap));
        }

        tip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tip1.clearAnimation();
                frameLayout.removeView(tip1);
                // postInvalidate requests a redraw of the frame after the removal.
                frameLayout.postInvalidate();
                tip2.findViewById(R.id.mIv).startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_finger_tap));
                enableView(tip2);
                frameLayout.addView(tip2);
            }
        });

        tip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tip2.clearAnimation();
                frameLayout.removeView(tip2);
                frameLayout.postInvalidate();
                tip3.findViewById(R.id.mIv).startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_finger_tap));
                enableView(tip3);
                frameLayout.addView(tip3);
            }
        });

        tip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tip3.clearAnimation();
                frameLayout.removeView(tip3);
                frameLayout.postInvalidate();
                // Both flags are written, so onStart shows neither guide again.
                CommonPrefs.putBoolean("key_show_home_guide", true);
                CommonPrefs.putBoolean("key_show_home_group_guide", true);
                refreshHomeFragment();
            }
        });

        tip4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tip4.clearAnimation();
                frameLayout.removeView(tip4);
                frameLayout.postInvalidate();
                CommonPrefs.putBoolean("key_show_home_guide", true);
                CommonPrefs.putBoolean("key_show_home_group_guide", true);
                refreshHomeFragment();
            }
        });
    }
    /**
     * 刷新首页
     */
    void refreshHomeFragment() {
        ((HomeDeviceFragment) tabFragments[0]).checkUpgradeDevices();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every onStart, so an unfinished guide is offered again each time the activity
        // becomes visible. Example: home guide done but group guide not yields the single tip4
        // overlay.
        boolean showGuide = CommonPrefs.getBoolean("key_show_home_guide", false);
        if (!showGuide) {
            showHomeGuide(true);
        } else {
            boolean showGroupGuide = CommonPrefs.getBoolean("key_show_home_group_guide", false);
            if (!showGroupGuide) {
                showHomeGuide(false);
            }
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }


    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    /**
     * 选中底部参数指定的Tab
     */
    public void selectDiscoveryTab(int index, int sub, String campaign) {
        // Like selectTabWithSub, but also sets campaign mode with the given tracking string on the
        // index-2 fragment; openRedirect case 3 calls it with sub 0.
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentTabIndex != -1) {
            transaction.hide(tabFragments[currentTabIndex]);
            tabViews[currentTabIndex].setSelected(false);
        }
        Fragment next = tabFragments[index];
        if (index == 2) {
            ((DiscoveryFragment) tabFragments[index]).setCampaign(true, campaign);
            ((DiscoveryFragment) tabFragments[index]).setMode(sub);
        }
        if (!next.isAdded()) {
            transaction.add(R.id.main_activity_content, next).commit();
        } else {
            transaction.show(next).commit();
        }
        tabViews[index].setSelected(true);
        currentTabIndex = index;
        supportInvalidateOptionsMenu();
        if (BaseActivity.IS_USE_WHITE_THEME) {
            if (isImmersionBarEnabled()) {
                if (currentTabIndex == 0) {
                    mImmersionBar.statusBarDarkFont(true, (float) 0.2).init();
                } else {
                    mImmersionBar.statusBarDarkFont(true, (float) 0.2).init();
                }
            }
        }
    }

    /**
     * 打开公共消息页面
     *
     * @param extra 追加到地址后的参数
     */
    private void openPublicMessage(String extra) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", getString(R.string.txt_public_msg));
        // extra is appended as given, so callers supply the separator, as openRedirect case 12
        // does with "&".
        String url = ApiUrls.getNotificationUrl() + extra;
        intent.putExtra("load_url", url);
        startActivity(intent);
    }
    /**
     * Returns true only when url has a host equal, ignoring case, to the host of the cloud home,
     * notification or payment URL. Example: a URL whose host is a.b matches when the payment URL's
     * host is also a.b; an empty url, a URL without a host, or an empty server URL never matches.
     */
    private static boolean isServerHost(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String[] serverUrls = {ApiUrls.getCloudHomeUrl(), ApiUrls.getNotificationUrl(), ApiUrls.getPaymentUrl()};
        for (String serverUrl : serverUrls) {
            if (!TextUtils.isEmpty(serverUrl) && host.equalsIgnoreCase(Uri.parse(serverUrl).getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param redirect 动作
     */
    public void openRedirect(int redirect, String redirectUrl, String title, int pushType) {

        // Builds the tracking query appended to most targets; the source label is URL-encoded and
        // names the lock-screen notification for push type 37 and the rich notification otherwise.
        // Example: title Sale with type 37 gives utm_campaign=Sale&utm_source=<encoded app prefix
        // plus the lock-screen label>&utm_medium=Referral, with spaces in the label encoded as
        // '+'.
        String mKpi;
        if (pushType == 37) {
            mKpi = "utm_campaign="+title+"&utm_source=" + URLEncoder.encode(AppConfig.getAppNamePrefix() + "Lock screen notification") + "&utm_medium=Referral";
        } else {
            mKpi = "utm_campaign="+title+"&utm_source=" + URLEncoder.encode(AppConfig.getAppNamePrefix() + "Rich notification") + "&utm_medium=Referral";
        }

        String link = "";

        // Codes 2, 3 and 4 switch tabs; 5 to 9, 12 and 13 open pages with "&" plus the tracking
        // query; 10 opens the store listing; 14, 15, 16 and 18 open URLs. Any other code does
        // nothing.
        switch (redirect) {
            case 2:
                ((MainActivity) mContext).selectTab(1);
                break;
            case 3:
                ((MainActivity) mContext).selectDiscoveryTab(2, 0, mKpi);
                break;
            case 4:
                ((MainActivity) mContext).selectTab(meTabIndex);
                break;
            case 5:
                link = "&" + mKpi;
                BrowserLauncher.openCloudServiceWithPath(mContext, link);
                break;
            case 6:
                link = "&" + mKpi;
                BrowserLauncher.openShopWithPath(mContext, link);

                break;
            case 7:
                link = "&" + mKpi;
                // Clearing key_new_activity fires the preference listener, which recomputes the
                // discovery tab's spot.
                UserPrefs.putBoolean("key_new_activity",false);
                BrowserLauncher.openActivityPageWithPath(mContext, link);
                break;
            case 8:
                link = "&" + mKpi;
                BrowserLauncher.openVouchersWithId(mContext, link);
                break;
            case 9:
                link = "&" + mKpi;
                BrowserLauncher.openHelpWithPath(mContext, link);
                break;

            case 10:
                // A market-scheme URI for this app's own package; NEW_TASK lets the activity start
                // from mContext.
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;

            case 12:
                openPublicMessage("&" + mKpi);
                break;

            case 13:
                link = "&" + mKpi;
                BrowserLauncher.openActivityPageWithPath(mContext, link);
                break;
            case 14:
                BrowserLauncher.openUrl(mContext, ApiUrls.getPaymentUrl() + mKpi);
                break;
            case 15:
                // Example: a URL "h/p" becomes "h/p?utm_campaign=..." and "h/p?x=1" becomes
                // "h/p?x=1&utm_campaign=...".
                link = redirectUrl.contains("?") ? "&" + mKpi : "?" + mKpi;
                BrowserLauncher.openUrl(mContext, redirectUrl + link);
                break;

            case 16:
                Intent mIntent = new Intent();
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(redirectUrl));
                // The view intent starts only if some activity can handle the URI; otherwise
                // nothing happens.
                if (mIntent.resolveActivity(mContext.getPackageManager()) != null) {

                    startActivity(mIntent);
                }
                break;
            case 18:
                String token= LoginManager.getToken();
                // The login token is appended only to redirect URLs on one of the server hosts,
                // with "?" or "&" chosen by whether the URL already has a query; other URLs, or a
                // missing token, open unchanged.
                if (!TextUtils.isEmpty(token) && isServerHost(redirectUrl)){
                    if (redirectUrl.contains("?")) {
                        BrowserLauncher.openUrl(mContext, redirectUrl + "&token="+ token);
                    }else {
                        BrowserLauncher.openUrl(mContext, redirectUrl + "?token="+ token);
                    }

                } else {
                    BrowserLauncher.openUrl(mContext, redirectUrl);
                }
                break;
            default:

        }
    }
}
