/*
 * Runs HttpRequest objects on worker threads and delivers parsed JSON results to an
 * HttpResultListener. sendRequest posts a RequestTask to one of this singleton's own workers,
 * while sendRequestOnPool posts it to the separate shared RequestThreadPool instance. On a worker,
 * RequestTask.process sends the request, retrying up to the host count while updateRetryFlag asks
 * for it, then parses the reply; onResult hands ordinary results to the listener. A special result
 * for a new-platform request is queued without its token, and a token-invalid broadcast is sent. A
 * later processPending call re-adds the current token and resubmits every queued request.
 */
package com.cydedex.http;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class RequestManager extends RequestThreadPool
{
    // Separate from RequestThreadPool's private instance, so the manager singleton and the shared
    // pool singleton exist side by side. The manager is built through the default super
    // constructor and so gets two workers.
    protected static volatile RequestManager instance;

    public static boolean sendRequest(HttpRequest request, HttpResultListener listener)
    {
        // Creates the manager on first use. Returns true when postLast gave a task, and false for
        // a null request or a null task.
        return getManagerInstance().submitRequest(request, listener);
    }

    public static boolean sendRequestOnPool(HttpRequest request, HttpResultListener listener)
    {
        // Same as sendRequest but runs on the shared one-worker RequestThreadPool rather than on
        // the manager's own workers.
        return getManagerInstance().submitToPool(request, listener);
    }

    public static void release()
    {
        // Locks on the class like getManagerInstance, so a release cannot interleave with
        // creation. After it, the next send builds a fresh manager with an empty pending queue.
        synchronized (RequestManager.class)
        {
            if (instance != null)
            {
                instance.shutdown();
                instance = null;
            }
        }
    }

    // Writes encodedParams() as a form-encoded UTF-8 body; nothing is written when there are no
    // parameters.
    static void writeBody(HttpURLConnection httpURLConnection, HttpRequest request)
    {
        String paramString = request.encodedParams();
        if (SystemUtils.isNullOrEmpty(paramString) == false)
        {
            OutputStream out = null;
            try
            {
                byte[] params = paramString.getBytes("UTF-8");
                // The headers are set before getOutputStream because opening the output stream
                // starts the connection, after which request properties can no longer be changed.
                httpURLConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Content-Length counts the encoded bytes, not characters.
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(params.length));

                out = httpURLConnection.getOutputStream();
                out.write(params);
                out.flush();
            }
            catch (Exception e)
            {
                // A write failure is only printed; the caller still goes on to connect and read
                // the response code.
                e.printStackTrace();
            }
            finally
            {
                closeQuietly(out);
            }
        }
    }

    // Hands each check to the platform default hostname verifier and returns its answer unchanged.
    public static final HostnameVerifier ACCEPT_ALL_VERIFIER = new HostnameVerifier()
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static void clearPendingRequests()
    {
        // Checks the field instead of calling getManagerInstance, so this never creates a manager.
        if (instance != null)
        {
            instance.clearPending();
        }
    }

    // ---------- inner class ----------

    class RequestTask implements ResponseCallback
    {
        private HttpRequest request;
        private HttpResultListener listener;
        /**
         * Set by updateRetryFlag and reset at the start of every executeRequest, so it reflects
         * only the latest attempt.
         */
        private boolean needRequestAgain = false;
        /**
         * Replaced in process by the host count for the request's host type before the attempt
         * loop.
         */
        private int requestAgainTimes = 1;

        public RequestTask(HttpRequest request, HttpResultListener listner)
        {
            this.request = request;
            this.listener = listner;
        }

        /**
         * Returns either the body of a 200 reply or a small JSON error string from errorJson. That
         * string carries the HTTP status for other codes, -2 for a socket timeout, -3 for any
         * other exception and -6 when no network is available.
         */
        private String executeRequest(HttpRequest request)
        {
            needRequestAgain = false;
            long requestTime = System.currentTimeMillis();
            InputStream inputStream = null;
            String result = null;
            if (SystemUtils.isNetworkAvailable(CydedexApp.getContext()))
            {
                try
                {
                    HttpRequest.HttpMethod method = request.getMethod();
                    URL url = new URL(request.buildUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(method.doInput);
                    conn.setDoOutput(method.doOutput);
                    conn.setUseCaches(method.useCaches);
                    conn.setRequestMethod(method.name);
                    conn.setReadTimeout(request.getReadTimeout());
                    conn.setConnectTimeout(request.getConnectTimeout());

                    if (url.getProtocol().equalsIgnoreCase("https"))
                    {
                        Logger.logInfo("----version name--length:" + CydedexApp.getVersionName().length());
                        // The custom TLS setup is applied only for HTTPS, when the version name is
                        // shorter than 10 characters and AppConfig.isSggBuild() is false. It uses
                        // the host list ApiUrls keeps for this host type. Otherwise the connection
                        // keeps the platform defaults.
                        if (CydedexApp.getVersionName().length() < 10
                                && AppConfig.isSggBuild() == false)
                        {
                            configureTls((HttpsURLConnection) conn, ApiUrls.hostAddresses.get(request.getHostType()));
                        }
                    }

                    // POST and PUT write their body here, before connect and getResponseCode,
                    // since the body must go out before the reply is read.
                    if (method.doOutput)
                    {
                        writeBody(conn, request);
                    }

                    conn.connect();
                    int code = conn.getResponseCode();
                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // becomes an error JSON and may trigger a retry.
                    if (code == 200)
                    {
                        inputStream = conn.getInputStream();
                        result = readStream(inputStream);
                    }
                    else
                    {
                        updateRetryFlag(request.getHostType(), code);
                        result = errorJson(code);
                    }
                }
                catch (SocketTimeoutException e)
                {
                    e.printStackTrace();
                    result = errorJson(-2);
                    updateRetryFlag(request.getHostType(), -2);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = errorJson(-3);
                    updateRetryFlag(request.getHostType(), -3);
                }
                finally
                {
                    closeQuietly(inputStream);
                }
            }
            else
            {
                // No retry flag is set here, so process stops after this attempt.
                result = errorJson(-6);
            }

            if (Logger.DEBUG)
            {
                if (request.isGet())
                {
                    Logger.logInfo(String.format("url = %s", request.buildUrl()));
                }
                else
                {
                    Logger.logInfo(String.format("url = %s", request.buildUrl()) + "?" + request.encodedParams());
                    Logger.logInfo(String.format("url = %s", request.buildUrl()) + "?" + request.rawParams());
                }

                Logger.logInfo(String.format("params = %s", request.rawParams()));
                System.out.print(String.format("params = %s", request.encodedParams()));
                Logger.logInfo(String.format("request time = %s ms", System.currentTimeMillis() - requestTime));
                Logger.logInfo(String.format("result = %s", result));
            }
            return result;
        }

        /**
         * Sets needRequestAgain, and calls ApiUrls.refreshHost, for a negative code or one of 400
         * and above. The old hosts and HOST_TYPE_NULL are never retried. On a new host, 404 or -2
         * retries, while 302 does not.
         */
        private void updateRetryFlag(HostType hostType, int code)
        {
            if (hostType != HostType.HOST_TYPE_OLD_MISC && hostType != HostType.HOST_TYPE_OLD_APP
                    && hostType != HostType.HOST_TYPE_OLD_UPGRADE && hostType != HostType.HOST_TYPE_NULL)
            {
                if (code < 0 || code >= 400)
                {
                    ApiUrls.refreshHost(hostType);
                    needRequestAgain = true;
                }
            }
            else
            {
                // old platform hosts are not retried
                needRequestAgain = false;
            }
        }

        /**
         * Passes ordinary results to the listener with the code from
         * ResponseUtils.parseResultCode. A special result reaches the listener only for the logout
         * URL; for other URLs, process has already queued new-platform requests for a later
         * resend. Any exception, such as a non-JSONObject argument, is printed and swallowed.
         */
        public void onResult(Object obj)
        {
            JSONObject jsonObj = null;
            try
            {
                if (listener != null)
                {
                    jsonObj = (JSONObject) obj;
                    if (ResponseUtils.isSpecialResult(jsonObj))
                    {
                        // handle special code delay request
                        if (request != null && request.buildUrl() != null && request.buildUrl().contains(ApiUrls.userLogoutPath))
                        {
                            // request logout
                            listener.onHttpResult(ResponseUtils.parseResultCode(jsonObj), jsonObj);
                        }

                    }
                    else
                    {
                        listener.onHttpResult(ResponseUtils.parseResultCode(jsonObj), jsonObj);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Runs the request and returns the parsed JSONObject; cmd is not read, and obj must be the
         * HttpRequest.
         */
        public Object process(int cmd, Object obj)
        {
            HttpRequest request = (HttpRequest) obj;
            Logger.logInfo(String.format("start web request: is old platform = %b, url = %s", request.oldPlatform, request.buildUrl()));

            JSONObject jsonObj = null;
            try
            {
                String result = null;

                // Allows one attempt per known host, stopping at the first attempt that does not
                // ask for a retry. With three hosts, a 500, a timeout and then a 200 make three
                // attempts and the 200 body is parsed. Three failures leave the last error JSON.
                requestAgainTimes = ApiUrls.getHostCount(request.getHostType());
                for (int i = 0; i < requestAgainTimes; i++)
                {
                    result = executeRequest(request);

                    Logger.logInfo(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", requestAgainTimes, needRequestAgain));
                    if (needRequestAgain == false)
                    {
                        break;
                    }
                }

                // A result that is not valid JSON throws into the catch below, and null is
                // returned.
                jsonObj = new JSONObject(result);
                if (ResponseUtils.isSpecialResult(jsonObj))
                {
                    // Token handling only happens when there is a listener for the result.
                    if (listener != null)
                    {
                        // Old-platform requests are not queued; they only trigger the old
                        // token-invalid broadcast.
                        if (request.oldPlatform)
                        {
                            Logger.logInfoWithTag("dev", "old token invalid");

                            Intent intent = new Intent(AppConfig.oldTokenInvalidAction);
                            CydedexApp.getInstance().sendBroadcast(intent);
                        }
                        else
                        {
                            String url = request.buildUrl();
                            if (SystemUtils.isNullOrEmpty(url) == false && url.contains(ApiUrls.userLogoutPath) == false)
                            {
                                // Queued before the broadcast, so a receiver that calls
                                // processPending right away already finds this request. Logout
                                // requests are never queued.
                                enqueuePendingRequest(request, listener);
                                Intent intent = new Intent(AppConfig.tokenInvalidAction);
                                CydedexApp.getInstance().sendBroadcast(intent);
                            }
                        }
                    }
                }
                return jsonObj;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return jsonObj;
        }
    }

    // ---------- inner class ----------

    public interface HttpResultListener
    {
        public void onHttpResult(int result, JSONObject data);
    }

    // Pairs a request waiting for a fresh token with the listener that should get its eventual
    // result.
    private class PendingRequest
    {
        public HttpRequest request;

        public HttpResultListener listener;

        public PendingRequest(HttpRequest requset, HttpResultListener listener)
        {
            this.request = requset;
            this.listener = listener;
        }
    }

    public boolean submitToPool(HttpRequest request, HttpResultListener listener)
    {
        CancellableTask task = null;
        if (request != null)
        {
            // Goes through the static getWorker, so the task lands on the shared RequestThreadPool
            // instance, not on this manager's workers.
            task = RequestThreadPool.getWorker().postLast(0, request, new RequestTask(request, listener));
        }

        return task != null;
    }

    protected boolean submitRequest(HttpRequest request, HttpResultListener listener)
    {
        CancellableTask task = null;
        if (request != null)
        {
            // acquireWorker here picks among this manager's own workers.
            task = acquireWorker().postLast(0, request, new RequestTask(request, listener));
        }

        return task != null;
    }

    protected void enqueuePendingRequest(HttpRequest request, HttpResultListener listener)
    {
        if (pendingRequests != null)
        {
            // The old token is stripped, ignoring case, so drainPending can add the current one
            // without sending two token parameters.
            request.removeParam("token");
            PendingRequest pendingRequest = new PendingRequest(request, listener);
            pendingRequests.add(pendingRequest);
        }
    }

    /**
     * clear the pending request
     */
    protected void clearPending()
    {
        if (pendingRequests != null)
        {
            pendingRequests.clear();
        }

    }

    // singleton
    protected static RequestManager getManagerInstance()
    {
        // Double-checked locking: the volatile field is read once into a local on the fast path
        // and re-read under the class lock before creating.
        RequestManager manager = instance;
        if (manager == null)
        {
            synchronized (RequestManager.class)
            {
                manager = instance;
                if (manager == null)
                {
                    manager = new RequestManager();
                    instance = manager;
                }
            }
        }

        return manager;
    }

    // A blocking deque, so worker threads can queue requests while another thread drains it.
    private final LinkedBlockingDeque<PendingRequest> pendingRequests = new LinkedBlockingDeque<PendingRequest>();

    /**
     * process the pending request
     */
    protected void drainPending()
    {
        if (pendingRequests != null)
        {
            try
            {
                PendingRequest pendingRequest;
                while (pendingRequests.size() > 0)
                {
                    // Each request gets the token current at drain time and is resubmitted to this
                    // manager's workers, even if it was first sent with sendRequestOnPool.
                    pendingRequest = pendingRequests.take();
                    pendingRequest.request.addParam("token", LoginManager.getToken());

                    submitRequest(pendingRequest.request, pendingRequest.listener);
                }
            }
            catch (InterruptedException e1)
            {
                // An interrupt ends the loop; requests still queued stay for the next drain.
                e1.printStackTrace();
            }
        }
    }

    public static void processPending()
    {
        // Does nothing before the first request, since it never creates a manager.
        if (instance != null)
        {
            instance.drainPending();
        }
    }
}
