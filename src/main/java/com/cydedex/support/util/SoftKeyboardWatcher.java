/*
 * Watches an activity's visible window height and reports sharp changes to a listener as the soft
 * keyboard appearing or disappearing. A layout listener on the decor view compares each
 * visible-frame height with the last accepted one. A drop of more than 200 px is reported as a
 * show and a rise of more than 200 px as a hide, each with the difference as the keyboard height.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {

    private View decorView;
    /**
     * Zero means no height has been measured yet; the first layout only records a baseline.
     */
    private int lastVisibleHeight;

    public SoftKeyboardWatcher(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取到内容可视区域的大小
                decorView.getWindowVisibleDisplayFrame(rect);
                int dHeight = rect.height();
                System.out.println(dHeight+"");
                if(lastVisibleHeight == 0) {
                    lastVisibleHeight = dHeight;
                    return;
                }
                if(lastVisibleHeight == dHeight) {
                    return;
                }
                // Example: a baseline of 1920 followed by 1100 reports a show of 820 and makes
                // 1100 the baseline; going back to 1920 then reports a hide of 820. Changes of 200
                // px or less are ignored and leave the baseline unchanged.
                if(lastVisibleHeight - dHeight > 200) {
                    if(listener != null) {
                        listener.onKeyboardShow(lastVisibleHeight - dHeight);
                    }
                    lastVisibleHeight = dHeight;
                } else if(dHeight - lastVisibleHeight > 200) {
                    if(listener != null) {
                        listener.onKeyboardHide(dHeight - lastVisibleHeight);
                    }
                    lastVisibleHeight = dHeight;
                }

            }
        });
    }

    public interface KeyboardListener {
        void onKeyboardShow(int height);
        void onKeyboardHide(int height);
    }

    private KeyboardListener listener;
    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }
    /**
     * The listener is set after the layout listener is registered; callbacks check for null, so an
     * early layout is only recorded.
     */
    public static void attach(Activity activity, KeyboardListener listener) {
        new SoftKeyboardWatcher(activity).setListener(listener);
    }

}
