/*
 * Builds a runtime permission request for an Activity or Fragment host through chained setters;
 * execute() then asks the system only for permissions not yet granted. When nothing needs asking,
 * because all are granted or the platform predates runtime permissions, the granted callback fires
 * at once. Otherwise the system's answer must be fed back through notifyGranted or notifyDenied,
 * which reach the same static callback.
 */
package com.cydedex.library.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PermissionRequest {
    private Object host;
    private String[] permissions;
    private int requestCode;
    /**
     * Static, so every instance shares it: the last setCallback call decides who receives results,
     * including those passed to notifyGranted and notifyDenied.
     */
    private static PermissionCallback callback;

    public PermissionRequest(Object host) {
        this.host = host;

    }
    
    public static PermissionRequest from(Fragment fragment) {
        return new PermissionRequest(fragment);
    }
    
    private static void dispatchDenied(int requestCode) {
        if (callback != null) {
            callback.onPermissionDenied(requestCode);
        }
    }

    /**
     * Does nothing while no callback has been set.
     */
    public static void notifyDenied(int requestCode) {
        dispatchDenied(requestCode);
    }

    private static void dispatchGranted(int requestCode) {
        if (callback != null) {
            callback.onPermissionGranted(requestCode);
        }
    }
    
    public static void notifyGranted(int requestCode) {
        dispatchGranted(requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions(Object host, int requestCode, String[] permissions) {
        boolean isFullGranted = true;

        if (PermissionUtils.isRuntimePermissionSupported()) {
            ArrayList<String> deniedPermissions = PermissionUtils.findDeniedPermissions(PermissionUtils.toActivity(host), permissions);
            isFullGranted = deniedPermissions.size() > 0 ? false : true;
            // Only the missing permissions are requested; a host that is neither an Activity nor a
            // Fragment gets no request and no callback.
            if (!isFullGranted) {
                if (host instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) host, deniedPermissions.toArray(
                            new String[deniedPermissions.size()]), requestCode);
                } else if (host instanceof Fragment) {
                    // A Fragment host asks through its Activity, so the system result goes to that
                    // Activity's onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(((Fragment) host).getActivity(),
                            deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
                }
            } else {
                dispatchGranted(requestCode);
            }

        } else {
            dispatchGranted(requestCode);
        }

    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest setCallback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionRequest setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void execute() {
        requestPermissions(host, requestCode, permissions);
    }
}
