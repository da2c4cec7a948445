/*
 * Keeps the active server address for each backend service and builds web-page URLs from those
 * addresses. A server config JSON goes through updateHosts: parseAddressList turns each key's
 * array into a shuffled list stored in hostAddresses, then applyHostConfig copies the first entry
 * of each list into the matching static host field. getHostUrl reads those fields, refreshHost
 * moves a field to the next entry of its list, and getServerAddressesJson writes the lists back
 * out as JSON. updateHosts must run before getServerAddressesJson, or before refreshHost on a
 * service it rotates, because both read hostAddresses without a null check. Most URL builders join
 * a brand path segment, chosen from AppConfig build flags, with the login token from LoginManager.
 */
package com.cydedex.http;

import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUrls {

    /**
     * Default hosts, used until updateHosts supplies addresses. They are plain mutable statics.
     * getHostUrl and the URL builders read them. applyHostConfig and refreshHost rewrite them, and
     * in debug mode getWebBaseUrl rewrites webHost. Nothing in this class reassigns brandFWebHost.
     */
    public static String brandFWebHost = "https://brand-f.vendor.example/brand-f";
    public static String webHost = "https://11-web.vendor.example";
    public static String aiHost = "https://13-face.vendor.example";
    public static String alertHost = "https://11-alarm-mop.vendor.example";
    public static String alertFileHost = "https://11-alertsfile.vendor.example";
    public static String zinkHost = "https://11-tasksadddev.vendor.example";
    public static String accessHost = "https://11-app-mop.vendor.example";
    public static String deviceMgrHost = "https://11-mng-mop.vendor.example";
    /**
     * Unlike the other defaults, this one carries a port and a path prefix; getIconUrl appends
     * /icons/<name>.png directly after it.
     */
    public static String skuHost = "https://10.80.6.30:88/v1/swift";
    public static String upgradeHost = "https://11-upgrade-mop.vendor.example";
    /**
     * This default has no scheme, only an address and a port, so it has a different shape from the
     * URL-style hosts above.
     */
    public static String userConnHost = "203.0.113.10:6202";
    public static String userMgrHost = "https://11-app-mop.vendor.example";
    public static String momentsHost = "https://11-APPsShare.vendor.example";
    public static String supportHost = "https://11-appssupport.vendor.example";
    public static String discoverHost = "https://11-appsdiscover.vendor.example";
    public static String cloudDiskHost = "https://diskservice.vendor.example";
    public static String webDiskHost = "https://storage.vendor.example";

    /**
     * Relative endpoint paths that carry no host. Some pairs share one value: deviceModifyPath and
     * deviceModifyAltPath, resetPasswdPath and resetPasswdAltPath, groupAddPath and
     * groupAddAltPath, groupDelPath and groupDelAltPath, and relationBindPath and
     * relationBindAltPath.
     */
    public static String tryRegisterPath = "/user/try_register";
    public static String registerPath = "/user/register";
    public static String sendVerificationPath = "/user/send_verification";
    public static String verifyEmailPath = "/user/verify_email";
    public static String phoneLoginPath = "/user/phonelogin";
    public static String userLoginNamePath = "/user/user_login";
    public static String userLoginPath = "/user/usrlogin";
    public static String addByPhonePath = "/user/addbyphone";
    public static String refreshLoginPath = "/user/refresh_login";
    public static String forgetPasswdPath = "/user/forget_passwd";
    public static String startupInfoPath = "/user/startup_info";
    public static String modifyProfilePath = "/user/modify_profile";
    public static String propertySetPath = "/user/property_set";
    public static String modifyPasswdPath = "/user/modify_passwd";
    public static String resetPasswdAltPath = "/user/reset_passwd";
    public static String bindDeviceTokenPath = "/user/bind_device_token";
    public static String unbindDeviceTokenPath = "/user/unbind_device_token";
    public static String checkBindPath = "/device/checkbind";
    public static String userLogoutPath = "/user/user_logout";
    public static String urgentFlagClearPath = "/user/urgent_flag_clear";
    public static String resetPasswdPath = "/user/reset_passwd";
    public static String checkRegisterPath = "/user/check_register";
    public static String modifyEmailPath = "/user/modify_email";
    public static String checkVerificationPath = "/user/check_verification";
    public static String deletePushMessagePath = "/user/delete_pushmessage";
    public static String modifyAccountPath = "/user/modify_account";
    public static String deviceAddPath = "/device/device_add";
    public static String groupAddAltPath = "/device/group_add";
    public static String groupDelAltPath = "/device/group_del";
    public static String groupSetPath = "/device/group_set";
    public static String relationSetPath = "/device/relation_set";
    public static String relationListPath = "/device/relation_list";
    public static String deviceModifyPath = "/device/device_modify";
    public static String deviceModifyAltPath = "/device/device_modify";
    public static String smartLinkPath = "/device/smartlink";
    public static String vdrGpaChargePath = "/cloud/vdr_gpa_charge";
    public static String vdrGpaConfirmPath = "/cloud/vdr_gpa_confirm";
    public static String vdrGpaOrderFailPath = "/cloud/vdr_gpa_order_fail";
    public static String storagePlanPath = "/device/storageplan";
    public static String clipResourcesPath = "/video_base/clip_resources";
    public static String gpaOrderFailPath = "/cloud/gpa_order_fail";
    public static String gpaChargePath = "/cloud/gpa_charge";
    public static String gpaConfirmPath = "/cloud/gpa_confirm";
    public static String deviceListPath = "/device/device_list";
    public static String addRelationListenPath = "/device/add_relation_listen";
    public static String addRelationGetPath = "/device/add_relation_get";
    public static String slAlarmerSetPath = "/device/SL_alarmer_set";
    public static String slAlarmerGetPath = "/device/SL_alarmer_get";
    public static String userConfigGetPath = "/mode/user_config_get";
    public static String userConfigSetPath = "/mode/user_config_set";
    public static String modeAddPath = "/mode/user_mode_add";
    public static String modeGetPath = "/mode/user_mode_get";
    public static String modeDelPath = "/mode/user_mode_del";
    public static String modeScheduleAddPath = "/mode/user_mode_schedule_add";
    public static String modeScheduleSetPath = "/mode/user_mode_schedule_set";
    public static String modeScheduleDelPath = "/mode/user_mode_schedule_del";
    public static String modeScheduleGetPath = "/mode/user_mode_schedule_get";
    public static String deviceModeSetPath = "/mode/device_mode_set";
    public static String deviceModeSetsPath = "/mode/device_mode_sets";
    public static String deviceModeGetPath = "/mode/device_mode_get";
    public static String deviceModeResetPath = "/mode/device_mode_reset";
    public static String videoClipPath = "/device/video_clip";
    public static String getDevAddInfoPath = "/device/get_devadd_info";
    public static String opReportPath = "/app/op_report";
    public static String checkUpgradePath = "/device/check_upgrade";
    public static String upgradeGetStPath = "/upgrade/getst";
    public static String deviceUpgradePath = "/device/device_upgrade";
    public static String deviceResetPath = "/device/device_reset";
    public static String devUpdatePath = "/device/devupdate";
    public static String downloadFilePath = "/storage/download_file";
    public static String recordListPath = "/device/record_list";
    public static String imgRefreshPath = "/device/img_refresh";
    public static String recordDatePath = "/device/record_date";
    public static String messageSearchPath = "/message/search";
    public static String messageDeletePath = "/message/delete";
    public static String messageUpdatePath = "/message/update";
    public static String groupAddPath = "/device/group_add";
    public static String groupDelPath = "/device/group_del";
    public static String groupModifyPath = "/device/groupmodify";
    public static String relationBindPath = "/device/relation_bind";
    public static String relationBindAltPath = "/device/relation_bind";
    public static String shareAddPath = "/device/share_add";
    public static String shareSetPath = "/device/share_set";
    public static String shareListPath = "/device/share_list";
    public static String shareDelPath = "/device/share_del";
    public static String deviceDelPath = "/device/device_del";
    public static String storageListPath = "/device/storage_list";
    public static String wakeupPath = "/device/wakeup";
    public static String connectedDevGetPath = "/device/connected_dev_get";
    public static String getAddingDevsPath = "/device/get_adding_devs";
    public static String mediaFileAddPath = "/device/mediafile_add";
    public static String mediaFileGetPath = "/device/mediafile_get";
    public static String mediaFileSetPath = "/device/mediafile_set";
    public static String mediaFileDelPath = "/device/mediafile_del";
    public static String scheduleSetPath = "/device/schedule_set";
    public static String scheduleGetPath = "/device/schedule_get";
    public static String pubDevOperatePath = "/device/pub_dev_operate";
    public static String friendAddPath = "/user/friendadd";
    public static String userDeviceSetPath = "/device/user_device_set";
    public static String friendRequestPath = "/user/friendrequest";
    public static String friendAcceptPath = "/user/friendaccept";
    public static String friendDeletePath = "/user/frienddelete";
    public static String friendListPath = "/sns/friend_list";
    public static String friendSearchPath = "/user/friendsearch";
    public static String doorLightSetPath = "/device/door_light_set";
    public static String activateEmailPath = "/user/activate_email";
    public static String friendModifyPath = "/user/friendmodify";
    public static String getFilePath = "/storage/get_file";
    public static String snsPostPath = "/user/snspost";
    public static String snsAlbumPath = "/user/snsalbum";
    public static String snsUserPagePath = "/user/snsuserpage";
    public static String snsGetMomentPath = "/user/snsgetmoment";
    public static String snsNewCommentPath = "/user/snsnewcomment";
    public static String snsCommentPath = "/user/snscomment";
    public static String snsDeletePath = "/user/snsdelete";
    public static String devTriggerSetPath = "/device/dev_trigger_set";
    public static String devTriggerGetPath = "/device/dev_trigger_get";
    public static String ptPresetTriggersPath = "/device/pt_preset_triggers";
    public static String tryUploadByChunkPath = "/disk/try_upload_by_chunk";
    public static String diskUploadFileChunkPath = "/disk/upload_file_chunk";
    public static String diskUploadFilePath = "/disk/upload_file";
    public static String diskDownloadFilePath = "/disk/download_file";
    public static String appUploadFilePath = "/storage/app_upload_file";
    public static String cloudDiskUploadApplyPath = "/clouddisk/upload_apply";
    public static String cloudDiskUploadPath = "/clouddisk/upload";
    public static String cloudDiskUploadReportPath = "/clouddisk/upload_report";
    public static String vdrStoragePath = "/vdr/storage";
    public static String devsCheckPath = "/upgrade/devscheck";
    public static String timezoneListPath = "/common/timezone_list";
    public static String timezoneGetPath = "/common/timezone_get";
    public static String lockFingerSetPath = "/device/lock_finger_set";
    public static String lockFingerListPath = "/device/lock_finger_list";
    public static String deviceApModePath = "/device/device_apmode";
    public static String pivotWeatherListPath = "/device/pivot_weather_list";
    public static String setMutePath = "/device/set_mute";
    public static String deviceModeBuzzerPath = "/device/device_mode_buzzer";
    public static String ptPresetGetPath = "/device/pt_preset_get";
    public static String ptPresetSetPath = "/device/pt_preset_set";
    public static String faceSwitchPath = "/face/faceswitch";
    public static String faceInfoPath = "/face/faceinfo";
    public static String faceRegPath = "/face/facereg";
    public static String faceModifyPath = "/face/facemodify";
    public static String faceDeletePath = "/face/facedelete";
    public static String faceRecognitionPath = "/face/facerecognition";
    public static String faceManagePath = "/face/facemanage";
    public static String faceStatusPath = "/face/facestatus";
    public static String emailLoginCheckPath = "/user/email_login_check";
    public static String accessIdPath = "/user/access_id";
    /**
     * The upper-case names below are further relative endpoint paths of the same kind as those
     * above.
     */
    public static String DEVICE_INFO = "/device/device_info";
    public static String DEVICE_INFOS = "/device/device_infos";
    public static String DEVICE_DETAIL = "/device/device_detail";
    public static String DEVICE_SETTINGS = "/device/device_settings";
    public static String DEVICE_BY_IDS = "/device/device_by_ids";
    public static String PHYSICAL_DEVICE_LIST = "/device/physical_device_list";
    public static String STATUS_LIST = "/device/status_list";
    public static String MODEL_INFO = "/device/model_info";
    public static String LOCALIZED_LIST = "/device/localized_list";
    public static String GROUP_INFO = "/device/group_info";
    public static String SHARE_ITEM_SET = "/device/share_item_set";
    public static String DIRECT_TRIGGER_SET = "/device/direct_trigger_set";
    public static String DOOR_CHIME_INFO = "/device/door_chime_info";
    public static String HUB_DETAILS = "/device/hub_details";
    public static String HUB_DEVICE_QUERY = "/device/hub_device_query";
    public static String HUB_DEVICE_OPERATION = "/device/hub_device_operation";
    public static String NEW_ACCESS_INFO = "/device/access_info";
    public static String DEVICE_COUNT = "/device/device_count";

    /**
     * Services whose host can be looked up. updateHosts loads address lists for fifteen of them.
     * The three OLD_ types resolve to fixed hosts in getHostUrl, the Leftrice upgrade type reuses
     * the device-manager host, and HOST_TYPE_ACCESS_OLD and HOST_TYPE_NULL resolve to an empty
     * string.
     */
    public enum HostType {
        HOST_TYPE_ACCESS_OLD,
        HOST_TYPE_ACCESS,
        HOST_TYPE_ALERT,
        HOST_TYPE_USER_MGR,
        HOST_TYPE_FILE_SERVER,
        HOST_TYPE_ZINK,
        HOST_TYPE_DEVICE_MGR,
        HOST_TYPE_MOMENTS,
        HOST_TYPE_USER_CONNECTION,
        HOST_TYPE_UPGRADE,
        HOST_TYPE_UPGRADE_Leftrice_checkupgrade,
        HOST_TYPE_SKU,
        HOST_TYPE_SUPPORT,
        HOST_TYPE_DISCOVERY,
        HOST_TYPE_AI,
        HOST_TYPE_CLOUD_DISK,
        HOST_TYPE_WEB_DISK,
        HOST_TYPE_OLD_APP,
        HOST_TYPE_OLD_MISC,
        HOST_TYPE_OLD_UPGRADE,
        HOST_TYPE_NULL
    }

    /**
     * Candidate addresses for each service, in shuffled order. It stays null until the first
     * updateHosts call. A type can map to null when the config lacked its key. applyHostConfig
     * makes only the first entry active; refreshHost reaches the later entries one step at a time.
     */
    public static HashMap<HostType, ArrayList<String>> hostAddresses;

    /**
     * Returns -1 when nothing is loaded, either because there is no map or because there is no
     * list for this type. That keeps it apart from an empty JSON array, which gives 0.
     */
    public static int getCachedHostCount(HostType type) {
        if (ApiUrls.hostAddresses != null && ApiUrls.hostAddresses.get(type) != null) {
            return hostAddresses.get(type).size();
        }
        return -1;
    }

    /**
     * A null list gives a null result, and that is what lets getServerAddressesJson leave a
     * service out. An empty list gives an empty array.
     */
    private static JSONArray toJsonArray(ArrayList<String> list) {
        if (list == null) {
            return null;
        }

        JSONArray json = new JSONArray();
        for (String s : list) {
            json.put(s);
        }
        return json;
    }

    public static String getRegionName() {
        if (com.cydedex.AppConfig.isBrandBBuild()) {
            return "brand-b";
        } else if (com.cydedex.AppConfig.isBrandCBuild()) {
            return "brand-c";
        } else if (com.cydedex.AppConfig.isVendorBuild()) {
            return "vendor";
        } else if (com.cydedex.AppConfig.isBrandDBuild()) {
            return "brand-d";
        } else if (com.cydedex.AppConfig.isBrandGBuild()) {
            return "brand-g";
        } else if (com.cydedex.AppConfig.isBrandEBuild()) {
            return "brand-e";
        } else if (com.cydedex.AppConfig.isBrandHBuild()) {
            return "brand-h";
        } else if (com.cydedex.AppConfig.isBrandABuild()) {
            return "brand-a";
        } else {
            return "";
        }
    }

    /**
     * Replaces the address lists with those in config and then picks a new active host for every
     * service that received a non-empty list.
     */
    public static void updateHosts(JSONObject config) {
        if (CydedexApp.debugMode) {
            if (CommonPrefs.getBoolean("key_is_mode_debug", false)) {
                // The replacement works on the serialized text, so it rewrites the domain wherever
                // it appears in any value, not only under app_address. If reparsing throws, the
                // original config stays in use.
                String text = config.toString().replace("-app-mop.vendor.example", "-app-mop.vendor-cn.example");
                try {
                    config = new JSONObject(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The map is created once and reused, so types this method never writes, if set by other
        // code, keep their entries.
        if (hostAddresses == null) {
            hostAddresses = new HashMap<HostType, ArrayList<String>>();
        }
        // Each put replaces the previous list, so a key missing from config stores null for its
        // type, and applyHostConfig then leaves that type's active host as it was. app_address is
        // parsed twice with separate shuffles, so the access host and the user-manager host can
        // start on different entries of the same list.
        hostAddresses.put(HostType.HOST_TYPE_ACCESS, parseAddressList(config, "app_address"));
        hostAddresses.put(HostType.HOST_TYPE_ALERT, parseAddressList(config, "alarm_address"));
        hostAddresses.put(HostType.HOST_TYPE_USER_MGR, parseAddressList(config, "app_address"));
        hostAddresses.put(HostType.HOST_TYPE_FILE_SERVER, parseAddressList(config, "file_server"));
        hostAddresses.put(HostType.HOST_TYPE_ZINK, parseAddressList(config, "device_add"));
        hostAddresses.put(HostType.HOST_TYPE_DEVICE_MGR, parseAddressList(config, "mng_address"));
        hostAddresses.put(HostType.HOST_TYPE_MOMENTS, parseAddressList(config, "moments"));
        hostAddresses.put(HostType.HOST_TYPE_USER_CONNECTION, parseAddressList(config, "user_conn"));
        hostAddresses.put(HostType.HOST_TYPE_UPGRADE, parseAddressList(config, "upgrade_address"));
        hostAddresses.put(HostType.HOST_TYPE_SKU, parseAddressList(config, "inner_resource"));
        hostAddresses.put(HostType.HOST_TYPE_SUPPORT, parseAddressList(config, "support"));
        hostAddresses.put(HostType.HOST_TYPE_DISCOVERY, parseAddressList(config, "discover"));
        hostAddresses.put(HostType.HOST_TYPE_AI, parseAddressList(config, "ai_server"));
        hostAddresses.put(HostType.HOST_TYPE_CLOUD_DISK, parseAddressList(config, "vdr_address"));
        hostAddresses.put(HostType.HOST_TYPE_WEB_DISK, parseAddressList(config, "vdr_web_address"));

        // This has to follow the puts, because it reads the new lists to choose the active hosts.
        applyHostConfig();
    }

    /**
     * Copies one address from each loaded list into its service's host field; types without a case
     * in the switch are skipped.
     */
    private static void applyHostConfig() {
        Logger.logInfoWithCaller();
        // The order of the HashMap does not matter, because each type writes only its own field.
        for (Map.Entry<HostType, ArrayList<String>> e : hostAddresses.entrySet()) {
            HostType type = e.getKey();
            ArrayList<String> hosts = e.getValue();
            // A null or empty list leaves the current value, whether a default or an earlier pick,
            // in place.
            if (hosts == null || hosts.size() <= 0) {
                continue;
            }
            // parseAddressList has already shuffled the list, so index 0 is a random pick, and
            // different clients tend to start on different addresses.
            String host = hosts.get(0);
            switch (type) {
                case HOST_TYPE_ALERT: {
                    alertHost = host;
                    break;
                }
                case HOST_TYPE_ACCESS: {
                    accessHost = host;
                    break;
                }
                case HOST_TYPE_AI: {
                    aiHost = host;
                    break;
                }
                case HOST_TYPE_CLOUD_DISK: {
                    cloudDiskHost = host;
                    break;
                }
                case HOST_TYPE_DEVICE_MGR: {
                    deviceMgrHost = host;
                    break;
                }
                case HOST_TYPE_DISCOVERY: {
                    discoverHost = host;
                    break;
                }
                // The file-server list drives alertFileHost; getHostUrl and refreshHost use the
                // same field for HOST_TYPE_FILE_SERVER.
                case HOST_TYPE_FILE_SERVER: {
                    alertFileHost = host;
                    break;
                }
                case HOST_TYPE_MOMENTS: {
                    momentsHost = host;
                    break;
                }
                case HOST_TYPE_SKU: {
                    skuHost = host;
                    break;
                }
                case HOST_TYPE_SUPPORT: {
                    supportHost = host;
                    break;
                }
                case HOST_TYPE_UPGRADE: {
                    upgradeHost = host;
                    break;
                }
                case HOST_TYPE_USER_MGR: {
                    userMgrHost = host;
                    break;
                }
                case HOST_TYPE_WEB_DISK: {
                    webDiskHost = host;
                    break;
                }
                case HOST_TYPE_ZINK: {
                    zinkHost = host;
                    break;
                }
                case HOST_TYPE_USER_CONNECTION: {
                    // Avoid keeping the same connection host: take the second entry instead
                    if (userConnHost != null && userConnHost.equals(host)) {
                        ArrayList<String> current = e.getValue();
                        // 1 % size picks index 1 when there are two or more entries, but index 0
                        // for a single entry, so a one-element list keeps the same host. For
                        // example, a size of 3 gives 1 % 3 = 1.
                        userConnHost = current.get(1 % current.size());
                    } else {
                        userConnHost = host;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Of the methods here, only this one is synchronized; the others read and write hostAddresses
     * without a lock. The result falls back to 1 when nothing is loaded, when the type has no key,
     * or when its value is null, so a caller still has the current host to try. An empty list
     * returns 0.
     */
    public static synchronized int getHostCount(HostType hostType) {
        // With the map null, the method returns 1 whether or not LoginManager reports pending
        // requests, because the next test also fails.
        if (LoginManager.getPendingRequests() == null && hostAddresses == null) {
            return 1;
        }
        if (hostAddresses != null && hostAddresses.containsKey(hostType)) {
            ArrayList<String> hosts = hostAddresses.get(hostType);
            if (hosts != null) {
                return hostAddresses.get(hostType).size();
            }
        }
        return 1;
    }

    // Random permutation of 0..count-1
    public static int[] shuffledIndices(int count) {
        // Draws without replacement: each step removes one remaining index at random and places it
        // next in dest. A count of 0 gives an empty array.
        int[] dest = new int[count];
        List<Integer> pool = new ArrayList<Integer>();
        for (int i = 0; i < count; ++i) {
            pool.add(i);
        }
        for (int i = 0; i < count; ++i) {
            // Math.random() is in [0,1), so the pick is always below the pool size count - i, and
            // remove(int) removes by position and returns the value. For count 3, draws of 0.7,
            // 0.4 and 0.2 pick positions 2, 0 and 0 and give [2, 0, 1].
            dest[i] = pool.remove((int) (Math.random() * (count - i)));
        }
        return dest;
    }

    /**
     * Reads the string array under key, reordered by a random permutation. Returns null when the
     * key is absent.
     */
    public static ArrayList<String> parseAddressList(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                ArrayList<String> list = new ArrayList<String>();
                // getJSONArray throws when the value is not an array; the catch below turns that
                // into a null result.
                JSONArray arr = json.getJSONArray(key);
                int count = arr.length();
                int[] indices = shuffledIndices(count);
                for (int i = 0; i < count; ++i) {
                    list.add(arr.getString(indices[i]));
                }
                return list;
            }
        } catch (JSONException e) {
            // Any JSONException throws away the partial list and returns null, the same outcome as
            // a missing key.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the keys updateHosts reads, so a saved login restores its hosts. Types without a list
     * are left out of the result. Expects hostAddresses to be non-null.
     */
    public static JSONObject getServerAddressesJson() {
        JSONObject json = new JSONObject();
        try {
            // Each list is written in its current shuffled order. Passing the result back to
            // updateHosts shuffles it again, so the restored active host can differ from the one
            // in use now.
            json.put("app_address", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_ACCESS)));
            json.put("alarm_address", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_ALERT)));
            json.put("user_mng", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_USER_MGR)));
            json.put("file_server", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_FILE_SERVER)));
            json.put("device_add", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_ZINK)));
            json.put("mng_address", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_DEVICE_MGR)));
            json.put("moments", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_MOMENTS)));
            json.put("user_conn", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_USER_CONNECTION)));
            json.put("upgrade_address", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_UPGRADE)));
            json.put("inner_resource", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_SKU)));
            json.put("support", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_SUPPORT)));
            json.put("discover", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_DISCOVERY)));
            json.put("ai_server", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_AI)));
            json.put("vdr_address", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_CLOUD_DISK)));
            json.put("vdr_web_address", toJsonArray(hostAddresses.get(HostType.HOST_TYPE_WEB_DISK)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the active host for the type, whatever applyHostConfig or refreshHost last set, or
     * the field's default if neither has changed it.
     */
    public static String getHostUrl(HostType hostType) {
        switch (hostType) {
            case HOST_TYPE_ACCESS: {
                return accessHost;
            }
            case HOST_TYPE_AI: {
                return aiHost;
            }
            case HOST_TYPE_ALERT: {
                return alertHost;
            }
            case HOST_TYPE_CLOUD_DISK: {
                return cloudDiskHost;
            }
            case HOST_TYPE_DEVICE_MGR: {
                return deviceMgrHost;
            }
            case HOST_TYPE_DISCOVERY: {
                return discoverHost;
            }
            case HOST_TYPE_MOMENTS: {
                return momentsHost;
            }
            case HOST_TYPE_FILE_SERVER: {
                return alertFileHost;
            }
            case HOST_TYPE_SKU: {
                return skuHost;
            }
            case HOST_TYPE_SUPPORT: {
                return supportHost;
            }
            case HOST_TYPE_UPGRADE: {
                return upgradeHost;
            }
            // This type has no list of its own and follows whatever host the device-manager
            // service is using.
            case HOST_TYPE_UPGRADE_Leftrice_checkupgrade: {
                return deviceMgrHost;
            }
            case HOST_TYPE_USER_CONNECTION: {
                return userConnHost;
            }
            case HOST_TYPE_USER_MGR: {
                return userMgrHost;
            }
            case HOST_TYPE_WEB_DISK: {
                return webDiskHost;
            }
            case HOST_TYPE_ZINK: {
                return zinkHost;
            }
            // The three OLD_ hosts are fixed strings; neither config loading nor refreshHost
            // changes them.
            case HOST_TYPE_OLD_APP: {
                return "https://app.vendor.example";
            }
            case HOST_TYPE_OLD_MISC: {
                return "https://misc.vendor.example";
            }
            case HOST_TYPE_OLD_UPGRADE: {
                return "https://devupgrade.vendor.example";
            }
        }
        // Reached by HOST_TYPE_ACCESS_OLD and HOST_TYPE_NULL.
        return "";
    }

    public static String getWebBaseUrl() {
        // In debug mode, every call rewrites the shared webHost. getDiskPageUrl, getBundleUrl and
        // getIntroduceDeviceUrl read webHost directly, so they see the debug host only after this
        // method has run at least once.
        if (CydedexApp.debugMode) {
            webHost = CommonPrefs.getBoolean("key_is_mode_debug", false) ?
                    "https://11-web.vendor-cn.example" : "https://11-web.vendor.example";
        }
        // The first true flag wins. This order differs from getRegionName, which makes a
        // difference only when more than one flag is true.
        if (AppConfig.isBrandABuild()) {
            return webHost + "/brand-a";
        } else if (AppConfig.isBrandBBuild()) {
            return webHost + "/brand-b";
        } else if (AppConfig.isBrandCBuild()) {
            return webHost + "/brand-c";
        } else if (AppConfig.isVendorBuild()) {
            return webHost + "/vendor";
        } else if (AppConfig.isBrandDBuild()) {
            return webHost + "/brand-d";
        } else if (AppConfig.isBrandEBuild()) {
            return webHost + "/brand-e";
        } else if (AppConfig.isBrandFBuild()) {
            return webHost + "/brand-f";
        } else if (AppConfig.isBrandGBuild()) {
            return webHost + "/brand-g";
        } else if (AppConfig.isBrandHBuild()) {
            return webHost + "/brand-h";
        } else if (AppConfig.isBrandIBuild()) {
            return webHost + "/brand-i";
        }

        // With no matching build the base is empty, so callers return a path-only string such as
        // /application/cloud/index.html?token=... .
        return "";
    }

    // Host that follows the given one in the list, wrapping around
    private static String getNextHost(HostType hostType, String host) {
        // hostAddresses must be non-null here; with no list for the type the result is null.
        ArrayList<String> hosts = hostAddresses.get(hostType);
        String ret = null;
        if (hosts != null && !hosts.isEmpty()) {
            if (hosts.size() > 1) {
                int old = 0;
                // The loop has no break, so with duplicate entries the last match wins. A host not
                // in the list, or a null host, leaves old at 0, so the result is the second entry.
                for (int i = 0; i < hosts.size(); ++i) {
                    String h = hosts.get(i);
                    if (h.equals(host)) {
                        old = i;
                    }
                }
                // For [a, b, c]: the current host b gives index 2, which is c, and the current
                // host c gives (2 + 1) % 3 = 0, which wraps to a.
                ret = hosts.get((old + 1) % hosts.size());
            } else if (hosts.size() > 0) {
                ret = hosts.get(0);
            }
        }
        return ret;
    }

    /**
     * Moves one service's active host to the next address in its list, wrapping at the end. A null
     * or empty result leaves the field unchanged, which covers services with no loaded list.
     */
    public static void refreshHost(HostType hostType) {
        String host = null;
        switch (hostType) {
            case HOST_TYPE_ACCESS: {
                host = getNextHost(hostType, accessHost);
                if (!TextUtils.isEmpty(host)) {
                    accessHost = host;
                }
                break;
            }
            case HOST_TYPE_AI: {
                host = getNextHost(hostType, aiHost);
                if (!TextUtils.isEmpty(host)) {
                    aiHost = host;
                }
                break;
            }
            case HOST_TYPE_ALERT: {
                host = getNextHost(hostType, alertHost);
                if (!TextUtils.isEmpty(host)) {
                    alertHost = host;
                }
                break;
            }
            case HOST_TYPE_CLOUD_DISK: {
                host = getNextHost(hostType, cloudDiskHost);
                if (!TextUtils.isEmpty(host)) {
                    cloudDiskHost = host;
                }
                break;
            }
            case HOST_TYPE_DEVICE_MGR: {
                host = getNextHost(hostType, deviceMgrHost);
                if (!TextUtils.isEmpty(host)) {
                    deviceMgrHost = host;
                }
                break;
            }
            case HOST_TYPE_DISCOVERY: {
                host = getNextHost(hostType, discoverHost);
                if (!TextUtils.isEmpty(host)) {
                    discoverHost = host;
                }
                break;
            }
            case HOST_TYPE_FILE_SERVER: {
                host = getNextHost(hostType, alertFileHost);
                if (!TextUtils.isEmpty(host)) {
                    alertFileHost = host;
                }
                break;
            }
            case HOST_TYPE_SKU: {
                host = getNextHost(hostType, skuHost);
                if (!TextUtils.isEmpty(host)) {
                    skuHost = host;
                }
                break;
            }
            case HOST_TYPE_SUPPORT: {
                host = getNextHost(hostType, supportHost);
                if (!TextUtils.isEmpty(host)) {
                    supportHost = host;
                }
                break;
            }
            case HOST_TYPE_UPGRADE: {
                host = getNextHost(hostType, upgradeHost);
                if (!TextUtils.isEmpty(host)) {
                    upgradeHost = host;
                }
                break;
            }
            case HOST_TYPE_USER_MGR: {
                host = getNextHost(hostType, userMgrHost);
                if (!TextUtils.isEmpty(host)) {
                    userMgrHost = host;
                }
                break;
            }
            case HOST_TYPE_MOMENTS: {
                host = getNextHost(hostType, momentsHost);
                if (!TextUtils.isEmpty(host)) {
                    momentsHost = host;
                }
                break;
            }
            case HOST_TYPE_USER_CONNECTION: {
                host = getNextHost(hostType, userConnHost);
                if (!TextUtils.isEmpty(host)) {
                    userConnHost = host;
                }
                break;
            }
            case HOST_TYPE_ZINK: {
                host = getNextHost(hostType, zinkHost);
                if (!TextUtils.isEmpty(host)) {
                    zinkHost = host;
                }
                break;
            }
            // These types, and those without a case (HOST_TYPE_ACCESS_OLD,
            // HOST_TYPE_UPGRADE_Leftrice_checkupgrade and HOST_TYPE_NULL), change no host. Web
            // disk is never rotated, even though updateHosts loads a list for it.
            case HOST_TYPE_WEB_DISK:
            case HOST_TYPE_OLD_APP:
            case HOST_TYPE_OLD_MISC:
            case HOST_TYPE_OLD_UPGRADE:
                break;
        }
    }

    /**
     * Brand A builds go to the subscribe page with is_trial 0 and switchable 1. Every other build
     * goes to the trial page under its brand base.
     */
    public static String getTrialEntryUrl() {
        if (AppConfig.isBrandABuild()) {
            return getSubscribeUrl(0, 1);
        } else {
            return getWebBaseUrl() + "/application/cloud/trial.html?token=" + LoginManager.getToken();
        }
    }

    /**
     * skuHost becomes part of the format pattern and iconPrefix fills %s, so prefix "cam" gives
     * <skuHost>/icons/cam.png.
     */
    public static String getIconUrl(String iconPrefix) {
        return String.format(skuHost + "/icons/%s.png", iconPrefix);
    }

    /**
     * The id is written in decimal, so 305 gives <skuHost>/icons/305.png.
     */
    public static String getIconUrlById(int skuId) {
        return getIconUrl(Integer.toString(skuId));
    }

    /**
     * Uses webHost with no brand segment and the tokenid parameter, unlike getCloudUrl, which goes
     * through getWebBaseUrl and uses token.
     */
    public static String getDiskPageUrl() {
        return webHost + "/application/disk/index.html?tokenid=" + LoginManager.getToken();
    }

    /**
     * Built the same way as getDiskPageUrl, with webHost, no brand segment and tokenid, but for
     * the bundle page.
     */
    public static String getBundleUrl() {
        return webHost + "/application/bundle/index.html?tokenid=" + LoginManager.getToken();
    }

    public static String getCloudUrl() {
        return getWebBaseUrl() + "/application/cloud/index.html?token=" + LoginManager.getToken();
    }

    /**
     * Uses the brand base like getCloudUrl but names its parameter tokenid rather than token.
     */
    public static String getDiscoveryUrl() {
        return getWebBaseUrl() + "/application/discovery/index.html?tokenid=" + LoginManager.getToken();
    }

    /**
     * Adds the app's language code after the token, so the page can pick its language.
     */
    public static String getPropagandaUrl() {
        return getWebBaseUrl() + "/application/discovery/propaganda.html?token=" + LoginManager.getToken() + "&lang=" + CydedexApp.getLanguageCode();
    }

    public static String getFeedbackUrl() {
        if (AppConfig.isBrandHBuild()) {
            return "https://11-web.vendor.example/app/support?pf=brand-h";
        } else if (AppConfig.isBrandIBuild()) {
            return "https://11-web.vendor.example/app/support?pf=brand-i";
        } else if (AppConfig.isBrandBBuild()) {
            return AppConfig.supportPageUrl;
        } else if (AppConfig.isBrandGBuild()) {
            return AppConfig.supportPageUrl + "?version=" + CydedexApp.getVersionName()
                    + "&token=" + LoginManager.getToken() + "&platform=" + AppConfig.appCode;
        } else if (AppConfig.isBrandABuild()) {
            return AppConfig.supportPageUrl;
        }
        return AppConfig.supportPageUrl + "?version=" + CydedexApp.getVersionName();
    }

    public static String getLiveChatUrl() {
        // Brand B builds get a fixed support page and skip the live-chat dialog.
        if (AppConfig.isBrandBBuild()) {
            return "https://11-web.vendor.example/app/support?pf=brand-b";
        }
        // offset is the zone's standard offset in whole seconds and ignores daylight saving:
        // UTC+05:30 gives 19800000 / 1000 = 19800, and UTC-08:00 gives -28800.
        return getWebBaseUrl() + "/application/livechat/dialog.html?token=" + LoginManager.getToken()
                + "&lang=" + CydedexApp.getLanguageCode() + "&platform=" + AppConfig.appCode
                + "&clienttype=0&offset=" + TimeZone.getDefault().getRawOffset() / 1000;
    }

    /**
     * Same query as the live-chat URL (token, lang, platform, clienttype and offset), but pointing
     * at the support index page and with no brand B exception.
     */
    public static String getSupportPageUrl() {
        return getWebBaseUrl() + "/application/user/support/index.html?token=" + LoginManager.getToken()
                + "&lang=" + CydedexApp.getLanguageCode() + "&platform=" + AppConfig.appCode
                + "&clienttype=0&offset=" + TimeZone.getDefault().getRawOffset() / 1000;
    }

    /**
     * Both ints are appended in decimal form, so (2, 1) ends in &order_status=2&what_type=1.
     */
    public static String getIntroduceUrl(int orderStatus, int whatType) {
        return getWebBaseUrl() + "/application/cloud/introduce.html?token="
                + LoginManager.getToken() + "&order_status=" + orderStatus + "&what_type=" + whatType;
    }

    /**
     * The result ends in a literal %s for the physical id, so it is a format template rather than
     * a finished URL; it uses webHost directly, with tokenid.
     */
    public static String getIntroduceDeviceUrl() {
        return webHost + "/application/cloud/introduce.html?tokenid=" + LoginManager.getToken()
                + "&physical_id=%s";
    }

    /**
     * Same page as getSubscribeUrl, but it passes the token as tokenid and leaves out is_trial and
     * switchable.
     */
    public static String getSubscribeTokenUrl() {
        return getWebBaseUrl() + "/application/cloud/clips-service-androidsubscribe.html?tokenid=" + LoginManager.getToken();
    }

    public static String getSubscribeUrl(int isTrial, int switchable) {
        return getWebBaseUrl() + "/application/cloud/clips-service-androidsubscribe.html?token="
                + LoginManager.getToken() + "&is_trial=" + isTrial + "&switchable=" + switchable;
    }

    /**
     * Uses brandFWebHost on every build, without checking build flags.
     */
    public static String getCloudHomeUrl() {
        return brandFWebHost + "/application/cloud/index.html?tokenid=" + LoginManager.getToken();
    }

    public static String getOrderListUrl() {
        return getWebBaseUrl() + "/application/cloud/order-list.html?token=" + LoginManager.getToken() + "&from=app&add_device=1";
    }

    /**
     * Brand F builds use brandFWebHost with tokenid; others use the brand base with token. Both
     * results end in a %s placeholder for the physical id.
     */
    public static String getCloudDetailUrl() {
        if (AppConfig.isBrandFBuild()) {
            return brandFWebHost + "/application/cloud/detail.html?tokenid="
                    + LoginManager.getToken() + "&physical_id=%s";
        }
        return getWebBaseUrl() + "/application/cloud/detail.html?token="
                + LoginManager.getToken() + "&physical_id=%s";
    }

    public static String getNotificationUrl() {
        return getWebBaseUrl() + "/application/user/notification.html?token=" + LoginManager.getToken();
    }

    /**
     * Vendor, brand C and brand G builds each get their own checkout host; every other build falls
     * back to the brand C host.
     */
    public static String getPaymentUrl() {
        if (AppConfig.isVendorBuild()) {
            return "https://payment.vendor.example/checkout?tokenid=" + LoginManager.getToken();
        } else if (AppConfig.isBrandCBuild()) {
            return "https://payment.brand-c.example/checkout?tokenid=" + LoginManager.getToken();
        } else if (AppConfig.isBrandGBuild()) {
            return "https://payment.brand-g.example/checkout?tokenid=" + LoginManager.getToken();
        }
        return "https://payment.brand-c.example/checkout?tokenid=" + LoginManager.getToken();
    }

    /**
     * Unlike getPaymentManageUrl, this is a page under the brand web base that passes the token as
     * token.
     */
    public static String getPaymentManagementUrl() {
        return getWebBaseUrl() + "/application/user/paymentmanagement.html?token=" + LoginManager.getToken();
    }

    /**
     * Uses the same build-to-host choice as getPaymentUrl, including the brand C fallback, but for
     * the manage page.
     */
    public static String getPaymentManageUrl() {
        if (AppConfig.isVendorBuild()) {
            return "https://payment.vendor.example/manage?tokenid=" + LoginManager.getToken();
        } else if (AppConfig.isBrandCBuild()) {
            return "https://payment.brand-c.example/manage?tokenid=" + LoginManager.getToken();
        } else if (AppConfig.isBrandGBuild()) {
            return "https://payment.brand-g.example/manage?tokenid=" + LoginManager.getToken();
        }
        return "https://payment.brand-c.example/manage?tokenid=" + LoginManager.getToken();
    }

    public static String getDealsUrl() {
        return getWebBaseUrl() + "/application/discovery/deals.html?token=" + LoginManager.getToken()
                + "&lang=" + CydedexApp.getLanguageCode();
    }

    /**
     * The %s sits between token and lang, so the result is a format template that needs the
     * physical id filled in.
     */
    public static String getTrialUrl() {
        return getWebBaseUrl() + "/application/cloud/trial.html?token=" + LoginManager.getToken() + "&physical_id=%s&lang=" + CydedexApp.getLanguageCode();
    }

    public static String getCardsUrl() {
        return getWebBaseUrl() + "/application/cloud/cards.html?token=" + LoginManager.getToken();
    }
}
