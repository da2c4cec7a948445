/*
 * Describes one HTTP call: a host type and path, a method index, split timeouts and an ordered
 * list of name/value parameters. The method index picks a shared HttpMethod from methodTypes, and
 * RequestManager copies its flags onto the connection. buildUrl puts the URL-encoded parameters in
 * the query string for GET and DELETE. For POST and PUT they stay out of the URL and are written
 * as the body through encodedParams. Parameters are appended as added, so duplicates remain until
 * removeParam drops every match.
 */
package com.cydedex.http;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cydedex.http.ApiUrls.HostType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpRequest
{
    /**
     * Maps the type index to its method: 0 POST, 1 GET, 2 PUT, 3 DELETE. Only GET enables caching,
     * and only POST and PUT enable output, which is what makes executeRequest write a body.
     */
    static final SparseArray<HttpMethod> methodTypes = new SparseArray<HttpMethod>();

    static
    {
        methodTypes.put(0, new HttpMethod("POST", true, true, false));
        methodTypes.put(1, new HttpMethod("GET", false, true, true));
        methodTypes.put(2, new HttpMethod("PUT", true, true, false));
        methodTypes.put(3, new HttpMethod("DELETE", false, true, false));
    }

    private String baseUrl;
    public boolean oldPlatform = false;// whether is the old platform

    public HttpRequest(HostType hostType, String path)
    {
        // Uses the 48000 ms default and type 0, so the request is a POST.
        this(hostType, path, 48000, 0);
    }

    public HttpRequest(HostType hostType, String path, int timeout)
    {
        this(hostType, path, timeout, 0);
    }

    public HttpRequest(HostType hostType, String path, boolean oldPlatform)
    {
        // The flag only picks the method: true gives type 1 (GET), false gives type 0 (POST). The
        // oldPlatform field is set from the host type in the constructor below, not from this
        // argument.
        this(hostType, path, 48000, oldPlatform ? 1 : 0);
    }

    protected HttpRequest(HostType hostType, String path, int timeout, int type)
    {
        this.hostType = hostType;
        this.path = path;
        // Splits the total into one sixth for connecting and five sixths for reading, so 48000
        // gives 8000 and 40000. Integer division can drop a remainder: 100 gives 16 and 80.
        this.connectTimeout = timeout / 6;
        this.readTimeout = this.connectTimeout * 5;
        this.type = type;

        // Any of the three old host types marks the request as old platform, which RequestManager
        // uses to choose the token-invalid broadcast.
        if (hostType == HostType.HOST_TYPE_OLD_APP || hostType == HostType.HOST_TYPE_OLD_MISC
                || hostType == HostType.HOST_TYPE_OLD_UPGRADE)
        {
            oldPlatform = true;
        }
    }

    public boolean isDelete()
    {
        return type == 3;
    }

    public HostType getHostType()
    {
        return hostType;
    }

    public boolean isGet()
    {
        return type == 1;
    }

    private HostType hostType;

    final String path;

    /**
     * Returns null when there are no parameters. Otherwise it joins name=value pairs with '&',
     * URL-encoding only the values as UTF-8, so a="x y" and b="1" give "a=x+y&b=1".
     */
    public String encodedParams()
    {
        String params = null;
        if (this.params != null && !this.params.isEmpty())
        {
            StringBuilder sb = new StringBuilder();

            Iterator<Param> iterator = this.params.iterator();
            Param param;

            String value = null;
            // The list was checked non-empty, so the first next() always has an element. The loop
            // ends by the break after the last pair, which keeps a trailing '&' off the string.
            do
            {
                param = iterator.next();
                try
                {
                    // If encoding throws, the raw value is appended instead, so one bad value does
                    // not drop the whole string.
                    value = URLEncoder.encode(param.value, "UTF-8");
                }
                catch (Exception e)
                {
                    value = param.value;
                }

                sb.append(param.name + "=" + value);
                if (iterator.hasNext())
                {
                    sb.append("&");
                }
                else
                {
                    break;
                }
            }
            while (true);

            params = sb.toString();
        }

        return params;
    }

    /**
     * Same joining as encodedParams but without encoding, used for log output; null when there are
     * no parameters.
     */
    public String rawParams()
    {
        String params = null;
        if (this.params != null && !this.params.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            Iterator<Param> iterator = this.params.iterator();
            Param param = null;
            do
            {
                param = iterator.next();
                sb.append(param.name + "=" + param.value);
                if (iterator.hasNext())
                {
                    sb.append("&");
                }
                else
                {
                    break;
                }
            }
            while (true);
            params = sb.toString();
        }

        return params;
    }

    public void addIntParam(String key, int value)
    {
        addParam(key, value + "");
    }

    public HttpMethod getMethod()
    {
        // Returns the shared HttpMethod for the fixed type; SparseArray gives null for an index
        // outside 0 to 3.
        return HttpRequest.methodTypes.get(type);
    }

    public int getReadTimeout()
    {
        return readTimeout;
    }

    /**
     * Appends without checking for an existing name, so adding the same key twice sends it twice.
     */
    public void addParam(String key, String value)
    {
        params.add(new Param(key, value));
    }

    /**
     * Returns the live list, so changes made through it alter what is sent.
     */
    public List<Param> getParams()
    {
        return params;
    }

    public void addLongParam(String key, long value)
    {
        addParam(key, value + "");
    }

    /**
     * Removes every parameter whose name matches key ignoring case; parameters with a null name
     * are never removed.
     */
    public void removeParam(String key)
    {
        if (params.size() > 0)
        {
            for (Iterator<Param> iterator = params.iterator(); iterator.hasNext();)
            {
                String paramName = iterator.next().name;
                if (paramName != null && paramName.equalsIgnoreCase(key))
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Overrides the one-sixth split from the constructor; the read timeout is not recalculated.
     */
    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    /**
     * For GET and DELETE with parameters, this gives host + path + "?" + encodedParams().
     * Otherwise, including POST and PUT, it gives host + path alone. A non-empty baseUrl replaces
     * the ApiUrls host, so baseUrl B, path P and a GET with a=1 give B + P + "?a=1".
     */
    public String buildUrl()
    {
        String url = null;

        if (type == 1 || type == 3)
        {
            String params = encodedParams();
            if (params != null)
            {
                if (!TextUtils.isEmpty(this.baseUrl))
                {
                    url = this.baseUrl + path + "?" + params;
                }
                else
                {
                    url = ApiUrls.getHostUrl(hostType) + path + "?" + params;
                }
            }
        }

        // Reached for body methods and for GET or DELETE without parameters.
        if (url == null)
        {
            if (!TextUtils.isEmpty(this.baseUrl))
            {
                url = this.baseUrl + path;
            }
            else
            {
                url = ApiUrls.getHostUrl(hostType) + path;
            }
        }

        return url;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }

    int connectTimeout;

    int readTimeout;

    /**
     * Index into methodTypes, fixed at construction; only the protected constructor can pass 2 or
     * 3.
     */
    final int type;

    final ArrayList<Param> params = new ArrayList<Param>();

    /**
     * Per-method connection flags, copied onto an HttpURLConnection in RequestManager's
     * executeRequest.
     */
    public static class HttpMethod
    {
        public final String name;

        public final boolean doOutput;

        public final boolean doInput;

        public final boolean useCaches;

        public HttpMethod(String name, boolean doOutput, boolean doInput, boolean useCaches)
        {
            this.name = name;
            this.doOutput = doOutput;
            this.doInput = doInput;
            this.useCaches = useCaches;
        }
    }

    public static class Param
    {
        public String name;

        public String value;

        public Param(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }
}
