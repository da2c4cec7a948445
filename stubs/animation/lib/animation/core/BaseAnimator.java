// Stand-in for the lib.animation library's BaseAnimator (not served): what an animation listener is told about.
package lib.animation.core;

public abstract class BaseAnimator {

    public interface Listener {
        void onAnimationStart(BaseAnimator animation);

        void onAnimationEnd(BaseAnimator animation);

        void onAnimationCancel(BaseAnimator animation);

        void onAnimationRepeat(BaseAnimator animation);
    }

    public abstract void cancel();
}
