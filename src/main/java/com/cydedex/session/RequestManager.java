/*
 * Singleton that starts device discovery for a vendor through DeviceApi. An inner adapter turns
 * DeviceApi's single-int callback into a CodeCallback that also receives the vendor code the
 * request was made with.
 */
package com.cydedex.session;

import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;

import java.util.HashSet;
import java.util.Set;

public class RequestManager extends HttpCallbacks{

    private static RequestManager instance = null;
    private Set<?> listeners = new HashSet<Object>();
    
    // Singleton
    public static RequestManager getInstance() {
        // Same double-checked locking pattern as the other session singletons.
        if (null == instance) {
            synchronized (RequestManager.class) {
                if (null == instance) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns DeviceApi's own boolean; the vendor is passed through and also stored in the adapter
     * to be echoed back.
     */
    public boolean discover(int vendor, String reqid, CodeCallback callback){
        return DeviceApi.discoverDevices(vendor, reqid, 
                new RequestCallbackAdapter(vendor, callback));
    }
    
    private class RequestCallbackAdapter implements DeviceApi.IntCallback{

        private int code = 0;
        private CodeCallback callback;
        
        public RequestCallbackAdapter(int code, CodeCallback callback) {
            this.code = code;
            this.callback = callback;
        }
        
        @Override
        public void onResult(int result) {
            
            // callback must be non-null; it is invoked without a check.
            callback.onResult(code, result);
        }
    }
    
    public static interface CodeCallback{
        public void onResult(int code, int result);
    }
}
