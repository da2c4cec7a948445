/*
 * Builds URL strings: a file URL from a local path, and a file-path request URL that carries the
 * login token and the target URL as parameters.
 */
package com.cydedex.support.util;

import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.session.LoginManager;

public class UrlUtils {

    public static String toFileUrl(String url) {
        if (url != null)
            return "file://" + url;
        return "";
    }

    public static String buildUrlWithToken(String originalUrl) {
        if (originalUrl != null) {
            HttpRequest httpParam = new HttpRequest(ApiUrls.HostType.HOST_TYPE_ALERT, ApiUrls.getFilePath);
            httpParam.addParam("token", LoginManager.getToken());
            httpParam.addParam("url", originalUrl);
            // For GET or DELETE, buildUrl's result is returned as it is; only the original URL is
            // logged, and only when the image-log preference is on.
            if (httpParam.isGet() || httpParam.isDelete()) {
                if (CommonPrefs.getBoolean("key_is_open_image_log", false)) {
                    Logger.logInfo("originalUrl = " + originalUrl);
                }
                return httpParam.buildUrl();
            }
            if (CommonPrefs.getBoolean("key_is_open_image_log", false)) {
                // 参数中含有token, 不写入日志
                Logger.logInfo("url = " + httpParam.buildUrl());
            }
            // For other methods the encoded parameters, token included, are appended after "?" by
            // hand.
            return httpParam.buildUrl() + "?" + httpParam.encodedParams();
        } else
            return "";
    }
}
