/*
 * Keeps an activity's content clear of the soft keyboard by listening for global layout passes on
 * the window's decor view and comparing the content height with the bottom of the visible display
 * frame. The difference becomes bottom padding on the content's first child, or on the content
 * frame itself when it has no child, and the keyboard state is reported to the configured
 * listener. The original padding and the bar sizes are captured once at construction. setConfig
 * must be called before enableKeyboardAdjust, because the listener reads config on every layout
 * pass.
 */
package com.cydedex.immersionbar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

public class SoftInputAdjuster {
    private Activity activity;
    private Window window;
    /**
     * 上次计算出的键盘偏移量
     */
    private int lastOffset;

    private View decorView;
    private View contentView;
    private View contentChild;

    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    private int statusBarHeight;
    private int navigationBarHeight;
    private int navigationBarWidth;
    private boolean hasNavigationBar;

    private BarConfig config;

    private SoftInputAdjuster(final Activity activity, final Window window) {
        this.activity = activity;
        this.window = window;
        decorView = window.getDecorView();

        FrameLayout contentParent = (FrameLayout) decorView.findViewById(android.R.id.content);
        contentChild = contentParent.getChildAt(0);

        // Padding is saved from the first child when there is one; these saved values are the
        // baseline reapplied on every later adjustment of that child.
        contentView = contentChild != null ? contentChild : contentParent;
        paddingLeft = contentView.getPaddingLeft();
        paddingTop = contentView.getPaddingTop();
        paddingRight = contentView.getPaddingRight();
        paddingBottom = contentView.getPaddingBottom();

        BarInfo barInfo = new BarInfo(this.activity);
        statusBarHeight = barInfo.getStatusBarHeight();
        navigationBarHeight = barInfo.getNavigationBarHeight();
        navigationBarWidth = barInfo.getNavigationBarWidth();
        hasNavigationBar = barInfo.hasNavigationBar();
    }

    protected static SoftInputAdjuster create(Activity activity, Window window) {
        return new SoftInputAdjuster(activity, window);
    }

    protected void setConfig(BarConfig config) {
        this.config = config;
    }

    public void disableKeyboardAdjust(int softInputModeValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setSoftInputMode(softInputModeValue);
            // Both toggles act only on KitKat and later; below that neither the soft input mode
            // nor the listener is touched.
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public void enableKeyboardAdjust(int softInputModeValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setSoftInputMode(softInputModeValue);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Without a navigation bar its dimensions count as zero.
            if (!hasNavigationBar) {
                // The fields themselves are overwritten, so the zeros persist for all later
                // passes.
                navigationBarHeight = 0;
                navigationBarWidth = 0;
            }
            Rect visibleSize = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleSize);

            if (config.isFloat) {
                /**
                 * 键盘的高度=内容区域高度-可见区域底部-导航栏高度
                 */
                int offset = contentView.getHeight() - visibleSize.bottom - navigationBarHeight;
                if (config.keyboardListener != null) {
                    config.keyboardListener.onKeyboardChanged(offset > navigationBarHeight, offset);
                }
                return;
            }

            if (contentChild != null) {
              int offset2 = 0;

              if (config.isNavBarOnSide) {
                 offset2 = contentView.getHeight() + statusBarHeight + navigationBarWidth - visibleSize.bottom;
              }else if (config.hasStatusBarPadding) {
                 offset2 = contentView.getHeight() + statusBarHeight - visibleSize.bottom;
              } else {
                 offset2 = contentView.getHeight() - visibleSize.bottom;
              }
              // realOffset keeps the full value for padding, while offset2, the reported value,
              // may lose the nav bar height. E.g. height 1800, status bar 60 with status padding
              // and visible bottom 1060 give 800; with a translucent nav bar of 100, offset2
              // becomes 700 and the bottom padding is 800 plus the saved bottom padding.
              int realOffset = offset2;

              /**
               * 当底部存在虚拟导航键时,需减掉底部导航键的高度
               */
              if (config.isNavBarTranslucent) {
                 offset2 -=  navigationBarHeight;
              }
              // An offset of exactly the nav bar height adds no extra padding, leaving only the
              // saved bottom padding.
              if (config.isNavBarTranslucent && realOffset == navigationBarHeight) {
                 realOffset -=  navigationBarHeight;
              }

              // setPadding causes another layout pass; comparing with lastOffset keeps the padding
              // and the callback from repeating when the offset has not changed.
              if (offset2 != lastOffset) {
                realOffset += paddingBottom;
                contentChild.setPadding(paddingLeft, paddingTop,
                       paddingRight, realOffset);
                lastOffset = offset2;

                /**
                 * 在setPadding之后回调键盘高度的变化
                 */
                if (config.keyboardListener != null) {
                    config.keyboardListener.onKeyboardChanged(offset2 > navigationBarHeight, offset2);
                }
              }

            } else {
                // Without a child, padding goes on the content frame itself, with left and right
                // set to 0 and the top rebuilt from the bar sizes rather than from the saved
                // padding.
                int offset = contentView.getHeight() - visibleSize.bottom;
                int realOffset = offset;
                /**
                 * 当导航键为沉浸式,并且有底部导航栏时才会减去底部导航栏的高度
                 */
                if (config.isFullScreen && config.isNavBarVisible) {
                    /**
                     * KitKat 或 EMUI 3.1 上总是减去导航栏高度
                     */
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || RomUtils.isEmui31()) {
                        offset -= navigationBarHeight;
                    } else {
                        if (config.isNavBarTranslucent) {
                            offset -= navigationBarHeight;
                        }
                    }
                    /**
                     * 偏移恰好等于导航栏高度时不留底部间距
                     */
                    if (config.isNavBarTranslucent && realOffset == navigationBarHeight) {
                        realOffset -= navigationBarHeight;
                    }
                }

                if (offset != lastOffset) {
                    // Top padding adds the nav bar width only when the bar sits on the side,
                    // matching the offset formula used in the child case.
                    if (config.isNavBarOnSide) {
                        contentView.setPadding(0, statusBarHeight + navigationBarWidth,0, realOffset);
                    }else if (config.hasStatusBarPadding) {
                        contentView.setPadding(0, statusBarHeight, 0, realOffset);
                    } else {
                        contentView.setPadding(0, 0, 0, realOffset);
                    }
                    lastOffset = offset;
                    /**
                     * 在setPadding之后回调键盘高度的变化
                     */
                    if (config.keyboardListener != null) {
                        config.keyboardListener.onKeyboardChanged(offset > navigationBarHeight, offset);
                    }
                }
            }
        }
    };
}
