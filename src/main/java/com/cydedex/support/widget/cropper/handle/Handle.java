package com.cydedex.support.widget.cropper.handle;

import android.graphics.RectF;

import com.cydedex.support.widget.cropper.edge.Edge;

/**
 * What a touch on the crop window drags: a corner (two sides), one side, or the whole window
 * (CENTER).
 */
public enum Handle {
    TOP_LEFT(Edge.TOP, Edge.LEFT),
    TOP_RIGHT(Edge.TOP, Edge.RIGHT),
    BOTTOM_LEFT(Edge.BOTTOM, Edge.LEFT),
    BOTTOM_RIGHT(Edge.BOTTOM, Edge.RIGHT),
    LEFT(null, Edge.LEFT),
    TOP(Edge.TOP, null),
    RIGHT(null, Edge.RIGHT),
    BOTTOM(Edge.BOTTOM, null),
    CENTER(null, null);

    private final Edge horizontalEdge;
    private final Edge verticalEdge;

    Handle(Edge horizontalEdge, Edge verticalEdge) {
        this.horizontalEdge = horizontalEdge;
        this.verticalEdge = verticalEdge;
    }

    /**
     * Moves the dragged sides to (x, y) inside imageRect; CENTER moves the whole window so its
     * centre follows the finger, keeping its size and staying inside the image.
     */
    public void updateCropWindow(float x, float y, RectF imageRect, float snapRadius) {
        if (this == CENTER) {
            float dx = x - (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2;
            float dy = y - (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
            dx = Math.max(imageRect.left - Edge.LEFT.getCoordinate(),
                    Math.min(dx, imageRect.right - Edge.RIGHT.getCoordinate()));
            dy = Math.max(imageRect.top - Edge.TOP.getCoordinate(),
                    Math.min(dy, imageRect.bottom - Edge.BOTTOM.getCoordinate()));
            Edge.LEFT.offset(dx);
            Edge.RIGHT.offset(dx);
            Edge.TOP.offset(dy);
            Edge.BOTTOM.offset(dy);
            snapWindow(imageRect, snapRadius);
            return;
        }
        if (horizontalEdge != null) {
            horizontalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
        }
        if (verticalEdge != null) {
            verticalEdge.adjustCoordinate(x, y, imageRect, snapRadius);
        }
    }

    /** A moved window within snapRadius of an image side is pushed onto it, keeping its size. */
    private static void snapWindow(RectF imageRect, float snapRadius) {
        float dx = 0;
        float dy = 0;
        if (Edge.LEFT.getCoordinate() - imageRect.left <= snapRadius) {
            dx = imageRect.left - Edge.LEFT.getCoordinate();
        } else if (imageRect.right - Edge.RIGHT.getCoordinate() <= snapRadius) {
            dx = imageRect.right - Edge.RIGHT.getCoordinate();
        }
        if (Edge.TOP.getCoordinate() - imageRect.top <= snapRadius) {
            dy = imageRect.top - Edge.TOP.getCoordinate();
        } else if (imageRect.bottom - Edge.BOTTOM.getCoordinate() <= snapRadius) {
            dy = imageRect.bottom - Edge.BOTTOM.getCoordinate();
        }
        Edge.LEFT.offset(dx);
        Edge.RIGHT.offset(dx);
        Edge.TOP.offset(dy);
        Edge.BOTTOM.offset(dy);
    }
}
