// Stand-in for Fresco's sample ZoomableDraweeView (the zoomable module is not served): a SimpleDraweeView (real Fresco)
// that a tap listener can zoom by scaling the view about a point.
package com.facebook.samples.zoomable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

public class ZoomableDraweeView extends SimpleDraweeView {
    private final GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener tapListener;
    private boolean allowTouchInterceptionWhileZoomed = true;

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return tapListener != null ? tapListener.onSingleTapConfirmed(e) : performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return tapListener != null && tapListener.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onLongPress(e);
                } else {
                    performLongClick();
                }
            }
        });
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        tapListener = listener;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        gestureDetector.setIsLongpressEnabled(enabled);
    }

    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        allowTouchInterceptionWhileZoomed = allow;
    }

    public boolean isZoomed() {
        return getScaleX() > 1f;
    }

    /** Scales the view by scale about (x, y) in view coordinates; 1 shows it unzoomed. */
    public void zoomTo(float scale, float x, float y) {
        setPivotX(x);
        setPivotY(y);
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Touches feed only the tap detector, so pinch and drag do nothing here; Fresco's sample
     * passes them to a zoomable controller that zooms and pans the image itself, while this stub
     * zooms by scaling the whole view in zoomTo.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isZoomed() && !allowTouchInterceptionWhileZoomed && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
