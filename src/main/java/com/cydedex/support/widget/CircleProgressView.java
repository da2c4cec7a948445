/*
 * Shows a circular busy indicator with a title centred inside a grey track. A translucent accent
 * arc sweeps round and unwinds, and a solid accent arc shows the main progress. startTimer creates
 * three CountdownTimer instances: one advances mBgProgress, one advances mProgress each second,
 * and a timeout stops both after nine minutes. The timer callbacks only change fields and send
 * MSG_TIMER to mHandler, whose handleMessage calls invalidate. setProgress can also set the main
 * arc directly from a percentage, and detaching from the window stops the timers and drops queued
 * messages.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.CountdownTimer;

/**
 *
 * 圆形进度条，二级进度和主进度由定时器驱动
 *
 */
public class CircleProgressView extends View {

    private Context mContext;
    private final static int            TIMER_OUT_INTERVAL = 9 * 60000;    //超时的间隔，为9分钟
    private final static int            TIMER_INTERVAL = 1000;  //进度更新的间隔，为1s
    private final static int            TIMER_INTERVAL_BG = 50;   //第二圈圈进度更新的间隔，为50ms
    private final static int            TOTAL_ANGLES = 360; //总进度，为360，用角度表示也是360度
    private final static int            MSG_TIMER = 1;  //消息更新数据

    private String mTitleText = "Downloading";
    private Paint mPaintTextTitle;

    private int mTextTitleSize = 32;      // 标题文字大小
    private int mTextTitleColor = 0xFF888888;   // 标题文字颜色

    private int mCircleFillColor;               // 第一圈填充的颜色
    /**
     * Raw pixels, not converted from dp. onDraw insets the ring by half this width so the
     * round-capped stroke stays inside the view.
     */
    private int mStrokeWidth = 30;              // 圈的宽度

    // 二级进度
    private float mBgProgress = 0;
    // 主进度条
    private float mProgress = 0;

    private CountdownTimer mUpdateBgProgressTimer = null;   //二级进度的定时器
    private CountdownTimer mUpdateProgressTimer   = null;   //进度的定时器

    private CountdownTimer mUpdateProgressTimeoutTimer = null;

    public CircleProgressView(Context context) {
        this(context,null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        mContext = context;
        mCircleFillColor = context.getResources().getColor(R.color.color_accent);
        init(attrs,defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // attrs is null when the view is built from code; each attribute then falls back to its
        // default.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView,
                defStyle, 0);

        mTitleText = a.getString(R.styleable.CircleProgressView_text_title);
        // 未设置标题时保留默认文字
        if (mTitleText == null) mTitleText = "Downloading";
        mTextTitleSize = a.getDimensionPixelSize(R.styleable.CircleProgressView_text_title_size, mTextTitleSize);
        mTextTitleColor = a.getColor(R.styleable.CircleProgressView_text_title_color, mTextTitleColor);

        a.recycle();

        initPaint();
    }

    private void initPaint() {
        mPaintTextTitle = new Paint();
        mPaintTextTitle.setTextSize(mTextTitleSize);
        mPaintTextTitle.setAntiAlias(true);
        mPaintTextTitle.setColor(mTextTitleColor);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the timers and clearing the handler queue prevents timer ticks and pending
        // MSG_TIMER messages from redrawing a view that is no longer attached.
        stopTimer();
        if(mHandler!=null)
            mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onMeasure makes the view square, so the arc box below is a circle.
        int screen_width  = getMeasuredWidth();
        int screen_height = getMeasuredHeight();
        int cricle_center_y = (screen_height)/2;

        Paint paint = new Paint();
        RectF circleArcRect = new RectF();

        // Paint Circle
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0xe9, 0xe9, 0xe9));

        canvas.drawColor(Color.TRANSPARENT);

        paint.setStrokeWidth(mStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Insetting by half the stroke keeps the 30 px stroke inside the view: a 300 px view gives
        // a box from 15 to 285.
        circleArcRect.left = mStrokeWidth/2;
        circleArcRect.top = mStrokeWidth/2;
        circleArcRect.right = screen_width - mStrokeWidth/2;
        circleArcRect.bottom = screen_height - mStrokeWidth/2;

        canvas.save();
        canvas.drawArc(circleArcRect, -90, TOTAL_ANGLES, false, paint);
        // Secondary progress in degrees runs from 0 to 720. Up to 360, a translucent arc grows
        // clockwise from twelve o'clock.
        if (mBgProgress <= TOTAL_ANGLES)
        {
            paint.setColor(mCircleFillColor);
            paint.setAlpha(50);
            canvas.save();
            canvas.drawArc(circleArcRect, -90, mBgProgress, false, paint);
        }
        else if (mBgProgress < (TOTAL_ANGLES*2)
                )
        {
            // From 360 to 720 the arc unwinds. At 450, the value mod 360 is 90, so the arc starts
            // at 0 degrees (three o'clock) and sweeps the remaining 270 degrees back to twelve
            // o'clock.
            paint.setColor(mCircleFillColor);
            paint.setAlpha(50);
            canvas.save();
            canvas.drawArc(circleArcRect, -90 + (mBgProgress%TOTAL_ANGLES), TOTAL_ANGLES - (mBgProgress%TOTAL_ANGLES), false, paint);

            paint.setColor(Color.rgb(0xe9, 0xe9, 0xe9));
            paint.setAlpha(0);
            canvas.save();
            canvas.drawArc(circleArcRect, -90, mBgProgress%TOTAL_ANGLES, false, paint);
        }
        else if(mBgProgress >= (TOTAL_ANGLES*2)){
            paint.setColor(Color.rgb(0xe9, 0xe9, 0xe9));
            paint.setAlpha(0);
            canvas.save();
            canvas.drawArc(circleArcRect, -90, mBgProgress%TOTAL_ANGLES, false, paint);
        }
        // Paint Sweep
        if (mProgress <= TOTAL_ANGLES)
        {
            // The main arc is drawn over the secondary arc, and only while mProgress stays within
            // 360 degrees.
            paint.setColor(mContext.getResources().getColor(R.color.color_accent));
            canvas.save();
            canvas.drawArc(circleArcRect, -90, mProgress, false, paint);
        }
        // Paint text
        Paint dp = new Paint();
        dp.setAntiAlias(true);
        dp.setTextSize(mTextTitleSize);
        dp.setColor(mTextTitleColor);

        float txt_width = dp.measureText(mTitleText);
        canvas.save();
        // x centres the measured title. Adding half the text size to the vertical middle places
        // the baseline near the centre.
        canvas.drawText(mTitleText, (screen_width -txt_width) / 2, cricle_center_y +  mTextTitleSize / 2 , dp);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both sides take the smaller of the two spec sizes, so the view is square whatever the
        // spec modes.
        setMeasuredDimension((width < height) ? width : height, (width < height) ? width : height);
    }

    public void setProgress(int progress){
        // Takes a percentage and stores degrees using integer arithmetic: 50 gives 180, and 33
        // gives 11880 / 100 = 118.
        mProgress = progress*TOTAL_ANGLES/100;
        invalidate();
    }

    public void setText(String str){
        mTitleText = str;
        invalidate();
    }

    /**
     * 开始计时
     */
    public void startTimer(){
        // Running timers are cleared first, so repeated calls do not stack extra tickers.
        stopTimer();
        mUpdateBgProgressTimer = new CountdownTimer();
        // With TIMER_INTERVAL_BG of 50 ms between ticks and 10 degrees per tick, one
        // grow-and-unwind cycle of 720 degrees takes 72 ticks, or 3.6 s.
        mUpdateBgProgressTimer.scheduleTimer(onUpdateBgProgressTimerListener, TIMER_INTERVAL / 2, TIMER_INTERVAL_BG);

        mUpdateProgressTimer = new CountdownTimer();
        // At 0.6 degrees per 1 s tick, the main arc would need 600 s to fill. The 9-minute timeout
        // stops it after about 540 ticks, at roughly 324 degrees.
        mUpdateProgressTimer.scheduleTimer(onUpdateProgressTimerListener, TIMER_INTERVAL, TIMER_INTERVAL);

        mUpdateProgressTimeoutTimer = new CountdownTimer();
        // The timeout listener fires after TIMER_OUT_INTERVAL and stops both progress timers,
        // leaving the arcs where they stopped.
        mUpdateProgressTimeoutTimer.postTimer(onUpdateProgressTimeoutListener, TIMER_OUT_INTERVAL);
    }

    /**
     * 停止计时
     */
    public void stopTimer(){
        // Each timer is cleared through clearTimers. The null checks let this run before
        // startTimer has ever been called, or twice in a row.
        if(mUpdateBgProgressTimer != null)
        {
            mUpdateBgProgressTimer.clearTimers();
            mUpdateBgProgressTimer = null;
        }

        if(mUpdateProgressTimer != null)
        {
            mUpdateProgressTimer.clearTimers();
        }

        if(mUpdateProgressTimeoutTimer != null)
        {
            mUpdateProgressTimeoutTimer.clearTimers();
        }
    }

    /**
     * 二级进度更新的定时器
     */
    private CountdownTimer.TimerListener onUpdateBgProgressTimerListener = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int timerID)
        {
            // Each tick advances the arc 10 degrees. mHandler carries the redraw to the Looper
            // thread it was created on, rather than invalidating inside the timer callback.
            mBgProgress += 10;
            mHandler.sendEmptyMessage(MSG_TIMER);
            
            //大于二倍的进度的时候循环
            if (mBgProgress/TOTAL_ANGLES == 2)
            {
                mBgProgress = 0;
            }
        }
    };

    /**
     * 进度的定时器
     */
    private CountdownTimer.TimerListener onUpdateProgressTimerListener = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int timerID)
        {
            // Each tick adds 0.6 degrees, which is 1/600 of the full circle.
            mProgress += 0.6;

            mHandler.sendEmptyMessage(MSG_TIMER);
        }
    };

    private CountdownTimer.TimerListener onUpdateProgressTimeoutListener = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int timerID)
        {
            // Only the two repeating timers are cleared and nulled here; stopTimer is what clears
            // the timeout timer itself.
            if(mUpdateBgProgressTimer != null){
                mUpdateBgProgressTimer.clearTimers();
                mUpdateBgProgressTimer = null;
            }

            if(mUpdateProgressTimer != null){
                mUpdateProgressTimer.clearTimers();
                mUpdateProgressTimer = null;
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the view. Messages other than MSG_TIMER are ignored.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case MSG_TIMER:
                    invalidate();
                    break;
            }
        }
    };
}
