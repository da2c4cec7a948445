/*
 * Singleton around the system location service that reports whether a provider is on and relays
 * updates from locationListener to one callback. The first Context passed to getInstance is kept
 * for the life of the instance, and stopUpdates, when it has a manager, drops the instance so the
 * next getInstance builds a new one. Permission is checked only when stopping updates.
 */
package com.cydedex.support.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

public class LocationUtil {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    private static volatile LocationUtil instance;
    private Context context;
    private LocationManager locationManager;
    private LocationCallback callback;

    private LocationUtil(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on a volatile field; once an instance exists, later context arguments
     * are ignored.
     */
    public static LocationUtil getInstance(Context context) {
        if (null == instance) {
            synchronized (LocationUtil.class) {
                if (null == instance) {
                    instance = new LocationUtil(context);
                }
            }
        }
        return instance;
    }

    public boolean isLocationEnabled() {
        if (null == context) {
            return false;
        }
        // Uses a fresh local manager, so it does not set the locationManager field that
        // stopUpdates checks.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean networkLocEnabled;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS or the network provider is enabled.
        networkLocEnabled = gpsEnabled || networkEnabled;
        return networkLocEnabled;
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            //变化回调
            location.getAccuracy();
            // callback is called without a null check, so it must be set before any update
            // arrives.
            callback.onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //GPS卫星状态监听
        }

        @Override
        public void onProviderEnabled(String provider) {
            //GPS可用或者打开GPS
        }

        @Override
        public void onProviderDisabled(String provider) {
            // GPS不可用 或 关闭GPS
        }

    };


    public void stopUpdates() {
        // On API level M and later, lacking both location permissions makes it return without
        // removing updates or clearing the instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (null != locationManager) {
            // The singleton is cleared before updates are removed, so the next getInstance creates
            // a fresh object even if this one is still referenced.
            instance = null;
            locationManager.removeUpdates(locationListener);
        }
    }
}
