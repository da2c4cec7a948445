// Stand-in for the lib.animation library's ViewAnimationBuilder (not served): animates a view's properties by handing
// on to the platform's android.view.ViewPropertyAnimator, which starts on the next frame.
package lib.animation.view;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import lib.animation.core.BaseAnimator;

public class ViewAnimationBuilder extends BaseAnimator {
    private final ViewPropertyAnimator animator;

    private ViewAnimationBuilder(View view) {
        animator = view.animate();
    }

    public static ViewAnimationBuilder animate(View view) {
        return new ViewAnimationBuilder(view);
    }

    public ViewAnimationBuilder setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public ViewAnimationBuilder setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public ViewAnimationBuilder scaleX(float value) {
        animator.scaleX(value);
        return this;
    }

    public ViewAnimationBuilder scaleY(float value) {
        animator.scaleY(value);
        return this;
    }

    public ViewAnimationBuilder translationX(float value) {
        animator.translationX(value);
        return this;
    }

    public ViewAnimationBuilder translationY(float value) {
        animator.translationY(value);
        return this;
    }

    public ViewAnimationBuilder setListener(final Listener listener) {
        animator.setListener(listener == null ? null : new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(ViewAnimationBuilder.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(ViewAnimationBuilder.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(ViewAnimationBuilder.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(ViewAnimationBuilder.this);
            }
        });
        return this;
    }

    @Override
    public void cancel() {
        animator.cancel();
    }
}
