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
import androidx.fragment.app.Fragment;

/**
 * Sets up a window's status bar: dark or light icons, its colour, and keeping focused input above
 * the soft keyboard (keyboardEnable). The content is laid out below the status bar, so the
 * status bar views that pages keep get no height. Nothing is touched before init, so an activity
 * may still request window features after with().
 */
public class ImmersionBar {
    private final Activity activity;
    private final Window window;
    private final BarConfig config = new BarConfig();
    private SoftInputAdjuster softInputAdjuster;
    private int originalSoftInputMode = -1;
    private Integer windowStatusBarColor;

    private ImmersionBar(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, activity.getWindow());
    }

    public static ImmersionBar with(Fragment fragment) {
        return with(fragment.requireActivity());
    }

    /**
     * For a fragment shown as a dialog the dialog's window is set up, else its activity's.
     */
    public static ImmersionBar with(Fragment fragment, Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            return new ImmersionBar(fragment.requireActivity(), dialog.getWindow());
        }
        return with(fragment);
    }

    /**
     * Gives view the height of the status bar that content draws under; here content stays below
     * it, so the view is collapsed.
     */
    public static void setStatusBarView(Activity activity, View view) {
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.height = 0;
                view.setLayoutParams(lp);
            }
        }
    }

    public ImmersionBar statusBarDarkFont(boolean dark) {
        return statusBarDarkFont(dark, 0f);
    }

    public ImmersionBar statusBarDarkFont(boolean dark, float darkAlpha) {
        config.statusBarDarkFont = dark;
        config.darkAlpha = darkAlpha;
        return this;
    }

    public ImmersionBar setDarkFont(boolean dark) {
        return statusBarDarkFont(dark);
    }

    public ImmersionBar statusBarColor(int colorRes) {
        config.statusBarColorRes = colorRes;
        return this;
    }

    public ImmersionBar titleBar(View titleBar) {
        config.titleBar = titleBar;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable, int keyboardMode) {
        config.keyboardEnable = enable;
        config.keyboardMode = keyboardMode;
        return this;
    }

    public ImmersionBar setOnKeyboardListener(OnKeyboardChangeListener listener) {
        config.keyboardListener = listener;
        return this;
    }

    public ImmersionBar setOnKeyboardListener(final OnKeyboardListener listener) {
        config.keyboardListener = listener == null ? null : new OnKeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(boolean isPopKeyboard, int keyboardHeight) {
                listener.onKeyboardChange(isPopKeyboard, keyboardHeight);
            }
        };
        return this;
    }

    /**
     * Applies the whole configuration: status bar, then the keyboard adjustment.
     */
    public void init() {
        updateStatus();
        if (config.keyboardEnable && softInputAdjuster == null) {
            originalSoftInputMode = window.getAttributes().softInputMode;
            softInputAdjuster = SoftInputAdjuster.create(activity, window);
            softInputAdjuster.setConfig(config);
            softInputAdjuster.enableKeyboardAdjust(config.keyboardMode);
        } else if (!config.keyboardEnable && softInputAdjuster != null) {
            softInputAdjuster.disableKeyboardAdjust(originalSoftInputMode);
            softInputAdjuster = null;
        }
    }

    /**
     * Applies the status bar part only: its colour and the dark or light icons.
     */
    public void updateStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (config.statusBarColorRes == 0 && windowStatusBarColor == null) {
            windowStatusBarColor = window.getStatusBarColor();
        }
        int color = config.statusBarColorRes != 0
                ? ContextCompat.getColor(activity, config.statusBarColorRes) : windowStatusBarColor;
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = config.statusBarDarkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } else if (config.statusBarDarkFont && config.darkAlpha > 0) {
            // Without dark icons the bar itself is darkened, so light icons stay readable.
            float a = config.darkAlpha;
            color = Color.rgb((int) (Color.red(color) * (1 - a)), (int) (Color.green(color) * (1 - a)),
                    (int) (Color.blue(color) * (1 - a)));
        }
        window.setStatusBarColor(color);
    }

    public void destroy() {
        if (softInputAdjuster != null) {
            softInputAdjuster.disableKeyboardAdjust(originalSoftInputMode);
            softInputAdjuster = null;
        }
    }
}
