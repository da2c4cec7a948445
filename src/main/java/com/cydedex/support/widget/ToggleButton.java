/*
 * Draws a pill-shaped on/off switch whose circular knob slides between two x positions, tinting
 * the track from the main color toward the sub color as the knob travels. A touch-down on an
 * enabled view reaches toggle() through the GestureDetector, and toggle() calls turnOn or turnOff.
 * Those start a ValueAnimator that moves mPositionX and redraws on each frame, then record the new
 * state and notify the listener. The WithoutCallback variants jump the knob straight to its end
 * and skip the listener. mCurrentState holds the logical state, mPositionX only the drawn knob
 * position, and SavedState carries the logical state across recreation.
 */
package com.cydedex.support.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;

public class ToggleButton extends View{

    /**
     * Milliseconds each knob slide runs; all three animator methods use it.
     */
    public static final int TOGGLE_MOVE_DURATION = 200;                 //开关滑动时间
    public static final int TOGGLE_STATE_OFF = 0;
    public static final int TOGGLE_STATE_ON = 1;
    /**
     * Corner radius in pixels of the two small bar marks drawn on the track.
     */
    private static final int RECT_CORNER_RADIUS = 5;

    /** Context. */
    private Context mContext = null;

    /** 按钮paint. */
    private Paint mPaint1;

    /** 关闭状态paint. */
    private Paint mPaint2;

    /** 滑动按钮paint */
    private Paint mPaint3;

    /** 监听器. */
    private  OnCheckedChangedListener onCheckedChangedListener = null;

    /** 主色. */
    private int mMainColor = 0xFFFF5A00;

    /** 副色. */
    private int mSubColor = 0xFF00A8E2;

    /** 当前颜色. */
    private int mCurrentColor = 0xFFFF5A00;

    /** 选中的滑动按钮颜色. */
    private int mToggleColor = 0xFFFFFFFF;

    /** 不可用颜色. */
    private int mDisableColor = 0xFFD6DDDF;

    /** 按钮图形中小圆半径. */
    private float mShapeCircleRadius = 22f;

    /** 滑动按钮半径. */
    private float mToggleCircleRadius = 16f;

    /** 内部矩形长度. */
    private float mLength = 42;

    /** X坐标位置. */
    private float mPositionX;

    /** 滑动按钮X坐标取值范围 */
    private float[] mRangeX = new float[3];

    /** 图形是否打开. */
    private boolean isCheck = false;

    /**  图形是否可用. */
    private boolean isEnable = true;

    /** GestureDetector. */
    private GestureDetector gestureDetector;

    /** 围在滑动按钮内图形宽度. */
    private float mBarWidth;

    /** 规划滑动按钮内图形长度. */
    private float mBarLength;

    /** 围在滑动按钮内图形偏移. */
    private float mBarOffset;

    /** 图形状态 */
    private int mCurrentState = TOGGLE_STATE_OFF;

    /** ValueAnimator */
    private ValueAnimator mValueAnimator = null;

    /** 滑动按钮开始滑动的中点. */
    private float mMidX;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData(context, attrs);
        this.mContext = context;
    }

    /**
     * Reads XML attributes, derives the knob's travel range from the radius and length, places the
     * knob for the initial state, builds the paints and wires up the gesture detector.
     */
    private void initData(final Context context, AttributeSet attrs) {
        if (attrs != null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonView);
            // The sub color falls back to the main color, and then the main color falls back to
            // the sub color just read. So setting only subColor gives both colors that value,
            // while setting only mainColor leaves the sub color at the main color's default.
            mSubColor = typedArray.getColor(R.styleable.ToggleButtonView_subColor, mMainColor);
            mMainColor = typedArray.getColor(R.styleable.ToggleButtonView_mainColor, mSubColor);
            mShapeCircleRadius = typedArray.getDimension(R.styleable.ToggleButtonView_toggleButtonView_shapeCircleRadius, mShapeCircleRadius);
            mToggleCircleRadius = typedArray.getDimension(R.styleable.ToggleButtonView_toggleCircleRadius, mToggleCircleRadius);
            mLength = typedArray.getDimension(R.styleable.ToggleButtonView_toggleButtonView_length, mLength);
            mCurrentState = typedArray.getInt(R.styleable.ToggleButtonView_toggleButtonView_currentState, TOGGLE_STATE_OFF);
            typedArray.recycle();
        }

        // The bar mark length follows the cap radius, while its offset and width stay fixed at 5
        // pixels whatever the size.
        mBarLength = mShapeCircleRadius;
        mBarOffset = 5;
        mBarWidth = 5;
        mPositionX = mShapeCircleRadius;
        // The knob travels from the left cap's center to the right cap's center. With the defaults
        // 22 and 42 that is x = 22 to 64, with the midpoint at 43.
        mMidX = mShapeCircleRadius + mLength / 2;
        mRangeX[0] = mShapeCircleRadius;
        mRangeX[1] = mShapeCircleRadius + mLength;
        mRangeX[2] = mMidX;
        // Any state value other than TOGGLE_STATE_ON puts the knob at the left end.
        if (mCurrentState == TOGGLE_STATE_ON){
            mPositionX = mRangeX[1];
        }
        else {
            mPositionX = mRangeX[0];
        }

        // mPaint1 fills the track and is recolored on every draw; mPaint3 paints the knob and the
        // bar marks.
        mPaint1 = new Paint();
        mPaint1.setAntiAlias(true);
        mPaint1.setStyle(Paint.Style.FILL);
        mPaint1.setColor(mCurrentColor);

        mPaint2 = new Paint();
        mPaint2.setAntiAlias(true);
        mPaint2.setStyle(Paint.Style.FILL);
        mPaint2.setColor(mSubColor);

        mPaint3 = new Paint();
        mPaint3.setAntiAlias(true);
        mPaint3.setStyle(Paint.Style.FILL);
        mPaint3.setColor(mToggleColor);

        setClickable(true);

        // Toggling happens in onDown, so the switch flips at touch-down rather than on release.
        // Scrolls and flings never drag the knob.
        gestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                toggle();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

    }

    /**
     * X轴内容滑动位置与X轴取值范围比值.
     *
     * @return 统计值
     */
    private float calcPositon(){
        // Fraction of the travel covered. With the defaults, mPositionX 43 gives (43 - 22) / 42 =
        // 0.5. Clamping keeps the gradient factor inside 0..1.
        float position = (mPositionX - mShapeCircleRadius) / mLength;
        if (position >= 1){
            return 1;
        }
        else if (position <= 0){
            return 0;
        }
        else{
            return position;
        }
    }

    /**
     * 颜色渐变.
     *
     * @param position 参数
     * @return 颜色值
     */
    private int colorGradient(float position){
        // Interpolates each RGB channel linearly from the main color (position 0, knob at the
        // left) to the sub color (position 1), with the cast truncating. For example, red going
        // from 255 to 0 at 0.5 gives 127. Alpha is forced to 255.
        int startR = Color.red(mMainColor);
        int startG = Color.green(mMainColor);
        int startB = Color.blue(mMainColor);

        int endR = Color.red(mSubColor);
        int endG = Color.green(mSubColor);
        int endB = Color.blue(mSubColor);

        int sR = (int) (startR + (endR - startR) * position);
        int sG = (int) (startG + (endG - startG) * position);
        int sB = (int) (startB + (endB - startB) * position);
        return Color.argb(255, sR, sG, sB);
    }

    /**
     * 绘制按钮背景.
     *
     * @param canvas Canvas
     */
    private void drawBackground(Canvas canvas){
        // 开关左边圆
        mPaint1.setColor(colorGradient(calcPositon()));
        // When disabled, the grey color replaces the gradient, but the knob is still drawn.
        if (!isEnable){
            mPaint1.setColor(mDisableColor);
        }
        // The track is two caps of radius R centered at x = R and x = R + L, joined by a rectangle
        // 2R tall. Its total width of 2R + L matches onMeasure: 86 by 44 with the defaults.
        canvas.drawCircle(mShapeCircleRadius, mShapeCircleRadius, mShapeCircleRadius, mPaint1);

        // 开关右边圆
        canvas.drawCircle(mShapeCircleRadius + mLength, mShapeCircleRadius, mShapeCircleRadius, mPaint1);

        // 开关中间部分
        canvas.drawRect(mShapeCircleRadius, 0, mShapeCircleRadius + mLength, mShapeCircleRadius * 2, mPaint1);

        // The float-coordinate drawRoundRect exists only from API 21, so older devices draw no bar
        // marks. The left mark is a vertical bar near the left cap, and the right one is a
        // horizontal bar centered on the right cap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 滑动按钮左边圆角矩形
            canvas.drawRoundRect(mShapeCircleRadius + mBarOffset,
                    mShapeCircleRadius - mBarLength / 2,
                    mShapeCircleRadius + mBarOffset + mBarWidth,
                    mShapeCircleRadius + mBarLength / 2,
                    RECT_CORNER_RADIUS,
                    RECT_CORNER_RADIUS,
                    mPaint3);

            // 滑动按钮右边圆角矩形
            canvas.drawRoundRect(mShapeCircleRadius + mLength - mBarLength / 2,
                    mShapeCircleRadius - mBarWidth / 2,
                    mShapeCircleRadius + mLength + mBarLength / 2,
                    mShapeCircleRadius + mBarWidth / 2,
                    RECT_CORNER_RADIUS,
                    RECT_CORNER_RADIUS,
                    mPaint3);
        }
    }

    /**
     * 绘制滑动按钮.
     *
     * @param canvas Canvas
     */
    private void drawToggle(Canvas canvas){
        // The knob is vertically centered on the track; its default radius is smaller than the
        // caps', which leaves a colored rim.
        canvas.drawCircle(mPositionX, mShapeCircleRadius, mToggleCircleRadius, mPaint3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The knob is drawn after the background so it covers the bar mark at whichever end it
        // sits.
        drawToggle(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports the shape's own size, truncated to
        // int.
        setMeasuredDimension((int) (2 * mShapeCircleRadius + mLength), (int) (2 * mShapeCircleRadius));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed even when disabled; they just never reach the detector, so nothing
        // toggles.
        if (isEnable){
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * 滑动按钮向左侧滑动动画.
     */
    private void slide2LeftAnimator(){
        // Always starts from the right end whatever the knob's current position. Each frame writes
        // mPositionX and invalidates to redraw.
        mValueAnimator = ValueAnimator.ofFloat(mRangeX[1], mRangeX[0]);
        mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPositionX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.start();
    }

    /**
     * 滑动按钮右侧滑动动画.
     */
    private void slide2RightAnimator(){
        // Mirror of the left slide: it always starts from the left end.
        mValueAnimator = ValueAnimator.ofFloat(mRangeX[0], mRangeX[1]);
        mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPositionX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.start();
    }

    /**
     * 滑动按钮从起始点到取值点滑动动画.
     * @param start 值
     * @param end 值
     */
    private void slideAnimator(float start, float end){
        // Unlike the two fixed slides, this starts from a given point, which lets cancel() reverse
        // from where the knob currently is.
        mValueAnimator = ValueAnimator.ofFloat(start, end);
        mValueAnimator.setDuration(TOGGLE_MOVE_DURATION);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPositionX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.start();
    }

    /**
     * Stops any running slide, then flips to the opposite state and animates from the current knob
     * position. The listener is not notified because setState is never called.
     */
    public void cancel(){
       if (mValueAnimator != null){
           mValueAnimator.cancel();
       }

        switch (getState()){
            case TOGGLE_STATE_OFF:
                slideAnimator(mPositionX, mRangeX[1]);
                setSelected(true);
                mCurrentState = TOGGLE_STATE_ON;
                isCheck = true;
                break;

            case TOGGLE_STATE_ON:
                slideAnimator(mPositionX, mRangeX[0]);
                setSelected(false);
                mCurrentState = TOGGLE_STATE_OFF;
                isCheck = false;
                break;
            default:
                break;
        }
    }

    /**
     *  设置状态改变监听器.
     *
     * @param listener 监听器
     */
    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        onCheckedChangedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // isEnable gates touch handling and the grey track color.
        isEnable = enabled;
    }

    /**
     * 获取当前图形状态
     *
     * @return 图形状态
     */
    public int getCurrentState(){
        // Works from the knob position, not mCurrentState. It returns 1 only when the knob sits
        // exactly at the right end, so mid-slide it reports 0 even after mCurrentState has become
        // ON.
        if (mPositionX != mRangeX[0] && mPositionX == mRangeX[1]){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * 获取长度.
     *
     * @return 矩形长度
     */
    public float getLength(){
        return mLength;
    }

    /**
     * 获取主色.
     *
     * @return 颜色
     */
    public int getMainColor(){
        return mMainColor;
    }
    /**
     * 获取副色.
     *
     * @return 颜色
     */
    public int getsubColor(){
        return mSubColor;
    }

    /**
     * 手动切换.
     */
    public void toggle(){
        // Branches on mCurrentState; any value other than the two constants does nothing.
        switch (getState()){
            case TOGGLE_STATE_OFF:
                turnOn();
                break;
            case TOGGLE_STATE_ON:
                turnOff();
                break;
            default:
                break;
        }
    }

    public int getState(){
        return mCurrentState;
    }


    public interface OnCheckedChangedListener{
        void  onCheckedChanged(ToggleButton toggleButton, int state);
    }

    /**
     * Stores any int unchecked and notifies the listener on every call, even if the state is
     * unchanged.
     */
    public void setState(int i){
        mCurrentState = i;
        if (onCheckedChangedListener != null){
            onCheckedChangedListener.onCheckedChanged(this, i);
        }
    }

    /**
     * The slide starts before setState, so the listener runs while the knob is still at the left
     * end, and getCurrentState inside the callback still returns 0.
     */
    public void turnOn(){
        setSelected(true);
        slide2RightAnimator();
        setState(TOGGLE_STATE_ON);
    }

    public void turnOff(){
        setSelected(false);
        slide2LeftAnimator();
        setState(TOGGLE_STATE_OFF);
    }

    /**
     * Snaps the knob with no animation and no listener call.
     */
    public void turnOnWithoutCallback(){
        setSelected(true);
        mPositionX = mRangeX[1];
        mCurrentState = TOGGLE_STATE_ON;
        invalidate();
    }
    public void turnOffWithoutCallback(){
        setSelected(false);
        mPositionX = mRangeX[0];
        mCurrentState = TOGGLE_STATE_OFF;
        invalidate();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this view goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The logical state is restored, and the knob is placed at its end without animation.
        mCurrentState = ss.status;
        mPositionX = mCurrentState == TOGGLE_STATE_ON ? mRangeX[1] : mRangeX[0];
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the logical state is saved; colors and dimensions come again from XML on
        // recreation.
        ss.status = mCurrentState;
        return ss;
    }

    /**
     * The parcel read order must match the write order: superclass fields first, then the status
     * int.
     */
    public static class SavedState extends BaseSavedState {
        public int status;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            status = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(status);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable requires this CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
