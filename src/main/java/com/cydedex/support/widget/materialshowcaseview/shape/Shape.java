/*
 * Contract for a highlight shape, which draws itself with the given eraser paint, padding, radius
 * and line width, and takes its geometry from a target.
 */
package com.cydedex.support.widget.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cydedex.support.widget.materialshowcaseview.target.Target;

public interface Shape {

    void draw(Canvas canvas, Paint eraser, int padding, int radius, int lineWidth);

    void updateTarget(Target target);

    int getWidth();

    int getHeight();

}
