// Stand-in for Fresco's sample DoubleTapGestureListener (the zoomable module is not served): a single tap clicks the
// view, a double tap zooms it in about the tap point or back out.
package com.facebook.samples.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final float DOUBLE_TAP_SCALE = 2f;
    private final ZoomableDraweeView draweeView;

    public DoubleTapGestureListener(ZoomableDraweeView draweeView) {
        this.draweeView = draweeView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return draweeView.performClick();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (draweeView.isZoomed()) {
            draweeView.zoomTo(1f, draweeView.getWidth() / 2f, draweeView.getHeight() / 2f);
        } else {
            draweeView.zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
        }
        return true;
    }
}
