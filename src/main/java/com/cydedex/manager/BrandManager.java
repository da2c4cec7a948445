package com.cydedex.manager;

import android.content.Context;

/**
 * Brand set-up of the partner-brand builds, written from its one caller (AddDeviceActivity.onCreate,
 * which calls init(null) only when AppConfig.isPartnerBrand()). Nothing in the tree says what a
 * partner brand sets up, so init keeps no state and changes nothing; this build is not a
 * partner-brand build, so the call is never made.
 */
public class BrandManager {

    private BrandManager() {
    }

    public static void init(Context context) {
    }
}
