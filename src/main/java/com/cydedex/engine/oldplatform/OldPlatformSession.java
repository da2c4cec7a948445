/*
 * Holds the old-platform login session in static fields and performs the HTTP logins that renew
 * it. Login requests are keyed by account (phone, email or social id) in pendingLogins, so a
 * second login for an account already in flight joins its LoginCallback instead of sending another
 * request. A successful response is parsed into a new LoginInfo, marked token-valid, saved
 * encrypted to an internal file and announced by broadcast. getLoginInfo loads the stored session
 * on first use, restoreSession loads it through RequestThreadPool, and logout deletes the file and
 * clears the token once the server replies.
 */
package com.cydedex.engine.oldplatform;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestThreadPool;
import com.cydedex.http.ResponseCallback;
import com.cydedex.http.ResponseUtils;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * User manager of Old Cydedex Platform users
 */
public class OldPlatformSession {

    /**
     * One instance per login request in flight. When the response arrives it removes its account
     * key from pendingLogins, and the first caller's callback and each joined callback all receive
     * the same result code.
     */
    static class LoginCallback implements RequestManager.HttpResultListener {
        final String account;
        final boolean autoLogin;
        /**
         * Passed to the new LoginInfo on success; null for account and phone logins, which use the
         * four-argument constructor.
         */
        final SocialUser socialUser;
        ResultCallback completionCallback = null;
        /**
         * Callbacks of later callers that joined this request; the list is created when the first
         * one joins.
         */
        ArrayList<ResultCallback> pendingCallbacks = null;

        public LoginCallback(String account, boolean autoLogin, ResultCallback completionCallback) {
            this(account, autoLogin, null, completionCallback);
        }

        /**
         * A null callback is ignored, so a caller without a callback still shares the request.
         */
        public void addCallback(ResultCallback callback) {
            if (callback != null) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList<ResultCallback>();
                }
                pendingCallbacks.add(callback);
            }
        }

        @Override
        public void onHttpResult(int ret, JSONObject jo) {
            try {
                // The key is removed before any callback runs, so a callback that starts a login
                // for the same account sends a new request instead of joining this finished one.
                pendingLogins.remove(account);

                if (ResponseUtils.isSuccess(ret)) {
                    try {
                        LoginInfo parsedInfo = new LoginInfo(socialUser);
                        // The parsed object replaces currentLoginInfo only after fromJsonObj
                        // returns, so a parse failure leaves the previous session in place.
                        parsedInfo.fromJsonObj(jo);
                        currentLoginInfo = parsedInfo;
                        // The token is marked valid and saved only when parsing the response
                        // succeeded.
                        currentLoginInfo.mIsTokenValid = true;
                        Logger.logInfo("mOldPlatformLoginInfo updated");
                        // The save is submitted asynchronously; the broadcast below does not wait
                        // for the file write.
                        saveLoginInfo(null);
                        CydedexApp.getInstance().sendBroadcast(new Intent(AppConfig.oldLoginSuccessAction));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block reports ret to the first caller and then to each joined
                // caller, whatever happened while handling the response, so callers judge the
                // outcome from ret alone.
                if (completionCallback != null) {
                    completionCallback.onResult(ret);
                }
                if (pendingCallbacks != null) {
                    for (ResultCallback callback : pendingCallbacks) {
                        callback.onResult(ret);
                    }
                }
            }
        }

        public LoginCallback(String account, boolean autoLogin, SocialUser socialUser, ResultCallback completionCallback) {
            this.account = account;
            this.autoLogin = autoLogin;
            this.socialUser = socialUser;
            this.completionCallback = completionCallback;
        }
    }

    public interface ResultCallback {
        void onResult(int ret);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Maps an account key to its login in flight. The prefixes keep the kinds apart: region 86
     * with number 123 gives "phone=86-123", which cannot equal any "email=" or "userid=" key.
     */
    private static final HashMap<String, LoginCallback> pendingLogins = new HashMap<String, LoginCallback>();
    private static final String phoneKey(String areaCode, String phoneNum) {
        return "phone=" + areaCode + "-" + phoneNum;
    }

    private static final String emailKey(String email) {
        return "email=" + email;
    }

    private static final String socialKey(SocialUser socialUser) {
        return "userid=" + socialUser.getUserId();
    }

    /**
     * In-memory session. It is null until loaded or logged in, and logout resets it to null only
     * if no newer login has replaced it.
     */
    private static LoginInfo currentLoginInfo = null;

    /**
     * Name of the internal file that holds the encrypted session.
     */
    private static final String LOGIN_INFO_OLD = "LOGIN_INFO_OLD_PLATFORM";

    /////////////////////////////////////////////////////////////////////
    // static methods
    /////////////////////////////////////////////////////////////////////

    public static LoginInfo getLoginInfo() {
        // Reads the file synchronously on first use. If nothing is stored the field stays null,
        // and every later call reads the file again.
        if (currentLoginInfo == null) {
            currentLoginInfo = loadLoginInfo();
        }
        return currentLoginInfo;
    }

    private static boolean loginWithInfo(LoginInfo loginInfo, boolean autoLogin, ResultCallback completionCallback) {
        // Only CydeDex users re-login this way. The email is preferred, then the user name, then
        // the phone number.
        if (loginInfo != null && loginInfo.isCydedexUser()) {
            String userName = loginInfo.email();
            if (TextUtils.isEmpty(userName)) {
                userName = loginInfo.userName();
            }
            if (TextUtils.isEmpty(userName)) {
                // With both email and user name empty, the phone login is used with the stored
                // password; it returns false when the region or number is also empty.
                return loginWithPhone(loginInfo.phoneRegion(), loginInfo.phoneNumber(), loginInfo.password(), autoLogin, completionCallback);
            } else {
                return loginWithAccount(userName, loginInfo.password(), autoLogin, completionCallback);
            }
        }
        // A null session or a non-CydeDex user returns false, and the callback is never called.
        return false;
    }

    public static boolean restoreSession(final CompletionCallback completionCallback) {
        // When a session with a user id is already in memory, this returns false and the
        // completion callback is not called.
        if (isLoggedIn()) {
            return false;
        }

        RequestThreadPool.submit(0, null, new ResponseCallback() {
            @Override
            public void onResult(Object result) {
                LoginInfo info = (LoginInfo)result;
                // A missing or unreadable file leaves currentLoginInfo as it was, and the
                // completion callback runs either way.
                if (info != null) {
                    currentLoginInfo = info;
                }
                if (completionCallback != null) {
                    completionCallback.onComplete();
                }
            }

            @Override
            public Object process(int requestType, Object extra) {
                return loadLoginInfo();
            }
        });
        return true;
    }

    public static boolean isLoggedIn() {
        // A session without a user id counts as logged out, even if it holds a token.
        return currentLoginInfo != null && !TextUtils.isEmpty(currentLoginInfo.userId());
    }

    private static boolean joinPending(String account, ResultCallback callback) {
        // A joining caller only adds its callback to the request in flight; no new request is
        // sent, and true is returned as if one had been.
        if (pendingLogins.containsKey(account)) {
            LoginCallback loginCallback = pendingLogins.get(account);
            loginCallback.addCallback(callback);
            return true;
        }
        return false;
    }

    public static void saveLoginInfo(final CompletionCallback completion) {
        // Writes currentLoginInfo; when it is null nothing is written and completion is never
        // called.
        persistLoginInfo(LOGIN_INFO_OLD, currentLoginInfo, completion);
    }

    private static LoginInfo loadLoginInfo() {
        return loadFromStorage(LOGIN_INFO_OLD);
    }

    public static String getToken() {
        if (isTokenValid()) {
            return currentLoginInfo.mTokenID;
        } else {
            return null;
        }
    }

    public static boolean removeStoredLogin() {
        Logger.logInfoWithCaller();
        // Deletes only the file; the in-memory session stays until logout's response clears it.
        return CacheFileUtils.deleteInternalFile(LOGIN_INFO_OLD);
    }

    public static boolean isTokenValid() {
        // Requires a user id, the flag set after a successful login response, and a non-empty
        // token; logout clears both the flag and the token.
        return isLoggedIn() && currentLoginInfo.mIsTokenValid && !TextUtils.isEmpty(currentLoginInfo.mTokenID);
    }

    private static boolean loginWithPhone(String countryId, String phoneNum, String password, boolean autoLogin, ResultCallback callback) {
        // Region and number are required; unlike loginWithUsername, the password is not checked
        // here.
        if (!TextUtils.isEmpty(countryId) && !TextUtils.isEmpty(phoneNum)) {
            String account = phoneKey(countryId, phoneNum);
            if (joinPending(account, callback)) {
                return true;
            }

            HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_OLD_APP, ApiUrls.phoneLoginPath);
            request.addParam("phone_region", countryId);
            request.addParam("phone_num", phoneNum);
            request.addParam("password", password);
            request.addParam("clienttype", "0");
            request.addParam("language", CydedexApp.getLanguageCode());
            request.addIntParam("platform", AppConfig.brandCode);
            // Uses the raw offset, without daylight saving: UTC+8 gives 28800000 ms / 1000 =
            // 28800.
            request.addIntParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
            if (Build.VERSION.SDK_INT < 28) {
                if (SystemUtils.isWifiNetwork(CydedexApp.getContext())) {
                    request.addParam("gateway_ip", SystemUtils.getGatewayIp(CydedexApp.getContext()));
                    request.addParam("gateway_mac", SystemUtils.getGatewayMac(CydedexApp.getContext()));
                }
            }
            // The stored token is sent only when the stored session's phone key equals this one,
            // so a login as a different phone user never carries the stored user's token.
            String oldToken = findTokenForKey(account, 1);
            if (!TextUtils.isEmpty(oldToken)) {
                request.addParam("tokenid", oldToken);
            }

            request.addParam("app_version", "5.0");
            LoginCallback loginCallback = new LoginCallback(account, autoLogin, callback);
            // Registered before sending so a second caller can join while the request is in
            // flight; onHttpResult removes the entry.
            pendingLogins.put(account, loginCallback);
            return RequestManager.sendRequest(request, loginCallback);
        }
        return false;
    }

    private static void persistLoginInfo(final String key, final LoginInfo info, final CompletionCallback completion) {
        // A null info writes nothing and never calls completion. info.toString() runs on the
        // calling thread, and encryption and the write happen in process.
        if (info != null) {
            RequestThreadPool.submit(0, info.toString(), new ResponseCallback() {
                @Override
                public void onResult(Object result) {
                    if (completion != null) {
                        completion.onComplete();
                    }
                }

                @Override
                public Object process(int requestType, Object extra) {
                    String data = CryptoUtil.encryptString((String) extra);
                    CacheFileUtils.writeInternalFile(key, data, false);
                    return null;
                }
            });
        }
    }

    public static boolean autoLogin(ResultCallback completionCallback) {
        // Uses the in-memory session only and does not read storage; unlike reLogin, it passes
        // autoLogin as false.
        if (isLoggedIn()) {
            return loginWithInfo(currentLoginInfo, false, completionCallback);
        }
        return false;
    }

    private static String findTokenForKey(String key, int loginType) {
        // Rebuilds the stored session's key for the login type (0 email, 1 phone, 2 social) and
        // returns its token only on an exact match; any other type gives null. Type 0 compares
        // against the stored email, so a login by user name gets the token only if that name
        // equals the stored email.
        String token = null;
        LoginInfo info = getLoginInfo();
        if (info != null) {
            switch (loginType) {
            case 0: { // account
                String userName = info.email();
                if (emailKey(userName).equals(key)) {
                    token = info.mTokenID;
                }
                break;
            }
            case 1: {
                String areaCode = info.phoneRegion();
                String phoneNum = info.phoneNumber();
                if (phoneKey(areaCode, phoneNum).equals(key)) {
                    token = info.mTokenID;
                }
                break;
            }

            case 2: {
                SocialUser socialUser = info.mSocialInfo;
                if (socialUser != null) {
                    if (socialKey(socialUser).equals(key)) {
                        token = info.mTokenID;
                    }
                }
                break;
            }
            default:
                break;
            }
        }
        return token;
    }

    public static boolean reLogin(ResultCallback completionCallback) {
        Logger.logInfo("----reqAutoLogin--OldPlatformUserManager--");
        try {
            // Unlike autoLogin, this may load the session from storage and passes autoLogin as
            // true; any exception becomes a false return, with no callback.
            return loginWithInfo(getLoginInfo(), true, completionCallback);
        } catch (Exception e) {
            Logger.logInfo("Auto login old platform error.");
            return false;
        }
    }

    public static boolean loginWithEncryptedAccount(String account, String password, ResultCallback completionCallback) {
        // The password is hashed with CryptoUtil.md5 before the request; loginWithInfo passes the
        // stored password as is.
        String encodedPass = CryptoUtil.md5(password);
        return loginWithAccount(account, encodedPass, true, completionCallback);
    }

    private static LoginInfo loadFromStorage(String key) {
        LoginInfo info = null;
        String data = CacheFileUtils.readInternalFile(key);
        // A missing or empty file returns null; decryption and parsing are left to CryptoUtil and
        // LoginInfo.
        if (!TextUtils.isEmpty(data)) {
            String origData = CryptoUtil.decryptString(data);
            info = LoginInfo.createFromString(origData);
        }
        return info;
    }

    public static boolean logout(final ResultCallback callback) {
        // The file is deleted at once, before the server replies, so a restart after this point
        // finds no stored session.
        removeStoredLogin();

        // With no session in memory, no request is sent and callback is never called, yet true is
        // still returned.
        if (currentLoginInfo != null) {
            final LoginInfo loggingOutInfo = currentLoginInfo;
            HttpRequest httpRequest = new HttpRequest(ApiUrls.HostType.HOST_TYPE_OLD_APP, ApiUrls.userLogoutPath);
            httpRequest.addParam("tokenid", currentLoginInfo.mTokenID);
            RequestManager.sendRequest(httpRequest, new RequestManager.HttpResultListener() {

                @Override
                public void onHttpResult(int ret, JSONObject json) {
                    loggingOutInfo.mTokenID = "";
                    loggingOutInfo.mIsTokenValid = false;
                    loggingOutInfo.user.password = "";
                    CydedexApp.getInstance().sendBroadcast(new Intent(AppConfig.oldLogoutSuccessAction));
                    // Clears the session only if no newer login replaced it while the logout
                    // request was in flight.
                    if (currentLoginInfo == loggingOutInfo) {
                        currentLoginInfo = null;
                    }
                    if (callback != null) {
                        // The caller is notified after the token, password and session are
                        // cleared.
                        callback.onResult(ret);
                    }
                }
            });
        }

        return true;
    }

    public static boolean loginWithEncryptedPhone(String countryId, String phoneNum, String password, ResultCallback completionCallback) {
        // The phone password is hashed with CryptoUtil.md5 here, as in loginWithEncryptedAccount.
        String encodedPass = CryptoUtil.md5(password);
        return loginWithPhone(countryId, phoneNum, encodedPass, true, completionCallback);
    }

    protected static boolean loginWithUsername(String path, String username, String password, boolean autoLogin, ResultCallback completionCallback) {
        // Requires both user name and password. The key comes from emailKey even for a user name,
        // so user-name and email logins for the same string share one pendingLogins entry.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            String account = emailKey(username);
            if (joinPending(account, completionCallback)) {
                return true;
            }

            HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_OLD_APP, path);
            request.addParam("username", username);
            request.addParam("password", password);
            request.addParam("clienttype", "0");
            request.addParam("language", CydedexApp.getLanguageCode());
            request.addIntParam("platform", AppConfig.brandCode);
            request.addIntParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
            if (Build.VERSION.SDK_INT < 28) {
                if (SystemUtils.isWifiNetwork(CydedexApp.getContext())) {
                    request.addParam("gateway_ip", SystemUtils.getGatewayIp(CydedexApp.getContext()));
                    request.addParam("gateway_mac", SystemUtils.getGatewayMac(CydedexApp.getContext()));
                }
            }
            // Type 0 returns the stored token only when this user name equals the stored email.
            String oldToken = findTokenForKey(account, 0);
            if (!TextUtils.isEmpty(oldToken)) {
                request.addParam("tokenid", oldToken);
            }
            request.addParam("app_version", "5.0");
            LoginCallback loginCallback = new LoginCallback(account, autoLogin, completionCallback);
            pendingLogins.put(account, loginCallback);
            return RequestManager.sendRequest(request, loginCallback);
        }
        return false;
    }

    protected static boolean loginWithAccount(String account, String password, boolean autoLogin, ResultCallback completionCallback) {
        // Always uses the account login path; loginWithUsername accepts any path with the same
        // parameters.
        return loginWithUsername(ApiUrls.userLoginPath, account, password, autoLogin, completionCallback);
    }
}
