package com.cydedex.immersionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Sizes of the system bars of an activity's display, in pixels.
 */
class BarInfo {
    private final int statusBarHeight;
    private final int navigationBarHeight;
    private final int navigationBarWidth;
    private final boolean hasNavigationBar;

    BarInfo(Activity activity) {
        Resources res = activity.getResources();
        statusBarHeight = getSystemDimension(res, "status_bar_height");
        navigationBarHeight = getSystemDimension(res, "navigation_bar_height");
        navigationBarWidth = getSystemDimension(res, "navigation_bar_width");

        // A navigation bar takes part of the display: the real size is then larger than the
        // size given to the app.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        hasNavigationBar = real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    static int getSystemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    int getStatusBarHeight() {
        return statusBarHeight;
    }

    int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    int getNavigationBarWidth() {
        return navigationBarWidth;
    }

    boolean hasNavigationBar() {
        return hasNavigationBar;
    }
}
