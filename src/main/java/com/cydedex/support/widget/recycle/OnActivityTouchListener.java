package com.cydedex.support.widget.recycle;

import android.view.MotionEvent;

/**
 * Receives touch screen events from the Activity.
 */
public interface OnActivityTouchListener {
    /**
     * Receives a touch screen event.
     * @param ev The touch screen event being dispatched.
     */
    public void getTouchCoordinates(MotionEvent ev);
}
