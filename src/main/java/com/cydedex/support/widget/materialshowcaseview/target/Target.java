package com.cydedex.support.widget.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

/** What a showcase points at, in window coordinates. */
public interface Target {

    /** The centre. */
    Point getPoint();

    Rect getBounds();
}
