/*
 * Exposes native app actions to JavaScript running in a WebView. A page can play public-device
 * video, alarm video or a sound, show a short ringing notification, open links, switch main tabs,
 * open browser pages, start payments, and fetch or refresh the login token. Each bridge keeps the
 * context, the WebView, the page URL and a source object given at construction. The context starts
 * activities and, for tab events, must be the MainActivity. The source object is used only when it
 * is a BrowserFragment. Closing and payment are left to subclasses as abstract methods, and web
 * actions go to an empty hook they may override.
 */
package com.cydedex.jsbridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.cydedex.R;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.discovery.DiscoveryPlayActivity;
import com.cydedex.ui.event.playback.AlarmConverter;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsBridge {
    /**
     * Serves as both the notification id and the PendingIntent request code in playAudio and
     * playRinger, so each new ring notification replaces the previous one and cancel removes
     * whichever is showing.
     */
    private static final int NOTIFY_RING = 100;
    /**
     * Event type strings, matched case-insensitively by both jump overloads. main_tab_page-home is
     * recognised but deliberately leads to no action.
     */
    public static final String EVENT_TYPE_ACTION_DEAL = "action-deal";
    public static final String EVENT_TYPE_ACTION_DEVICE_SELECT = "action-devices_select";
    public static final String EVENT_TYPE_ME = "main_tab_page-me";
    public static final String EVENT_TYPE_DISCOVERY = "main_tab_page-discovery";
    public static final String EVENT_TYPE_EVENTS = "main_tab_page-event";
    public static final String EVENT_TYPE_HOME = "main_tab_page-home";
    public static final String EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE = "home_action-cloud_service";
    public static final String EVENT_TYPE_HOME_ACTION_SHOP = "home_action-shop";
    public static final String EVENT_TYPE_HOME_ACTION_ACTIVITY = "home_action-activity";
    public static final String EVENT_TYPE_HOME_ACTION_COUPON = "home_action-coupon";
    public static final String EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK = "home_action-help_feedback";
    public static final String EVENT_TYPE_HOME_ACTION_OTHER_SCORE = "other-score";

    private Context mContext;
    /**
     * Object hosting this bridge; it is read only in playVideo and must be a BrowserFragment there
     * for the video to be shown.
     */
    private Object mSrc;
    private WebView mWebView;
    /**
     * Starts as the URL given at construction and is replaced by tokenid, after a relogin, with
     * the rewritten page URL.
     */
    private String mUrl;

    public JsBridge(Context context, WebView webview, String url, Object src) {
        mContext = context;
        mWebView = webview;
        mUrl = url;
        mSrc = src;
    }

    /**
     * Implemented by subclasses and reachable from page scripts through the annotation.
     */
    @JavascriptInterface
    public abstract void close();

    /**
     * Dispatches on type. "public" builds a PublicDeviceItem from the whole JSON, while "video"
     * and "audio" read only its url field. Any other type is ignored, and type must not be null.
     * Parse errors are printed and swallowed, so the page receives no failure signal.
     */
    @JavascriptInterface
    public void player(String type, String dataJson) {
        if (type.equals("public")) {
            try {
                playPublicVideo(dataJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("video")) {
            try {
                JSONObject object = new JSONObject(dataJson);
                playVideo(object.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("audio")) {
            try {
                JSONObject object = new JSONObject(dataJson);
                playAudio(object.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void open(String url) {
        // A null or empty url is ignored. Otherwise an ACTION_VIEW intent lets the system choose a
        // handler, for example a browser for an http link.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mContext.startActivity(intent);
        }
    }

    /**
     * Parses the JSON into a device item and opens the discovery player; malformed JSON is printed
     * and nothing starts.
     */
    private void playPublicVideo(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            PublicDeviceItem item = PublicDeviceItem.createFromJson(object);
            startPlayActivity(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startPlayActivity(PublicDeviceItem device) {
        // The device is passed to the player activity as the extra keyed
        // extra_device_item_discovery.
        Intent intent = new Intent(mContext, DiscoveryPlayActivity.class);
        intent.putExtra("extra_device_item_discovery", device);
        mContext.startActivity(intent);
    }

    private void playVideo(String video_url) {
        AppUtils.showShortToast("play video url=" + video_url);
        // Wraps the URL in an otherwise empty AlarmItem so AlarmConverter can build the model the
        // BrowserFragment shows. Without a BrowserFragment source, only the toast above appears.
        AlarmItem item = new AlarmItem();
        item.video_url = video_url;
        if (mSrc != null && mSrc instanceof BrowserFragment) {
            ((BrowserFragment) mSrc).showAlarmVideo(AlarmConverter.newInstance(item));
        }
    }

    private void playAudio(String audio_url) {
        AppUtils.showShortToast("play audio url=" + audio_url);
        // Uses the same normal-ringer check as playRinger, but the tone comes from the given URL
        // and the notification is never cancelled on a timer.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean shouldPlayTone = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        if (shouldPlayTone) {
            // Wraps an empty Intent, so tapping the notification launches no particular screen;
            // FLAG_AUTO_CANCEL below then removes it.
            PendingIntent pi = PendingIntent.getActivity(mContext, NOTIFY_RING, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_statusbar).setContentText(mContext.getString(R.string.txt_livechat_enter_content_here)).setContentTitle(
                    mContext.getString(R.string.app_name))
                    .setContentIntent(pi);

            builder.setSound(Uri.parse(audio_url));
            final Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            final NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFY_RING, notification);
        }
    }

    @JavascriptInterface
    public void tone() {
        // Rings with the default sound, no vibration and the fallback text.
        tone(null, false, null);
    }

    @JavascriptInterface
    public void tone(final String url, final boolean vibrate, final String text) {
        try {
            // JavaScript interface calls arrive on a WebView background thread, so the work is
            // posted to the WebView's thread, where playRinger can safely call mWebView.getUrl().
            // Exceptions inside the runnable are only printed.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        playRinger(url, vibrate, text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playRinger(String url, boolean vibrate, String text) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean shouldPlayTone = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        // Silent or vibrate ringer modes skip the notification entirely.
        if (shouldPlayTone) {

            // Tapping the notification reopens the current page in a BrowserFragment hosted by
            // StandardActivity, using the URL read from the WebView at the moment of the ring.
            Intent intent =
                    new Intent(mContext, StandardActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_title", "");
            intent.putExtra("business_type", 1);
            intent.putExtra("load_url", mWebView.getUrl());

            PendingIntent pi = PendingIntent.getActivity(mContext, NOTIFY_RING, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            // Empty text falls back to a string resource. setDefaults(1) is
            // Notification.DEFAULT_SOUND, so the system default sound plays only when url is
            // empty; otherwise 0 clears the defaults and the url is set as the sound.
            builder.setSmallIcon(R.drawable.ic_statusbar).setContentText(TextUtils.isEmpty(text) ? mContext.getString(R.string.txt_livechat_enter_content_here) : text)
                    .setDefaults(TextUtils.isEmpty(url) ? 1 : 0).setContentTitle(mContext.getString(R.string.app_name))
                    .setContentIntent(pi);
            if (!TextUtils.isEmpty(url)) {
                builder.setSound(Uri.parse(url));
            }

            final Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Vibration is added after build by OR-ing into defaults, which keeps any default
            // sound chosen above.
            if (vibrate) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            final NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFY_RING, notification);
            // The notification is removed 1000 ms after posting, so it behaves as a short ring
            // rather than a lasting entry.
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(NOTIFY_RING);
                }
            }, 1000);
        }
    }

    public abstract void do_payment(String data);

    /**
     * Single-argument payment from the page, passed unchanged to the subclass.
     */
    @JavascriptInterface
    public void payment(String data) {
        do_payment(data);
    }

    /**
     * Itemized payment; every field goes to the subclass without checks.
     */
    @JavascriptInterface
    public void payment(String product_id, String name, String price, String currency,
                        String description, int quantity, String puid, String extra, String useType) {
        do_payment(product_id, name, price, currency, description, quantity, puid, extra,
                useType);
    }

    public abstract void do_payment(String product_id, String name, String price,
                                    String currency, String description, int quantity, String puid, String extra,
                                    String useType);

    @JavascriptInterface
    public void jump(String eventType) {
        Logger.logInfoWithTag("andy", "---1---eventType---:" + eventType);
        // Null, empty and the home-tab event do nothing. Other events select main tabs 1, 2 or the
        // me tab, open browser pages, or open this package's store listing. Any unmatched value
        // starting with http is opened as a cloud service URL.
        if (!TextUtils.isEmpty(eventType) && !eventType.equalsIgnoreCase(EVENT_TYPE_HOME)) {
            // The tab cases cast the context to MainActivity, so a bridge built with any other
            // context throws ClassCastException here.
            if (eventType.equalsIgnoreCase(EVENT_TYPE_EVENTS)) {
                ((MainActivity) mContext).selectTab(1);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_DISCOVERY)) {
                ((MainActivity) mContext).selectTab(2);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_ME)) {
                ((MainActivity) mContext).selectTab(MainActivity.meTabIndex);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE)) {
                BrowserLauncher.openCloudPage(mContext, "");
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_SHOP)) {
                BrowserLauncher.openShop(mContext);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_ACTIVITY)) {
                // 关闭Activty红点
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPage(mContext);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_COUPON)) {
                BrowserLauncher.openVouchers(mContext);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK)) {
                BrowserLauncher.openHelpAndSupport(mContext);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_OTHER_SCORE)) {
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEVICE_SELECT)) {
                // Device selection opens the payment URL from ApiUrls.
                BrowserLauncher.openUrl(mContext, ApiUrls.getPaymentUrl());
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEAL)) {
                // 关闭Activty红点
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPage(mContext);
            } else if (eventType.startsWith("http")) {
                BrowserLauncher.openCloudServiceUrl(mContext, eventType);
            }
        }
    }

    @JavascriptInterface
    public void jump(String eventType, String url) {
        Logger.logInfoWithTag("andy", "---2---eventType---:" + eventType + " url:" + url);
        // A non-empty second argument becomes a query suffix with a leading &, for example "id=5"
        // becomes "&id=5". Null or empty becomes "".
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else {
            url = "&" + url;
        }
        // Routes like jump(String), but each page action carries the suffix, and an event type
        // starting with http is not handled here.
        if (!TextUtils.isEmpty(eventType) && !eventType.equalsIgnoreCase(EVENT_TYPE_HOME)) {
            if (eventType.equalsIgnoreCase(EVENT_TYPE_EVENTS)) {
                ((MainActivity) mContext).selectTab(1);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_DISCOVERY)) {
                ((MainActivity) mContext).selectTab(2);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_ME)) {
                ((MainActivity) mContext).selectTab(MainActivity.meTabIndex);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE)) {
                BrowserLauncher.openCloudServiceWithPath(mContext, url);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_SHOP)) {
                BrowserLauncher.openShopWithPath(mContext, url);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_ACTIVITY)) {
                // 关闭Activty红点
                UserPrefs.putBoolean("key_new_activity", false);
                // The activity action takes the argument as a whole URL, so the & added above is
                // stripped again: "&path" becomes "path".
                BrowserLauncher.openUrl(mContext, url.startsWith("&") ? url.substring(1) : url);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_COUPON)) {
                BrowserLauncher.openVouchersWithId(mContext, url);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK)) {
                BrowserLauncher.openHelpWithPath(mContext, url);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_OTHER_SCORE)) {
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEVICE_SELECT)) {
                // For example, url "id=5" opens the payment URL followed by "&id=5".
                BrowserLauncher.openUrl(mContext, ApiUrls.getPaymentUrl() + url);
            } else if (eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEAL)) {
                // 关闭Activty红点
                UserPrefs.putBoolean("key_new_activity", false);
                BrowserLauncher.openActivityPageWithPath(mContext, url);
            }
        }
    }

    @JavascriptInterface
    public String tokenid(boolean relogin, String tokenid) {
        // Returns the stored token at once; with relogin the return still comes before auto-login
        // finishes, and a refreshed token reaches the page only through the reload below.
        if (relogin) {
            LoginManager.autoLogin(new LoginManager.LoginResultListener() {

                @Override
                public void onLoginResult(int errCode, JSONObject val) {
                    // Runs for any errCode. The current page URL is rewritten so that "tokenid="
                    // followed by two or more word characters becomes "token=" plus the current
                    // token, for example "?tokenid=ab12" becomes "?token=" and the new token.
                    String srcUrl = mWebView.getUrl();
                    // token values are masked before logging
                    Logger.logError(" mWebView.getUrl() before=" + srcUrl.replaceAll("tokenid=\\w{2,}", "tokenid=***"));
                    String tokenId = LoginManager.getToken();
                    Logger.logError(" mWebView.getUrl() tokenId=" + (tokenId != null ? "***" : null));
                    if (tokenId != null) {
                        mUrl = srcUrl.replaceAll("tokenid=\\w{2,}", "token=" + tokenId);
                    } else {
                        mUrl = srcUrl.replaceAll("tokenid=\\w{2,}", "token=0{2,}");
                    }
                    Logger.logError(" mWebView.getUrl() after=" + mUrl.replaceAll("token=\\w+", "token=***"));
                    // The rewritten URL is kept in mUrl, reloaded in the WebView, and posted to
                    // listeners as event 419 carrying that URL.
                    mWebView.loadUrl(mUrl);

                    PermissionResultPoster.postResult(new EventMessage(419, mUrl));
                }
            });
            return LoginManager.getToken();
        } else {
            return LoginManager.getToken();
        }
    }

    /**
     * 网页中出发的一些动作
     */
    public void webAction(String action, String arg1, String arg2) {

    }

    /**
     * Forwards page actions to webAction, which does nothing unless a subclass overrides it.
     */
    @JavascriptInterface
    public void apptodo(String action, String arg1, String arg2) {
        webAction(action, arg1, arg2);
    }
}
