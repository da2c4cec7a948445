/*
 * Copies the target's bounds on each update and erases them, grown by the padding, as a rounded
 * rectangle.
 */
package com.cydedex.support.widget.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cydedex.support.widget.materialshowcaseview.target.Target;

/** A rectangular hole over the target's bounds, with rounded corners of the given radius. */
public class RectangleShape implements Shape {

    private final Rect bounds = new Rect();
    private final RectF drawRect = new RectF();

    @Override
    public void draw(Canvas canvas, Paint eraser, int padding, int radius, int lineWidth) {
        // Bounds 100,200,300,260 with padding 10 give 90,190,310,270; the corner radius is used as
        // both the x and the y radius.
        drawRect.set(bounds.left - padding, bounds.top - padding, bounds.right + padding, bounds.bottom + padding);
        canvas.drawRoundRect(drawRect, radius, radius, eraser);
    }

    @Override
    public void updateTarget(Target target) {
        bounds.set(target.getBounds());
    }

    @Override
    public int getWidth() {
        // Size of the target itself, without the padding that the hole adds.
        return bounds.width();
    }

    @Override
    public int getHeight() {
        return bounds.height();
    }
}
