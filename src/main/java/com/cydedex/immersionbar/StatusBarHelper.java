package com.cydedex.immersionbar;

import android.app.Activity;
import android.view.View;

/**
 * Status bar helpers for pages that keep their own status bar strip or title bar. The content is
 * laid out below the status bar (see ImmersionBar), so neither needs room for it.
 */
public class StatusBarHelper {

    /** Sizes the page's status bar strip. */
    public static void initBar(Activity activity, View statusBarView) {
        ImmersionBar.setStatusBarView(activity, statusBarView);
    }

    /**
     * Would make room above the title bar for a status bar drawn over it; none is, so the title
     * bar keeps its layout.
     */
    public static void setTitleBar(Activity activity, View titleBar) {
    }
}
