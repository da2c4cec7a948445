/*
 * A custom Android view for picking a sub-range between absoluteMin and absoluteMax by dragging a
 * left (MIN) and a right (MAX) thumb. It keeps two normalized pairs: normalizedMin/normalizedMax
 * place the thumbs on screen through normalizedToX, while normalizedMinTime/normalizedMaxTime are
 * set by touch tracking and the value setters, and feed the reported values through
 * normalizedToValue. A touch flows from onTouchEvent to getPressedThumb, then to trackTouchEvent,
 * normalizedFromTouch and the clamping setters, whose invalidate calls make onDraw repaint the
 * highlight bars and thumb lines. normalizedFromTouch also keeps the selection at least minCutTime
 * wide and sets atLimit, which listeners receive with action code 0 on press, 2 on move and 1 on
 * release.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RangeSeekBar extends View {

    private static final String TAG = RangeSeekBar.class
            .getSimpleName();
    /**
     * Fixed left origin of the screen range; onDraw and normalizedFromTouch measure x from here.
     */
    private final float zeroOffset = 0;

    private float auxOffset = 0;
    /**
     * Bounds of the selectable range, in the same units as minCutTime; the selected values are
     * mapped linearly between them.
     */
    private double absoluteMin;
    private double absoluteMax;
    private Thumb pressedThumb;
    private boolean notifyWhileDragging = false;
    private ValueChangeListener valueListener;
    /**
     * Normalized thumb positions in [0,1], used for drawing and hit testing; the setters keep
     * normalizedMin no greater than normalizedMax.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Pixel width that minCutTime occupies on the track, recomputed on every tracked touch.
     */
    private double valueWidth = 1d;
    private boolean touchDown;
    private float thumbHalfWidth;
    private int touchSlop;
    private boolean dragging;
    private float downMotionX;
    private int thumbHeight;
    private int lineHeight;
    private int lineWidth;
    private int lineTop;
    private int lineOffset;
    private Paint paint;
    private Bitmap overlayBlack;
    private Bitmap overlayTrans;
    private Paint highlightPaint;
    private float barTop = 0f;
    private Paint linePaint;
    private Paint trackPaint;
    /**
     * Minimum selection length; when absoluteMax is not above it, onTouchEvent ignores touches
     * entirely.
     */
    private long minCutTime=3000;
    /**
     * Extra right inset taken off the width by normalizedToX and normalizedFromTouch, beyond the
     * view's own padding.
     */
    private int rightPadding = 0;
    private int thumbPadding;
    /**
     * True when the last tracked touch was clamped to keep the minimum selection length; passed to
     * the listener.
     */
    private boolean atLimit;
    /**
     * Normalized values that getSelectedMinValue/getSelectedMaxValue report; they are computed
     * against the track width less two thumb paddings, so they can differ from
     * normalizedMin/normalizedMax.
     */
    private double normalizedMinTime = 0;
    private double normalizedMaxTime = 1;

    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor sets the range and calls initThumbs, which creates the bitmaps, paints
     * and sizes that onDraw and the touch code use.
     */
    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax, int rightPadding) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.rightPadding = rightPadding;
        setFocusable(true);
        setFocusableInTouchMode(true);
        initThumbs();
    }

    /**
     * Thumb constants (min and max).
     */
    public static enum Thumb {

        /**
         * Constant representing the absolute minimum thumb
         */
        MIN,

        /**
         * Constant representing the absolute maximum thumb
         */
        MAX
    }

    /**
     * A callback that notifies clients when the currently selected value changes.
     */
    public static interface ValueChangeListener {

        /**
         * Notifies listeners that values of the {@link Thumb}s has changed
         *
         * @param seekBar      the RangeSeekBar whose value changed
         * @param pressedThumb the thumb that is currently pressed
         */
        public void onValuesChanged(RangeSeekBar seekBar, long minValue, long maxValue, int actionCode, boolean hitTheLeft, Thumb pressedThumb);
    }

    void startDragging() {
        if (!dragging) {
            dragging = true;
        }
    }

    void stopDragging() {
        dragging = false;
    }

    /**
     * @return The maximum value currently selected.
     */
    public long getSelectedMaxValue() {
        // Reads normalizedMaxTime, not the drawn normalizedMax, so the result follows the last
        // touch or setSelectedMaxValue call.
        return normalizedToValue(normalizedMaxTime);
    }

    /**
     * @return The minimum value currently selected.
     */
    public long getSelectedMinValue() {
        return normalizedToValue(normalizedMinTime);
    }

    /**
     * While true, onTouchEvent hands every event to the base View and the thumbs do not move.
     */
    public void setTouchDown(boolean touchDown) {
        this.touchDown = touchDown;
    }

    /**
     * Rounds to the nearest pixel, e.g. 2dp at density 2.75 gives 5.5 + 0.5 = 6.
     */
    public int toPixels(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float normMin = zeroOffset;
        // Right end of the drawable range; normMin is always zeroOffset.
        final float normMax = getWidth() - getPaddingRight();

        final float rangeBmp = normMax - normMin;


    /* Convert normalized range to screen range */
        final float scaleFactor = rangeBmp / overlayTrans.getWidth();
        final float screenMin = normalizedToX(normalizedMin);
        final float screenMax = normalizedToX(normalizedMax);


    /* Scale bitmap */

        final Matrix matrixChosen = new Matrix();
        final Matrix matrixUnChosen = new Matrix();

        // Width of the selected span relative to the overlay bitmap; when both thumbs sit at the
        // same x this is 0 and nothing is drawn for the frame.
        final float scaleFactorChosen = (screenMax - screenMin) / overlayTrans.getWidth();
        try {
            if (scaleFactorChosen > 0) {


                matrixChosen.postScale(
                        scaleFactorChosen,
                        1.0f);

                Bitmap.createBitmap(overlayTrans, 0, 0,
                        overlayTrans.getWidth(), overlayTrans.getHeight(),
                        matrixChosen, true);

                matrixUnChosen.postScale(
                        scaleFactor,
                        1.0f);

                final Bitmap scaleOverlayBlack = Bitmap.createBitmap(overlayBlack, 0, 0,
                        overlayBlack.getWidth(), overlayBlack.getHeight(),
                        matrixUnChosen, true);

                Bitmap.createBitmap(scaleOverlayBlack, 0, 0,
                        Math.min((int) (screenMin - normMin) + thumbPadding / 2, scaleOverlayBlack.getWidth()), overlayBlack.getHeight());

                Bitmap.createBitmap(scaleOverlayBlack, (int) (screenMax - thumbPadding / 2), 0,
                        (int) (getWidth() - screenMax) + thumbPadding / 2, overlayBlack.getHeight());

                // Two 2dp bars in the highlight colour mark the top and bottom edges of the
                // selected span.
                canvas.drawRect(screenMin, barTop, screenMax, barTop + toPixels(2), highlightPaint);
                canvas.drawRect(screenMin, getHeight() - toPixels(2), screenMax, getHeight(), highlightPaint);

                // Each thumb is a highlight bar 2 * thumbPadding wide centred on its x and
                // thumbHeight tall.
                canvas.drawRect(normalizedToX(normalizedMin) - thumbPadding, barTop, normalizedToX(normalizedMin) + thumbPadding, barTop + thumbHeight, highlightPaint);
                canvas.drawRect(normalizedToX(normalizedMax) - thumbPadding, barTop, normalizedToX(normalizedMax) + thumbPadding, barTop + thumbHeight, highlightPaint);

                // The grip line on the MIN thumb sits lineOffset right of the thumb centre, while
                // the MAX thumb's line starts thumbPadding further left, so both lines fall inside
                // the selection.
                canvas.drawRect(normalizedToX(normalizedMin) + lineOffset, barTop + lineTop, normalizedToX(normalizedMin) + lineOffset + lineWidth, barTop + lineTop + lineHeight, linePaint);
                canvas.drawRect(normalizedToX(normalizedMax) - thumbPadding + lineOffset, barTop + lineTop, normalizedToX(normalizedMax) - thumbPadding + lineOffset + lineWidth, barTop + lineTop + lineHeight, linePaint);
            }
        } catch (Exception e) {
            // Any drawing failure is logged with the bitmap size and scale factor, and the rest of
            // the frame is skipped.
            Log.e(TAG, "IllegalArgumentException--width=" + overlayTrans.getWidth() + "Height=" + overlayTrans.getHeight() + "scale_pro=" + scaleFactorChosen, e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fall back to a default size when the spec is unspecified
        int w = 300;
        // With an UNSPECIFIED spec the view asks for 300 by 120 pixels; otherwise it takes the
        // offered size as is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            w = MeasureSpec.getSize(widthMeasureSpec);
        }

        int h = 120;

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            h = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState; the keys here must match the ones
        // written there.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
        normalizedMinTime = bundle.getDouble("MIN_TIME");
        normalizedMaxTime = bundle.getDouble("MAX_TIME");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        bundle.putDouble("MIN_TIME", normalizedMinTime);
        bundle.putDouble("MAX_TIME", normalizedMaxTime);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.logInfo("isTouchDown:" + touchDown);
        // Events pass to the base View when touch is blocked, when more than one pointer is down,
        // or when the range is too short to cut.
        if (touchDown)
            return super.onTouchEvent(event);

        if (event.getPointerCount() > 1)
            return super.onTouchEvent(event);
        if (!isEnabled()) return false;
        if (absoluteMax <= minCutTime) {
            return super.onTouchEvent(event);
        }
        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Logger.logInfo("----ACTION_DOWN---");
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                downMotionX = event.getX(pointerIndex);
                Logger.logInfo("----mDownMotionX:" + downMotionX);
                // A press away from both thumbs returns to the base View, so no drag starts and no
                // listener call is made.
                pressedThumb = getPressedThumb(downMotionX);

                // Only handle thumb presses.
                if (pressedThumb == null) {
                    Logger.logInfo("----pressedThumb == null---");
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                startDragging();
                // Tracks immediately so the pressed thumb jumps to the finger on the first
                // contact.
                trackTouchEvent(event);
                // Keeps ancestors such as scrolling containers from taking over the rest of the
                // gesture.
                disallowParentIntercept();
                if (null != valueListener) {
                    // Action code 0 marks the press.
                    valueListener.onValuesChanged(this, this.getSelectedMinValue(), this.getSelectedMaxValue(), 0, atLimit, pressedThumb);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logInfo("----ACTION_MOVE---");
                if (pressedThumb != null) {

                    if (dragging) {
                        trackTouchEvent(event);
                    } else {
                        // Start dragging once the touch slop is exceeded
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);

                        // Dragging begins only once the finger has moved further than the system
                        // touch slop from the down position.
                        if (Math.abs(x - downMotionX) > touchSlop) {
                            setPressed(true);
                            Log.e(TAG, "没有拖住最大最小值");
                            invalidate();
                            startDragging();
                            trackTouchEvent(event);
                            disallowParentIntercept();

                        }
                    }

                    // Action code 2 is sent on every move while a thumb is pressed, even before
                    // the slop is exceeded.
                    if (notifyWhileDragging && null != valueListener) {
                        valueListener.onValuesChanged(this, this.getSelectedMinValue(), this.getSelectedMaxValue(), 2, atLimit, pressedThumb);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                Logger.logInfo("----ACTION_UP---");
                // If the slop was never exceeded, dragging is switched on just long enough for one
                // track call, so the release position is still applied.
                if (dragging) {
                    trackTouchEvent(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    startDragging();
                    trackTouchEvent(event);
                    stopDragging();
                }
                invalidate();

                if (null != valueListener) {
                    // Action code 1 marks the release; pressedThumb is cleared afterwards so the
                    // next gesture starts fresh.
                    valueListener.onValuesChanged(this, this.getSelectedMinValue(), this.getSelectedMaxValue(), 1, atLimit, pressedThumb);
                }
                pressedThumb = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger.logInfo("----ACTION_CANCEL---");
                // ensure we end tracking
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.logInfo("----ACTION_POINTER_DOWN---");
                final int index = event.getPointerCount() - 1;
                downMotionX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Logger.logInfo("----ACTION_POINTER_UP---");
                handlePointerUp(event);
                invalidate();
                break;
        }

        return true;
    }

    private void handlePointerUp(MotionEvent event) {
        // Pulls the index of the lifted pointer out of the packed action value.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            downMotionX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * Pointer id of the active gesture; replaced on every ACTION_DOWN before it is read.
     */
    private int activePointerId = 255;

    /**
     * Changes both the minimum selection length and the touch threshold in onTouchEvent; it
     * applies from the next touch on.
     */
    public void  setMin_cut_time(long min_cut_time) {
        this.minCutTime = min_cut_time;
    }

    private void trackTouchEvent(MotionEvent event) {
        // Multi-pointer events never move a thumb.
        if (event.getPointerCount() > 1)
            return;
        Log.e(TAG, "trackTouchEvent: " + event.getAction() + " x: " + event.getX());
        final int activePointerIndex = event.findPointerIndex(activePointerId);
        float x;
        try {
            // findPointerIndex returns -1 when the stored id is not in this event; getX then
            // throws and the event is dropped.
            x = event.getX(activePointerIndex);
        } catch (Exception e) {
            return;
        }
        if (Thumb.MIN.equals(pressedThumb)) {
            // The second argument tells normalizedFromTouch which thumb is moving: 0 for MIN, 1
            // for MAX.
            setNormalizedMinValue(normalizedFromTouch(x, 0));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(normalizedFromTouch(x, 1));
        }
    }

    private double normalizedFromTouch(float touchX, int currentThumb) {

        double fromScreenWidth = touchX;
        // Before layout the width is 0, so the method returns 0 without touching any state.
        int maxScreen = getWidth() - rightPadding;
        if (maxScreen <= 0) {
            return 0;
        }
        // Cleared here so atLimit only reflects the clamping done by this touch.
        atLimit = false;


        float normMin = normalizedToX(normalizedMin);
        float normMax = normalizedToX(normalizedMax);


        // Pixel length of minCutTime on a track of maxScreen - 2 * thumbPadding; e.g. range
        // 0..60000, minCutTime 3000, maxScreen 1000, thumbPadding 22 gives 3000 / 60000 * 956 =
        // 47.8.
        double length_cut_video = minCutTime / (absoluteMax - absoluteMin) * (maxScreen - thumbPadding * 2);


        // Ranges over 300000 keep four decimals, formatted with US symbols so parseDouble reads
        // the '.' separator.
        if (absoluteMax > 5 * 60 * 1000) {
            DecimalFormat decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
            String v = decimalFormat.format(length_cut_video);
            valueWidth = Double.parseDouble(v);
        } else {

            // Shorter ranges round up to a whole pixel: 47.8 + 0.5 rounds to 48, and 47.0 + 0.5
            // also rounds to 48.
            valueWidth = Math.round(length_cut_video + .5);
        }
        // Keep the selection at least the minimum cut length wide
        if (currentThumb == 0) {
            // A touch within half of thumbHalfWidth of the MIN thumb, measured thumbPadding to its
            // right, leaves the thumb where it is.
            if(isWithinShiftedThumb(touchX ,normalizedMin, 0.5)){
                return normalizedMin;
            }
            // Pixels between the MAX thumb and the right inset, floored at 0.
            float maxVideo = (getWidth() - normMax - rightPadding) >= 0 ? getWidth() - normMax - rightPadding : 0;
            // Furthest x the MIN thumb may reach; e.g. width 1000, thumbPadding 22, MAX at 800 and
            // valueWidth 48 give 956 - (200 + 48) = 708.
            double value_max_width = (getValueLength() - (maxVideo + valueWidth));
            if (touchX > normMin) {
                fromScreenWidth = fromScreenWidth - normMin + normMin;
            } else if (touchX <= normMin) {
                fromScreenWidth = normMin - (normMin - fromScreenWidth);
            }

            // Past that point the thumb stops at the limit and atLimit is raised.
            if (fromScreenWidth > value_max_width) {
                fromScreenWidth = value_max_width;
                atLimit=true;
            }
            // Integer division: with thumbPadding 22 the snap zone is 44 / 3 = 14 pixels, and a
            // touch inside it snaps the thumb to 0.
            if (fromScreenWidth < thumbPadding * 2 / 3) {
                fromScreenWidth = 0;
            }

            // Reported position is x over the track less two thumb paddings; x = 478 with a
            // 956-pixel track gives 0.5.
            normalizedMinTime=  Math.min(1f, Math.max(0f,((fromScreenWidth) - (0)) / (maxScreen - thumbPadding * 2)));

            // Drawn position is x over maxScreen instead, so the same x = 478 with maxScreen 1000
            // gives 0.478.
            return Math.min(1f, Math.max(0f, (((fromScreenWidth) - (zeroOffset)) / ((maxScreen - zeroOffset))))) ;
        } else {

            // The MAX thumb uses the unshifted hit test, again with half of thumbHalfWidth.
            if(isWithinThumb(touchX, normalizedMax, 0.5)){
                return normalizedMax;
            }
            // Largest gap allowed to the right of the MAX thumb; e.g. MIN at 200 and valueWidth 48
            // give 956 - 248 = 708.
            double value_max_width = (getValueLength() - (normMin + valueWidth));
            if (touchX > normMax) {
                fromScreenWidth = fromScreenWidth - normMax + normMax;
            } else if (touchX <= normMax) {
                fromScreenWidth = normMax - (normMax - fromScreenWidth);

            }

            // Gap between the touch and the right inset, in pixels.
            double maxVideo = getWidth() - fromScreenWidth - rightPadding;
            // A gap wider than allowed pulls x left, e.g. to 1000 - 708 = 292 with no right inset,
            // and raises atLimit.
            if (maxVideo > value_max_width) {
                fromScreenWidth = getWidth() - value_max_width - rightPadding;
                maxVideo = value_max_width;
                atLimit=true;
            }
            // A gap under the snap zone (14 pixels with thumbPadding 22) moves the thumb to the
            // right end and sets the gap to 0.
            if (maxVideo < thumbPadding * 2 / 3) {
                fromScreenWidth = getWidth()-rightPadding;
                maxVideo=0;
            }
            // Reported position is 1 minus the gap fraction; a gap of 239 on a 956-pixel track
            // gives 0.75.
            normalizedMaxTime = Math.min(1f, Math.max(0f,1- (maxVideo) / (maxScreen - thumbPadding * 2)));
            return Math.min(1f, Math.max(0f, (fromScreenWidth - zeroOffset) / ((maxScreen - zeroOffset))));
        }

    }

    private int getValueLength() {
        // Track width used for the minimum-length limits; unlike maxScreen it does not subtract
        // rightPadding.
        return getWidth() - thumbPadding * 2;
    }

    /**
     * Decide which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX
     *            The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb getPressedThumb(float touchX) {
        // The MAX hit zone is wider than the MIN one; with thumbPadding 22, thumbHalfWidth is 11,
        // so MIN reaches 22 pixels either side and MAX 55.
        boolean minThumbPressed = isWithinThumb(touchX, normalizedMin, 2.0);
        boolean maxThumbPressed = isWithinThumb(touchX,  normalizedMax, 5.0);

        Logger.logInfoWithTag(TAG, "minThumbPressed:" + minThumbPressed
                + " maxThumbPressed:" + maxThumbPressed);
        if (minThumbPressed && maxThumbPressed) {
            // if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. this
            // avoids "stalling" the thumbs in a corner, not being able to drag them apart anymore.
            return (touchX / getWidth()) > 0.5f ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }

        return null;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the normalized thumb
     * x-coordinate.
     *
     * @param touchX
     *            The x-coordinate in screen space to check.
     * @param normalizedThumbValue
     *            The normalized x-coordinate of the thumb to check.
     * @param scale
     *            how many times the thumbHalfWidth to use as offset
     * @return true if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isWithinThumb(float touchX, double normalizedThumbValue, double scale) {
        Logger.logInfoWithTag(TAG, "----touchX:" + touchX + "   normalizedThumbValue:"
                + normalizedThumbValue + " scale:" + scale + " thumbHalfWidth:" + thumbHalfWidth);
        // Distance is measured from the thumb's screen x as given by normalizedToX.
        return Math.abs(touchX - normalizedToX(normalizedThumbValue)) <= thumbHalfWidth * scale;
    }

    /**
     * Like {@link #isWithinThumb(float, double, double)}, but measured against the thumb position shifted left by
     * the thumb padding.
     */
    private boolean isWithinShiftedThumb(float touchX, double normalizedThumbValue, double scale) {
        // Compares the touch with the thumb x plus thumbPadding, so the zone sits to the right of
        // the thumb's drawn centre.
        return Math.abs(touchX - normalizedToX(normalizedThumbValue) - thumbPadding) <= thumbHalfWidth * scale;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(ValueChangeListener listener) {
        this.valueListener = listener;
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            // Applies only to the current gesture; the parent's interception resumes after the
            // next ACTION_DOWN.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void initThumbs() {
        // Touch slop comes from the system so the drag threshold matches other views.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        thumbPadding = DisplayUtils.dpToPx(getContext(), 8);
        thumbHeight = DisplayUtils.dpToPx(getContext(), 100);
        // Integer division, so an odd thumbPadding loses half a pixel here.
        thumbHalfWidth = thumbPadding / 2;
        lineWidth = DisplayUtils.dpToPx(getContext(), 2);
        lineHeight = DisplayUtils.dpToPx(getContext(), 60);
        lineTop = DisplayUtils.dpToPx(getContext(), 21);
        lineOffset = DisplayUtils.dpToPx(getContext(), 3);
        // Both overlays are decoded once here; onDraw reads their sizes on every frame.
        overlayBlack = BitmapFactory.decodeResource(getResources(),
                R.drawable.video_overlay_black);
        overlayTrans = BitmapFactory.decodeResource(getResources(),
                R.drawable.video_overlay_trans);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);


        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.parseColor("#FDCC03"));

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getContext().getResources().getColor(R.color.cccccc));

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(getContext().getResources().getColor(R.color.ff7f000000));
    }

    /**
     * Converts a normalized value to a value in the value space between absolute minimum and maximum.
     */
    private long normalizedToValue(double normalized) {
        // Linear map back into the range, truncated toward zero; 0.5 of 0..60000 gives 30000.
        return (long) (absoluteMin + (normalized * (absoluteMax - absoluteMin)));
    }

    /**
     * Converts the given value to a normalized double.
     *
     * @param value
     *            The value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(long value) {
        // An empty range maps every value to 0 rather than dividing by zero.
        if (0 == absoluteMax - absoluteMin) {
            // prevent division by zero, simply return 0.
            return 0f;
        }
        return (value - absoluteMin) / (double) (absoluteMax - absoluteMin);
    }

    private float normalizedToX(double normalized) {
        Logger.logInfoWithTag(TAG, "getPaddingLeft():" + getPaddingLeft() + "  getWidth():"
                + getWidth() + " getPaddingRight():" + getPaddingRight());
        // Maps 0 to the left padding and 1 to width minus right padding and rightPadding.
        return (float) (getPaddingLeft() + normalized
                * (getWidth() - getPaddingLeft() - getPaddingRight() - rightPadding));
    }

    /**
     * The result is clamped to the current normalizedMax, so when narrowing from the right set the
     * max first and the min after, or the min may be held at the old max.
     */
    public void setSelectedMinValue(long bottomMinValue) {
        // Convert the number value into a normalized double and set it.
        if (0 == absoluteMax - absoluteMin) {
            // prevent division by zero, simply use 0.
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(bottomMinValue));
        }
        // getSelectedMinValue reads normalizedMinTime, so it follows the position just set.
        normalizedMinTime = normalizedMin;
    }

    public void setSelectedMaxValue(long topMaxValue) {
        // Convert the number value into a normalized double and set it.
        if (0 == absoluteMax - absoluteMin) {
            // prevent division by zero, simply use 1.
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(topMaxValue));
        }
        // Mirrors setSelectedMinValue so getSelectedMaxValue reports the position just set.
        normalizedMaxTime = normalizedMax;
    }

    /**
     * Sets the normalized minimum value to the given double value, clamped to the current normalized maximum value.
     *
     * @param value
     *            The new normalized minimum value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Clamped to [0, normalizedMax]; e.g. 0.8 with the max at 0.6 gives 0.6.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets the normalized maximum value to the given double value, clamped to the current normalized minimum value.
     *
     * @param value
     *            The new normalized maximum value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Clamped to [normalizedMin, 1]; e.g. 0.2 with the min at 0.3 gives 0.3.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }
}
