/*
 * Draws a vertical text wheel whose centre item is the selection. Dragging adds to mMoveLen. Once
 * the offset passes half a row spacing, the list itself is rotated one slot and the offset is
 * shifted back by a full row, so the centre item changes and drawing stays continuous.
 * mCurrentSelectedIndex tracks the logical position through these rotations. On release, a 10 ms
 * Timer task posts to updateHandler, which eases the offset back toward zero and fires the select
 * callback once it settles. Nothing draws until onMeasure has run and set the text sizes.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {
    /**
     * Rows are spaced MARGIN_ALPHA * mMinTextSize apart. SPEED is the number of pixels the offset
     * moves back on each 10 ms tick.
     */
    public static final float MARGIN_ALPHA = 2.6f;
    public static final float SPEED = 2;
    private List<String> mDataList;
    /** 选中的位置，即mDataList中绘制在控件中间的位置 */
    private int mCurrentSelected;
    /** 当前选择索引 */
    private int mCurrentSelectedIndex;

    private Paint mPaint;
    /**
     * The alpha byte of this colour is zero, but every draw calls setAlpha afterwards, which sets
     * the visible opacity.
     */
    private int mColorText = 0x333333;
    private int mViewHeight;
    private int mViewWidth;
    private float mMaxTextSize = 60f;
    private float mMinTextSize = 40f;
    private float mMaxTextAlpha = 255f;
    private float mMinTextAlpha = 120f;
    /** 记录down事件时Y坐标 */
    private float mLastDownY;
    /** 移动的总距离 */
    private float mMoveLen = 0;
    private boolean isInit = false;
    private onSelectListener mSelectListener;
    private Timer timer;
    private MyTimerTask mTask;
    private boolean recycle;

    /**
     * Each tick moves mMoveLen SPEED pixels toward zero. Starting from 5 it goes 5 to 3 to 1, and
     * since |1| < 2 it then snaps to 0. At that point the task is cancelled and the selection is
     * reported, but only if a task is still set.
     */
    Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(mMoveLen) < SPEED) {
                mMoveLen = 0;
                if (mTask != null) {
                    mTask.cancel();
                    mTask = null;
                    performSelect();
                }
            } else {
                // 这里mMoveLen / Math.abs(mMoveLen)是为了保有mMoveLen的正负号，以实现上滚或下滚
                mMoveLen = mMoveLen - mMoveLen / Math.abs(mMoveLen) * SPEED;
            }
            invalidate();

        }

    };

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void doDown(MotionEvent event) {
        // A new touch halts any settle in progress, so the drag resumes from the current offset.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mLastDownY = event.getY();
    }

    private void doMove(MotionEvent event) {

        // This adds the distance since the previous event, because mLastDownY is moved on every
        // move event.
        mMoveLen += (event.getY() - mLastDownY);

        // With mMinTextSize 40 the row spacing is 104 and the threshold is 52. An offset of 60
        // rotates the tail to the head and becomes 60 - 104 = -44.
        if (mMoveLen > MARGIN_ALPHA * mMinTextSize / 2) {
            // 往下滑超过离开距离
            if (recycle || mCurrentSelectedIndex > 0) {
                // Without wrapping at the first item, no rotation happens and the offset keeps
                // growing as an overscroll, which doUp then eases back to zero.
                moveTailToHead();
                mMoveLen = mMoveLen - MARGIN_ALPHA * mMinTextSize;
            }
        } else if (mMoveLen < -MARGIN_ALPHA * mMinTextSize / 2) {
            // 往上滑超过离开距离
            if (recycle || mCurrentSelectedIndex + 1 < mDataList.size()) {
                moveHeadToTail();
                mMoveLen = mMoveLen + MARGIN_ALPHA * mMinTextSize;
            }
        }

        mLastDownY = event.getY();
        invalidate();
    }

    private void doUp(MotionEvent event) {
        // 抬起手后mCurrentSelected的位置由当前位置move到中间选中位置
        if (Math.abs(mMoveLen) < 0.0001) {
            mMoveLen = 0;
            return;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mTask = new MyTimerTask(updateHandler);
        timer.schedule(mTask, 0, 10);
    }

    private void drawData(Canvas canvas) {

        // 先绘制选中的text再往上往下绘制其余的text
        float scale = parabola(mViewHeight / 4.0f, mMoveLen);

        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));
        float x = (float) (mViewWidth / 2.0);
        float y = (float) (mViewHeight / 2.0 + mMoveLen);
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // The baseline is moved by the midpoint of the font's top and bottom so the text is
        // vertically centred on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        // With an empty list the paint is set up but nothing is drawn.
        if (mDataList.size() == 0) {
            return;
        }
        canvas.drawText(mDataList.get(mCurrentSelected), x, baseline, mPaint);

        // 绘制上方data
        if (recycle) {
            // When wrapping, this draws mCurrentSelected + 2 rows above the centre, and
            // drawOtherText wraps their indexes. When not wrapping, it draws exactly
            // mCurrentSelectedIndex rows, so nothing appears above the first item.
            for (int i = 1; (mCurrentSelected - i + 2) >= 0; i++) {
                drawOtherText(canvas, i, -1);

            }
        } else {
            for (int i = 1; i < mCurrentSelectedIndex + 1; i++) {

                drawOtherText(canvas, i, -1);

            }
        }
        // 绘制下方data
        if (recycle) {
            // When not wrapping, the count below is the number of items after the logical
            // selection.
            for (int i = 1; (mCurrentSelected + i) < mDataList.size() + 2; i++) {
                drawOtherText(canvas, i, 1);
            }
        } else {
            for (int i = 1; i < mDataList.size() - mCurrentSelectedIndex; i++) {
                drawOtherText(canvas, i, 1);
            }
        }
    }

    /**
     * @param canvas
     * @param position 距离mCurrentSelected的差值
     * @param type 1表示向下绘制，-1表示向上绘制
     */
    private void drawOtherText(Canvas canvas, int position, int type) {

        // This is the row's distance from the centre. With spacing 104, position 1 below and
        // mMoveLen 10, d = 114.
        float d = MARGIN_ALPHA * mMinTextSize * position + type * mMoveLen;
        float scale = parabola(mViewHeight / 4.0f, d);

        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));
        float y = (float) (mViewHeight / 2.0 + type * d);
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        // The index wraps in both directions. With mCurrentSelected 0, type -1 and position 1, -1
        // % n is -1, so n is added and the index becomes n - 1.
        int index = mCurrentSelected + type * position;
        index = index % mDataList.size();
        if (index < 0) {
            index += mDataList.size();
        }
        canvas.drawText(mDataList.get(index), (float) (mViewWidth / 2.0), baseline, mPaint);
    }

    private void init() {
        timer = new Timer();
        mDataList = new ArrayList<String>();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(mColorText);
    }

    /**
     * Rotates the list left so the next item lands at mCurrentSelected, and advances the logical
     * index, wrapping to 0 only when recycle is on. The list object passed to setData is itself
     * modified.
     */
    private void moveHeadToTail() {
        if (mCurrentSelectedIndex + 1 == mDataList.size()) {
            if (!recycle) {
                return;

            }
            mCurrentSelectedIndex = 0;
        } else {
            mCurrentSelectedIndex++;
        }
        String head = mDataList.get(0);

        mDataList.remove(0);
        mDataList.add(head);
    }

    private void moveTailToHead() {
        if (mCurrentSelectedIndex - 1 == -1) {
            if (!recycle) {
                return;
            }
            // Wrapping backward from the first item moves the logical index to the last one.
            mCurrentSelectedIndex = mDataList.size() - 1;
        } else {
            mCurrentSelectedIndex--;
        }
        String tail = mDataList.get(mDataList.size() - 1);

        mDataList.remove(mDataList.size() - 1);
        mDataList.add(0, tail);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the timer, so a new one is made here. A settle that was still pending
        // when the view detached is restarted.
        if (timer == null) {
            timer = new Timer();
        }
        if (mTask != null) {
            mTask = new MyTimerTask(updateHandler);
            timer.schedule(mTask, 0, 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            // Only the timer is cleared. mTask stays set so that reattaching can resume the
            // settle.
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInit) {
            drawData(canvas);
        }
    }

    /**
     * 传入的x为text中点纵坐标与控件中点纵坐标之距离 返回一个放大倍数，用于控制绘制的text的字体大小
     * 使用抛物线（开口向下）计算缩放倍数：x为0时为1，|x|不小于zero时为0
     * @param zero 缩放倍数降为0时的距离
     * @param x text中点与控件中点的距离
     */
    private float parabola(float zero, float x) {
        // With zero 120 and x 60 the result is 1 - 0.25 = 0.75. At |x| >= 120 it clamps to 0,
        // which means minimum size and minimum alpha.
        float f = (float) (1 - Math.pow(x / zero, 2));
        return f < 0 ? 0 : f;
    }

    private void performSelect() {
        if (mSelectListener != null) {
            // This reports the centre text, not the logical index.
            mSelectListener.onSelect(this, mDataList.get(mCurrentSelected));
        }
    }

    public int getSelected() {
        return mCurrentSelectedIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewHeight = getMeasuredHeight();
        mViewWidth = getMeasuredWidth();
        // 按照View的高度计算字体大小
        mMaxTextSize = mViewHeight / 6f;
        mMinTextSize = mMaxTextSize / 2f;
        isInit = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            doDown(event);
            break;
        case MotionEvent.ACTION_MOVE:
            doMove(event);
            break;
        case MotionEvent.ACTION_UP:
            doUp(event);
            break;
        default:
            break;
        }
        // Every touch is consumed, so this view receives the full gesture.
        return true;
    }

    public boolean isRecycle() {
        return recycle;
    }

    public void setData(List<String> datas) {
        mDataList = datas;
        // This centres the list but does not reset mCurrentSelectedIndex. Callers here call
        // setSelected right after setData.
        mCurrentSelected = datas.size() / 2;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    /**
     * Setting both fields to one value assumes the list is still in its original order, as it is
     * right after setData.
     */
    public void setSelected(int selected) {
        mCurrentSelected = selected;
        mCurrentSelectedIndex = selected;
    }

    public interface onSelectListener {
        public void onSelect(View view, String text);
    }

    class MyTimerTask extends TimerTask {
        Handler handler;

        public MyTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // This runs on the Timer thread. The message is handled on the thread that created
            // updateHandler.
            handler.sendMessage(handler.obtainMessage());
        }

    }
}
