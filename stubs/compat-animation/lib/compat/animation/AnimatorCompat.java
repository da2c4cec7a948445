// Stand-in for the lib.compat.animation library's AnimatorCompat (not served): the base of ValueAnimatorCompat, with
// its listener; the animation itself is the platform's android.animation.ValueAnimator.
package lib.compat.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

public abstract class AnimatorCompat {
    final ValueAnimator animator;

    AnimatorCompat(ValueAnimator animator) {
        this.animator = animator;
    }

    public interface AnimatorListener {
        void onAnimationStart(AnimatorCompat animation);

        void onAnimationEnd(AnimatorCompat animation);

        void onAnimationCancel(AnimatorCompat animation);

        void onAnimationRepeat(AnimatorCompat animation);
    }

    public void addListener(final AnimatorListener listener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(AnimatorCompat.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(AnimatorCompat.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(AnimatorCompat.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(AnimatorCompat.this);
            }
        });
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }
}
