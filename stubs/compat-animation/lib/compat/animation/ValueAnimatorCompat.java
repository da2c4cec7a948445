// Stand-in for the lib.compat.animation library's ValueAnimatorCompat (not served): hands on to the platform's
// android.animation.ValueAnimator.
package lib.compat.animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

public class ValueAnimatorCompat extends AnimatorCompat {

    private ValueAnimatorCompat(ValueAnimator animator) {
        super(animator);
    }

    public interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimatorCompat animation);
    }

    public static ValueAnimatorCompat ofInt(int... values) {
        return new ValueAnimatorCompat(ValueAnimator.ofInt(values));
    }

    public ValueAnimatorCompat setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void addUpdateListener(final AnimatorUpdateListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onAnimationUpdate(ValueAnimatorCompat.this);
            }
        });
    }

    public Object getAnimatedValue() {
        return animator.getAnimatedValue();
    }
}
