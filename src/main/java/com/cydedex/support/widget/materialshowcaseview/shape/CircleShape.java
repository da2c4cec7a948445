/*
 * Replaces the centre with the target's point on each update, while the radius stays as it was
 * constructed.
 */
package com.cydedex.support.widget.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.cydedex.support.widget.materialshowcaseview.target.Target;

/** A round hole of a given radius around the target's centre. */
public class CircleShape implements Shape {

    private final int radius;
    private Point center = new Point();

    public CircleShape(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint eraser, int padding, int radius, int lineWidth) {
        // The hole's radius is the constructor's radius plus the padding, e.g. 60 + 10 = 70
        // pixels.
        canvas.drawCircle(center.x, center.y, this.radius + padding, eraser);
    }

    @Override
    public void updateTarget(Target target) {
        center = target.getPoint();
    }

    @Override
    public int getWidth() {
        // Reports the diameter without padding, e.g. 120 for radius 60.
        return radius * 2;
    }

    @Override
    public int getHeight() {
        return radius * 2;
    }
}
