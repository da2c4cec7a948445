/*
 * Talks directly to a camera's own access point, whose address comes from the softap_address
 * string resource, to read its Wi-Fi information and hand it network credentials. Requests bypass
 * the shared request manager: SoftApHttp opens an HttpURLConnection itself, on a new thread for
 * the listener-based calls and on the calling thread for getAesKey. The encrypted variants build a
 * "Random=...&..." form, AES-encrypt it with a key, Base64-encode it into a single "secret"
 * parameter and decrypt the reply with the same key. The plain variants send fields as ordinary
 * parameters and parse the reply as clear JSON.
 */
package com.cydedex.api;

import android.text.TextUtils;
import android.util.Base64;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.RequestThreadPool;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftApRequest extends HttpCallbacks{

    /** The camera's own access point, from the setting softap_address. */
    private static String deviceApAddress() {
        return CydedexApp.getAppContext().getString(R.string.softap_address);
    }


    public static void sendSoftApConfig(String ssid, String password, String userId, int clientCount, String aesKey, HttpResultListener listener){
        // The path carries the full device AP address followed by the CGI script name.
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_NULL, deviceApAddress() + "/cgi-bin/output.cgi");

        StringBuilder sb = new StringBuilder("");
        sb.append("Random");
        sb.append("=");
        // Each form starts with a fresh random value, so repeated sends of the same settings do
        // not produce the same plaintext.
        String sRandom = CryptoUtil.randomString(32, 0);
        sb.append(sRandom);
        sb.append("&");
        sb.append("Username");
        sb.append("=");
        // Values are appended without URL encoding, so an SSID containing '&' or '=' ends up
        // unescaped inside the encrypted form.
        sb.append(ssid);
        sb.append("&");
        sb.append("Password");
        sb.append("=");

        if ((!TextUtils.isEmpty(password))) {
            sb.append(password);
        } else {
            // marker value sent when the network has no password
            sb.append("Z12M34D56");
        }
        sb.append("&");

        sb.append("Userid");
        sb.append("=");
        sb.append(userId);

        sb.append("&");
        sb.append("Client_count");
        sb.append("=");
        // With ssid "Home", an empty password, userId "u1" and clientCount 2, the plaintext reads
        // Random=<random>&Username=Home&Password=Z12M34D56&Userid=u1&Client_count=2.
        sb.append(clientCount);

        TextUtils.isEmpty(aesKey);

        // the form is sent AES-encrypted and Base64-encoded in the "secret" parameter
        byte[] outputData = CryptoUtil.encryptAes(sb.toString().getBytes(), aesKey.getBytes());
        // Base64.DEFAULT inserts line breaks in long output, and those characters are part of the
        // string passed as the secret parameter.
        String strEncrypted = Base64.encodeToString(outputData, Base64.DEFAULT);
        Logger.logInfoWithTag("SoftAPRequest", "enString :" + strEncrypted);

        request.addParam("secret", strEncrypted);
        // aesKey must be non-null, since getBytes is called on it above; the same key later
        // decrypts the device's reply.
        SoftApHttp.postEncryptedAsync(aesKey, request, listener);
    }

    public static void getWlanInfo(final HttpResultListener listener){
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_NULL, deviceApAddress() + "/cgi-bin/wlaninfo.cgi");
        // The plain variant sends no parameters and expects a clear JSON reply.
        SoftApHttp.postAsync(request, listener);
    }

    /**
     * Performs device-AP HTTP exchanges itself. The async methods start a new thread per call, so
     * listeners are invoked on that background thread, not on the caller's.
     */
    private static class SoftApHttp {

        public static void postEncryptedAsync(final String AES128Key, final HttpRequest request, final HttpResultListener listener) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String strResult = executeRequest(request);
                        Logger.logInfoWithTag("SoftAPRequest", "strResult:" + strResult);

                        // A reply containing "404" anywhere is reported as -1 without any
                        // decryption attempt. Any other text, including error text from
                        // executeRequest, is treated as Base64 ciphertext.
                        if (strResult.contains("404")) {
                            if (listener != null) {
                                listener.onHttpResult(-1, null);
                                return;
                            }
                        } else {
                            String decStr = CryptoUtil.decryptAes(Base64.decode(strResult, Base64.NO_WRAP), AES128Key.getBytes());

                            Logger.logInfoWithTag("SoftAPRequest", "decStr:" + decStr);

                            Logger.logInfoWithTag("SoftAPRequest", "decStr new :" + decStr);

                            // The decrypted text must be a JSON object; the result code passed on
                            // is whatever ResponseUtils.parseResultCode reads from it.
                            JSONObject object = new JSONObject(decStr);
                            if (listener != null) {
                                listener.onHttpResult(ResponseUtils.parseResultCode(object), object);
                            }
                        }
                    } catch (JSONException e) {
                        // Both catch blocks report -1 with a null response, so listeners see the
                        // same failure whether decoding, decryption or JSON parsing failed.
                        e.printStackTrace();
                        if (listener != null) { listener.onHttpResult(-1, null); }
                    }catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) { listener.onHttpResult(-1, null); }
                    }

                }
            }).start();
        }

        public static void postAsync(final HttpRequest request, final HttpResultListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The reply is parsed as clear JSON. Any exception, including a null or
                        // non-JSON reply, is reported as -1 with a null object.
                        JSONObject object = new JSONObject(executeRequest(request));
                        if (listener != null) {
                            listener.onHttpResult(ResponseUtils.parseResultCode(object), object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) { listener.onHttpResult(-1, null); }
                    }catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) { listener.onHttpResult(-1, null); }
                    }

                }
            }).start();
        }

        /**
         * Blocks the calling thread for the whole exchange and returns null on any failure instead
         * of notifying anyone, so callers must check for null.
         */
        public static JSONObject postEncryptedSync(final String AES128Key, final HttpRequest request) {
            try {
                String strResult = executeRequest(request);
                Logger.logInfoWithTag("SoftAPRequest", "strResult:" + strResult);

                String decStr = CryptoUtil.decryptAes(Base64.decode(strResult, Base64.NO_WRAP), AES128Key.getBytes());
                Logger.logInfoWithTag("SoftAPRequest", "decStr:" + decStr);

                Logger.logInfoWithTag("SoftAPRequest", "decStr new :" + decStr);
                JSONObject jSoftApRes = new JSONObject(decStr);
                return jSoftApRes;

            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns the body text on HTTP 200. Otherwise it returns RequestThreadPool.errorJson with
         * the HTTP status, -2 for a socket timeout or -3 for any other exception, so callers
         * receive a string rather than an exception.
         */
        private static String executeRequest(HttpRequest request) {
            String result = null;
            InputStream in = null;
            try {
                HttpRequest.HttpMethod method = request.getMethod();
                URL url = new URL(request.buildUrl());
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                // Connection flags and the verb come from the request's HttpMethod, so only
                // methods with doOutput set get a body.
                httpConn.setDoInput(method.doInput);
                httpConn.setDoOutput(method.doOutput);
                httpConn.setUseCaches(method.useCaches);
                httpConn.setRequestMethod(method.name);
                httpConn.setReadTimeout(request.getReadTimeout());
                httpConn.setConnectTimeout(request.getConnectTimeout());
                // The body has to be written before connect and getResponseCode, because asking
                // for the response sends the request.
                if (method.doOutput) {
                    writeRequestBody(httpConn, request);
                }
                httpConn.connect();
                int responseCode = httpConn.getResponseCode();
                if (responseCode == 200) {
                    in = httpConn.getInputStream();
                    result = RequestThreadPool.readStream(in);
                } else {
                    result = RequestThreadPool.errorJson(responseCode);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                result = RequestThreadPool.errorJson(-2);
            } catch (Exception e) {
                e.printStackTrace();
                result = RequestThreadPool.errorJson(-3);
            } finally {
                // Runs on every path; in is still null when the status was not 200 or opening the
                // connection failed.
                RequestThreadPool.closeQuietly(in);
            }
            Logger.logInfo("==================================================");
            Logger.logInfo("url = " + request.buildUrl());
            Logger.logInfo("result = " + result);
            return result;
        }
    }

    /**
     * Writes the request's raw parameters as a URL-encoded form body.
     *
     * @param httpConn HttpURLConnection
     * @param request  request whose parameters are written
     */
    static void writeRequestBody(HttpURLConnection httpConn, HttpRequest request) {
        // Nothing is written when the raw parameter string is null or empty, leaving the request
        // without a body.
        String params = request.rawParams();
        if (!SystemUtils.isNullOrEmpty(params)) {
            OutputStream out = null;
            try {
                byte[] bs = params.getBytes("UTF-8");
                httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Content-Length counts UTF-8 bytes, not characters: "p=é" is 3 characters but 4
                // bytes.
                httpConn.setRequestProperty("Content-Length", String.valueOf(bs.length));
                out = httpConn.getOutputStream();
                out.write(bs);
                out.flush();
            } catch (Exception e) {
                // Write errors are only logged; executeRequest then carries on to connect and read
                // the status.
                e.printStackTrace();

            } finally {
                RequestThreadPool.closeQuietly(out);
            }
        }
    }

    /**
     * Asks the device for its AES key by encrypting the request with a key string built into the
     * app. Returns the decrypted reply, or null on failure. It blocks on network I/O, so it cannot
     * run on Android's main thread.
     */
    public static JSONObject getAesKey(){
        String strKey = "YOUR_AES_KEY";

        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_NULL, deviceApAddress() + "/cgi-bin/init.cgi");

        StringBuilder sb = new StringBuilder("");
        sb.append("Random");
        sb.append("=");

        String sRandom = CryptoUtil.randomString(32, 0);
        sb.append(sRandom);
        sb.append("&");


        sb.append("cmd");
        sb.append("=");
        // The resulting plaintext is Random=<random>&cmd=GetAesKey.
        sb.append("GetAesKey");


        Logger.logInfoWithTag("SoftAPRequest", "sb :" + sb.toString());
        byte[] outputData = CryptoUtil.encryptAes(sb.toString().getBytes(), strKey.getBytes());

        String strEncrypted = Base64.encodeToString(outputData, Base64.DEFAULT);
        Logger.logInfoWithTag("SoftAPRequest", "enString :" + strEncrypted);

        request.addParam("secret", strEncrypted);

        // The reply is decrypted with the same built-in key used to encrypt the request.
        JSONObject jRes = SoftApHttp.postEncryptedSync(strKey, request);
        return jRes;
    }

    /**
     * Encrypted counterpart of getWlanInfo: both the request form and the reply use strAESKey.
     */
    public static void getWlanInfoEncrypted(String strAESKey, HttpResultListener listener){
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_NULL, deviceApAddress() + "/cgi-bin/wlaninfo.cgi");

        StringBuilder sb = new StringBuilder("");
        sb.append("Random");
        sb.append("=");

        String sRandom = CryptoUtil.randomString(32, 0);
        sb.append(sRandom);
        sb.append("&");


        sb.append("cmd");
        sb.append("=");
        sb.append("GetWlanInfo");

        Logger.logInfoWithTag("SoftAPRequest", "sb :" + sb.toString());
        // A null key returns without sending anything and without calling the listener, so the
        // caller gets no result at all.
        if(strAESKey == null) return;
        byte[] outputData = CryptoUtil.encryptAes(sb.toString().getBytes(), strAESKey.getBytes());
        String strEncrypted = Base64.encodeToString(outputData, Base64.DEFAULT);
        Logger.logInfoWithTag("SoftAPRequest", "enString :" + strEncrypted);

        request.addParam("secret", strEncrypted);
        SoftApHttp.postEncryptedAsync(strAESKey, request, listener);

    }
    /**
     * Sends the credentials as plain form parameters, taking the user id and client count from the
     * add-device status. The password is passed as given, with no marker value for an empty one.
     */
    public static void sendClientConfigFromDevice(String ssid, String password, AddDeviceBaseFragment.StatusInfo info, HttpResultListener listener){
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_NULL, deviceApAddress() + "/cgi-bin/output.cgi");
        request.addParam("Username",ssid);
        request.addParam("Password",password);
        request.addParam("Userid",info.adding_token);
        request.addIntParam("Client_count",info.wirelessDeviceCount);
        SoftApHttp.postAsync(request, listener);
    }
    public static void sendAddClientConfig(String ssid, String password, String userId, int clientCount, HttpResultListener listener){
        HttpRequest request = new HttpRequest(ApiUrls.HostType.HOST_TYPE_NULL, deviceApAddress() + "/cgi-bin/output.cgi");
        request.addParam("Username",ssid);
        if((!TextUtils.isEmpty(password))) {
            request.addParam("Password",password);
        } else{
            // An empty or null password is replaced with the same marker value sendSoftApConfig
            // uses, so the device always receives a non-empty Password field.
            request.addParam("Password", "Z12M34D56");
        }
        request.addParam("Userid",userId);
        request.addIntParam("Client_count",clientCount);
        SoftApHttp.postAsync(request, listener);
    }
}
