package com.cydedex.support.widget.cropper.edge;

import android.graphics.RectF;

/**
 * The four sides of the crop window, each holding its coordinate in view pixels (x for LEFT and
 * RIGHT, y for TOP and BOTTOM). There is one crop window at a time, so the sides are shared.
 */
public enum Edge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /** The window is never made narrower or lower than this. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float coordinate;

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public float getCoordinate() {
        return coordinate;
    }

    public void offset(float distance) {
        coordinate += distance;
    }

    public static float getWidth() {
        return RIGHT.coordinate - LEFT.coordinate;
    }

    public static float getHeight() {
        return BOTTOM.coordinate - TOP.coordinate;
    }

    boolean isHorizontal() {
        return this == TOP || this == BOTTOM;
    }

    /**
     * Moves this side to the finger (x for a vertical side, y for a horizontal one). It stays
     * inside the image, jumps onto the image's side when within snapRadius of it, and keeps
     * MIN_CROP_LENGTH_PX from the opposite side.
     */
    public void adjustCoordinate(float x, float y, RectF imageRect, float snapRadius) {
        switch (this) {
            case LEFT:
                coordinate = clamp(snap(x, imageRect.left, snapRadius), imageRect.left,
                        RIGHT.coordinate - MIN_CROP_LENGTH_PX);
                break;
            case RIGHT:
                coordinate = clamp(snap(x, imageRect.right, snapRadius),
                        LEFT.coordinate + MIN_CROP_LENGTH_PX, imageRect.right);
                break;
            case TOP:
                coordinate = clamp(snap(y, imageRect.top, snapRadius), imageRect.top,
                        BOTTOM.coordinate - MIN_CROP_LENGTH_PX);
                break;
            case BOTTOM:
                coordinate = clamp(snap(y, imageRect.bottom, snapRadius),
                        TOP.coordinate + MIN_CROP_LENGTH_PX, imageRect.bottom);
                break;
        }
    }

    private static float snap(float value, float target, float snapRadius) {
        return Math.abs(value - target) <= snapRadius ? target : value;
    }

    /** Keeps value in [min, max]; when the range is empty (a tiny image), min wins. */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
