/*
 * Runs the home screen: a pull-to-refresh device list whose header holds a scene-mode strip, a
 * banner carousel and a no-devices prompt, with an overlay ad, update and billing notice strips
 * and several popups on top. Device data arrives through HomeDeviceLoader callbacks, local first
 * and then from the network. Each callback refills the shared deviceItems list in place and posts
 * message 1001 to the handler, which updates the adapter, opens device invite dialogs and may
 * start a forced-upgrade check. Mode data goes from LoginManager.fetchModeList into modeInfos and
 * then updateModeView. Banner, ad and subscribe data come from PopInfo once requestPopInfo
 * succeeds. Bus events, preference changes, activity results and clicks feed back into these same
 * load paths.
 */
package com.cydedex.ui.homedevice;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PopInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.immersionbar.StatusBarHelper;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.CloudDeviceCache;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.refresh.PullToRefreshLayout;
import com.cydedex.support.refresh.RefreshListener;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.LocationUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.HomeWebCustomDlg;
import com.cydedex.support.widget.ModePopupWnd;
import com.cydedex.support.widget.banner.MatchImageView;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.support.widget.recycle.TouchableRecyclerView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.preset.PivotPresetFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.scene.ModeSortCache;
import com.cydedex.ui.scene.SceneModeActivity;
import com.cydedex.ui.settings.HomeSettingActivity;
import com.cydedex.ui.smartz.HomeTabActivity;
import com.stx.xhb.xbanner.XBanner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HomeDeviceFragment extends BaseFragment2 implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    private RelativeLayout msgLayout;
    private TextView titleText;
    private TextView msgText;
    private TextView locationText;
    private DeviceListView deviceList;
    private LinearLayout noDevicesLayout;

    private ImageView addButton;
    private ImageView msgButton;
    /**
     * Static, so downloaded banner bitmaps keyed by image URL are shared by every instance of this
     * fragment; onDestroy empties it.
     */
    static HashMap<String, Bitmap> adBitmapCache = new HashMap<>();
    private ImageView adCloseImage;
    private TextView modeText;
    private ImageView modeIcon;

    private LinearLayout noticeLayout;
    private ImageView closeNoticeButton;
    private LinearLayout noticeBillLayout;
    private ImageView closeNoticeBillButton;
    private View sceneModeContainer;
    private TouchableRecyclerView sceneModeList;
    private SceneModeAdapter sceneAdapter;
    private View devMgrContainer;
    private FrameLayout bannerLayout;

    private View weatherLayout;

    private Animation loadingAnim;
    private LinearInterpolator interpolator;
    /**
     * Created once and handed to the HomeDeviceAdapter in initData. The load callbacks clear and
     * refill this same list instead of replacing it, so the adapter and this field keep pointing
     * at one instance.
     */
    private List<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
    /**
     * Stays null until loadModeInfo gets a result or the mode button is clicked. The scene adapter
     * receives this list, and the mode popup may append a settings entry of type 1001 to it.
     */
    private List<ModeInfo> modeInfos;
    /**
     * Lazily built animator that slides the ad layout down by 300 px; it is reused on later
     * scrolls.
     */
    private ObjectAnimator upgradeChecked;
    /**
     * Lazily built animator that slides the ad layout back from 300 px to its resting place; it is
     * reused on later scrolls.
     */
    private ObjectAnimator firstPlay;
    private SimpleDraweeView adImage;
    /**
     * Timer and task that hide the loading spinner after 10 s. startLoadingAnim cancels the
     * previous pair so only the newest fallback stays pending.
     */
    private Timer timer;
    private TimerTask timerTask;
    private RelativeLayout adLayout;
    private XBanner banner;
    private PullToRefreshLayout refreshLayout;
    private com.cydedex.ui.homedevice.HomeDeviceAdapter deviceAdapter;
    private ImageView closeBannerButton;
    private ImageView loadingImage;

    /**
     * Holds the forced-upgrade dialog so showUpgradeDialog can refuse to open a second one while
     * this one is showing.
     */
    private Dialog updateDialog;
    /**
     * Set by deviceAction and dismissed in handler case 1001 once the device list reload after the
     * share command has arrived.
     */
    private Dialog loadingDialog;

    /**
     * Maps a device physical_id to its open invite dialog, so that a new invite for the same
     * device replaces the old dialog. It is created on first use.
     */
    private HashMap<String, Dialog> dialogMap;
    /**
     * Starts at 0, so the first 1001 message always passes the time test: any current epoch time
     * in milliseconds minus 0 is far above 600000 and triggers checkUpgradeDevices.
     */
    private long lastCheckTime = 0;
    /**
     * Filled by initBanner from PopInfo banners, or with built-in placeholders when the server
     * sends none.
     */
    private List<BannerItem> bannerItems = new ArrayList<>();
    /**
     * Holds the string delivered with event 420. It is compared as a version in handleEvent and
     * passed to checkGooglePlayVersion when the notice strip is tapped.
     */
    private String noticeUrl;

    /**
     * Set only when showAd loads a gif through Fresco, so that hideAd can stop its animation.
     */
    DraweeController adController;

    /**
     * A pull gesture reloads devices from the network and hides both the update notice and the
     * billing notice strips.
     */
    private RefreshListener refreshListener = new RefreshListener() {

        @Override
        public void onRefresh() {
            refreshDeviceList();
            noticeBillLayout.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }
    };

    private HomeDeviceLoader.LoadCallback deviceCallback = new HomeDeviceLoader.LoadCallback() {

        @Override
        public void onDevicesLoaded(int retCode, List<DeviceItem> items, String notificationIds) {
            hideLoadingAnim();
            if (null == deviceItems) {
                deviceItems = new ArrayList<DeviceItem>();
            } else {
                deviceItems.clear();
            }
            if (null != items) {
                deviceItems.addAll(items);
            }
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.obj = notificationIds;
            handler.sendMessage(msg);
        }
    };

    /**
     * Opens the store page only when compareVersion returns a positive result for the given
     * version against the fixed version string. The second setData call replaces the market URI,
     * so the intent carries the web store URI.
     */
    private void checkGooglePlayVersion(String version) {
        Logger.logInfo("---checkGoogleplayNewVersion----");
        if (SystemUtils.compareVersion(version, "6.0.3.47023") > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
            intent.setData(uri);
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Static so it can run without an instance. Once the server call returns, whatever retCode it
     * has, the ids are appended to the local closed list with a "_" separator. Example: stored
     * "0000" and ids "12,15" give "0000_12,15", which isBannerClosed later splits into 0000, 12
     * and 15.
     */
    public static void closeBanner(String ids) {
        LoginManager.removeById(ids, new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int retCode, JSONObject response) {
                Logger.logInfoWithTag("homedev", "-----jsonObj-----" + response.toString());
                String setLocal = CommonPrefs.getString("key_banner_close", "0000");
                CommonPrefs.putString("key_banner_close", setLocal + "_" + ids);
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Code 1001 applies loaded
     * devices, 1002 loads modes, 1003 and 1004 start and stop the spinner, and 1005 shows an
     * address. An exception in any case is caught and dropped.
     */
    Handler handler = new Handler() {

        public void handleMessage(final android.os.Message msg) {
            try {
                switch (msg.what) {
                    case 1001:
                        // Ends the pull gesture with the success code 0 and turns pulling back on,
                        // which the scene strip may have switched off while it was swiped.
                        refreshLayout.finishRefresh(0);
                        refreshLayout.canPullDown = true;
                        refreshLayout.pulling = true;
                        if (deviceItems.size() > 0) {
                            noDevicesLayout.setVisibility(View.GONE);
                        } else {
                            noDevicesLayout.setVisibility(View.VISIBLE);
                        }
                        // deviceItems is the list the adapter was built with, so setDevices
                        // followed by notifyDataSetChanged redraws the rows from the refilled
                        // contents.
                        deviceAdapter.setDevices(deviceItems);
                        deviceAdapter.notifyDataSetChanged();
                        dismissLoading();

                        // An empty id string skips the dialog path entirely; otherwise
                        // showDeviceDialogs waits two seconds before it looks the device up.
                        String notificationIds = (String)msg.obj;
                        if (!TextUtils.isEmpty(notificationIds)) {
                            showDeviceDialogs(notificationIds);
                        }

                        long curTime = System.currentTimeMillis();
                        // check for forced upgrades at most every 10 minutes
                        if (curTime - lastCheckTime > 600000L) {
                            lastCheckTime = curTime;
                            checkUpgradeDevices();
                        }
                        break;
                    // Posted 5 s after initData so the mode list loads after the first device
                    // loads have started.
                    case 1002:
                        loadModeInfo();
                        break;
                    case 1005:
                        String address = (String)msg.obj;
                        locationText.setText(address);
                        break;
                    case 1003:
                        // A fresh rotation animation is built on every start, and clearAnimation
                        // in case 1004 stops it.
                        loadingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_devlist_loading);
                        interpolator = new LinearInterpolator();
                        loadingAnim.setInterpolator(interpolator);
                        loadingImage.setAnimation(loadingAnim);
                        loadingImage.setVisibility(View.VISIBLE);
                        break;
                    case 1004:
                        loadingImage.clearAnimation();
                        loadingImage.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }

        };
    };

    /**
     * Safe to call when no share command has run, because loadingDialog is then still null.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void showPresetDialog(List<DeviceItem> items) {
        final DeviceItem item = items.get(0);
        if (!item.isExtendValid(25, false)) {
            return;
        }
        String msg = activity.getString(R.string.dlg_title_preset_pivot_new_access);

        // For languages other than "zh" the device name is formatted into the message. If
        // formatting throws, the message stays the plain resource string.
        if (!CydedexApp.getLanguageCode().equals("zh")) {
            try {
                msg = String.format(activity.getString(R.string.dlg_title_preset_pivot_new_access), item.getDeviceName());
            } catch (Exception e) {

            }
        }
        DialogHelper.createMessageDialogWithButtons(activity, msg, R.string.later, R.string.txt_set_now,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(activity, StandardActivity.class);
                            intent.putExtra("extra_fragment", PivotPresetFragment.class);
                            intent.putExtra("device_item", item);
                            startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Always reloads from the network. The preset prompt follows only when the add flow returned a
     * "devices" extra and add_dev_type equals 2.
     */
    private void handleAddDeviceResult(Intent data) {
        refreshDeviceList();
        if (null != data && data.hasExtra("devices")) {
            List<DeviceItem> items = (List<DeviceItem>)data.getSerializableExtra("devices");
            if (data.hasExtra("add_dev_type") && data.getIntExtra("add_dev_type", -1) == 2) {
                showPresetDialog(items);
            }
        }
    }

    /**
     * The redirect code picks the target: codes 2 to 5 and 13 switch tabs in MainActivity, codes 6
     * to 9, 12, 14 and 15 open web pages, 10 opens the store, and 16 opens a deep link. Unknown
     * codes do nothing.
     */
    private void handleBannerClick(int redirect, String link, String title) {

        // The campaign tags are built without a leading separator. Each web case adds "&" or "?"
        // itself, because it appends them to a URL that may or may not already carry a query
        // string.
        String paramUrl = "utm_campaign=" + title + "&utm_source=" + URLEncoder.encode(AppConfig.getAppNamePrefix() + "Homepage banner") + "&utm_medium=Referral";
        switch (redirect) {
            // Needs the host activity to be MainActivity; any other host makes this cast throw.
            case 2:
                ((MainActivity)activity).selectTab(1);
                break;
            case 3:
                ((MainActivity)activity).selectTab(2);
                break;
            case 4:
                ((MainActivity)activity).selectTab(MainActivity.meTabIndex);
                break;
            case 5:
                ((MainActivity)activity).selectDiscoveryTab(2, 0, title);
                break;
            case 6:
                // The shop path is expected to already have a query string, so the tags are joined
                // with "&".
                paramUrl = "&" + paramUrl;
                BrowserLauncher.openShopWithPath(activity, paramUrl);
                break;
            case 7:
                paramUrl = "&" + paramUrl;
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPageWithPath(activity, paramUrl);
                break;
            case 8:
                paramUrl = "&" + paramUrl;
                BrowserLauncher.openVouchersWithId(activity, paramUrl);
                break;
            case 9:
                paramUrl = "&" + paramUrl;
                BrowserLauncher.openHelpWithPath(activity, paramUrl);
                break;
            case 10:
                // Opens the store listing of this app's own package; FLAG_ACTIVITY_NEW_TASK lets
                // the intent start from the activity context outside its task.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            case 12:
                paramUrl = "&" + paramUrl;
                gotoWebMsgWithParam(activity, paramUrl);
                break;
            case 13:
                ((MainActivity)activity).selectDiscoveryTab(2, 2, title);
                break;
            case 14:
                paramUrl = "&" + paramUrl;
                BrowserLauncher.openUrl(activity, ApiUrls.getPaymentUrl() + paramUrl);
                break;
            case 15:
                // Example: a link with no "?" gets "?utm_campaign=..." added, while a link that
                // already has a query gets "&utm_campaign=..." added.
                if (link.contains("?")) {
                    paramUrl = "&" + paramUrl;
                } else {
                    paramUrl = "?" + paramUrl;
                }
                BrowserLauncher.openUrl(activity, link + paramUrl);
                break;
            case 16:
                // link holds the deep link of the third-party app to open
                Intent bannerIntent = new Intent();
                bannerIntent.setAction("android.intent.action.VIEW");
                Uri deeplingUri = Uri.parse(link);
                bannerIntent.setData(deeplingUri);
                // resolveActivity returns null when no installed app handles the deep link, and
                // then nothing is started instead of startActivity failing.
                if (bannerIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(bannerIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches cloud storage state. It returns early on a null or empty device list, caches the
     * list, and in non-smartz builds may show the billing notice and the expiry web page.
     */
    private void requestCloudStatus() {

        CloudApi.queryCloudStatus(null, new CloudApi.CloudStatusCallback() {

            @Override
            public void onCloudStatus(int code, List<CloudDeviceItem> cloudDeviceItems, CloudStatus cloudStatus,
                                      String mSurmsg) {
                if (cloudDeviceItems == null || cloudDeviceItems.size() <= 0) {
                    return;
                }
                //cloud  status
                CloudDeviceCache.getInstance().setDevices(cloudDeviceItems);
                // Smartz builds only need the cache refreshed, so the notices below are skipped.
                if (AppConfig.isSmartzBuild()) {
                    return;
                }

                // Looks for a device with status 6, which the log marks as a billing failure.
                for (int i = 0; i < cloudDeviceItems.size() - 1; i++) {
                    if (cloudDeviceItems.get(i).status == 6) {
                        Logger.logInfoWithTag("homedev", "----bill fail---");

                        // The time is stored in seconds. Example: a stored 1000 and a current
                        // 87401 differ by 86401, which exceeds 86400 (one day), so the strip is
                        // shown again and the new time is saved. A stored 0 means the strip has
                        // never been shown.
                        long lastBillShown = CommonPrefs.getPrefs().getLong("key_last_payment_fail", 0L);
                        if (lastBillShown == 0
                                || (System.currentTimeMillis() / 1000 - lastBillShown) > 86400L) {
                            // This cloud callback may not run on the main thread, so the view
                            // change is posted to the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    noticeBillLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            CommonPrefs.getPrefs().putLong("key_last_payment_fail",
                                    (System.currentTimeMillis() / 1000));
                        }
                    }
                }

                if (null != cloudStatus) {
                    Logger.logInfoWithTag("hdf", "--cloud--csSur----:" + cloudStatus.pid + "  " + cloudStatus.day + "   " + cloudStatus.template);

                    showCloudExpireWeb(cloudStatus);
                }
            }
        });
    }

    /**
     * When the account info parses, the banner, ad and subscribe popup are all built from the
     * fresh PopInfo data, in that order.
     */
    private void requestPopInfo() {
        LoginManager.fetchAccountInfo(new RequestManager.HttpResultListener() {

            @Override
            public void onHttpResult(int retCode, JSONObject response) {
                if (ResponseUtils.isSuccess(retCode)) {
                    if (PopInfo.parseFromJson(response)) {
                        initBanner();
                        showAd();
                        showSubscribePopup();
                    }
                }
            }
        });
    }

    /**
     * Static helper that opens the notification page in a WebActivity hosting BrowserFragment; a
     * null context does nothing.
     */
    public static void gotoWebMsg(Context context) {
        Logger.logInfo("---gotoWebMsg----");
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        intent.putExtra("load_url", ApiUrls.getNotificationUrl());
        context.startActivity(intent);
    }

    /**
     * Same as gotoWebMsg, but the parameter is appended to the URL as is, so callers must include
     * their own separator (handleBannerClick passes a leading "&").
     */
    public static void gotoWebMsgWithParam(Context context, String parem) {
        Logger.logInfo("---gotoWebMsg---2-");
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        intent.putExtra("load_url", ApiUrls.getNotificationUrl() + parem);
        context.startActivity(intent);
    }

    /**
     * The adLayout tag records ad state: null means never animated, 1 means shown and 2 means
     * hidden. A second call while already hidden returns early, so the slide does not replay on
     * every scroll event.
     */
    private void hideAdAnimation(View view) {
        if (null != (Integer)adLayout.getTag() && 2 == (Integer)adLayout.getTag()) {
            return;
        }
        adLayout.setTag(2);
        if (null == upgradeChecked) {
            upgradeChecked = new ObjectAnimator();
            upgradeChecked = ObjectAnimator.ofFloat(view, "translationY", 0f, 300f);
            upgradeChecked.setDuration(300L);
        }
        upgradeChecked.start();
    }

    /**
     * Does nothing until hideAdAnimation has run once (the tag is still null before that), when
     * the ad should not be shown, or when it is already shown. shouldShowAd can reset
     * key_main_ad_same, so each scroll-down here can consume that flag.
     */
    private void showAdAnimation(View view) {
        if (null == adLayout.getTag()) {
            return;
        }
        if (!shouldShowAd()) {
            return;
        }
        if (null != (Integer)adLayout.getTag() && 1 == (Integer)adLayout.getTag()) {
            return;
        }
        adLayout.setTag(1);
        if (null == firstPlay) {
            firstPlay = new ObjectAnimator();
            firstPlay = ObjectAnimator.ofFloat(view, "translationY", 300f, 0f);
            firstPlay.setDuration(300L);
        }
        firstPlay.start();
    }

    /**
     * Needs the header banner view, which initViews finds before it calls requestPopInfo. The
     * carousel height is half the screen width: a 1080 px wide screen gives a 540 px banner.
     */
    private void initBanner() {
        if(banner == null){
            return;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.getScreenWidth(activity)/2);
        banner.setLayoutParams(layoutParams);
        banner.setOnItemClickListener(new XBanner.OnItemClickListener() {

            @Override
            public void onItemClick(XBanner banner, Object model, View view, int position) {
                Logger.logInfo("click pos:" + position);
                BannerItem b = (BannerItem)model;
                Logger.logInfo("b.redirect:" + b.imageType + "   title:" + b.title);
                handleBannerClick(b.imageType, b.link, b.title);
            }
        });

        // Closed banner ids are kept as one string in key_banner_close, so the test below looks
        // for an exact id among the "_" and "," separated entries of that string.
        String localId = CommonPrefs.getString("key_banner_close", "");
        Logger.logInfo("idTAG:" + localId);
        List<PopInfo.Banner> banners = PopInfo.getBanners();
        boolean bannerShow = false;
        // The layout becomes visible as soon as any banner id is missing from the closed list.
        // Every server banner is added to the carousel data whether it is closed or not.
        for (int i = 0; i < banners.size(); i++) {
            PopInfo.Banner b = banners.get(i);
            bannerShow = bannerShow || !isBannerClosed(localId, b.id);
            bannerItems.add(new BannerItem(b.url, b.redirect, b.link, b.version, b.title));
        }
        if (bannerShow) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        // With no server banners, placeholders built with -99 and image keys "1" and "2" stand in
        // for them; the second one exists only in default-brand builds.
        if (bannerItems.size() == 0) {
            bannerItems.add(new BannerItem("1", 5, "", -99, ""));
            if(AppConfig.isDefaultBrandBuild()){
                bannerItems.add(new BannerItem("2", 6, "", -99, ""));
            }
        }
        // Auto-play is switched on only when there is more than one item to rotate through.
        if (bannerItems.size() > 1) {
            banner.setAutoPlayAble(true);
        }
        banner.setBannerData(R.layout.layout_fresco_banner_iv_new, bannerItems);
        banner.loadImage(new XBanner.XBannerAdapter() {

            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                final BannerItem bannerItem = (BannerItem)model;
                final MatchImageView imageView = (MatchImageView)view.findViewById(R.id.banner_image_view);
                // Placeholder items use bundled drawables chosen by their image key, and no
                // network load happens for them.
                if(bannerItem.index == -99){
                    if(bannerItem.imageUrl.equals("1")) {
                        imageView.setImageResource(R.drawable.newbanner1);
                    }else if(bannerItem.imageUrl.equals("2")) {
                        imageView.setImageResource(R.drawable.newbanner2);
                    }
                }else{
                    // Gifs go through Glide so they animate. Other images are decoded by the
                    // Fresco helper, placed in the static bitmap cache and then read back from it
                    // into the view.
                    if (bannerItem.imageUrl.endsWith(".gif")) {
                        Glide.with(getContext()).asGif().load(bannerItem.imageUrl).into(imageView);
                    } else {
                        ImageLoader.loadImage(bannerItem.imageUrl, new ImageLoadingListener() {

                            @Override
                            public void onSuccess(Bitmap b) {
                                if (null != b) {
                                    adBitmapCache.put(bannerItem.imageUrl, b);
                                    imageView.setImageBitmap(adBitmapCache.get(bannerItem.imageUrl));
                                }
                            }

                            @Override
                            public void onProgress(int pct) {

                            }

                            @Override
                            public void onFailure(String reason) {

                            }

                            @Override
                            public void onCancelation() {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Splits the stored string on both "_" and ",", because closeBanner joins batches with "_"
     * while a single batch of ids is joined with ",". Only an exact match counts, so id "1" does
     * not match a stored "12".
     */
    private static boolean isBannerClosed(String localId, String id) {
        for (String closedId : localId.split("[_,]")) {
            if (closedId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the spinner first, since the local load callback is what hides it again.
     */
    private void loadDevices() {
        startLoadingAnim();
        HomeDeviceLoader.getInstance().loadLocalDevices(2, deviceCallback);
    }

    /**
     * Runs after the upgrade screen returns with request code 3. Only the first device that needs
     * a forced upgrade and is an NVR gets a dialog, so a chain of such devices is worked through
     * one device per round trip.
     */
    private void checkForceUpgrade() {
        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {

            @Override
            public void onResult(List<DeviceItem> items) {
                if (!SystemUtils.isListEmpty(items)) {
                    for (DeviceItem deviceItem : items) {
                        if (deviceItem.isForceUpgrade() && deviceItem.isNvr()) {
                            showUpgradeDialog(deviceItem);
                            return;
                        }

                    }
                }
            }
        });
    }

    /**
     * Reorders modes by the saved sort map, then sets the header label and icon from the selected
     * mode, then updates or creates the horizontal scene adapter and scrolls to the selection.
     */
    private void updateModeView() {
        if (!SystemUtils.isListEmpty(modeInfos)) {
            androidx.collection.ArrayMap<Integer, Integer> savedMap = ModeSortCache.loadSortMap();
            if (!SystemUtils.isMapEmpty(savedMap)) {
                // Modes whose type is not among the saved values are collected separately and go
                // after the sorted ones, in their server order.
                Collection<Integer> savedTypes = savedMap.values();
                List<ModeInfo> extraModeList = new ArrayList<ModeInfo>();
                List<ModeInfo> modeListTemp = new ArrayList<ModeInfo>();
                for (ModeInfo info : modeInfos) {
                    if (savedTypes.contains(info.mode_type)) {
                        continue;
                    } else {
                        extraModeList.add(info);
                    }
                }
                // Map keys are treated as positions 0 to size-1 and values as mode types. Example:
                // saved {0→2, 1→0} with server types [0, 1, 2] gives sorted [2, 0] plus extra [1],
                // so the final order is [2, 0, 1].
                for (int i = 0; i < savedMap.size(); i++) {
                    for (ModeInfo info : modeInfos) {
                        if (savedMap.get(i) == info.mode_type) {
                            modeListTemp.add(info);
                            break;
                        }
                    }

                }
                modeInfos.clear();
                modeInfos.addAll(modeListTemp);
                modeInfos.addAll(extraModeList);
            }
        }


        // Mode type 0 and type 1 get their own icons and every other type gets the custom icon. If
        // more than one mode is selected, the last one wins the label.
        if (modeInfos != null) {
            for (ModeInfo info : modeInfos) {
                Logger.logInfoWithTag("Modeinfo", "mode name:" + info.mode_name + " isselect:" + info.isSelect);
                if (info.isSelect) {
                    modeText.setText(info.mode_name);
                    if (info.mode_type == 0) {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                    } else if (info.mode_type == 1) {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    } else {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                    }
                }
            }
        }

        // The adapter is created once, with whatever list modeInfos holds at that moment (possibly
        // null), and is registered with the refresh layout. Later calls only pass it the current
        // list.
        if (null == sceneAdapter) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            sceneModeList.setLayoutManager(mLayoutManager);
            sceneAdapter = new SceneModeAdapter(getContext(), modeInfos);
            refreshLayout.setScenceAdapter(sceneAdapter);
            sceneModeList.setAdapter(sceneAdapter);
        } else {
            sceneAdapter.updateModes(modeInfos);
        }

        // Scrolls the strip so the first selected mode is in view.
        if (null != modeInfos && modeInfos.size() > 0) {
            for (int i = 0; i < modeInfos.size(); i++) {
                if (modeInfos.get(i).isSelect) {
                    sceneModeList.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Network reload. It also asks for cloud status each time, and smartz builds fetch the login
     * cloud status as well.
     */
    private void refreshDeviceList() {

        requestCloudStatus();

        HomeDeviceLoader.getInstance().loadDeviceFromNet(2, new HomeDeviceLoader.LoadCallback() {

            @Override
            public void onDevicesLoaded(int retCode, List<DeviceItem> items, String notificationIds) {
                // A successful reload takes the same path as a local load. A failure only ends the
                // pull with code 1, leaving the current list, loading dialog and spinner
                // untouched.
                if (ResponseUtils.isSuccess(retCode)) {
                    if (null == deviceItems) {
                        deviceItems = new ArrayList<DeviceItem>();
                    } else {
                        deviceItems.clear();
                    }
                    if (null != items) {
                        deviceItems.addAll(items);
                    }
                    Message msg = Message.obtain();
                    msg.what = 1001;
                    msg.obj = notificationIds;
                    handler.sendMessage(msg);
                } else {
                    refreshLayout.finishRefresh(1);
                }
            }
        });

        if (AppConfig.isSmartzBuild()) {
            LoginManager.fetchCloudStatus(null);
        }
    }

    /**
     * A null result keeps the previous modes. Otherwise the list is refilled in place, which also
     * drops any settings entry added by the mode popup, and the header is redrawn.
     */
    private void loadModeInfo() {

        LoginManager.fetchModeList(new HttpCallbacks.ItemCallback<ModeInfo>() {

            @Override
            public void onResult(int retCode, List<ModeInfo> items) {
                if (null != items) {
                    if (null == modeInfos) {
                        modeInfos = new ArrayList<>();
                    }
                    modeInfos.clear();
                    modeInfos.addAll(items);
                    updateModeView();
                }
            }
        });

    }

    /**
     * Skipped entirely when key_home_cloud_expire is true. Type 0 is shown at most once a day and
     * any other type at most once every five days. The time is saved before the template check, so
     * an empty template still uses up the window.
     */
    private void showCloudExpireWeb(final CloudStatus cloudStatus) {
        if (!UserPrefs.getBoolean("key_home_cloud_expire", false)) {

            if (cloudStatus.type == 0) {
                // Times here are stored in milliseconds, unlike the billing notice, which stores
                // seconds.
                long lastTime = UserPrefs.getLong("key_home_cloud_expire_time_end", 0L);
                long curTime = System.currentTimeMillis();
                if (curTime - lastTime < 24 * 60 * 60 * 1000) {
                    return;
                }
                UserPrefs.putLong("key_home_cloud_expire_time_end", curTime);
            } else {
                long lastTime = UserPrefs.getLong("key_home_cloud_expire_time_pls", 0L);
                long curTime = System.currentTimeMillis();
                // 24*60*60*1000*5 is 432,000,000 ms, which still fits in an int before it is
                // widened for the comparison with a long.
                if (curTime - lastTime < 24 * 60 * 60 * 1000 * 5) {
                    return;
                }
                UserPrefs.putLong("key_home_cloud_expire_time_pls", curTime);
            }
            if (!TextUtils.isEmpty(cloudStatus.template)) {
                String pids = "";
                // Joins the physical ids with "-": ids A, B and C give "A-B-C", which goes into
                // the physical_id parameter together with the day count.
                for (int i = 0; i < cloudStatus.pid.size(); i++) {
                    if (pids == "") {
                        pids = cloudStatus.pid.get(i);
                    } else {
                        pids = pids + "-" + cloudStatus.pid.get(i);
                    }
                }
                String urlCloud = ApiUrls.getWebBaseUrl() + cloudStatus.template + "?physical_id="+pids
                        + "&days=" + cloudStatus.day;
                Logger.logInfo("showCloudWeb url:" + urlCloud);
                HomeWebCustomDlg cloudWeb = new HomeWebCustomDlg(getActivity(), urlCloud, false);
                cloudWeb.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
        }
    }

    /**
     * The 2 s delay runs on the list view's queue, and the whole id string is used as one device
     * id for the lookup.
     */
    private void showDeviceDialogs(final String notificationId) {
        deviceList.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().getDeviceAsync(notificationId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(final DeviceItem deviceItem) {
                        if (null != deviceItem) {
                            // An invite dialog already open for the same device is dismissed and
                            // forgotten, so only the newest invite for a device stays on screen.
                            if (dialogMap != null && dialogMap.size() > 0 && dialogMap.containsKey(deviceItem.physical_id)) {
                                Dialog dialog = dialogMap.get(deviceItem.physical_id);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                dialogMap.remove(deviceItem.physical_id);
                            }
                            // The two buttons send share action 3 or 4 through deviceAction, and
                            // each removes the map entry once the choice is made.
                            Dialog dialog = DialogHelper.createDeviceInviteDialog(activity, deviceItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    deviceAction(deviceItem, 3);
                                    dialogMap.remove(deviceItem.physical_id);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    deviceAction(deviceItem, 4);
                                    dialogMap.remove(deviceItem.physical_id);
                                }
                            });
                            if (dialogMap == null) {
                                dialogMap = new HashMap<>();
                            }
                            dialogMap.put(deviceItem.physical_id, dialog);
                        }
                    }
                });
            }
        }, 2000L);
    }

    /**
     * A one-shot popup: it runs only when the flag is set and the stored count is at or below
     * zero. The flag is cleared before the page opens, so it is not shown again on the next
     * resume.
     */
    private void showMainPopup() {
        if (UserPrefs.getBoolean("key_show_home_main_popup", false)) {
            int showTime = UserPrefs.getInt("key_show_home_main_popup_time", 0);
            if (showTime <= 0) {
                UserPrefs.putBoolean("key_show_home_main_popup", false);
                String url = UserPrefs.getString("key_show_home_main_popup_url", "");
                if (!TextUtils.isEmpty(url)) {
                    HomeWebCustomDlg homeWebCustomDlg = new HomeWebCustomDlg(getActivity(), url, false);
                    // On dismiss, event 308 is posted; handleEvent reloads devices from the
                    // network when that event arrives.
                    homeWebCustomDlg.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            PermissionResultPoster.postResult(new EventMessage(308));
                        }
                    });
                }
            }
        }
    }
    /**
     * Refuses to stack a second dialog while one is showing. Confirming dismisses it and asks the
     * device to start updating. Success opens the upgrade screen with request code 3, and its
     * result then triggers checkForceUpgrade for the next device.
     */
    private void showUpgradeDialog(final DeviceItem item) {
        if (null != updateDialog && updateDialog.isShowing()) {
            return;
        }
        updateDialog = DialogHelper.createForceUpgradeDialog(activity, item, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != updateDialog) {
                    updateDialog.dismiss();
                }
                DeviceManager.getInstance().startUpdate(item, new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int retCode) {
                        if (ResponseUtils.isSuccess(retCode)) {
                            updateDialog.dismiss();
                            updateDialog = null;
                            Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                            intent.putExtra("device_item", item);
                            startActivityForResult(intent, 3);
                        } else {
                            // On failure the dialog was already dismissed in onClick, and only an
                            // error toast is shown.
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(retCode));
                        }
                    }
                });

            }
        });
    }

    /**
     * A false key_main_ad_same is turned back to true and allows one show. Otherwise the ad shows
     * only while key_main_ad_frist is still true (true by default). The close button, a click and
     * the timed hide all set that flag to false.
     */
    public boolean shouldShowAd() {
        boolean needShowSame = UserPrefs.getPrefs().getBoolean("key_main_ad_same", true);
        if (!needShowSame) {
            UserPrefs.putBoolean("key_main_ad_same", true);
            return true;
        }
        boolean firstOpenAd = UserPrefs.getPrefs().getBoolean("key_main_ad_frist", true);
        if (firstOpenAd) {
            return true;
        }
        return false;
    }

    /**
     * A tap marks the ad as seen, hides it and switches MainActivity to tab 2.
     */
    public void onAdClicked() {

        UserPrefs.putBoolean("key_main_ad_frist", false);
        hideAd();
        ((MainActivity)getActivity()).selectTab(2);

    }

    /**
     * Stops a running gif before hiding the layout, so a hidden ad does not keep animating.
     */
    public void hideAd() {
        if (null != adController && null != adController.getAnimatable()) {
            // Only a decoded gif ad has an animatable to stop; otherwise this block is skipped.
            adController.getAnimatable().stop();
        }
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Routes bus events: some codes reload local devices, others reload from the network, 420
     * drives the update notice, 417 forwards an address to the handler, and 322 clears unread
     * counts.
     */
    @Override
    protected void handleEvent(EventMessage event) {
        super.handleEvent(event);
        switch (event.what) {
            case 8:
            case 25:
                loadDevices();
                break;
            case 100:
                loadDevices();
                break;
            case 13:
            case 20:
            case 212:
                refreshDeviceList();
                break;
            case 415:
                refreshDeviceList();
                break;
            case 332:
                // arg1 of 1 picks the local reload; any other value picks a network reload.
                if(event.arg1 == 1) {
                    loadDevices();
                }else{
                    refreshDeviceList();
                }
                break;
            case 333:
            case 338:
                loadDevices();
                break;
            // The notice can show in three cases: the first time it is ever seen, again after a
            // week while fewer than three shows have been counted, or whenever the stored version
            // compares below the fixed one, which also resets the count to 0.
            case 420:
                noticeUrl = (String)event.obj;
                int version = SystemUtils.compareVersion(noticeUrl, "6.0.3.47023");
                int count = CommonPrefs.getPrefs().getInt("key_last_update_count", 0);
                String mLocalVersion = CommonPrefs.getPrefs().getString("key_last_update_version", "");
                int localVersion = 0;
                if (!TextUtils.isEmpty(mLocalVersion)) {
                    localVersion = SystemUtils.compareVersion(mLocalVersion, "6.0.3.47023");
                }
                long mLocalTime = CommonPrefs.getPrefs().getLong("key_last_update_time", 0L);
                boolean timeFlag = false;
                // 24*60*60*7 is 604800 seconds, since the stored time is in seconds. A stored time
                // of 0 never counts as expired, which keeps this branch apart from the first-time
                // branch.
                if (mLocalTime > 0 && ((System.currentTimeMillis() / 1000) - mLocalTime > 24 * 60 * 60 * 7)) {
                    timeFlag = true; // 7 days
                }
                // Example: the first show stores count 1. A show eight days later stores 2, a
                // later one stores 3, and after that count < 3 fails so the week-based branch
                // stops.
                if (TextUtils.isEmpty(mLocalVersion) && version > 0 && mLocalTime == 0) {
                    Logger.logInfoWithCaller();
                    noticeLayout.setVisibility(View.VISIBLE);
                    count += 1;
                    CommonPrefs.getPrefs().putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    CommonPrefs.getPrefs().putString("key_last_update_version", "6.0.3.47023");
                    CommonPrefs.getPrefs().putInt("key_last_update_count", count);
                }
                if (timeFlag && (localVersion == 0) && version > 0 && count < 3) {
                    Logger.logInfoWithCaller();
                    noticeLayout.setVisibility(View.VISIBLE);
                    CommonPrefs.getPrefs().putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    CommonPrefs.getPrefs().putString("key_last_update_version", "6.0.3.47023");
                    CommonPrefs.getPrefs().putInt("key_last_update_count", count + 1);
                }
                if (localVersion < 0 && version > 0) {
                    Logger.logInfoWithCaller();
                    noticeLayout.setVisibility(View.VISIBLE);
                    CommonPrefs.getPrefs().putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    CommonPrefs.getPrefs().putString("key_last_update_version", "6.0.3.47023");
                    CommonPrefs.getPrefs().putInt("key_last_update_count", 0);
                }
                break;
            case 400:
                notifyDeviceChanged();
                break;
            case 307:
                loadModeInfo();
                break;
            case 26:
                updateModeView();
                break;
            case 322:
                // Clears each device's unread counter and redraws, the same as the alarm-info
                // preference branch.
                if (deviceItems != null) {
                    for (DeviceItem item : deviceItems) {
                        item.no_read_num = 0;
                    }
                    deviceAdapter.setDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            case 308:
                refreshDeviceList();
                break;
            case 101:
                refreshDeviceList();
                break;
            case 417:
                // The address is handed to handler case 1005, which writes it into the location
                // text.
                Message msg = handler.obtainMessage();
                msg.what = 1005;
                msg.obj = event.obj;
                handler.sendMessage(msg);
                break;
            case 418:
                msg = handler.obtainMessage();
                msg.what = 1006;
                msg.obj = event.obj;
                handler.sendMessage(msg);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts the spinner through the handler and arms a 10 s fallback. The TimerTask runs on the
     * Timer's own thread, so it posts message 1004 instead of touching the view.
     */
    public void startLoadingAnim() {
        handler.sendEmptyMessage(1003);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(1004);
            }
        };
        timer.schedule(timerTask, 10000L);
    }

    public void hideLoadingAnim() {
        handler.sendEmptyMessage(1004);
    }

    /**
     * Resets any earlier ad first, then shows the stored image. An empty URL leaves the ad hidden.
     */
    public void showAd() {
        if (!shouldShowAd()) {
            return;
        }
        hideAd();
        String imgUrl = UserPrefs.getPrefs().getString("key_main_ad_url", "");
        int durTime = UserPrefs.getPrefs().getInt("key_main_ad_time", 0);
        if (TextUtils.isEmpty(imgUrl)) {
            return;
        }
        adLayout.setVisibility(View.VISIBLE);
        // Gifs get a Fresco controller with auto-play, which is kept in adController so hideAd can
        // stop it; other images go through the helper loader.
        if (imgUrl.endsWith(".gif")) {
            adController = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(imgUrl).build();
            adImage.setController(adController);
        } else {
            ImageLoader.setViewImage(imgUrl, adImage);
        }
        // The stored time is in seconds: 5 becomes a 5000 ms delay. The timed hide also marks the
        // first show as done. A time of 0 leaves the ad up until the user acts.
        if (durTime > 0) {
            new android.os.Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    UserPrefs.putBoolean("key_main_ad_frist", false);
                    hideAd();
                }
            }, durTime * 1000);
        }
    }

    /**
     * Started from handler case 1001 at most once per time window. As in checkForceUpgrade, only
     * the first NVR that needs a forced upgrade gets a dialog.
     */
    public void checkUpgradeDevices() {
        DeviceManager.getInstance().checkAllUpgrades(new DeviceManager.DeviceListCallback() {

            @Override
            public void onResult(int retCode, List<DeviceItem> items) {
                if (ResponseUtils.isSuccess(retCode) && !SystemUtils.isListEmpty(items) && items.size() > 0) {
                    for (DeviceItem deviceItem : items) {
                        if (deviceItem.isForceUpgrade() && deviceItem.isNvr()) {
                            showUpgradeDialog(deviceItem);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a loading dialog, sends the share command and then reloads from the network. A
     * successful reload closes the dialog in handler case 1001, and the toast reports the
     * command's result.
     */
    protected void deviceAction(DeviceItem item, int action) {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceManager.getInstance().sendShareCommand(item, action, new HttpCallbacks.ResultCallback() {

            @Override
            public void onResult(int retCode) {
                refreshDeviceList();
                if (ResponseUtils.isSuccess(retCode)) {
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Binds the toolbar views and the list header, then wires clicks, the ad slide on list scroll,
     * and the pull-lock used while the scene strip scrolls.
     */
    @Override
    protected void initViews() {
        StatusBarHelper.initBar(getActivity(), getStatusBarView());
        setTitle("");
        refreshLayout = (PullToRefreshLayout)findView(R.id.swipe_refresh_layout);
        weatherLayout = findView(R.id.ll_weather);
        titleText = (TextView)findView(R.id.tv_title_weather);
        locationText = (TextView)findView(R.id.tv_sub_title_location);
        loadingImage = (ImageView)findView(R.id.mIv_loading);
        addButton = (ImageView)findView(R.id.mIv_add);
        msgButton = (ImageView)findView(R.id.mIv_msg);
        msgLayout = (RelativeLayout)findView(R.id.rlt_msg);
        msgText = (TextView)findView(R.id.mTv_msg);
        msgText.setVisibility(View.GONE);
        adLayout = (RelativeLayout)findView(R.id.mRl_AD);
        adImage = (SimpleDraweeView)findView(R.id.mIv_ad);
        adCloseImage = (ImageView)findView(R.id.mIv_AD);
        noticeLayout = (LinearLayout)findView(R.id.rl_notice);
        closeNoticeButton = (ImageView)findView(R.id.iv_close_notice);
        noticeBillLayout = (LinearLayout)findView(R.id.rl_notice_bill);
        closeNoticeBillButton = (ImageView)findView(R.id.iv_close_notice_bill);
        modeText = (TextView)findView(R.id.tv_mode);
        modeIcon = (ImageView)findView(R.id.iv_mode_icon);
        findView(R.id.rl_mode).setOnClickListener(this);
        // The unread badge stays hidden at zero or below; the preference listener hides it again
        // later when the count drops.
        if (UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) <= 0) {
            msgLayout.setVisibility(View.GONE);
        }
        // The header is inflated without a parent and added to the list. Its views, including the
        // banner, must be found before requestPopInfo, because initBanner returns early on a null
        // banner.
        View headView = LayoutInflater.from(activity).inflate(R.layout.header_home_device, null);
        sceneModeContainer = (View)headView.findViewById(R.id.container_scene_mode);
        sceneModeList = (TouchableRecyclerView)headView.findViewById(R.id.scene_mode);
        devMgrContainer = (View)headView.findViewById(R.id.container_dev_mgr);
        noDevicesLayout = (LinearLayout)headView.findViewById(R.id.ll_no_devices);
        banner = (XBanner)headView.findViewById(R.id.banner);
        bannerLayout = (FrameLayout)headView.findViewById(R.id.fl_banner);
        closeBannerButton = (ImageView)headView.findViewById(R.id.iv_close_banner);
        closeBannerButton.setOnClickListener(this);
        requestPopInfo();
        deviceList = (DeviceListView)findView(R.id.dev_list);
        deviceList.addHeaderView(headView);
        refreshLayout.setOnRefreshListener(refreshListener);
        noDevicesLayout.setOnClickListener(this);
        weatherLayout.setOnClickListener(this);
        sceneModeContainer.setOnClickListener(this);
        devMgrContainer.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        adCloseImage.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        addButton.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        closeNoticeButton.setOnClickListener(this);
        noticeBillLayout.setOnClickListener(this);
        closeNoticeBillButton.setOnClickListener(this);
        if (AppConfig.isSmartzBuild()) {
            View back = (View)findView(R.id.mIv_back);
            back.setOnClickListener(this);
        }
        // Scrolling the list up slides the ad away and scrolling down brings it back, under the
        // tag rules in the two animation methods.
        deviceList.setOnScrollListener(new DeviceListView.OnScrollChange() {

            @Override
            public void ScrollUp() {
                hideAdAnimation(adLayout);
            }

            @Override
            public void ScrollDown() {
                showAdAnimation(adLayout);
            }
        });
        // While the horizontal scene strip is being dragged, pull-to-refresh is blocked so the two
        // gestures do not fight; the checking callback decides whether mode items react to taps.
        sceneModeList.setCannPullListener(new TouchableRecyclerView.CannPullListener() {

            @Override
            public void disable() {
                refreshLayout.canPullDown = false;
            }

            @Override
            public void enable() {
                refreshLayout.canPullDown = true;
                refreshLayout.pulling = true;
            }

            @Override
            public void checking(boolean position) {
                sceneAdapter.clickable = position;
            }
        });
        // Mode taps are blocked while the strip moves, and clicks and pulling are allowed again
        // only once it comes to rest.
        sceneModeList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    sceneAdapter.clickable = true;
                    refreshLayout.canPullDown = true;
                    refreshLayout.pulling = true;
                } else {
                    sceneAdapter.clickable = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Loads in stages: modes are drawn after the strip's layout pass, local devices load at once,
     * a network reload follows after 300 ms, and the mode list is fetched after 5 s.
     */
    @Override
    protected void initData(Bundle launchIntent) {
        if (AppConfig.isBrandThrowBuild()) {
            titleText.setText("Acme Home");
        } else {
            titleText.setText(AppUtils.getStringById(R.string.welcome_home));
        }
        sceneModeList.post(new Runnable() {

            @Override
            public void run() {
                updateModeView();
            }
        });

        // deviceItems is passed here and refilled in place later, so the adapter and the refresh
        // layout keep working on the same list.
        deviceAdapter = new com.cydedex.ui.homedevice.HomeDeviceAdapter(getContext(), deviceItems);
        deviceList.setAdapter(deviceAdapter);
        refreshLayout.setListView(deviceList);
        refreshLayout.setDevAdapter(deviceAdapter);
        loadDevices();

        deviceList.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshDeviceList();
            }
        }, 300L);

        handler.sendEmptyMessageDelayed(1002, 5000L);

    }

    @Override
    protected boolean isEventEnabled() {
        return true;
    }

    @Override
    protected boolean isTitleBarShown() {
        return false;
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_device, null);
    }

    public void notifyDeviceChanged() {
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    /**
     * Request code 3 comes from the upgrade screen, 5 from adding a device and 4 from the scene
     * mode screen. The device order screen is started on the activity, so its result is not
     * delivered here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                checkForceUpgrade();
                break;
            case 5:
                handleAddDeviceResult(data);
                break;
            case 4:
                loadModeInfo();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.mRl_AD:
                onAdClicked();
                break;
            case R.id.mIv_add:
                // Ignored while a pull is in progress, so a tap during the drag does not open the
                // add screen.
                if (refreshLayout.pullDistance > 0) {
                    return;
                }
                AddDeviceActivity.start(this, activity, 5);
                break;
            case R.id.mIv_AD:
                UserPrefs.putBoolean("key_main_ad_frist", false);
                hideAd();
                break;
            case R.id.ll_no_devices:
                AddDeviceActivity.start(this, activity, 5);
                break;
            case R.id.ll_weather:
                if (refreshLayout.pullDistance > 0) {
                    return;
                }
                intent = new Intent(activity, HomeSettingActivity.class);
                activity.startActivity(intent);
                break;
            // Appends a settings entry of type 1001 to the shared mode list unless one is already
            // there, then shows the popup anchored to the toolbar. The entry stays until
            // loadModeInfo refills the list.
            case R.id.rl_mode: {
                boolean hasSettingsItem = false;
                if (null == modeInfos) {
                    modeInfos = new ArrayList<>();
                }
                for (ModeInfo info : modeInfos) {
                    if (info.mode_type == 1001) {
                        hasSettingsItem = true;
                    }
                }
                if (!hasSettingsItem) {
                    ModeInfo settingsInfo = new ModeInfo();
                    settingsInfo.isSelect = false;
                    settingsInfo.mode_type = 1001;
                    settingsInfo.mode_name = getString(R.string.txt_setting_item_mode_settings);
                    modeInfos.add(settingsInfo);
                }
                Logger.logInfo("--mModeInfos--:" + modeInfos.size());
                new ModePopupWnd(getContext(), findView(R.id.rl_tb), modeInfos, this).show();
                break;
            }
            case R.id.mIv_back:
                intent = new Intent(getContext(), HomeTabActivity.class);
                startActivity(intent);
                break;
            case R.id.mIv_msg:
                UserPrefs.getPrefs().putInt("key_unread_msg_number", 0);
                msgLayout.setVisibility(View.GONE);
                gotoWebMsg(getActivity());
                break;

            case R.id.rl_notice:
                if (!TextUtils.isEmpty(noticeUrl)) {
                    checkGooglePlayVersion(noticeUrl);
                }
                break;
            case R.id.iv_close_notice:
                noticeLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_notice_bill:
                noticeBillLayout.setVisibility(View.GONE);
                BrowserLauncher.openPaymentMethods(getContext());
                break;
            case R.id.iv_close_notice_bill:
                noticeBillLayout.setVisibility(View.GONE);
                break;
            case R.id.container_scene_mode:
                SceneModeActivity.launch(this, activity, 4);
                break;
            case R.id.container_dev_mgr:
                intent = new Intent(activity, StandardActivity.class);
                intent.putExtra("extra_fragment", DeviceOrderFragment.class);
                activity.startActivityForResult(intent, 1);
                break;
            // Sends every current banner id, joined with ",", for closing: banners 12 and 15 give
            // "12,15". The banner layout is hidden at once, without waiting for the server.
            case R.id.iv_close_banner:
                if(bannerLayout!=null) {
                    bannerLayout.setVisibility(View.GONE);
                }
                StringBuilder idBuilder = new StringBuilder();
                List<PopInfo.Banner> banners = PopInfo.getBanners();
                for (int i = 0; i < banners.size(); i++) {
                    idBuilder.append(banners.get(i).id);
                    if (i != (banners.size() - 1)) {
                        idBuilder.append(",");
                    }
                }
                closeBanner(idBuilder.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Registers for changes to the user preferences, so that changes to scene mode, alarm info and
     * the unread count update the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (UserPrefs.getPrefs() != null) {
            SharedPreferences pres = UserPrefs.getPrefs().getSharedPreferences();
            if (pres != null) {
                pres.registerOnSharedPreferenceChangeListener(this);
            }
        }

    }

    /**
     * Unregisters the listener registered in onCreate and clears the static bitmap cache that all
     * instances share.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UserPrefs.getPrefs() != null) {
            SharedPreferences pres = UserPrefs.getPrefs().getSharedPreferences();
            if (pres != null) {
                pres.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        adBitmapCache.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationUtil.getInstance(getActivity()).stopUpdates();
    }

    /**
     * Redraws the scene strip and re-enables pulling on each resume, then gives the one-shot main
     * popup a chance to show.
     */
    @Override
    public void onResume() {
        super.onResume();
        RecyclerView recycler = sceneModeList;
        if (recycler!=null) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }
        refreshLayout.canPullDown = true;
        refreshLayout.pulling = true;
        showMainPopup();
    }

    /**
     * Reacts to three keys: a scene mode change reloads modes, an empty alarm info clears unread
     * counts, and an unread count at or below zero hides the badge. Any exception is caught and
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if (key.equals("key_current_scene_mode")) {
                loadModeInfo();
            } else if (key.equals("key_alarm_info")) {
                String alarm = UserPrefs.getString("key_alarm_info", null);
                if (TextUtils.isEmpty(alarm)) {
                    if (deviceItems != null) {
                        for (DeviceItem item : deviceItems) {
                            item.no_read_num = 0;
                        }
                        deviceAdapter.setDevices(deviceItems);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            } else if (key.equals("key_unread_msg_number")) {
                if (UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) <= 0) {
                    msgLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the subscribe tip once per server version: the stored default of -1 lets version 0
     * show the first time. The version is recorded only when a link is present.
     */
    public void showSubscribePopup() {
        int lastRecord = UserPrefs.getPrefs().getInt("key_main_subscrible_version", -1);
        if (PopInfo.getMainBotad().version > lastRecord) {
            String url = PopInfo.getMainBotad().link;
            if (!TextUtils.isEmpty(url)) {
                new SubscribeTipDialog(getContext()).show();
                UserPrefs.getPrefs().putInt("key_main_subscrible_version", PopInfo.getMainBotad().version);
            }
        }
    }
}
