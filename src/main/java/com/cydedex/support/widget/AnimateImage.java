/*
 * Plays a frame animation on an image view: a CountdownTimer calls onTimerListener, which steps
 * through an array of drawable resource ids and wraps to the start. Normal setImageDrawable and
 * setImageResource calls record an "original" image. Frame changes go through the superSet methods
 * so they leave that record alone, and stopAnimation(true) uses it to restore the view. Detaching
 * from the window stops the animation and discards the timer; the next startAnimation creates a
 * fresh one.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.cydedex.support.util.CountdownTimer;

public class AnimateImage extends AppCompatImageView {

    private int[] mImageIds = null;
    /**
     * -1 means no frame is shown, so the next selectImageResource(0) always loads an image.
     */
    private int mCurrIndex = -1;

    private CountdownTimer mTimer = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // constructor
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public AnimateImage(Context context) {
        super(context);
        initView(context, null);
    }

    public AnimateImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public AnimateImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Captures the drawable the view holds once the superclass constructor has finished, to
        // serve as the image to restore.
        mOrgDrawable = getDrawable();
    }

    public void superSetImageResource(int resId) {
        // AppCompatImageView.setImageResource hands on to the overridden setImageDrawable.
        super.setImageDrawable(AppCompatResources.getDrawable(getContext(), resId));
    }

    public void superSetImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    public boolean isRunning() {
        // True only while this view's listener is registered with an existing timer.
        return (mTimer != null && mTimer.hasTimer(onTimerListener));
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        if (mTimer != null) {
            mTimer.clearTimers();
            mTimer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * An index at or past the end wraps by modulo: with 4 frames, index 4 becomes 0 and 5 becomes
     * 1. A null or empty array, or an index equal to the current one, leaves the image unchanged.
     */
    protected void selectImageResource(int resIndex) {
        if (mImageIds == null || 1 > mImageIds.length) return;
        if (mImageIds.length <= resIndex) {
            resIndex %= mImageIds.length;
        }
        if (mCurrIndex != resIndex) {
            mCurrIndex = resIndex;
            superSetImageResource(mImageIds[mCurrIndex]);
        }
    }

    public interface OnAnimationStatusListener {
        void onAnimationStart();
        void onAnimationStop();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Access methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private int mOrgResource = 0;
    private Drawable mOrgDrawable;
    private OnAnimationStatusListener mOnAnimationStatusListener;

    /**
     * A new drawable becomes the original and any recorded resource is forgotten, so a restore
     * uses whichever was set last.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (mOrgDrawable != drawable) {
            mOrgDrawable = drawable;
            mOrgResource = 0;
        }
        superSetImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // A new resource becomes the original and any recorded drawable is forgotten, mirroring
        // setImageDrawable.
        if (mOrgResource != resId) {
            mOrgResource = resId;
            mOrgDrawable = null;
        }
        superSetImageResource(resId);
    }

    /**
     * Resets the frame index, but shows the first frame only when no original image is recorded;
     * otherwise the current image stays until the first tick.
     */
    public void setImageResources(int[] resIds) {
        mImageIds = resIds;
        mCurrIndex = -1;

        if (0 == mOrgResource && null == mOrgDrawable) {
            selectImageResource(0);
        }
    }

    public void setOnAnimationListener(OnAnimationStatusListener listener) {
        mOnAnimationStatusListener = listener;
    }

    /**
     * Continues from the current frame instead of jumping back to the first.
     */
    public void startAnimation(long interval) {
        startAnimation(interval, false);
    }

    public void stopAnimation() {
        stopAnimation(false);
    }

    /**
     * Timer listener
     */
    final CountdownTimer.TimerListener onTimerListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTimer(int tick) {
            // Each tick advances one frame, and selectImageResource wraps past the last one.
            selectImageResource(mCurrIndex + 1);
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start image animation
     *
     * @param first: if it's true then starts animation from the first image
     */
    public void startAnimation(long interval, boolean first) {
        if (null == mTimer) {
            mTimer = new CountdownTimer();
        }

        // Removing an earlier registration keeps a single registration, so calling this again just
        // restarts with the new interval.
        if (mTimer.hasTimer(onTimerListener))
            mTimer.removeTimer(onTimerListener);

        if (first) {
            // Resetting to -1 forces frame 0 to load even if it was already the current index.
            mCurrIndex = -1;
            selectImageResource(0);
        }
        mTimer.addTimer(onTimerListener, interval);

        if (null != mOnAnimationStatusListener) {
            mOnAnimationStatusListener.onAnimationStart();
        }
    }

    /**
     * Stop image animation
     *
     * @param restore: if it's true then stop animation and recover the image
     */
    public void stopAnimation(boolean restore) {
        // The stop callback below fires even when nothing was running, for example on detach.
        if (isRunning()) {
            mTimer.removeTimer(onTimerListener);

            // Restore order is the recorded drawable, then the recorded resource, then the first
            // frame. The last does nothing if frame 0 is already current.
            if (restore) {
                if (null != mOrgDrawable) {
                    superSetImageDrawable(mOrgDrawable);
                } else if (0 != mOrgResource) {
                    superSetImageResource(mOrgResource);
                } else {
                    selectImageResource(0);
                }
            }
        }
        if (null != mOnAnimationStatusListener)
            mOnAnimationStatusListener.onAnimationStop();
    }
}
