package com.cydedex.http;

/**
 * RequestTask expects obj to be a JSONObject; other types are caught and printed.
 */
public interface ResponseCallback extends RequestHandler
{
    /**
     * the net data request recipted data
     * 
     * @param obj recipted data
     */
    public void onResult(Object obj);
}
