/*
 * Contract for the showcase animations: fading a view in or out over a duration, with a callback
 * at the start or the end, and moving the showcase target to a point.
 */
package com.cydedex.support.widget.materialshowcaseview;

import android.graphics.Point;
import android.view.View;

public interface IAnimationFactory {

    void fadeInView(final View target, final long duration, final AnimationStartListener listener);

    void fadeOutView(final View target, final long duration, final AnimationEndListener listener);

    void animateTargetToPoint(final MaterialShowcaseView showcaseView, final Point point);

    interface AnimationStartListener {

        void onAnimationStart();

    }

    interface AnimationEndListener {

        void onAnimationEnd();

    }
}
