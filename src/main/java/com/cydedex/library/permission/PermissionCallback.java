/*
 * Receives the outcome of a permission request, keyed by the caller's request code.
 */
package com.cydedex.library.permission;

public interface PermissionCallback {

    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);
}
