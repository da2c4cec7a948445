package com.cydedex.immersionbar;

import android.view.View;

/**
 * What an ImmersionBar applies on init: the status bar's font and colour, the title bar, and the
 * keyboard adjustment that SoftInputAdjuster reads.
 */
public class BarConfig {
    public boolean statusBarDarkFont = false;
    /** Darkening of the status bar colour where the system can't draw dark icons. */
    public float darkAlpha = 0f;
    /** Colour resource of the status bar, 0 for the theme's. */
    public int statusBarColorRes = 0;
    public View titleBar;

    public boolean keyboardEnable = false;
    public int keyboardMode;
    public OnKeyboardChangeListener keyboardListener;

    /** The keyboard is only reported, nothing is padded. */
    public boolean isFloat = false;
    public boolean isFullScreen = false;
    public boolean hasStatusBarPadding = false;
    public boolean isNavBarVisible = true;
    public boolean isNavBarTranslucent = false;
    public boolean isNavBarOnSide = false;
}
