/*
 * Reads system bar sizes in pixels from the platform's dimension resources, looked up by name, and
 * judges from them whether a navigation bar exists.
 */
package com.cydedex.immersionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ViewConfiguration;

/**
 * Sizes of the system bars, from the platform's dimensions.
 */
public class BarInfo {
    private final Resources res;
    private final Activity activity;

    public BarInfo(Activity activity) {
        this.activity = activity;
        this.res = activity.getResources();
    }

    /**
     * An unknown name gives id 0, so the size falls back to 0 instead of throwing.
     */
    private int dimen(String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public int getStatusBarHeight() {
        return dimen("status_bar_height");
    }

    public int getNavigationBarHeight() {
        return dimen("navigation_bar_height");
    }

    public int getNavigationBarWidth() {
        return dimen("navigation_bar_width");
    }

    /**
     * A hardware menu key counts as no navigation bar, even when the dimension is nonzero.
     */
    public boolean hasNavigationBar() {
        return getNavigationBarHeight() > 0 && !ViewConfiguration.get(activity).hasPermanentMenuKey();
    }
}
