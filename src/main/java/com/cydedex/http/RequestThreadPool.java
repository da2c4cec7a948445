/*
 * Keeps a small fixed-size set of WorkThread workers and picks one for each posted task. It also
 * provides static helpers for closing streams, reading a response body and building error JSON.
 * acquireWorker creates workers on demand, replacing null or stopped slots and otherwise
 * preferring an idle worker or the shortest queue; shutdown clears and quits them so the next
 * acquireWorker starts over. A static singleton of size one backs submit and getWorker, while
 * RequestManager holds its own workers. configureTls installs a TLS 1.1/1.2 socket factory whose
 * trust manager checks the server chain link by link and ties its top certificate to a loaded app
 * certificate.
 */
package com.cydedex.http;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * use thread queue
 * 
 */
public class RequestThreadPool
{
    /**
     * Singleton of the base class only; RequestManager keeps its own separate instance field.
     */
    private static volatile RequestThreadPool instance;
    private final String tag = "AsyncRequest";

    private final int poolSize;
    /**
     * Allocated on the first acquireWorker call and set back to null by shutdown.
     */
    private WorkThread[] workers = null;

    public RequestThreadPool()
    {
        this(2);
    }

    public RequestThreadPool(int size)
    {
        // Clamps the size to the range 1 to 5: 0 becomes 1, 8 becomes 5, and 3 stays 3.
        if (size < 1)
        {
            poolSize = 1;
        }
        else if (5 < size)
        {
            poolSize = 5;
        }
        else
        {
            poolSize = size;
        }
    }

    /**
     * Ignores null and prints rather than throws an IOException, so it can sit in finally blocks
     * without replacing an earlier error.
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Posts to a worker of the shared size-one pool and returns the task from postLast.
     */
    public static CancellableTask submit(int cmd, Object req, RequestHandler processor)
    {
        CancellableTask task = getWorker().postLast(cmd, req, processor);
        return task;
    }

    public static WorkThread getWorker()
    {
        WorkThread worker = getInstance().acquireWorker();
        return worker;
    }

    /**
     * @param code http result code
     * @return the result code as JSON
     */
    public static String errorJson(int code)
    {
        // Wraps the code as a string under "result", so -2 gives {"result":"-2"}. Returns null
        // only if building the JSON throws.
        String error = null;
        try
        {
            JSONObject json = new JSONObject();
            json.put("result", "" + code);
            error = json.toString();
        }
        catch (Exception e)
        {
            // ignore
        }

        return error;
    }

    public static RequestThreadPool getInstance()
    {
        if (instance == null)
        {
            synchronized (RequestThreadPool.class)
            {
                if (instance == null)
                {
                    // The shared pool uses one worker, unlike RequestManager's default of two.
                    instance = new RequestThreadPool(1);
                }
            }
        }
        return instance;
    }

    /**
     * get the net receipted data
     * 
     * @param inputStream the stream to read
     * @return the data of string
     */
    public static String readStream(InputStream inputStream)
    {
        // Reads the whole stream in 2048-byte chunks and decodes UTF-8 once at the end, so a
        // multi-byte character split across chunks still decodes correctly. Returns null on an
        // IOException. The input stream is not closed here; callers close it.
        String raw = null;
        ByteArrayOutputStream bos = null;
        try
        {
            byte[] buf = new byte[2048];
            bos = new ByteArrayOutputStream();
            int len = 0;
            while ((len = inputStream.read(buf)) != -1)
            {
                bos.write(buf, 0, len);
            }

            raw = new String(bos.toByteArray(), "UTF-8");
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            closeQuietly(bos);
        }

        return raw;
    }

    /**
     * The first slot that is null or whose thread has stopped gets a new WorkThread, returned at
     * once. Otherwise the scan starts from the first worker and stops as soon as the current pick
     * has an empty queue and is not busy. While the pick is busy, a later worker replaces it if
     * that one is idle or has a shorter queue.
     */
    public WorkThread acquireWorker()
    {
        WorkThread worker = null;
        if (workers == null)
        {
            workers = new WorkThread[poolSize];
            for (int i = 0; i < poolSize; i++)
            {
                workers[i] = null;
            }
        }

        // Example with two running workers, the first busy with three queued tasks and the second
        // idle: i=0 picks the first, i=1 switches to the second because it is idle, and the second
        // is returned.
        for (int i = 0; i < workers.length; i++)
        {
            WorkThread w = workers[i];
            if (w == null || !w.isRunning())
            {
                workers[i] = new WorkThread();
                worker = workers[i];
                break;
            }

            if (worker == null)
            {
                worker = w;
            }

            // find is the queue is empty or busy
            if (worker.getQueueSize() != 0 || worker.isBusy())
            {
                if ((w.getQueueSize() == 0 && !w.isBusy()) || w.getQueueSize() < worker.getQueueSize())
                {
                    worker = w;
                }
            }
            else
            {
                break;
            }
        }

        return worker;
    }

    /**
     * Wraps another SSLSocketFactory and limits every SSL socket it creates to TLSv1.1 and
     * TLSv1.2; cipher suites come from the wrapped factory unchanged.
     */
    public class TlsSocketFactory extends SSLSocketFactory
    {

        final SSLSocketFactory delegate;

        private final String[] protocols = new String[]{"TLSv1.1", "TLSv1.2"};

        public TlsSocketFactory(SSLSocketFactory delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            return this.enableProtocols(this.delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return this.enableProtocols(this.delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return this.enableProtocols(this.delegate.createSocket(host, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException
        {
            return this.enableProtocols(this.delegate.createSocket(address, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return this.enableProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Sockets that are not SSLSocket pass through untouched.
         */
        private Socket enableProtocols(Socket socket)
        {
            if (socket instanceof SSLSocket)
            {
                ((SSLSocket) socket).setEnabledProtocols(this.protocols);
            }
            return socket;
        }
    }

    /**
     * config TLS about HttpsURLConnection
     * 
     * @param httpsUrlConnection the connection to configure
     * @param hosts the accepted host urls
     */
    protected void configureTls(HttpsURLConnection httpsUrlConnection, final ArrayList<String> hosts)
    {
        // Replaces the process-wide default socket factory, which affects every HttpsURLConnection
        // created afterwards, and sets the same factory on the given connection. The hostname
        // verifier is set only on the given connection. A setup
        // error is printed, and then neither is set.
        try
        {
            // Gives the same answer as the platform default verifier and logs each hostname with
            // its outcome.
            HostnameVerifier someHostnameVerifier = new HostnameVerifier()
            {
                @Override
                public boolean verify(String hostname, SSLSession session)
                {
                    boolean verify = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    Logger.logError("hostname:" + hostname + ",   verify:" + verify);
                    return verify;
                }
            };

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new X509TrustManager()
            {
                // Accepts any client certificate chain without checks.
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s)
                {
                }

                // Rejects an empty chain or auth type. It then requires a loaded app certificate
                // whose issuer DN string equals the issuer DN of the last chain certificate.
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    GeneralSecurityException failReason = null;
                    if (chain == null || chain.length == 0)
                    {
                        failReason = new CertificateException("Certificate chain is invalid.");
                    }
                    else if (authType == null || authType.length() == 0)
                    {
                        failReason = new CertificateException("Authentication type is invalid.");
                    }
                    else
                    {
                        try
                        {
                            Logger.logInfoTagged(tag, "Chain includes " + chain.length + " certificates.");

                            ArrayList<X509Certificate> localCertificates = CydedexApp.loadCertificates();

                            // stays null when no issuer matches
                            X509Certificate localCertificate = null;
                            for (X509Certificate x : localCertificates)
                            {
                                Principal dn = x.getIssuerDN();

                                if (dn.toString().equals(chain[chain.length - 1].getIssuerDN().toString()))
                                {
                                    localCertificate = x;
                                    break;
                                }
                            }

                            if (localCertificate == null)
                            {
                                throw new CertificateException("no local Certificate");
                            }

                            PublicKey localPublicKey = localCertificate.getPublicKey();

                            // For each adjacent pair, the lower certificate must be within its
                            // validity period, and the one above must be a CA (getBasicConstraints
                            // is -1 for non-CA certificates) that signed it. For a chain [leaf,
                            // intermediate], the leaf is checked against the intermediate, and the
                            // intermediate is handled below.
                            for (int i = 0; i < chain.length - 1; ++i)
                            {
                                chain[i].checkValidity();
                                if (chain[i + 1].getBasicConstraints() < 0)
                                {
                                    throw new CertificateException("Issuer certificate is not a CA.");
                                }
                                chain[i].verify(chain[i + 1].getPublicKey());
                            }

                            // The top certificate must be valid now and signed by the key of the
                            // matched local certificate.
                            chain[chain.length - 1].checkValidity();
                            chain[chain.length - 1].verify(localPublicKey);
                        }
                        catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e)
                        {
                            // Only these checked exceptions are collected here; a
                            // CertificateException from the checks above, including expiry, leaves
                            // the method directly.
                            failReason = e;
                        }
                    }

                    if (failReason != null)
                    {
                        throw new CertificateException(failReason);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    // Advertises the app's loaded certificates as the accepted issuers.
                    X509Certificate[] getAcceptedIssuers = CydedexApp.loadCertificates().toArray(new X509Certificate[0]);

                    Logger.logInfoTagged(tag, "getAcceptedIssuers----------size:" + getAcceptedIssuers.length);

                    return getAcceptedIssuers;
                }
            }}, new SecureRandom());

            TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultSSLSocketFactory(tlsSocketFactory);
            httpsUrlConnection.setSSLSocketFactory(tlsSocketFactory);

            httpsUrlConnection.setHostnameVerifier(someHostnameVerifier);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears each worker's queue before quitting it, then nulls the array, so a later
     * acquireWorker allocates fresh workers and the pool can be used again.
     */
    public void shutdown()
    {
        Logger.logInfoMessage("AsyncRequest -- stopWorkThread()");

        if (workers != null)
        {
            for (int i = 0; i < workers.length; i++)
            {
                WorkThread internal = workers[i];
                if (internal != null)
                {
                    internal.clearTasks();
                    internal.quit();

                    workers[i] = null;
                }
            }

            workers = null;
        }
    }
}
