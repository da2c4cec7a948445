/*
 * A FrameLayout that applies each setVisibility call and then passes the new value to an optional
 * listener.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 控件监听.
 */
public class VisibilityListenerFrameLayout extends FrameLayout {

    private VisibilityListener mVisibilityListener;


    public VisibilityListenerFrameLayout(Context context) {
        super(context);
    }

    public VisibilityListenerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityListenerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Fires on every direct setVisibility call, even if the value is unchanged, but not when
        // an ancestor's visibility changes.
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Passing null removes the listener.
     */
    public void setVisibilityListener(VisibilityListener mVisibilityListener) {
        this.mVisibilityListener = mVisibilityListener;
    }

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }
}
