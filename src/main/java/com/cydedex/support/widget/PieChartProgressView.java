/*
 * Draws a circular outline inset by the stroke width and, inside it, a filled pie wedge that
 * starts at 12 o'clock and sweeps mProgress / mMaxProgress * 360 degrees. Both shapes use mColor,
 * which only the two-argument constructor can set from the pieChartProgressColor attribute.
 * setProgress clamps the value, recomputes the angle through configureAttrs and calls
 * postInvalidate, which may be called from any thread.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;

public class PieChartProgressView extends View {
    private float mProgress = 0;
    private float mMaxProgress = 100;// 默认最大进度
    private int mColor = 0x80EDEEEF;
    private int mStrokeWidth = 8;
    private float mRadius = 0; // 半径
    private float mProgressAngle = 0;//圆的角度
    private RectF mRectProgress = null; // 圆弧进度

    /**
     * No attributes are read here, so the default color is kept.
     */
    public PieChartProgressView(Context context) {
        super(context);
    }

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param attrs   视图属性
     */
    public PieChartProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //  通过自定义属性名称获得TypedArray
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PieChartProgressView);

        //  通过TypedArray获取对应属性值
        mColor = array.getColor(R.styleable.PieChartProgressView_pieChartProgressColor, mColor);

        //  用完后资源回收
        array.recycle();

        //  计算进度角度
        configureAttrs();
    }

    /**
     * 根据进度计算扇形角度
     */
    private void configureAttrs() {
        try {
            // Float division turns progress into degrees; for example, 25 of 100 gives 90.
            mProgressAngle = mProgress / mMaxProgress * 360;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //  获取画布大小
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // The paints and the rectangle are created anew on every draw.
        Paint mPaint = new Paint();
        RectF mRectF = new RectF();
        //  开启抗锯齿
        mPaint.setAntiAlias(true);
        //  设置画笔颜色
        mPaint.setColor(mColor);
        //  设置画笔宽度
        mPaint.setStrokeWidth(mStrokeWidth);
        //  画笔风格为空心
        mPaint.setStyle(Paint.Style.STROKE);

        // With stroke 8, integer division insets each edge by 4, so the whole stroke stays inside
        // the view.
        mRectF.left = mStrokeWidth / 2;
        mRectF.top = mStrokeWidth / 2;
        mRectF.right = width - mStrokeWidth / 2;
        mRectF.bottom = height - mStrokeWidth / 2;
        canvas.save();
        // Shifting by the padding lets the shapes use coordinates starting at 0 within the content
        // area.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        //  绘制背景圆
        canvas.drawArc(mRectF, -90, 360, false, mPaint);
        //  设置半径
        mRadius = width / 2 - mStrokeWidth - mStrokeWidth / 2;
        //  实例化进度圆弧
        mRectProgress = new RectF(width / 2 - mRadius, height / 2 - mRadius, width / 2 + mRadius, height / 2 + mRadius);
        // The wedge radius is half the width minus one and a half strokes; width 200 gives 100 - 8
        // - 4 = 88, leaving a gap inside the outline, and drawing with useCenter and the default
        // fill style gives a solid wedge.
        Paint mPaintProgress = new Paint();
        mPaintProgress.setAntiAlias(true);
        mPaintProgress.setColor(mColor);
        //  绘制扇形
        canvas.drawArc(mRectProgress, -90, mProgressAngle, true, mPaintProgress);
    }

    /**
     * 设置进度
     *
     * @param progress 进度，小于0时忽略，超过最大进度时取最大进度
     */
    public synchronized void setProgress(float progress) {
        // Negative values are ignored, and the previous progress and angle stay.
        if (progress < 0) {
            return;
        }
        // Values above the maximum are clamped, so the wedge never passes a full circle.
        if (progress > mMaxProgress) {
            progress = mMaxProgress;
        }
        if (progress <= mMaxProgress) {
            mProgress = progress;
        }
        //  计算进度角度
        configureAttrs();
        //  请求重绘
        postInvalidate();
    }
}
