/*
 * Adapts a View to the Target contract by reporting window coordinates: getPoint gives the view's
 * center and getBounds its rectangle.
 */
package com.cydedex.support.widget.materialshowcaseview.target;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewTarget implements Target {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public ViewTarget(int viewId, Activity activity) {
        // The view is looked up once here, so it must already be in the activity's layout.
        this(activity.findViewById(viewId));
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        // A view at (100, 200) that is 50 by 30 gives a center of (125, 215).
        int x = location[0] + mView.getWidth() / 2;
        int y = location[1] + mView.getHeight() / 2;
        return new Point(x, y);
    }

    @Override
    public Rect getBounds() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        // Bounds use the measured size, while getPoint uses the laid-out width and height.
        return new Rect(location[0], location[1], location[0] + mView.getMeasuredWidth(), location[1] + mView
                .getMeasuredHeight());
    }
}
