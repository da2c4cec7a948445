package com.cydedex.immersionbar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Immersive status bar for the window of an activity, a fragment's activity or a dialog: the
 * content is laid out under the status bar, which takes the chosen colour (transparent by
 * default) and light or dark icons. A title bar view can be pushed down below the status bar, and
 * with keyboardEnable the content is kept above the soft keyboard by SoftInputAdjuster. Settings
 * take effect on init().
 */
public class ImmersionBar {
    private final Activity activity;
    private final Window window;
    private final BarConfig config = new BarConfig();
    private final int originalSoftInputMode;

    private int statusBarColor = Color.TRANSPARENT;
    private boolean darkFont;
    private float darkFontAlpha;
    private View titleBarView;
    private boolean titleBarApplied;
    private boolean keyboardEnable;
    private int keyboardMode;
    private SoftInputAdjuster softInputAdjuster;

    private ImmersionBar(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
        this.originalSoftInputMode = window.getAttributes().softInputMode;
        this.keyboardMode = originalSoftInputMode;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, activity.getWindow());
    }

    public static ImmersionBar with(Fragment fragment) {
        Activity activity = fragment.requireActivity();
        return new ImmersionBar(activity, activity.getWindow());
    }

    /**
     * A fragment shown as a dialog styles the dialog's window; one placed in a page (dialog null)
     * styles its activity's window.
     */
    public static ImmersionBar with(DialogFragment fragment, Dialog dialog) {
        Activity activity = fragment.requireActivity();
        return new ImmersionBar(activity, dialog != null ? dialog.getWindow() : activity.getWindow());
    }

    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean darkFont) {
        return statusBarDarkFont(darkFont, 0f);
    }

    /**
     * Where the system cannot draw dark icons (before API 23), the bar is darkened by alpha
     * instead, so that its light icons stay readable.
     */
    public ImmersionBar statusBarDarkFont(boolean darkFont, float alpha) {
        this.darkFont = darkFont;
        this.darkFontAlpha = alpha;
        return this;
    }

    public ImmersionBar titleBar(View view) {
        titleBarView = view;
        titleBarApplied = false;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable, int keyboardMode) {
        this.keyboardEnable = enable;
        this.keyboardMode = keyboardMode;
        return this;
    }

    public ImmersionBar setOnKeyboardListener(OnKeyboardChangeListener listener) {
        config.keyboardListener = listener;
        return this;
    }

    public void init() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int color = statusBarColor;
        if (darkFont) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                color = ColorUtils.blendARGB(color, Color.BLACK, darkFontAlpha);
            }
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(color);

        // The title bar is moved down once, however often init runs.
        if (titleBarView != null && !titleBarApplied) {
            setTitleBar(activity, titleBarView);
            titleBarApplied = true;
        }

        if (keyboardEnable) {
            if (softInputAdjuster == null) {
                softInputAdjuster = SoftInputAdjuster.create(activity, window);
            }
            config.isNavBarVisible = new BarInfo(activity).hasNavigationBar();
            softInputAdjuster.setConfig(config);
            // Removed first, so that a repeated init leaves a single layout listener.
            softInputAdjuster.disableKeyboardAdjust(keyboardMode);
            softInputAdjuster.enableKeyboardAdjust(keyboardMode);
        } else if (softInputAdjuster != null) {
            softInputAdjuster.disableKeyboardAdjust(originalSoftInputMode);
        }
    }

    /**
     * Stops following the keyboard and restores the window's soft input mode.
     */
    public void destroy() {
        if (softInputAdjuster != null) {
            softInputAdjuster.disableKeyboardAdjust(originalSoftInputMode);
            softInputAdjuster = null;
        }
    }

    /**
     * Sizes a placeholder view to the status bar's height.
     */
    public static void setStatusBarView(Activity activity, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = new BarInfo(activity).getStatusBarHeight();
        view.setLayoutParams(params);
    }

    /**
     * Moves a title bar below the status bar: its top padding grows by the bar's height, and so
     * does its height when that is fixed.
     */
    public static void setTitleBar(Activity activity, View view) {
        int statusBarHeight = new BarInfo(activity).getStatusBarHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += statusBarHeight;
            view.setLayoutParams(params);
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                view.getPaddingRight(), view.getPaddingBottom());
    }
}
