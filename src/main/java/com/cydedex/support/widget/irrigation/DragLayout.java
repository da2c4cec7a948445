/*
 * Lets the second child slide down and back over the first, using ViewDragHelper to track touches
 * and settle the motion. onFinishInflate takes the first two children, and onSizeChanged sets the
 * range to 0.7 of the first child's height. The callback lets only the second child move, clamped
 * between top 0 and that range. On release the child settles open or closed, and computeScroll
 * keeps that animation running frame by frame.
 */
package com.cydedex.support.widget.irrigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.cydedex.support.util.Logger;

/**
 * 利用ViewDragHelper让子view跟着滑动
 */
public class DragLayout extends LinearLayout {
    private ViewDragHelper mHelper;
    //  抽屉式的范围
    private int mDragRange;
    /**
     * Size of the first child, reused as the second child's bounds when it is placed without
     * animation.
     */
    private int mWidth;
    private int mHeight;

    //  TOP，BOTU两个子view的引用
    private ViewGroup mTopContent;
    private ViewGroup mBotuContent;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //  创建ViewDragHelper
    private void init() {
        mHelper = ViewDragHelper.create(this, mCb);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //  在布局文件中被实例化的两个子view，是否时TOP，BOTU
        mTopContent = (ViewGroup) getChildAt(0);
        mBotuContent = (ViewGroup) getChildAt(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //  获取到宽高，开启抽屉式
        mWidth = mTopContent.getMeasuredWidth();
        mHeight = mTopContent.getMeasuredHeight();
        //拖拽范围为顶部内容高度的0.7
        mDragRange = (int) (mHeight * 0.7f);
    }

    //  当事件被拦截时
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees every move.
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        //  如果还没有滑动完成，继续滚动，就请求重绘
        if (mHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * 监听子view的位置改变
     */
    private ViewDragHelper.Callback mCb = new ViewDragHelper.Callback() {
        /**
         * 当view被捕获的时候回调
         * @param pointerId 多点触摸的id
         * @return true就捕获
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            //当某个view被用户触摸到之后，就返回true，用于指定哪个子view被用户触碰到了,那么只有被指定的view，才可以被移动，如果返回false，则指定的view不能被移动
            return child == mBotuContent;

        }


        /**
         * 手指抬起回调
         * @param releasedChild  抬起的子view
         * @param xvel 在x轴滑动速度
         * @param yvel 在y轴滑动速度
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            //抬起的时候进行操作,释放抬起的子view
            Logger.logInfoWithTag("view", "================================   打开速度  " + yvel);
            //如果是底部的view
            if (releasedChild == mBotuContent) {
                //向上拉，关闭
                //如果抬起的时候，速度<0,就关闭，否则的话，看距离,决定是否关闭
                if (yvel < 0) {
                    close();
                    Logger.logInfoWithTag("view", "===============================1关闭");
                } else if (yvel == 0 && mBotuContent.getTop() < mDragRange * 0.5f) {
                    close();
                    Logger.logInfoWithTag("view", "===============================2关闭");

                } else {
                    open();
                    Logger.logInfoWithTag("view", "===============================打开");

                }

            }
        }

        /**
         *  修复移动后的坐标值
         * @param child 被移动的哪个子view
         * @param top view的上边距
         * @param dy 上一次移动到本次移动的距离
         *           (0到dragRange)
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Horizontal position is left to the callback's default, which keeps the child at left
            // 0.
            if (child == mBotuContent) {
                return fixTop(top);
            }
            return top;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range for the second child is what lets the helper start a vertical drag
            // on it.
            return child == mBotuContent ? mDragRange : 0;
        }
    };

    protected void open() {
        open(true);
    }

    protected void close() {
        close(true);
    }


    /**
     * 修复Top
     */
    private int fixTop(int top) {
        // Keeps top within 0 to mDragRange, both ends included.
        if (top < 0) {
            return 0;
        }
        if (top > mDragRange) {
            return mDragRange;
        }
        return top;
    }


    public void open(boolean smooth) {
        // Open puts the second child's top at mDragRange and close puts it at 0. The smooth path
        // runs through the helper and computeScroll; otherwise the child is laid out at once with
        // the first child's width and height.
        int finalLeft = mDragRange;
        if (smooth) {
            mHelper.smoothSlideViewTo(mBotuContent, 0, finalLeft);
            invalidate();
        } else {
            mBotuContent.layout(0, finalLeft, mWidth, finalLeft + mHeight);
        }
    }

    public void close(boolean smooth) {
        int finalLeft = 0;
        if (smooth) {
            mHelper.smoothSlideViewTo(mBotuContent, 0, finalLeft);
            invalidate();
        } else {
            mBotuContent.layout(0, finalLeft, mWidth, finalLeft + mHeight);
        }
    }
}
