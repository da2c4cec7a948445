/*
 * Draws a pill-shaped slide-to-unlock control and turns a horizontal drag of its thumb into a lock
 * or unlock result. onTouchEvent accepts a gesture only when it starts on the thumb at the left
 * end, moves mStartX with the finger once the drag passes the touch slop, and on release either
 * leaves the thumb at the right end as unlocked or snaps it back to zero; each change calls
 * invalidate. onDraw then paints the gradient background and, through drawThumb, places the thumb
 * from mStartX and fades the label and arrow as the thumb travels right. The release result goes
 * to the OnLockListener, and setUnlocked, setTouchable and setShowAutoLockText change the same
 * state from outside.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

/**
 * 
 * 自定义控件---滑动按钮。
 *
 */
public class SlidingLockView extends View {
    private final String TAG = getClass().getSimpleName();
    
    private OnLockListener mOnLockListener;
    /** 满滑动SeekBar滑块图片 **/
    private Drawable mThumbDrawable;
    /** 满滑动SeekBar滑块结束图片 **/
    private Drawable mThumbDrawableEnd;
    /** 满滑动SeekBar滑块箭头图片 **/
    private Drawable mArrowDrawable;

    /**
     * True once the finger has moved past mTouchSlop horizontally after a valid press; only then
     * does the thumb follow the finger.
     */
    private boolean mIsDragging = false;
    /**
     * Set on ACTION_DOWN only when the press lands inside the thumb circle; it gates dragging and
     * is required for an unlock on release.
     */
    private boolean mIsValidTouch = false;
    /**
     * X of the last press or drag point, which drawThumb also uses as the thumb's centre; 0 puts
     * the thumb back at the left end.
     */
    private float mStartX;
    private float mStartY;

    /**
     * Horizontal distance the finger must travel before a drag starts, taken from the platform's
     * paging touch slop in the constructor.
     */
    private int mTouchSlop;
    /** 背景的画笔 **/
    private Paint mBackgroudPaint;
    private Paint mTextPaint;
    private Paint mAutoLockTextPaint;
    /**
     * Left and right colours of the background gradient: the accent colour fading to the thumb
     * background colour.
     */
    private int[] mColors;
    /**
     * Built lazily on the first drawBackground call from the width measured at that time, then
     * reused.
     */
    private Shader mShader;

    /**
     * When false, presses and moves are ignored, and a release neither changes the unlock state
     * nor calls the listener.
     */
    private boolean mTouchable = true;
    private boolean          isUnlocked;
    /** 文本内容 **/
    private String           mSlidingText           = "";
    /** 自动上锁--文本提示 **/
    private String           mAutoLockText          = "";
    /** 自动上锁--文本提示格式化 **/
    private String           mAutoLockTextPreformat = "";

    /**
     * Only honoured while the thumb sits at the right end, because the other drawThumb branches
     * clear it on every draw.
     */
    private boolean  showAutoLockText = false;

    public interface OnLockListener {
        /** 滑动按钮结果回调接口 **/
        void onResult(View view, boolean unlock);
    }

    public SlidingLockView(Context context) {
        this(context, null);
    }

    public SlidingLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each drawable and string attribute falls back to a built-in resource or an empty string
        // when the layout does not set it; the text size defaults to 12 pixels and is shared by
        // both text paints.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingLockView);
        mThumbDrawable = ta.getDrawable(R.styleable.SlidingLockView_slidingLockView_thumbDrawable);
        if (mThumbDrawable == null) mThumbDrawable = getResources().getDrawable(R.drawable.icon_sliding_lock_locked);
        mThumbDrawableEnd = ta.getDrawable(R.styleable.SlidingLockView_thumbDrawableEnd);
        if (mThumbDrawableEnd == null) mThumbDrawableEnd = getResources().getDrawable(R.drawable.icon_sliding_lock_unlocked);
        mArrowDrawable = ta.getDrawable(R.styleable.SlidingLockView_arrowDrawable);
        if (mArrowDrawable == null) mArrowDrawable = getResources().getDrawable(R.drawable.icon_sliding_lock_arrow);
        mSlidingText = ta.getString(R.styleable.SlidingLockView_slidingText);
        if (mSlidingText == null) mSlidingText = "";
        mAutoLockTextPreformat = ta.getString(R.styleable.SlidingLockView_autoLockTextPreformat);
        if (mAutoLockTextPreformat == null) mAutoLockTextPreformat = "";
        int textSize = ta.getDimensionPixelSize(R.styleable.SlidingLockView_slidingLockView_textSize, 12);
        ta.recycle();
        mBackgroudPaint = new Paint();
        mBackgroudPaint.setColor(getResources().getColor(R.color.color_accent));
        mBackgroudPaint.setAntiAlias(true);
        mColors = new int[] { getResources().getColor(R.color.color_accent),
                getResources().getColor(R.color.sliding_lock_thumb_bg) };

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTextSize(textSize);
        mTextPaint.setAlpha(255);

        mAutoLockTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAutoLockTextPaint.setColor(getResources().getColor(R.color.white));
        mAutoLockTextPaint.setTextSize(textSize);
        mAutoLockTextPaint.setAlpha(255);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }
    
    /**
     * 绘制滑动按钮背景。
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        // The path outlines a pill: a straight top edge from h/2 to w-h/2, a right half circle,
        // the bottom edge back, and a left half circle, so the ends stay round at any width.
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        Path path = new Path();
        path.moveTo(height * 1.0F / 2, 0.0F);
        path.lineTo(width - height / 2, 0.0F);
        path.arcTo(new RectF(width - height * 1.0F, 0.0F, width, height * 1.0F), -90, 180);
        path.moveTo(width - height / 2, height);
        path.lineTo(height * 1.0F / 2, height);
        path.arcTo(new RectF(0.0F, 0.0F, height * 1.0F, height * 1.0F), 90, 180);
        path.close();

        if (mShader == null)
            mShader = new LinearGradient(0, 0, width * 1.0F, 0, mColors, null, Shader.TileMode.CLAMP);
        mBackgroudPaint.setShader(mShader);
        canvas.drawPath(path, mBackgroudPaint);
    }
    
    /**
     * 绘制滑动按钮。
     * @param canvas
     */
    private void drawThumb(Canvas canvas) {
        int width = getMeasuredWidth();
        int alpha = 255;
        boolean right = false;
        // Three zones by thumb centre: within half a thumb width of the left edge the thumb is
        // pinned at the left with the text fully opaque; within half a thumb width of the right
        // edge the end drawable is pinned at the right and the text is hidden; in between the
        // thumb follows mStartX.
        if (mStartX < mThumbDrawable.getIntrinsicWidth() / 2) {
            alpha = 255;
            mThumbDrawable.setBounds(1, 1, mThumbDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicHeight());
            showAutoLockText = false;
        } else if (mStartX >= (width - mThumbDrawable.getIntrinsicWidth() / 2)) {
            alpha = 0;
            mThumbDrawableEnd.setBounds(width - mThumbDrawableEnd.getIntrinsicWidth() - 1, 1, width
                    - mThumbDrawableEnd.getIntrinsicWidth() - 1 + mThumbDrawableEnd.getIntrinsicWidth(),
                    +mThumbDrawableEnd.getIntrinsicHeight());

            right = true;
        } else {
            // Alpha falls linearly with travel across the width minus one thumb width; e.g. thumb
            // width 100, view width 400 and mStartX 200 give (150.5/300)*255+0.5 = 128.4,
            // truncated to 128, so alpha is 256-128 = 128.
            alpha = 256 - (int) ((float) ((mStartX - mThumbDrawable.getIntrinsicWidth() * 1.0F / 2 + 0.5F) / (width * 1.0F - mThumbDrawable.getIntrinsicWidth()) * 255) + 0.5F);
            // These bounds centre the thumb on mStartX, keeping its intrinsic size and a one-pixel
            // top inset.
            mThumbDrawable.setBounds((int) (mStartX  - mThumbDrawable.getIntrinsicWidth() / 2+0.5F), 1, (int) (mStartX
                    - mThumbDrawable.getIntrinsicWidth() / 2+0.5F) + mThumbDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicHeight());
            showAutoLockText = false;
        }
        // Text and arrow are drawn before the thumb so the thumb paints over them as it passes.
        drawText(canvas, alpha);
        if(showAutoLockText){
            drawAutoLockText(canvas);
        }
        
        if (right) {
            mThumbDrawableEnd.draw(canvas);
        } else {
            mThumbDrawable.draw(canvas);
        }
    }

    /**
     * Centres mAutoLockText at full opacity on the same spot as the sliding label; ascent is
     * negative, so subtracting a third of descent plus ascent lowers the baseline toward the
     * vertical middle.
     */
    public void drawAutoLockText(Canvas canvas){

        mAutoLockTextPaint.setAlpha(255);
        float textWidth = mAutoLockTextPaint.measureText(mAutoLockText);
        float textHeight = mAutoLockTextPaint.descent() + mAutoLockTextPaint.ascent();
        canvas.drawText(mAutoLockText, getMeasuredWidth() / 2 - textWidth / 2, 
                getMeasuredHeight() / 2 - textHeight / 3, mAutoLockTextPaint);
    }

    /** 绘制滑动按钮文本 **/
    public void drawText(Canvas canvas, int alpha) {
        // The same alpha fades both the label and its arrow; the label is centred as in
        // drawAutoLockText, and the arrow sits to its right with a gap of one "i" width, centred
        // vertically.
        mTextPaint.setAlpha(alpha);
        float textWidth = mTextPaint.measureText(mSlidingText);
        float textHeight = mTextPaint.descent() + mTextPaint.ascent();
        canvas.drawText(mSlidingText, getMeasuredWidth() / 2 - textWidth / 2, getMeasuredHeight() / 2 - textHeight / 3, mTextPaint);
        float iWidth = mTextPaint.measureText("i");
        mArrowDrawable.setBounds((int) (getMeasuredWidth() / 2 + textWidth / 2 + iWidth), getMeasuredHeight() / 2 - mArrowDrawable.getIntrinsicHeight() / 2, (int) (getMeasuredWidth() / 2 + textWidth / 2 + iWidth)
                + mArrowDrawable.getIntrinsicWidth(), getMeasuredHeight() / 2 + mArrowDrawable.getIntrinsicHeight() / 2);
        mArrowDrawable.setAlpha(alpha);
        mArrowDrawable.draw(canvas);
    }

    public boolean getTouchable() {
        return mTouchable;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Background first, then the thumb and text on top of it.
        drawBackground(canvas);
        drawThumb(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Default size is three thumb widths by one thumb height, plus two pixels for the
        // one-pixel insets used in drawThumb. For AT_MOST or EXACTLY the width grows to the
        // offered size but the height shrinks to it: e.g. a 100x100 thumb offered 600x200 measures
        // 600x102; UNSPECIFIED keeps the defaults.
        int width = (mThumbDrawable.getIntrinsicWidth() * 3 + 2);
        int height = (mThumbDrawable.getIntrinsicHeight() + 2);
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) width = Math.max(widthSize, width);
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) height = Math.min(heightSize, height);
        setMeasuredDimension(width, height);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Asks the parent chain not to intercept, so a scrolling container cannot take over a
        // horizontal drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mTouchable) return true;
                Logger.logInfo("handleActionUp ACTION_DOWN---");
                // The press is stored even when it misses the thumb; no redraw follows then, and
                // the release resets it to 0.
                mStartX = ev.getX();
                mStartY = ev.getY();
                mIsDragging = false;
                mIsValidTouch = false;
                // 按下点需落在滑块圆形区域内
                if (((mStartX - getHeight() / 2) * (mStartX - getHeight() / 2)) + (((mStartY - getHeight() / 2) * (mStartY - (getHeight() / 2)))) < ((mThumbDrawable
                        .getIntrinsicWidth() * mThumbDrawable
                        .getIntrinsicWidth()) / 4.0F)) {
                    // The press counts only if it lies within a circle of radius half the thumb
                    // width centred at (h/2, h/2), i.e. on the thumb at rest; with height 102 and
                    // thumb width 100, a press at (80, 60) gives 29²+9² = 922 < 2500 and is
                    // accepted.
                    mIsValidTouch = true;
                }
                if (mIsValidTouch) {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTouchable) return true;
                Logger.logInfo("handleActionUp ACTION_MOVE---mIsDragging="+mIsDragging);
                float x = ev.getX();
                float y = ev.getY();
                float deltaX = (mStartX - x);
                // Dragging starts only once the finger has moved more than mTouchSlop horizontally
                // from the press point, so small jitters do not move the thumb.
                if (!mIsDragging && mIsValidTouch && Math.abs(deltaX) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging && mIsValidTouch) {
                    // While dragging, the finger position becomes the thumb centre without
                    // clamping; the edge zones in drawThumb pin the drawn thumb at either end.
                    mStartX = x;
                    mStartY = y;
                    invalidate();
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like a release, so a cancelled drag that reached the end still
            // unlocks.
            case MotionEvent.ACTION_UP:
                Logger.logInfo("handleActionUp ACTION_UP---");
                if (mTouchable) {
                    // The unlock threshold matches the right zone in drawThumb; below it the thumb
                    // snaps back to the start.
                    if (mIsValidTouch && mStartX >= getMeasuredWidth() - mThumbDrawable.getIntrinsicWidth() / 2) {
                        isUnlocked = true;
                    }
                    else {
                        isUnlocked = false;
                        mStartX = 0.0f;
                        mStartY = 0.0f;
                    }
                    // The listener is told on every release while touchable, including presses
                    // that missed the thumb, which report false.
                    if(mOnLockListener != null){
                        mOnLockListener.onResult(this, isUnlocked);
                    }
                    
                }
                // Cleared whether or not the view is touchable, so a gesture never carries over to
                // the next.
                mIsValidTouch = false;
                if (mIsDragging) {
                    mIsDragging = false;
                } 
                invalidate();
                break;
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        return true;
    }
    
    public void setOnLocklistener(OnLockListener listener){
        mOnLockListener = listener;
    }
    

    public void setShowAutoLockText(boolean isAutoLockUsed, int time) {
        // The pattern gets the time as its only format argument, e.g. "%ds" with 30 gives "30s";
        // the text only appears while the thumb is at the right end.
        mAutoLockText = String.format(mAutoLockTextPreformat, time);
        showAutoLockText = isAutoLockUsed;
        invalidate();
    }

    /**
     * Replaces only the start thumb, not the end image, and only redraws, so a new intrinsic size
     * reaches onMeasure only at the next layout pass.
     */
    public void setThumbDrawble(int resId) {
        mThumbDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    
    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    
    /** 设置滑动按钮锁定状态 **/
    public void setUnlocked(boolean unlocked){
        // Setting true leaves the thumb where it is; setting false sends it back to the start,
        // re-enables touch and hides the auto-lock text.
        isUnlocked = unlocked;
        if(isUnlocked == false){
            setTouchable(true);
            mStartX = 0.0f;
            mStartY = 0.0f;
            showAutoLockText = false;
        }
        invalidate();
    }
}
