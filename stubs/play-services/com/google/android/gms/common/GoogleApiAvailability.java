// Stand-in for play-services-base's GoogleApiAvailability (play-services-base is not served): the stand-in device has
// Google Play services, so the push (FCM) path runs on the firebase stand-in. ConnectionResult is the real one
// (play-services-basement).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
