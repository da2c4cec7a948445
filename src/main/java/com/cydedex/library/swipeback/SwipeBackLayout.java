/*
 * Wraps an Activity's content or a Fragment's view in a FrameLayout and lets the user drag it
 * sideways from a tracked screen edge with ViewDragHelper. DragCallback decides capture, clamps
 * and settles the view, and turns its position into scrollPercent; computeScroll derives
 * scrimOpacity from that, and drawChild uses both with trackingEdge to paint an edge shadow and a
 * dimming scrim over the exposed strip. When a settle carries the view past its full width, the
 * layout pops the Fragment back stack or finishes the Activity. Shadow and scrim are drawn only
 * for contentView, set by attachToActivity or setFragment.
 */
package com.cydedex.library.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cydedex.library.R;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.activity.BaseFragment2;

import java.util.List;

public class SwipeBackLayout extends FrameLayout {

    private ViewDragHelper dragHelper;
    /**
     * Fraction of the width the content has moved, set in onViewPositionChanged; it passes 1 only
     * while settling beyond the drag clamp.
     */
    private float scrollPercent;
    /**
     * A release with no velocity completes the swipe only beyond this fraction; setScrollThresHold
     * keeps it strictly between 0 and 1.
     */
    private float scrollThreshold = 0.4f;

    private View contentView;
    /**
     * Set to 1 - scrollPercent in computeScroll; it scales both shadow and scrim alpha, so both
     * fade as the content leaves.
     */
    private float scrimOpacity;
    // Edge being dragged: 1 = left, 2 = right
    private int trackingEdge;
    /**
     * Reused on each shadow draw instead of allocating a Rect per frame.
     */
    private Rect hitRect = new Rect();
    private Drawable leftShadow;
    private Drawable rightShadow;

    private Activity activity;
    /**
     * When set, a completed swipe pops the back stack instead of finishing the Activity.
     */
    private BaseFragment2 slidingFragment;

    private List<SwipeListener> listeners;
    private boolean enableGesture = true;

    /**
     * Nearest earlier Fragment with a view, found on the first capture and made visible behind the
     * sliding one.
     */
    private Fragment previousFragment;
    /**
     * Edges ViewDragHelper tracks, as set by setEdgeOrientation; trackingEdge is the one being
     * dragged now.
     */
    private int edgeFlags;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // All constructors end here, so the drag helper and the left-edge defaults exist before
        // any touch or draw.
        initDragHelper();
    }

    private void drawOverlay(Canvas canvas, View mainContent) {
        int baseAlpha = 0x99;
        // Example: scrimOpacity 0.5 gives alpha 76 of the 153 maximum, and shifting it into the
        // top byte yields black at that alpha.
        int alpha = (int) (baseAlpha * scrimOpacity);
        int color = alpha << 24;

        // Clips to the strip the content has uncovered, left of its left edge for left drags and
        // right of its right edge otherwise, so the scrim never darkens the content itself.
        if ((trackingEdge & 1) != 0) {
            canvas.clipRect(0, 0, mainContent.getLeft(), getHeight());
        } else if ((trackingEdge & 2) != 0) {
            canvas.clipRect(mainContent.getRight(), 0, getRight(), getHeight());
        }

        canvas.drawColor(color);

    }

    private void drawShadow(Canvas canvas, View mainContent) {
        Rect childRect = hitRect;
        mainContent.getHitRect(childRect);

        // Places the shadow just outside the content's moving edge, its width taken from the
        // drawable, fading with scrimOpacity.
        if ((trackingEdge & 1) != 0) {
            leftShadow.setBounds(childRect.left - leftShadow.getIntrinsicWidth(),
                    childRect.top, childRect.left, childRect.bottom);
            leftShadow.setAlpha((int) (0xff * scrimOpacity));
            leftShadow.draw(canvas);
        } else if ((trackingEdge & 2) != 0) {
            rightShadow.setBounds(childRect.right, childRect.top,
                    childRect.right + rightShadow.getIntrinsicWidth(),
                    childRect.bottom);
            rightShadow.setAlpha((int) (0xff * scrimOpacity));
            rightShadow.draw(canvas);
        }

    }

    private void initDragHelper() {
        dragHelper = ViewDragHelper.create(this,
                new DragCallback());
        // Defaults to the left edge with the left shadow loaded; setEdgeOrientation can change
        // this later.
        setShadow(R.drawable.shadow_left, 1);
        setEdgeOrientation(1);

    }

    private void setContentView(View view) {
        contentView = view;
    }

    @Override
    public void computeScroll() {
        // Once scrollPercent passes 1 the opacity turns negative and continueSettling is no longer
        // called, so the settle animation stops after the swipe completes.
        scrimOpacity = 1 - scrollPercent;
        if (scrimOpacity >= 0) {
            // continueSettling moves the view one step and returns true while steps remain, so
            // each frame schedules the next.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only the wrapped content gets a shadow and scrim; other children draw normally.
        boolean drawContent = child == contentView;

        try {
            boolean ret = super.drawChild(canvas, child, drawingTime);
            if (drawContent) {
                // Effects appear only while the drag helper is not idle (state 0) and some opacity
                // remains.
                if (scrimOpacity > 0 && dragHelper.getViewDragState() != 0) {
                    drawShadow(canvas, child);
                    drawOverlay(canvas, child);
                }
            }
            return ret;
        } catch (Exception e) {
            // A failure while drawing is printed and false returned instead of rethrowing.
            e.printStackTrace();
        }
        return false;
    }

    public boolean getEnableValue() {
        return enableGesture;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With gestures disabled the layout behaves as a plain FrameLayout.
        if (!enableGesture) {
            return super.onInterceptTouchEvent(ev);
        }

        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }

        dragHelper.processTouchEvent(event);

        // Consumes every event so ViewDragHelper receives the whole gesture, even when nothing was
        // captured.
        return true;
    }

    public void hidePreviousFragment() {
        if (previousFragment != null && previousFragment.getView() != null) {
            // Counterpart of tryCaptureView, which makes this view visible again when a drag
            // starts.
            previousFragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Set edge orientation: 1 = left, 2 = right, 3 = both.
     *
     * @param orientation edge flags to track
     */
    public void setEdgeOrientation(int orientation) {
        // Values map to ViewDragHelper's edge flags; the right shadow is loaded only for 2 or 3.
        edgeFlags = orientation;
        dragHelper.setEdgeTrackingEnabled(orientation);
        if (orientation == 2 || orientation == 3) {
            setShadow(R.drawable.shadow_right, 2);
        }
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;

    }

    public void setFragment(BaseFragment2 fragment, View parentView) {
        // Makes the swipe act on this Fragment: completion pops its back stack, and tryCaptureView
        // looks behind it for the previous Fragment.
        slidingFragment = fragment;
        contentView = parentView;
    }

    public void setScrollThresHold(float threshold) {
        // Both bounds are exclusive: 0 and 1.0 each throw.
        if (threshold >= 1.0f || threshold <= 0)
            throw new IllegalArgumentException(
                    "Threshold value should be between 0 and 1.0");
        scrollThreshold = threshold;
    }

    /**
     * Set a drawable used for edge shadow.
     *
     * @param shadow Drawable to use
     * @param edgeFlag Edge flag describing the edge to set
     */
    public void setShadow(Drawable shadow, int edgeFlag) {
        // The left flag wins, so a value of 3 sets only the left shadow.
        if ((edgeFlag & 1) != 0) {
            leftShadow = shadow;
        } else if ((edgeFlag & 2) != 0) {
            rightShadow = shadow;
        }

        invalidate();

    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Reads the theme's windowBackground resource id, or 0 when the theme has none.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(
                new int[] {
                    android.R.attr.windowBackground
                });
        int background = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds the Activity's content; it gets the theme background so it
        // stays opaque over the window SwipeBackHelper made transparent.
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        decorChild.setBackgroundResource(background);
        // A View can have only one parent, so it must leave the decor before addView; this layout
        // then takes its place inside the decor.
        decor.removeView(decorChild);
        addView(decorChild);
        setContentView(decorChild);
        decor.addView(this);
    }

    public void attachFragment(BaseFragment2 fragment, View view) {
        try {
            // Any exception, such as the view already having a parent, is swallowed and
            // setFragment is then skipped, leaving no sliding fragment.
            addView(view);
            setFragment(fragment, view);
        } catch (Exception e) {
            // ignore
        }

    }

    public void setShadow(int resId, int edgeFlag) {
        setShadow(getResources().getDrawable(resId), edgeFlag);
    }

    /**
     * Called when a swipe event state changed
     */
    public static interface SwipeListener {
        public void onScrollChanged(float fractionScreen);

        public void onDragStateChanged(int state);

        public void onEdgeCaptured(int edgeFlag);
    }

    /**
     * Links ViewDragHelper to this layout's state: it picks the edge and previous Fragment on
     * capture, limits movement, chooses where a released view settles, and triggers the pop or
     * finish.
     */
    class DragCallback extends ViewDragHelper.Callback {

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);

            // Every listener sees every state change, including the return to idle.
            if (listeners != null && !listeners.isEmpty()) {
                for (SwipeListener listener : listeners) {
                    listener.onDragStateChanged(state);
                }
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top,
                                          int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // Example: layout width 1080 and shadow width 20, dragged to left 550, give 550 / 1100
            // = 0.5.
            if ((trackingEdge & 1) != 0) {
                scrollPercent = Math.abs((float) left
                        / (getWidth() + leftShadow.getIntrinsicWidth()));
            } else if ((trackingEdge & 2) != 0) {
                // Right-edge drags divide by the content's width rather than the layout's; left is
                // negative here, hence abs.
                scrollPercent = Math
                        .abs((float) left
                                / (contentView.getWidth() + rightShadow
                                        .getIntrinsicWidth()));
            }
            invalidate();

            if (listeners != null && !listeners.isEmpty()) {
                if (dragHelper.getViewDragState() == 1) {
                    // Listeners see only fractions in (0, 1], and only while dragHelper.getViewDragState()
                    // is 1.
                    if (scrollPercent <= 1.0 && scrollPercent > 0) {
                        for (SwipeListener listener : listeners) {
                            listener.onScrollChanged(scrollPercent);
                        }
                    }
                }
            }

            // Only a settle aimed past the clamp reaches here: with child and layout 1080 wide and
            // a 20 px shadow, onViewReleased targets 1110, and 1110 / 1100 is about 1.009.
            if (scrollPercent > 1.0f) {
                if (slidingFragment != null) {
                    // The popping flags are set on both fragments only around popBackStack and
                    // cleared right after it returns.
                    if (previousFragment instanceof BaseFragment2) {
                        ((BaseFragment2) previousFragment)
                                .setSwipeBackPopping(true);
                    }
                    if (!slidingFragment.isDetached()) {
                        slidingFragment.setSwipeBackPopping(true);
                        FragmentManager fragmentManager = slidingFragment
                                .getFragmentManager();
                        if (fragmentManager != null) {
                            fragmentManager.popBackStack();
                        }
                        slidingFragment.setSwipeBackPopping(false);
                    }
                    if (previousFragment instanceof BaseFragment2) {
                        ((BaseFragment2) previousFragment).setSwipeBackPopping(false);
                    }
                } else {
                    // The isFinishing guard stops later position changes from finishing again;
                    // overridePendingTransition(0, 0) drops the exit animation because the content
                    // has already slid away.
                    if (!activity.isFinishing()) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            final int childWidth = releasedChild.getWidth();

            // A release with no recognized edge settles back to 0.
            int left = 0;
            if ((trackingEdge & 1) != 0) {
                // A rightward fling always completes, a stopped release completes only beyond
                // scrollThreshold, and a leftward fling returns to 0; example with threshold 0.4:
                // stopped at 0.45, it settles to width + shadow + 10.
                left = xvel > 0 || xvel == 0 && scrollPercent > scrollThreshold ? childWidth
                        + leftShadow.getIntrinsicWidth() + 10
                        : 0;
            } else if ((trackingEdge & 2) != 0) {
                // Mirror of the left case: a leftward fling completes, sending the view to -(width
                // + shadow + 10).
                left = xvel < 0 || xvel == 0 && scrollPercent > scrollThreshold ? -(childWidth
                        + rightShadow.getIntrinsicWidth() + 10)
                        : 0;
            }

            // Only starts the animation; computeScroll advances it frame by frame.
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Capture succeeds only for a pointer that went down on a tracked edge; if both edges
            // are touched, left wins.
            boolean ret = dragHelper.isEdgeTouched(edgeFlags,
                    pointerId);
            if (ret) {
                if (dragHelper.isEdgeTouched(1,
                        pointerId)) {
                    trackingEdge = 1;
                } else if (dragHelper.isEdgeTouched(2,
                        pointerId)) {
                    trackingEdge = 2;
                }

                if (listeners != null && !listeners.isEmpty()) {
                    for (SwipeListener listener : listeners) {
                        listener.onEdgeCaptured(trackingEdge);
                    }
                }

                // Searched once: walks back from the sliding Fragment's index to the nearest
                // Fragment with a view and shows it behind the content; if the sliding Fragment is
                // absent, indexOf gives -1 and nothing is found.
                if (previousFragment == null) {
                    if (slidingFragment != null) {
                        List<Fragment> fragments = slidingFragment
                                .getFragmentManager().getFragments();
                        if (fragments != null && fragments.size() > 1) {
                            int index = fragments.indexOf(slidingFragment);
                            for (int i = index - 1; i >= 0; i--) {
                                Fragment fragment = fragments.get(i);
                                if (fragment != null && fragment.getView() != null) {
                                    fragment.getView().setVisibility(View.VISIBLE);
                                    previousFragment = fragment;
                                    break;
                                }
                            }
                        }
                    }
                } else if (previousFragment.getView() != null
                        && previousFragment.getView().getVisibility() != View.VISIBLE) {
                    // On later captures the remembered Fragment is just shown again if something
                    // hid it, such as hidePreviousFragment.
                    previousFragment.getView().setVisibility(View.VISIBLE);
                }

            }
            return ret;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int ret = 0;
            // Left drags stay within 0 to width and right drags within -width to 0; with no
            // tracked edge the view is pinned at 0.
            if ((trackingEdge & 1) != 0) {
                ret = Math.min(child.getWidth(), Math.max(left, 0));
            } else if ((trackingEdge & 2) != 0) {
                ret = Math.min(0, Math.max(left, -child.getWidth()));
            }
            return ret;
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
            // Records the edge only when this layout tracks it.
            if ((SwipeBackLayout.this.edgeFlags & edgeFlags) != 0) {
                trackingEdge = edgeFlags;
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // ViewDragHelper treats a range of 0 as not horizontally draggable; fragments always
            // get 1, an Activity only when it is a BaseActivity2 whose swipeBackPriority() is
            // true.
            if (slidingFragment != null) {
                return 1;
            } else {
                if (activity != null && activity instanceof BaseActivity2) {
                    return ((BaseActivity2) activity).swipeBackPriority() ? 1 : 0;
                }
            }
            return 0;
        }
    }

}
