/*
 * Prepares an Activity for swipe-back: initSwipeBackLayout clears the window background and
 * inflates the SwipeBackLayout, then attachSwipeBackLayout moves the Activity's content into it,
 * so init must run first.
 */
package com.cydedex.library.swipeback;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.cydedex.library.R;

public class SwipeBackHelper {

    private Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null until initSwipeBackLayout has run.
     */
    public View findViewById(int resId) {
        if (swipeBackLayout != null) {
            return swipeBackLayout.findViewById(resId);
        }
        return null;
    }

    public void initSwipeBackLayout() {
        // Transparent
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // With the zero-alpha ColorDrawable above, the window keeps no opaque background;
        // attachToActivity paints the theme background onto the moved content instead.
        activity.getWindow().getDecorView().setBackgroundDrawable(null);

        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(activity).inflate(R.layout.swipeback_layout,
                null);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    public void attachSwipeBackLayout() {
        swipeBackLayout.attachToActivity(activity);
    }

}
