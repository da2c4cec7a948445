package com.cydedex.immersionbar;

/**
 * The settings of one ImmersionBar that SoftInputAdjuster works from.
 */
class BarConfig {
    /**
     * Only report keyboard changes to keyboardListener; never pad the content.
     */
    boolean isFloat;
    OnKeyboardChangeListener keyboardListener;
    boolean isNavBarOnSide;
    /**
     * The content is laid out under the status bar and padded down by its height.
     */
    boolean hasStatusBarPadding;
    boolean isNavBarTranslucent;
    boolean isFullScreen;
    boolean isNavBarVisible;
}
