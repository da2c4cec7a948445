/*
 * Helpers that build and start view animations: a fade-out for any view, a pulsing ripple as a
 * reusable AnimationSet in two variants, and a timed change of a ColorPicker's colour angle. The
 * fade-out and colour-angle helpers start their animation at once. The ripple factories only
 * return a configured set, and the caller must start it on a view. The methods share no state.
 */
package com.cydedex.support.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cydedex.support.widget.lightcolor.ColorPicker;

public class AnimationHelper {

    /**
     * 透明度渐变
     * @param aniView 目标动画作用view
     * @param duration 时长
     */
    public static void fadeOut(final View aniView, int duration) {
        // Alpha 1 is fully opaque and 0 is fully transparent, so the view fades out completely
        // over `duration` milliseconds.
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (null != aniView) {
                    aniView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        aniView.startAnimation(alphaAnimation);
    }

    public static AnimationSet createRippleAnimationSet() {
        // Scales from 1x to 3x on both axes, pivoting at 0.5 of the view's own width and height,
        // which is its centre, so the ripple grows evenly outward.
        Animation scaleAnimation = new ScaleAnimation(1, 3f, 1, 3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        // -1 is Animation.INFINITE, so both the fade and the growth repeat with no end, one 1000
        // ms cycle after another.
        alphaAnimation.setRepeatCount(-1);
        scaleAnimation.setRepeatCount(-1);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);
        // Both children get the same 500 ms delay so fading and scaling stay in step;
        // createRippleAnimationSetNoOffset builds the same set but starts the first pulse at once.
        scaleAnimation.setStartOffset(500);
        alphaAnimation.setStartOffset(500);
        // Passing false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(alphaAnimation);
        animation.addAnimation(scaleAnimation);
        return animation;
    }
    public static AnimationSet createRippleAnimationSetNoOffset() {
        Animation scaleAnimation = new ScaleAnimation(1, 3f, 1, 3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setRepeatCount(-1);
        scaleAnimation.setRepeatCount(-1);
        alphaAnimation.setDuration(1000);
        scaleAnimation.setDuration(1000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(alphaAnimation);
        animation.addAnimation(scaleAnimation);
        return animation;
    }

    public static void animateColorAngle(ColorPicker colorPicker, float from, float to, Animator.AnimatorListener listener) {
        // The anonymous Property routes each animated float into setColorAngle; the name string is
        // only a label.
        ObjectAnimator anim = ObjectAnimator.ofFloat(colorPicker, new Property<ColorPicker, Float>(Float.class, "colorpicker") {

            @Override
            public void set(ColorPicker cp, Float value) {
                cp.setColorAngle(value);
            }

            @Override
            public Float get(ColorPicker object) {
                // Because explicit from and to values are given, ObjectAnimator does not need to
                // read a start value, so returning null here is not used for the animation.
                return null;
            }
        }, from, to);
        // For example, from 0 to 180 moves the angle through every value between them over 500 ms,
        // and `listener` receives start and end events.
        anim.setDuration(500);
        anim.addListener(listener);
        anim.start();
    }

}
