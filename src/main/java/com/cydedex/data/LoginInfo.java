/*
 * Holds the state returned by a login: token, connection host and port, image host, upgrade and
 * maintenance flags, scene-mode settings and the nested LoginUser profile. fromJsonObj reads a
 * login response and fills these fields. It pushes host lists into ApiUrls and upgrade details
 * into ConfigStrings, then parses the required "data" object into user. toJsonObj writes a subset
 * back as JSON that fromString can parse again. The accessor methods read straight from user, and
 * mergeUserInfo folds later profile updates into it while keeping values the update leaves blank.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.ConfigStrings;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.session.LoginManager;
import com.cydedex.social.SocialType;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户/组相关信息封装
 */
public class LoginInfo extends SerializableItem
{
    private static final long serialVersionUID = 1L;

    public String mTimeZoneVersion;
    public String mTokenID; // 登录的token
    public String mServerAddress; // 用户连接地址
    /**
     * Kept as text; stays "0" until a host_list or userconn_port entry supplies a port.
     */
    public String mServerPort = "0"; //用户连接端口
    public String mImageHost; // 图片服务器地址
    /**
     * Fixed at construction; when present, its user type is copied into user.socialType, which
     * socialType() reads.
     */
    public final SocialUser mSocialInfo;

    public final LoginUser user = new LoginUser(); // 用户信息
    public String login_cert;//登录证书

    /**
     * Only set when the response carries is_token_valid; otherwise it keeps its previous value,
     * which is false for a new object.
     */
    public boolean mIsTokenValid=false;
    public LoginInfo(){
        // No social account, so user.socialType is left as LoginUser sets it.
        this(null);
    }

    public LoginInfo(SocialUser info) {
        mSocialInfo = info;
        if( mSocialInfo!=null ){
            user.socialType = mSocialInfo.getUserType();
        }
    }

    public static LoginInfo createFromString(String content)
    {
        try {
            // Malformed text is caught here and yields null instead of an exception.
            return SerializableItem.createFromJson(LoginInfo.class, new JSONObject(content));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public String userId() {
        return user.id;
    }

    public String showName() {
        // Falls back from nickname to username to id, skipping null or empty values; e.g. nickname
        // "" and username "u1" gives "u1".
        if (!TextUtils.isEmpty(user.nickname)) {
            return user.nickname;
        } else if (!TextUtils.isEmpty(user.username)) {
            return user.username;
        }
        
        return user.id;
    }
    
    public String userName() {
        return user.username;
    }

    public String nickName() {
        return user.nickname;
    }

    public String photoUrl() {
        return user.photo_url;
    }

    public String photoId() {
        return user.photoid;
    }

    public String formatPhoneNum(){
        // Both parts must be non-null, but empty strings still pass: the default "" values give
        // "-", while "1" and "234" give "1-234".
        if( user.phone_region!=null && user.phone_number!=null ){
            return String.format("%s-%s", user.phone_region, user.phone_number);
        }
        return null;
    }

    public String phoneRegion(){
        return user.phone_region;
    }

    public String phoneNumber(){
        return user.phone_number;
    }

    public String email() {
        return user.email;
    }

    public String password() {
        return user.password;
    }

    public int gender() {
        return user.gender;
    }

    public String getLocation(int level) {
        // Only levels 1 to 3 are mapped; any other level returns null.
        switch (level) {
            case 1:
                return user.location_level1;
                 
            case 2:
                return user.location_level2;
                
            case 3:
                return user.location_level3;
        }

        return null;
    }
    
    public String about() {
        return user.about;
    }
    
    public String contactEmail() {
        return user.contact_email;
    }

    public int contactStatus() {
        return user.status;
    }

    public SocialType socialType() {
        return user.socialType;
    }

    public boolean isCydedexUser(){
        // Compares by identity with SocialType.MESAHRE, so a null socialType gives false.
        return user.socialType==SocialType.MESAHRE;
    }


    /**
     * Filled from the mode_config object inside data; each key is optional, and a missing key
     * keeps the prior value.
     */
    public int sceneMode;
    public int mode_schedule;
    public String sceneModeName;

    public long urgent_time;
    /**
     * srv_maint and cloud_tag_batch default to empty text rather than null.
     */
    public String srv_maint = "";
    public boolean forceUpgrade = false;//false为不强制升级，true为强制升级

    public long propaganda_ver = 0;
    public String cloud_tag_batch = "";

    @Override
    public boolean fromJsonObj(JSONObject json)
    {
        try {
            // The token comes from "token", or from "addition" only when "token" is absent; with
            // neither, mTokenID keeps its old value.
            if( json.has("token") ){
                mTokenID = json.getString("token");
            }else if( json.has("addition") ){
                mTokenID = json.getString("addition");
            }

            if( json.has("img_address") ){
                mImageHost = json.getString("img_address");
            }
            if( json.has("timezone_version") ){
                mTimeZoneVersion = json.getString("timezone_version");
            }
            if( json.has("is_token_valid") ){
                mIsTokenValid = json.getBoolean("is_token_valid");
            }

            // data is required: getJSONObject throws when it is missing, which lands in the catch
            // and returns false, although the top-level fields read above stay set.
            JSONObject data = json.getJSONObject("data");
            if( data.has("mode_config") ){
                JSONObject mode = data.getJSONObject("mode_config");
                if( mode.has("mode") ){
                    sceneMode = mode.getInt("mode");
                }
                if( mode.has("mode_name") ){
                    sceneModeName = mode.getString("mode_name");
                }
                if( mode.has("mode_schedule") ){
                    mode_schedule = mode.getInt("mode_schedule");
                }
            }
            if( data.has("urgent_time") )
                urgent_time = data.getLong("urgent_time");

            if( json.has("force_upgrade") ){
                // Only the value 1 turns on forced upgrade; any other number leaves it false.
                forceUpgrade = json.getInt("force_upgrade")==1;
                // The app version to upgrade to and where its package is downloaded (UpgradeService).
                ConfigStrings.upgradeVersion = json.optString("upgrade_version");
                ConfigStrings.apkDownloadUrl = json.optString("apk_download_url");
            }

            if( json.has("srv_maint") ){
                srv_maint = json.getString("srv_maint");
            }

            if ( json.has("host_list") ) {
                Logger.logInfoWithTag("host_list", "host_list:" + json.getJSONObject("host_list"));
                ApiUrls.updateHosts(json.getJSONObject("host_list"));
                Logger.logInfoWithTag("host_list", "host_list:" + ApiUrls.hostAddresses.get(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION));
                String host = ApiUrls.hostAddresses.get(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION).get(0);
                String[] hostInfo = host.split(":");
                mServerAddress = hostInfo[0];
                mServerPort = hostInfo[1];
            }

            // Read after host_list, so explicit userconn_address and userconn_port override what
            // the host list gave.
            if ( json.has("userconn_address") )
                mServerAddress = json.getString("userconn_address");

            if ( json.has("userconn_port") )
                mServerPort = json.getString("userconn_port");

            if ( json.has("propaganda_ver") )
                propaganda_ver = json.getLong("propaganda_ver");

            if ( json.has("cloud_tag_batch") )
                cloud_tag_batch = json.getString("cloud_tag_batch");

            if ( json.has("login_cert") ) {
                login_cert = json.getString("login_cert");
            }

            // The method's result is the user parse result; every field above is already assigned
            // whether or not it succeeds.
            return userFromJsonObj(data);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached only after an exception; fields assigned before the failing key keep their new
        // values.
        return false;
    }

    @Override
    public JSONObject toJsonObj()
    {
        JSONObject json = super.toJsonObj();

        try {
            json.put("img_address", mImageHost);
            // Stored as userconn_* keys, which fromJsonObj applies after host_list, so the saved
            // address and port win on reload.
            json.put("userconn_address", mServerAddress);
            json.put("userconn_port", mServerPort);
            json.put("timezone_version", mTimeZoneVersion);
            // Written under "data" because fromJsonObj requires that key and feeds it to user.
            json.put("data", user.toJsonObj());
            if( mSocialInfo!=null ){
                // fromJsonObj does not read social_info back; mSocialInfo can only be set through
                // the constructor.
                json.put("social_info", mSocialInfo.toJsonObj());
            }
            // Saves the current shared host table from ApiUrls, not a value held by this object.
            json.put("host_list", ApiUrls.getServerAddressesJson());
            json.put("propaganda_ver", propaganda_ver);
            json.put("cloud_tag_batch", cloud_tag_batch);
            // Omitted when null or empty, so a fresh object reloaded from this text keeps
            // login_cert null.
            if (!TextUtils.isEmpty(login_cert))
                json.put("login_cert", login_cert);
        } catch (JSONException e) {
            // A put failure is only printed; the partly filled object is still returned.
            e.printStackTrace();
        }
        
        return json;
    }

    public boolean fromString(String content)
    {
        try {
            return fromJsonObj(new JSONObject(content));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        // Returns JSON text, so fromString and createFromString can parse it again.
        return toJsonObj().toString();
    }

    public boolean userFromJsonObj(JSONObject json)
    {
        return user.fromJsonObj(json);
    }

    /**
     * 保存用户基本信息
     *
     */
    public void mergeUserInfo(LoginUser info) {
        // Only non-empty strings and non-negative numbers overwrite, so blank text and negative
        // values mean "leave as is"; e.g. gender -1 keeps the current gender while 0 replaces it.
        if( info==null )return;
        if( !TextUtils.isEmpty(info.id) )
            user.id = info.id;
        
        if( !TextUtils.isEmpty(info.email) )
            user.email = info.email;

        if( !TextUtils.isEmpty(info.username) )
            user.username = info.username;

        if( !TextUtils.isEmpty(info.nickname) )
            user.nickname = info.nickname;

        if( !TextUtils.isEmpty(info.photoid) )
            user.photoid = info.photoid;

        if( info.showdevice>=0 )
            user.showdevice = info.showdevice;

        if( info.gender>=0 )
            user.gender = info.gender;

        if( !TextUtils.isEmpty(info.location_level1) )
            user.location_level1 = info.location_level1;

        if( !TextUtils.isEmpty(info.location_level2) )
            user.location_level2 = info.location_level2;
        
        if( !TextUtils.isEmpty(info.location_level3) )
            user.location_level3 = info.location_level3;
        
        if( !TextUtils.isEmpty(info.about) )
            user.about = info.about;

        // Phone fields are merged, but password and the encryption-key fields are never copied
        // from info.
        if( !TextUtils.isEmpty(info.phone_number) )
            user.phone_number = info.phone_number;

        if( !TextUtils.isEmpty(info.phone_region) )
            user.phone_region = info.phone_region;

        if( !TextUtils.isEmpty(info.contact_email) )
            user.contact_email = info.contact_email;
        
        if( info.status>=0 )
            user.status = info.status;
    }

    /**
     * 具体的用户信息
     */
    public static class LoginUser extends UserInfo {
        private static final long serialVersionUID = 1L;

        /**
         * Default to empty text, which expandFromJson also uses in place of a "null" string.
         */
        public String phone_number = "";
        public String phone_region = "";
        @ExcluderAnnotation(type = 2) // never written to JSON
        public String password;
        public String encrypt_key_id;// 加密id
        public String encrypt_key;// 加密key

        public static LoginUser createFromJson(JSONObject json) {
            return SerializableItem.createFromJson(LoginUser.class, json);
        }

        @Override
        public boolean fromJsonObj(JSONObject json) {
            // Extra fields are read only when the base UserInfo parse succeeds; a failure there
            // skips expandFromJson.
            boolean result = super.fromJsonObj(json);
            if( result ){
                result = expandFromJson(json);
            }
            return result;
        }

        @Override
        public JSONObject toJsonObj() {
            return expandToJson(super.toJsonObj());
        }

        public boolean expandFromJson(JSONObject json){
            try {
                // password is reloaded from LoginManager on every parse rather than from json.
                password = LoginManager.getSavedPassword();
                if( json.has("phone_number") ){
                    phone_number = json.getString("phone_number");
                    // A "null" string in any case becomes empty text; a missing key keeps the
                    // current value. The same rule applies to the three keys below.
                    if( phone_number.equalsIgnoreCase("null") )
                        phone_number = "";
                }
                if( json.has("phone_region") ){
                    phone_region = json.getString("phone_region");
                    if( phone_region.equalsIgnoreCase("null") )
                        phone_region = "";
                }
                if( json.has("encrypt_key_id") ){
                    encrypt_key_id = json.getString("encrypt_key_id");
                    if( encrypt_key_id.equalsIgnoreCase("null") )
                        encrypt_key_id = "";
                }
                if( json.has("encrypt_key") ){
                    encrypt_key = json.getString("encrypt_key");
                    if( encrypt_key.equalsIgnoreCase("null") )
                        encrypt_key = "";
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        public JSONObject expandToJson(JSONObject json){
            try {
                // The password is never written: expandFromJson takes it from the saved login.
                json.put("phone_number", phone_number);
                json.put("phone_region", phone_region);
                // The key fields are written only when non-empty, while the phone fields are
                // always written, even as empty text.
                if( !TextUtils.isEmpty(encrypt_key_id) )
                    json.put("encrypt_key_id", encrypt_key_id);

                if( !TextUtils.isEmpty(encrypt_key) )
                    json.put("encrypt_key", encrypt_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
