/*
 * Static helpers for runtime permissions: checking the API level, collecting ungranted
 * permissions, and resolving a host object to its Activity.
 */
package com.cydedex.library.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Returns the permissions whose self-check is not PERMISSION_GRANTED, in input order; an empty
     * array gives an empty list and a null array throws NullPointerException.
     */
    public static ArrayList<String> findDeniedPermissions(Activity activity, String[] permission) {
        ArrayList<String> denyPermissions = new ArrayList<>();
        for (String value : permission) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, value) != PackageManager.PERMISSION_GRANTED) {
                denyPermissions.add(value);
            }
        }
        return denyPermissions;

    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns null for any other type, and a Fragment not attached to an Activity also yields
     * null.
     */
    public static Activity toActivity(Object object) {
        if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof Activity) {
            return (Activity) object;
        }
        return null;
    }
}
