/*
 * Draws a horizontal row of equal circles, one per string in data, each labeled with its string,
 * and reports taps by index. onMeasure derives the shared radius and vertical center from the
 * measured size. onDraw lays the circles out left to right with a fixed gap and rebuilds one hit
 * Region per circle. onTouchEvent tests the point where the finger lifts against those regions.
 * setData must be called before the first measure, and a tap does not move the highlight; the
 * listener has to call setSelect for that.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

import java.util.ArrayList;

public class CircularView extends View {
    private static final float INTERVAL = 50f;//默认间距
    private Paint mPaint;
    private int mWidth;//view的宽
    private int mHeight;//view的高
    private float radius;//园半径
    private String[] data;//数据
    private float  center_Y;//圆心Y轴
    /**
     * Index of the circle drawn in the selected colors; a value outside 0..data.length-1 leaves
     * every circle in the normal colors.
     */
    private int select=0;
    private Paint tvPaint;
    private Paint.FontMetricsInt fontMetrics;
    private int bgColor;
    private int selectBgColor;
    private int tvColor;
    private int selectTvColor;
    private int tvSize;
    /**
     * Hit areas rebuilt on each draw in the same order as data, so taps are matched against what
     * was last drawn.
     */
    private ArrayList<Region> regions=new ArrayList<>();
    private CircularClick circularClick;
    public CircularView(Context context) {
        this(context,null);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        regions.clear();
        for (int i = 0; i <data.length; i++) {
            // Circle i sits after i+1 gaps and i full diameters: with radius 93.75, circle 1 is
            // centered at 2*93.75 + 93.75 + 100 = 381.25.
            float interval=(i+1)*INTERVAL;
            float preRadius=i*2*radius;
            if(select==i) {
                mPaint.setColor(selectBgColor);
                tvPaint.setColor(selectTvColor);
            }else {

                mPaint.setColor(bgColor);
                tvPaint.setColor(tvColor);
            }
            canvas.drawCircle(preRadius+radius+interval,center_Y,radius,mPaint);
            mPaint.getTextBounds(data[i],0,data[i].length(),new Rect());
            // tvPaint uses CENTER alignment, so the label is centered on the circle; its baseline
            // sits one font line height (metrics bottom minus top) below the circle's center.
            canvas.drawText(data[i],preRadius+radius+interval,
                    center_Y+(fontMetrics.bottom-fontMetrics.top),
                    tvPaint);
            // The hit area is the circle's bounding square truncated to ints, so taps in its
            // corners outside the circle still count.
            Region region=new Region((int)(preRadius+interval),
                    (int)(center_Y-radius),(int)(preRadius+interval+2*radius),
                    (int)(center_Y+radius));
            regions.add(region);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth=MeasureSpec.getSize(widthMeasureSpec);
        mHeight=MeasureSpec.getSize(heightMeasureSpec);
        center_Y=mHeight/2f;
        // Splits the width left after n+1 gaps of INTERVAL into n equal diameters: width 1000 with
        // 4 items gives (1000 - 250) / 4 / 2 = 93.75.
        radius=(mWidth-(data.length+1)*INTERVAL)/data.length/2;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                for(int i=0;i<regions.size();i++){
                    // Only the lift position counts; DOWN and MOVE are ignored, and nothing is
                    // reported while no listener is set.
                    if(circularClick!=null&&regions.get(i).contains((int)event.getX(),(int)event.getY())){
                        circularClick.click(i);
                    }
                }
                break;
            default:
                break;
        }

        // Returns true for every action, including DOWN, so the view keeps receiving the gesture
        // and gets ACTION_UP.
        return true;
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When an attribute is absent, the colors fall back to fixed defaults and the text size
        // falls back to 16; tv_size is read as an int and converted from dp to pixels below.
        TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.circular_style);
        bgColor=typedArray.getColor(R.styleable.circular_style_bg_color, Color.parseColor("#FFFFFF"));
        selectBgColor=typedArray.getColor(R.styleable.circular_style_select_bg_color, Color.parseColor("#7B68EE"));
        tvColor=typedArray.getColor(R.styleable.circular_style_tv_color, Color.parseColor("#000000"));
        selectTvColor=typedArray.getColor(R.styleable.circular_style_select_tv_color, Color.parseColor("#FFFFFF"));
        tvSize=typedArray.getInt(R.styleable.circular_style_tv_size,16);
        typedArray.recycle();
        mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        tvPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        tvPaint.setTextSize(DisplayUtils.dpToPx(context,tvSize));
        tvPaint.setTextAlign(Paint.Align.CENTER);
        fontMetrics = mPaint.getFontMetricsInt();

    }
    /**
     * Stores the array only and requests no layout, so the radius changes on the next measure.
     */
    public void setData(String [] data){
        this.data=data;
    }
    public void setOnCircularClick(CircularClick circularClick){
        this.circularClick=circularClick;
    }
    /**
     * Changes only which circle is highlighted and redraws; the CircularClick listener is not
     * notified.
     */
    public void setSelect(int select) {
        this.select = select;
        invalidate();
    }

    public interface CircularClick{
        void click(int position);
    }
}
