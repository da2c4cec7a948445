package com.cydedex.support.widget.cropper.util;

import android.graphics.PointF;

import com.cydedex.support.widget.cropper.handle.Handle;

/** Finds what a touch on the crop window grabs. */
public class HandleUtil {

    /**
     * The handle under (x, y): a corner within targetRadius of it first, then a side within
     * targetRadius of its line and between its ends, then the inside of the window (CENTER).
     * Null when the touch is outside the window and away from all handles.
     */
    public static Handle getPressedHandle(float x, float y, float left, float top, float right,
                                          float bottom, float targetRadius) {
        if (near(x, y, left, top, targetRadius)) {
            return Handle.TOP_LEFT;
        } else if (near(x, y, right, top, targetRadius)) {
            return Handle.TOP_RIGHT;
        } else if (near(x, y, left, bottom, targetRadius)) {
            return Handle.BOTTOM_LEFT;
        } else if (near(x, y, right, bottom, targetRadius)) {
            return Handle.BOTTOM_RIGHT;
        } else if (Math.abs(x - left) <= targetRadius && y > top && y < bottom) {
            return Handle.LEFT;
        } else if (Math.abs(x - right) <= targetRadius && y > top && y < bottom) {
            return Handle.RIGHT;
        } else if (Math.abs(y - top) <= targetRadius && x > left && x < right) {
            return Handle.TOP;
        } else if (Math.abs(y - bottom) <= targetRadius && x > left && x < right) {
            return Handle.BOTTOM;
        } else if (x > left && x < right && y > top && y < bottom) {
            return Handle.CENTER;
        }
        return null;
    }

    /**
     * Writes into touchOffset the distance from the touch to the exact spot of the handle (the
     * corner, the side, or the window's centre), so a drag keeps that distance and the window
     * does not jump under the finger.
     */
    public static void getOffset(Handle handle, float x, float y, float left, float top,
                                 float right, float bottom, PointF touchOffset) {
        float handleX = x;
        float handleY = y;
        switch (handle) {
            case TOP_LEFT:
                handleX = left;
                handleY = top;
                break;
            case TOP_RIGHT:
                handleX = right;
                handleY = top;
                break;
            case BOTTOM_LEFT:
                handleX = left;
                handleY = bottom;
                break;
            case BOTTOM_RIGHT:
                handleX = right;
                handleY = bottom;
                break;
            case LEFT:
                handleX = left;
                break;
            case TOP:
                handleY = top;
                break;
            case RIGHT:
                handleX = right;
                break;
            case BOTTOM:
                handleY = bottom;
                break;
            case CENTER:
                handleX = (left + right) / 2;
                handleY = (top + bottom) / 2;
                break;
        }
        touchOffset.x = handleX - x;
        touchOffset.y = handleY - y;
    }

    private static boolean near(float x, float y, float handleX, float handleY, float radius) {
        return Math.abs(x - handleX) <= radius && Math.abs(y - handleY) <= radius;
    }
}
