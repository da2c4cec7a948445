/*
 * Static helpers that each build an intent for a host activity and start it. The intent names the
 * fragment to show under "extra_fragment" and usually adds "load_title", "load_url" and an integer
 * "business_type". Every launcher names BrowserFragment except openCloudMemory, which names
 * CloudMemoryFragment, and the Play branch of openPaymentMethods, which sends an implicit view
 * intent instead. URLs come from ApiUrls, AppConfig or the caller. The WithPath variants append
 * text to a base URL, and the Formatted variants fill a format template. The live chat launchers
 * clear "has_unread_message" after starting, and openMaintenanceUrl clears "key_srv_maint" before
 * starting.
 */
package com.cydedex.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.cloud_memory.CloudMemoryFragment;
import com.cydedex.http.ApiUrls;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

public class BrowserLauncher {

    /**
     * Opens a fixed tutorial page with a fixed English title in StandardActivity, tagged with
     * business_type 21.
     */
    public static void openTutorialVideo(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", "Tutorial Video");
        intent.putExtra("load_url", "http://tutorial.example/1.html");
        intent.putExtra("business_type", 21);

        Logger.logInfo("url:" + ApiUrls.getLiveChatUrl());
        context.startActivity(intent);
    }

    /**
     * Passes an empty title and no business_type, with the disk page URL as "load_url".
     */
    public static void openCloudMemory(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", CloudMemoryFragment.class);
        intent.putExtra("load_title", "");
        intent.putExtra("load_url", ApiUrls.getDiskPageUrl());
        context.startActivity(intent);
    }

    /**
     * Sends the caller's URL unchanged, with no title and no business_type extra.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    /**
     * Same as openUrl but adds business_type 3.
     */
    public static void openWebUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("business_type", 3);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    /**
     * Both activity-page launchers share the R.string.txt_activity title and the
     * ApiUrls.getPropagandaUrl() base.
     */
    public static void openActivityPage(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_activity));
        intent.putExtra("load_url", ApiUrls.getPropagandaUrl());
        context.startActivity(intent);
    }

    public static void openActivityPageWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_activity));
        // path is joined by plain string concatenation and must bring its own separator: a path of
        // "?tab=2" lands directly after the base URL.
        intent.putExtra("load_url", ApiUrls.getPropagandaUrl() + path);
        context.startActivity(intent);
    }

    public static void openFormattedUrl(Context context, String data) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 3);
        // String.format puts data in place of the template's placeholder. A template without one
        // ignores data, and a second plain %s with only this one argument makes String.format
        // throw MissingFormatArgumentException.
        String url = String.format(ApiUrls.getCloudDetailUrl(), data);
        Logger.logErrorTagged("eee", "aaa   -----------   " + ApiUrls.getCloudDetailUrl());
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    /**
     * Store pages load AppConfig.storeUrl under the shop title with business_type 1.
     */
    public static void openShop(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_more_shop));
        intent.putExtra("load_url", AppConfig.storeUrl);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }

    public static void openShopWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_more_shop));
        // As in the other WithPath launchers, path is appended to the store URL without adding any
        // separator.
        intent.putExtra("load_url", AppConfig.storeUrl + path);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }

    public static void openCloudPage(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_cloud));
        intent.putExtra("business_type", 123456);
        intent.putExtra("load_url", ApiUrls.getCloudUrl());
        context.startActivity(intent);
    }

    public static void openCloudService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        // Brand builds get the cloud home page and all other builds get the general cloud URL.
        // openCloudServiceWithPath makes the same choice before it appends its path.
        if (AppConfig.isBrandThrowBuild())  {
            intent.putExtra("load_url", ApiUrls.getCloudHomeUrl());
        } else {
            intent.putExtra("load_url", ApiUrls.getCloudUrl());
        }

        context.startActivity(intent);
    }

    public static void openCloudServiceWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        if (AppConfig.isBrandThrowBuild())  {
            intent.putExtra("load_url", ApiUrls.getCloudHomeUrl() + path);
        } else {
            intent.putExtra("load_url", ApiUrls.getCloudUrl() + path);
        }
        context.startActivity(intent);
    }

    /**
     * The help launchers all use StandardActivity, the help title and business_type 20.
     * openHelpAndSupport loads the live chat URL and openHelpCenter loads the feedback URL.
     */
    public static void openHelpAndSupport(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));
        intent.putExtra("load_url", ApiUrls.getLiveChatUrl());
        intent.putExtra("business_type", 20);

        Logger.logInfo("url:" + ApiUrls.getLiveChatUrl());
        context.startActivity(intent);
    }

    public static void openHelpWithPath(Context context, String path) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));
        // path follows the live chat URL directly, so "/faq" gives the base URL followed by
        // "/faq".
        intent.putExtra("load_url", ApiUrls.getLiveChatUrl() + path);
        intent.putExtra("business_type", 20);

        Logger.logInfo("url:" + ApiUrls.getLiveChatUrl());
        context.startActivity(intent);
    }

    /**
     * The two live chat launchers differ only in URL: this one loads the support page and
     * openLiveChatPage loads the live chat URL.
     */
    public static void openLiveChat(Context context) {
        Intent intent = new Intent(context, WebActivity.class );
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_live_chat));
        intent.putExtra("business_type", 8);
        intent.putExtra("load_url", ApiUrls.getSupportPageUrl());
        context.startActivity(intent);
        // The unread flag is cleared only after startActivity returns. If starting throws, for
        // example ActivityNotFoundException, the flag stays set.
        UserPrefs.putBoolean("has_unread_message", false);
    }

    public static void openLiveChatPage(Context context) {
        Intent intent = new Intent(context, WebActivity.class );
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_live_chat));
        intent.putExtra("business_type", 8);
        intent.putExtra("load_url", ApiUrls.getLiveChatUrl());
        context.startActivity(intent);
        UserPrefs.putBoolean("has_unread_message", false);
    }

    public static void openPaymentManagement(Context context) {
        String title = context.getResources().getString(R.string.txt_pay_mana);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", title);
        intent.putExtra("load_url", ApiUrls.getPaymentManagementUrl());
        intent.putExtra("business_type", 10);
        context.startActivity(intent);
    }

    public static void openPaymentMethods(Context context) {
        // Play builds skip the in-app browser: an implicit ACTION_VIEW intent with no component
        // lets the system choose an app for the Play payment methods page.
        if (AppConfig.isGooglePlayBuild()) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("https://play.google.com/store/paymentmethods"));
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
        } else {
            // Other builds load ApiUrls.getPaymentManageUrl() in WebActivity with no title or
            // business_type.
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_url", ApiUrls.getPaymentManageUrl());
            context.startActivity(intent);
        }
    }

    /**
     * The cloud trial page of the devices whose physical ids data holds, joined with "-".
     */
    public static void openCloudServiceFormatted(Context context, String data) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 6);
        // data fills the placeholder of the trial URL template, under business_type 6.
        intent.putExtra("load_url", String.format(ApiUrls.getTrialUrl(), data));
        context.startActivity(intent);
    }

    public static void openCloudServiceFormattedWithId(Context context, String data) {
        Intent intent = new Intent(context, WebActivity.class );
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        // Works like the trial launcher but uses the device introduction template and
        // business_type 4.
        intent.putExtra("load_url", String.format(ApiUrls.getIntroduceDeviceUrl(), data));
        context.startActivity(intent);
    }

    public static void openVouchersWithId(Context context, String data) {
        String title = context.getResources().getString(R.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", title);
        // data is appended to the cards URL unchanged; openVouchers loads the same URL without it.
        intent.putExtra("load_url", ApiUrls.getCardsUrl() + data);
        context.startActivity(intent);
    }

    /**
     * The terms and privacy pages load fixed URLs from AppConfig under their about-screen titles.
     */
    public static void openServiceTerms(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.about_service));
        intent.putExtra("load_url", AppConfig.termsOfServiceUrl);
        context.startActivity(intent);
    }

    public static void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.about_privacy_policy));
        intent.putExtra("load_url", AppConfig.privacyPolicyUrl);
        context.startActivity(intent);
    }

    public static void openVouchers(Context context) {
        String title = context.getResources().getString(R.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", title);
        intent.putExtra("load_url", ApiUrls.getCardsUrl());
        context.startActivity(intent);
    }

    /**
     * Loads the caller's URL under the cloud service title with business_type 4, the same type as
     * openCloudService.
     */
    public static void openCloudServiceUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class );
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    public static void openHelpCenter(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));
        intent.putExtra("load_url", ApiUrls.getFeedbackUrl());
        intent.putExtra("business_type", 20);

        Logger.logInfo("url:" + ApiUrls.getLiveChatUrl());
        context.startActivity(intent);
    }

    public static void openCloudServiceDefault(Context context) {
        Intent intent = new Intent(context, WebActivity.class );
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        // Brand builds open the cloud home page. All other builds open the trial entry URL, not
        // the general cloud URL that openCloudService uses.
        if (AppConfig.isBrandThrowBuild()) {
            intent.putExtra("load_url", ApiUrls.getCloudHomeUrl());
        } else {
            intent.putExtra("load_url", ApiUrls.getTrialEntryUrl());
        }
        context.startActivity(intent);
    }

    public static void openMaintenanceUrl(Context context, String url) {
        // The maintenance key is set to an empty string before the launch, so it is cleared even
        // if startActivity then fails.
        UserPrefs.putString("key_srv_maint", "");
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }
}
