/*
 * Draws a translucent mask into an offscreen bitmap and erases the target's shape from it with a
 * CLEAR paint, so the hole is fully transparent when the bitmap is drawn over the activity.
 * Builder fills the fields before the view is attached. show adds the view to the decor view and
 * reports the display from a posted runnable; hide removes it and reports the dismissal. The
 * wasDismissed flag is shared by hide and onDetachedFromWindow, which lets the detached listener
 * tell a dismissal from any other removal.
 */
package com.cydedex.support.widget.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydedex.support.widget.materialshowcaseview.shape.CircleShape;
import com.cydedex.support.widget.materialshowcaseview.shape.RectangleShape;
import com.cydedex.support.widget.materialshowcaseview.shape.Shape;
import com.cydedex.support.widget.materialshowcaseview.target.Target;
import com.cydedex.support.widget.materialshowcaseview.target.ViewTarget;

/**
 * A guide over the whole screen: a dim mask with a hole (circle or rectangle) that shows the view
 * being explained. It is built with {@link Builder}, tells its listener when it is displayed and
 * dismissed (with the guide's ui index and step index), and with dismissOnTouch goes away at the
 * first tap. Touches never reach the screen below while it shows.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * Extra pixels around the target on every side of the hole.
     */
    private static final int PADDING = 10;
    private static final int CORNER_RADIUS = 8;

    private final int uiIndex;
    private final int viewIndex;
    private Target target;
    private Shape shape;
    /**
     * Black at alpha 0xB3, about 70% opaque.
     */
    private int maskColour = Color.argb(0xB3, 0, 0, 0);
    private boolean dismissOnTouch = false;
    /** Where a hint would be placed relative to the target (kept for the guide's layout). */
    private int forceLocation = -1;
    private IShowcaseListener listener;
    private IDetachedListener detachedListener;
    /**
     * Set before the view is removed, so onDetachedFromWindow already sees it true; it also makes
     * later hide calls do nothing.
     */
    private boolean wasDismissed = false;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialShowcaseView(Context context, int uiIndex, int viewIndex) {
        super(context);
        this.uiIndex = uiIndex;
        this.viewIndex = viewIndex;
        // FrameLayout skips onDraw by default, and the mask is drawn there.
        setWillNotDraw(false);
        setClickable(true);
        eraser.setColor(Color.TRANSPARENT);
        // CLEAR sets the covered pixels to fully transparent, whatever the paint's colour.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public int getUiIndex() {
        return uiIndex;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public int getForceLocation() {
        return forceLocation;
    }

    public void setDetachedListener(IDetachedListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // The bitmap is kept between frames and made again only when the view's size changes, or
        // after detaching has freed it.
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
        // Wipes the last frame first: painting the translucent mask over the old one would darken
        // it, since two layers of 0xB3 black give about 91% opacity.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bitmapCanvas.drawColor(maskColour);
        if (target != null && shape != null) {
            // The target's position is read on each frame, so the hole follows the target if it
            // moves.
            shape.updateTarget(target);
            shape.draw(bitmapCanvas, eraser, PADDING, CORNER_RADIUS, 0);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dismisses when the finger lifts, not at first contact.
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        // Consumes every event, whether or not it dismisses.
        return true;
    }

    /** Puts the guide over the activity's window once the target has been laid out. */
    public void show(final Activity activity) {
        // Added to the window's decor view, so the mask covers all of the activity's content.
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (listener != null) {
                    listener.onShowcaseDisplayed(uiIndex, viewIndex, MaterialShowcaseView.this);
                }
            }
        });
    }

    public void hide() {
        // A second call, such as a tap after an explicit hide, does nothing.
        if (wasDismissed) {
            return;
        }
        wasDismissed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseDismissed(uiIndex, viewIndex, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // wasDismissed is false here when the view was removed without hide, for example along
        // with its window.
        if (detachedListener != null) {
            detachedListener.onShowcaseDetached(this, wasDismissed);
        }
        if (bitmap != null) {
            // Frees the mask's pixels; onDraw makes a new bitmap if the view is attached again.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;
        private int circleRadius = -1;

        /** uiIndex names the screen's guide and viewIndex its step; both come back to the listener. */
        public Builder(Activity activity, int uiIndex, int viewIndex) {
            this.activity = activity;
            this.showcaseView = new MaterialShowcaseView(activity, uiIndex, viewIndex);
        }

        /**
         * Null clears the target, and onDraw then shows the mask with no hole.
         */
        public Builder setTarget(View target) {
            showcaseView.target = target == null ? null : new ViewTarget(target);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskColour = maskColour;
            return this;
        }

        public Builder setForceLocation(int location) {
            showcaseView.forceLocation = location;
            return this;
        }

        /**
         * Radius of the hole without padding; whichever of withCircleShape and withRectangleShape
         * is called last decides the shape.
         */
        public Builder withCircleShape(int radius) {
            circleRadius = radius;
            showcaseView.shape = new CircleShape(radius);
            return this;
        }

        public Builder withRectangleShape() {
            showcaseView.shape = new RectangleShape();
            return this;
        }

        public MaterialShowcaseView build() {
            if (showcaseView.shape == null) {
                // With no shape chosen, the hole is a circle of radius 60 (70 with padding).
                showcaseView.shape = new CircleShape(circleRadius > 0 ? circleRadius : 60);
            }
            return showcaseView;
        }

        /**
         * Builds and attaches in one step, and returns the same view so the caller can hide it
         * later.
         */
        public MaterialShowcaseView show() {
            build().show(activity);
            return showcaseView;
        }
    }
}
