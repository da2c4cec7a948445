/*
 * Derives every brand-specific value from a set of build flags that each return a fixed boolean.
 * The private getters walk those flags in a fixed order, return the value for the first true one,
 * and fall back to a default when none is true. The public static finals call those getters once,
 * on first use of AppConfig, so URLs, codes and broadcast action names stay the same for the life
 * of the process. CydedexApp reads the action strings and isVariantConst, while shouldShowAppGuide
 * and getAppIconRes need the running application to answer.
 */
package com.cydedex;

import com.cydedex.n.preference.CommonPrefs;

public class AppConfig {

    /**
     * Unlike the fields below it is not final, so other classes can set it at runtime.
     */
    public static boolean legacyMode = false;
    /**
     * Static initializers run top to bottom on first use of the class, so each of these finals is
     * computed once. In this build isBrandTwoBuild is the first true flag each getter reaches, so
     * termsOfServiceUrl becomes the brandtwo terms page.
     */
    public static final String termsOfServiceUrl = AppConfig.getTermsOfServiceUrl();
    public static final String privacyPolicyUrl = AppConfig.getPrivacyPolicyUrl();
    public static final String downloadUrl = AppConfig.getWebsiteUrl();
    public static final String supportPageUrl = AppConfig.getSupportUrl();
    public static final String videoSupportUrl = videoSupportUrlGetter();
    public static final String storeUrl = AppConfig.getStoreUrl();
    /**
     * brandCode is filled by getPlatformCode, which yields 1 for this build because
     * isBrandOneBuild is false and isBrandTwoBuild is true.
     */
    public static final int brandCode = AppConfig.getPlatformCode();


    /**
     * Set by the static block below rather than by a getter, and left at 0 unless the Seven, Six
     * or Eight flag is true.
     */
    public static int platformCode;

    static {
        // Later checks overwrite earlier ones, so if several of these flags were true the Eight
        // value 0x98 would win over Six and Seven. With all three false here the value stays 0.
        platformCode = 0;
        if (AppConfig.isBrandSevenBuild()) {
            platformCode = 0x97;
        }
        if (AppConfig.isBrandSixBuild()) {
            platformCode = 0x65;
        }
        if (AppConfig.isBrandEightBuild()) {
            platformCode = 0x98;
        }
    }

    /**
     * This initializer runs after the static block because initializers execute in source order;
     * getBrandCode returns 2 for this build.
     */
    public static final int appCode = AppConfig.getBrandCode();


    /**
     * Checks the flags in the order One, Two, Three, Four, Five, Six, Seven, Nine, Eight and
     * returns the code of the first true one, or 1 if none is true. The order matters only if more
     * than one flag is true; here isBrandTwoBuild gives 2.
     */
    private static int getBrandCode() {
        return AppConfig.isBrandOneBuild()
                ? 1
                : AppConfig.isBrandTwoBuild()
                ? 2
                : AppConfig.isBrandThreeBuild()
                ? 3
                : (AppConfig.isBrandFourBuild()
                    ? 5
                    : (AppConfig.isBrandFiveBuild()
                        ? 6
                        : (AppConfig.isBrandSixBuild()
                            ? 0x10
                            : (AppConfig.isBrandSevenBuild()
                                ? 0x5e6
                                : (AppConfig.isBrandNineBuild()
                                    ? 0x15
                                    : (AppConfig.isBrandEightBuild()
                                        ? 0x5f0
                                        : 1))))));
    }

    /**
     * Every action starts with getPackageId, for example
     * "com.cydedex.receiver.LOGIN_SUCCESS.ACTION".
     */
    public static final String informationActivityAction = AppConfig.getPackageId() + ".INFORMATION_ACTIVITY.ACTION";
    /**
     * Each action joins getPackageId() with a suffix, so appServiceAction is
     * "com.cydedex.service.CYDEDEX_SERVICE.ACTION". CydedexApp registers its system receiver for
     * the login, logout, invalid-password and token-invalid strings of this group.
     */
    public static final String appServiceAction = AppConfig.getPackageId() + ".service.CYDEDEX_SERVICE.ACTION";
    public static final String loginSuccessAction = AppConfig.getPackageId() + ".receiver.LOGIN_SUCCESS.ACTION";
    public static final String logoutSuccessAction = AppConfig.getPackageId() + ".receiver.LOGOUT_SUCCESS.ACTION";
    public static final String tokenInvalidAction = AppConfig.getPackageId() + ".receiver.TOKENID_INVALID.ACTION";
    public static final String tokenForceOfflineAction = AppConfig.getPackageId() + ".receiver.TOKENID_FORCE.OFFLINE";
    public static final String shareOperateAction = AppConfig.getPackageId() + ".receiver.SHARE_OPERATE.ACTION";
    public static final String friendsListChangedAction = AppConfig.getPackageId() + ".receiver.FRIENDS_LIST_CHANGED.ACTION";
    public static final String chatNewMsgAction = AppConfig.getPackageId() + ".receiver.CHAT_NEW_MSG.ACTION";
    public static final String refreshDevListAction = AppConfig.getPackageId() + ".receiver.REFRESH_DEVLIST.ACTION";
    public static final String restartAction = AppConfig.getPackageId() + ".action.RESTART";
    public static final String receiveAlertAction = AppConfig.getPackageId() + ".receive.RECEIVE_ALERT.ACTION";
    public static final String receiveCallingAction = AppConfig.getPackageId() + ".receive.RECEIVE_CALLING.ACTION";
    public static final String receiveCallingActionAlt = AppConfig.getPackageId() + ".receive.RECEIVE_CALLING.ACTION";
    public static final String callingStoppedAction = AppConfig.getPackageId() + ".receive.CALLING_STOPPED.ACTION";
    public static final String invalidPasswordAction = AppConfig.getPackageId() + ".receiver.INVALID_PASSWORD";
    public static final String notificationClickAction = AppConfig.getPackageId() + ".receiver.NOTIFICATION_CLICK.ACTION";
    public static final String notificationLiveAction = AppConfig.getPackageId() + ".receiver.NOTIFICATION_LIVE.ACTION";

    /**
     * The old variants insert ".old" right after the package id, which gives distinct strings such
     * as "com.cydedex.old.receiver.LOGIN_SUCCESS.ACTION". Of these, CydedexApp registers only
     * oldLoginSuccessAction.
     */
    public static final String oldAppServiceAction = AppConfig.getPackageId() + ".old.service.CYDEDEX_SERVICE.ACTION";
    public static final String oldLoginSuccessAction = AppConfig.getPackageId() + ".old.receiver.LOGIN_SUCCESS.ACTION";
    public static final String oldLogoutSuccessAction = AppConfig.getPackageId() + ".old.receiver.LOGOUT_SUCCESS.ACTION";
    public static final String oldTokenInvalidAction = AppConfig.getPackageId() + ".old.receiver.TOKENID_INVALID.ACTION";
    public static final String oldTokenForceOfflineAction = AppConfig.getPackageId() + ".old.receiver.TOKENID_FORCE.OFFLINE";

    public static boolean isBrandOneBuild() {
        return false;
    }

    public static boolean isBrandThreeBuild() {
        return false;
    }

    public static boolean isBrandTwoBuild() {
        // The only brand flag that returns true. Every cascade getter above therefore resolves to
        // its BrandTwo branch, so changing which flag returns true changes all derived URLs and
        // codes in the next build.
        return true;
    }

    /**
     * CydedexApp tests this to decide whether to load the raw customise JSON and whether to rule
     * out FCM. Returning false skips the JSON load and leaves FCM support depending only on Play
     * services.
     */
    public static boolean isVariantConst() {
        return false;
    }

    public static boolean isBrandFiveBuild() {
        return false;
    }

    public static boolean isBrandFourBuild() {
        return false;
    }

    /**
     * Checked by getPlatformCode, by the terms and privacy getters and by isCydedexGlobalBuild.
     * Wherever it shares a branch or value with isBrandTwoBuild, both give the same URL or code.
     */
    public static boolean isBrandTwoGlobalBuild() {
        return false;
    }

    public static boolean isBrandSixBuild() {
        return false;
    }

    public static boolean isBrandNineBuild() {
        return false;
    }

    public static boolean isBrandEightBuild() {
        return false;
    }

    public static boolean isBrandSevenBuild() {
        return false;
    }

    public static boolean shouldShowAppGuide() {
        // Returns true when the installed version code exceeds the one stored under the key. With
        // nothing stored, the default 0 means any version code above 0 shows the guide; for
        // example, stored 0 and version 42 give true. This method only reads the key, so the
        // result stays true until some caller stores the current version code.
        int appGuideShownVersionCode = CommonPrefs.getInt("key_show_app_guide_by_version_code", 0);
        int appVersionCode = CydedexApp.getVersionCode();
        return appVersionCode > appGuideShownVersionCode;
    }

    public static String getAppNamePrefix() {
        // Returns "BrandTwo_Android_" in this build; brands without their own branch fall back to
        // the BrandOne prefix.
        return isBrandOneBuild() ? "BrandOne_Android_" :
                (isBrandTwoBuild() ? "BrandTwo_Android_" :
                        (isBrandThreeBuild() ? "BrandThree_Android_" :
                                (isBrandFourBuild() ? "BrandFour_Android_" :
                                        "BrandOne_Android_")));
    }

    private static String getWebsiteUrl() {
        // Feeds downloadUrl and has the same cascade shape as getAppNamePrefix, so only brands One
        // to Four get their own page.
        return isBrandOneBuild() ? "https://www.brandone.example/getbrandone" :
                (isBrandTwoBuild() ? "https://www.brandtwo.example/getbrandtwo" :
                        (isBrandThreeBuild() ? "https://www.brandthree.example/getbrandthree" :
                                (isBrandFourBuild() ? "https://www.brandfour.example/getbrandfour" :
                                        "https://www.brandone.example/getbrandone")));
    }

    /** The app's brand colour, which the time axis paints its clip area with. */
    public static int getAppIconRes() {
        // Reads the colour through CydedexApp.getAppContext(), so it works only after the main
        // process has stored the application instance. The int it returns is a colour value, not a
        // resource id.
        return CydedexApp.getAppContext().getResources().getColor(R.color.color_accent);
    }

    public static int getStoreAppId() {
        // Returns 100000002 here; any brand other than Two or Three gets the BrandOne id.
        return AppConfig.isBrandOneBuild()
                ? 100000001
                : (AppConfig.isBrandTwoBuild()
                ? 100000002
                : (AppConfig.isBrandThreeBuild()
                ? 100000003
                : 100000001));
    }

    private static int getPlatformCode() {
        // Unlike getBrandCode, this cascade also checks isBrandTwoGlobalBuild, maps BrandOne to 2
        // and BrandTwo to 1, checks Eight before Seven and defaults to 2. Its result is stored in
        // brandCode.
        return AppConfig.isBrandOneBuild()
                ? 2
                : (AppConfig.isBrandTwoBuild()
                ? 1
                : (AppConfig.isBrandThreeBuild()
                ? 3
                : (AppConfig.isBrandFourBuild()
                ? 5
                : (AppConfig.isBrandFiveBuild()
                ? 6
                : (AppConfig.isBrandTwoGlobalBuild()
                ? 1
                : (AppConfig.isBrandSixBuild()
                ? 0x10
                : (AppConfig.isBrandEightBuild()
                ? 0x5f0
                : (AppConfig.isBrandSevenBuild()
                ? 0x5e6
                : (AppConfig.isBrandNineBuild()
                ? 0x15
                : 2)))))))));
    }


    private static String getSupportUrl() {
        // Brands Six and Nine share one host and differ only in the pf query parameter; Five,
        // Seven and Eight fall to the BrandOne default.
        return AppConfig.isBrandOneBuild()
                ? "https://user.brandone.example/app/support"
                : (AppConfig.isBrandTwoBuild()
                ? "https://user.brandtwo.example/app/support"
                : AppConfig.isBrandThreeBuild()
                ? "https://user.brandthree.example/app/support"
                : (AppConfig.isBrandFourBuild()
                ? "https://user.brandfour.example/app/support"
                : (AppConfig.isBrandSixBuild()
                ? "https://11-web.brandtwo.example/app/support?pf=brandten"
                : (AppConfig.isBrandNineBuild()
                ? "https://11-web.brandtwo.example/app/support?pf=brandnine"
                : "https://user.brandone.example/app/support"))));
    }

    private static String getStoreUrl() {
        // Only brands One to Four have their own store link; the BrandOne link carries UTM
        // parameters that tag the visit as an in-app store visit from Android.
        return isBrandOneBuild()
                ? "https://www.brandone.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit"
                : (isBrandTwoBuild()
                ? "https://www.brandtwo.example/"
                : (isBrandThreeBuild()
                ? "https://user.brandthree.example/app/shop"
                : (isBrandFourBuild()
                ? "https://www.brandfour.example/"
                : "https://www.brandone.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit")));
    }


    private static String getTermsOfServiceUrl() {
        // Covers every brand flag except Five, which falls to the BrandOne page, and sends both
        // Two and Two-global to the same page.
        return AppConfig.isBrandOneBuild()
                ? "https://www.brandone.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit"
                : (AppConfig.isBrandTwoBuild() || AppConfig.isBrandTwoGlobalBuild()
                ? "https://www.brandtwo.example/terms-of-services/"
                : (AppConfig.isBrandThreeBuild()
                ? "https://www.brandthree.example/terms-of-services"
                : (AppConfig.isBrandFourBuild()
                ? "https://www.brandfour.example/terms-of-services"
                : (AppConfig.isBrandSixBuild()
                ? "http://www.brandsix.example/index.php?c=wap&id=67"
                : (AppConfig.isBrandSevenBuild()
                ? "https://www.brandseven.example/Services/112145.html"
                : (AppConfig.isBrandEightBuild()
                ? "https://www.brandeight.example/index.php/2023/04/12/terms-of-service/"
                : (AppConfig.isBrandNineBuild()
                ? "https://www.brandnine.example/terms-of-services.html"
                : "https://www.brandone.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit")))))));
    }

    public static String getPackageId() {
        // The prefix of every broadcast action string above. It is a literal, not read from the
        // running package, so it stays the same whatever application id the app is installed
        // under.
        return "com.cydedex";
    }

    private static String getPrivacyPolicyUrl() {
        // Mirrors getTermsOfServiceUrl branch for branch, and Five again takes the BrandOne
        // default.
        return AppConfig.isBrandOneBuild()
                ? "https://www.brandone.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit"
                : (AppConfig.isBrandTwoBuild() || AppConfig.isBrandTwoGlobalBuild()
                ? "https://www.brandtwo.example/privacy-notice"
                : (AppConfig.isBrandThreeBuild()
                ? "https://www.brandthree.example/privacy-policy/"
                : (AppConfig.isBrandFourBuild()
                ? "https://www.brandfour.example/privacy-policy"
                : (AppConfig.isBrandSixBuild()
                ? "http://www.brandsix.example/index.php?c=wap&id=66"
                : (AppConfig.isBrandSevenBuild()
                ? "https://www.brandseven.example/Services/112144.html"
                : (AppConfig.isBrandEightBuild()
                ? "https://www.brandeight.example/index.php/2023/04/12/privacy-policy/"
                : (AppConfig.isBrandNineBuild()
                ? "https://www.brandnine.example/privacy-policy.html"
                : "https://www.brandone.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit")))))));
    }

    private static String videoSupportUrlGetter() {
        // Checks Four before Three and has no Five, Six, Seven or Eight branch, so those brands
        // get the final fallback. This build returns the BrandTwo support page.
        return AppConfig.isBrandOneBuild()
                ? "https://user.brandone.example/brandone/application/video/support/1080P%20Outdoor%20Cam%20Pro-QR%20Code%20Cut.mp4"
                : (AppConfig.isBrandTwoBuild()
                ? "https://user.brandtwo.example/brandtwo/application/video/support.html"
                : (AppConfig.isBrandFourBuild()
                ? "https://user.brandfour.example/brandfour/application/video/support.html"
                : (AppConfig.isBrandThreeBuild()
                ? "https://user.brandthree.example/brandthree/application/video/support.html"
                : (AppConfig.isBrandNineBuild()
                ? "https://11-web.brandtwo.example/brandnine/application/video/support/BrandNine-QR%20Code.mp4"
                : "https://user-brandone.brandtwo.example/brandone/application/video/support.html"))));
    }

    /**
     * The other build flags that the screens test. This build is BrandTwo, the vendor's own brand
     * (its hosts are the vendor hosts that ApiUrls names), so the flags for that brand follow
     * isBrandTwoBuild and every other variant flag is false.
     */
    public static boolean isAltBrand() {
        return false;
    }

    public static boolean isAltBrandBuild() {
        return false;
    }

    public static boolean isBasicBuild() {
        return false;
    }

    public static boolean isBeamAddBuild() {
        return false;
    }

    public static boolean isBlueThemeBuild() {
        return false;
    }

    public static boolean isBrandABuild() {
        return false;
    }

    public static boolean isBrandBBuild() {
        return false;
    }

    public static boolean isBrandBuild() {
        return false;
    }

    public static boolean isBrandCBuild() {
        return false;
    }

    public static boolean isBrandDBuild() {
        return false;
    }

    public static boolean isBrandEBuild() {
        return false;
    }

    public static boolean isBrandFBuild() {
        return false;
    }

    public static boolean isBrandGBuild() {
        return false;
    }

    public static boolean isBrandHBuild() {
        return false;
    }

    public static boolean isBrandIBuild() {
        return false;
    }

    public static boolean isBrandThrowBuild() {
        // Delegates to isBrandThreeBuild instead of returning its own constant, so it becomes true
        // whenever that flag does.
        return isBrandThreeBuild();
    }

    public static boolean isBrandedBuild() {
        return false;
    }

    public static boolean isBrightlaneBuild() {
        return false;
    }

    public static boolean isBusinessLoginBuild() {
        return false;
    }

    public static boolean isCartuBuild() {
        return false;
    }

    public static boolean isCloudBrowserBuild() {
        return false;
    }

    public static boolean isCloudPromptDisabledBuild() {
        return false;
    }

    public static boolean isCompactBuild() {
        return false;
    }

    public static boolean isCustomBuild() {
        return false;
    }

    public static boolean isCustomFlavor() {
        return false;
    }

    public static boolean isCustomizedBuild() {
        return false;
    }

    public static boolean isCydedexBuild() {
        return isBrandTwoBuild();
    }

    public static boolean isCydedexGlobalBuild() {
        // Follows isBrandTwoGlobalBuild, not isBrandTwoBuild, so it is false in this build even
        // though isCydedexBuild is true.
        return isBrandTwoGlobalBuild();
    }

    public static boolean isDeepBlueThemeBuild() {
        return false;
    }

    public static boolean isDefaultBrand() {
        return false;
    }

    public static boolean isDefaultBrandBuild() {
        return false;
    }

    public static boolean isDirectFinishBuild() {
        return false;
    }

    public static boolean isDirectLoginBuild() {
        return false;
    }

    public static boolean isDiskTabBuild() {
        return false;
    }

    public static boolean isDistributorBuild() {
        return false;
    }

    public static boolean isEmailLoginBuild() {
        return false;
    }

    public static boolean isExtraCapacityBuild() {
        return false;
    }

    public static boolean isFeatureListBuild() {
        return false;
    }

    /**
     * Separate from isBrandTwoGlobalBuild and isCydedexGlobalBuild; no method here links them.
     */
    public static boolean isGlobalBuild() {
        return false;
    }

    /**
     * A fixed build flag, unrelated to CydedexApp.isGooglePlayServicesAvailable, which checks the
     * device at runtime.
     */
    public static boolean isGooglePlayBuild() {
        return false;
    }

    public static boolean isGuideDisabledBuild() {
        return false;
    }

    public static boolean isGuideExcludedBuild() {
        return false;
    }

    public static boolean isHarborBuild() {
        return false;
    }

    public static boolean isHarborGlobalBuild() {
        return false;
    }

    public static boolean isHomeTabBuild() {
        return false;
    }

    public static boolean isHubSapBuild() {
        return false;
    }

    public static boolean isKeystoneBuild() {
        return false;
    }

    public static boolean isLicensedBrandBuild() {
        return false;
    }

    public static boolean isLightBlueThemeBuild() {
        return false;
    }

    public static boolean isLiteBuild() {
        return false;
    }

    public static boolean isLiveChatPageBuild() {
        return false;
    }

    public static boolean isMainBuild() {
        return false;
    }

    public static boolean isMaplewoodBuild() {
        return false;
    }

    public static boolean isNoAssistantBuild() {
        return false;
    }

    public static boolean isNoGalleryBuild() {
        return false;
    }

    public static boolean isNorthcamBuild() {
        return false;
    }

    public static boolean isOakridgeBuild() {
        return false;
    }

    public static boolean isOemBuild() {
        return false;
    }

    public static boolean isOperatorBuild() {
        return false;
    }

    public static boolean isOrangeThemeBuild() {
        return false;
    }

    public static boolean isOwnBrandBuild() {
        return isBrandTwoBuild();
    }

    public static boolean isPartnerBrand() {
        return false;
    }

    public static boolean isPartnerBrandBuild() {
        return false;
    }

    public static boolean isPartnerBuild() {
        return false;
    }

    public static boolean isPaymentMethodsEnabled() {
        return false;
    }

    public static boolean isPrimaryBrand() {
        return false;
    }

    public static boolean isPrimaryBrandBuild() {
        return false;
    }

    public static boolean isPrimaryFlavor() {
        return false;
    }

    public static boolean isPrivacyHtmlEnabled() {
        return false;
    }

    public static boolean isQuickLoginBuild() {
        return false;
    }

    public static boolean isRedThemeBuild() {
        return false;
    }

    public static boolean isRegionalBuild() {
        return false;
    }

    public static boolean isRegisterInfoLinkEnabled() {
        return false;
    }

    public static boolean isRememberPasswordBuild() {
        return false;
    }

    public static boolean isResellerBuild() {
        return false;
    }

    public static boolean isRestrictedBuild() {
        return false;
    }

    public static boolean isRetailBuild() {
        return false;
    }

    public static boolean isRetailerBuild() {
        return false;
    }

    public static boolean isRivertonBuild() {
        return false;
    }

    public static boolean isSecondaryBrandBuild() {
        return false;
    }

    public static boolean isSecondaryFlavor() {
        return false;
    }

    public static boolean isSggBuild() {
        return false;
    }

    public static boolean isShoBuild() {
        return false;
    }

    public static boolean isSkipLoginPanelBuild() {
        return false;
    }

    public static boolean isSmartLinkHiddenBuild() {
        return false;
    }

    public static boolean isSmartzBuild() {
        return false;
    }

    public static boolean isSoundLimitedBuild() {
        return false;
    }

    public static boolean isStandardBuild() {
        return false;
    }

    public static boolean isStaticWelcomeBuild() {
        return false;
    }

    public static boolean isStoreTabBuild() {
        return false;
    }

    public static boolean isSubscribeLeadBuild() {
        return false;
    }

    public static boolean isSubscriptionBuild() {
        return false;
    }

    public static boolean isTealThemeBuild() {
        return false;
    }

    public static boolean isTransferBuild() {
        return false;
    }

    public static boolean isTroubleshootBuild() {
        return false;
    }

    public static boolean isTutorialBuild() {
        return false;
    }

    public static boolean isVariantBuild() {
        return false;
    }

    public static boolean isVendorBuild() {
        return isBrandTwoBuild();
    }

    public static boolean isVideoEditHidden() {
        return false;
    }

    public static boolean isWhiteLabelBuild() {
        return false;
    }

    public static boolean isWirelessAddBuild() {
        return false;
    }

    public static boolean isXzzBuild() {
        return false;
    }

    public static boolean shouldKeepScreenOn() {
        return false;
    }

    /**
     * The upgrade-host and mode-suffix flags are all constant false, so any branch guarded by one
     * of them is skipped in this build.
     */
    public static boolean usesCustomUpgradeHost() {
        return false;
    }

    public static boolean usesModeSuffix() {
        return false;
    }

    public static boolean usesOemUpgradeHost() {
        return false;
    }

    public static boolean usesPartnerUpgradeHost() {
        return false;
    }
}
