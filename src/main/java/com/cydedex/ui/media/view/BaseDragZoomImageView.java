/*
 * An ImageView that lets the user pan with one finger and pinch-zoom with two by editing its image
 * matrix from touch events. onTouch tracks a mode: 0 idle, DRAG or ZOOM. A first finger stores the
 * start point and the current matrix. A second finger, if far enough away, stores the finger
 * distance and midpoint. Each move rebuilds the matrix from the saved one plus the total shift or
 * scale since the gesture began. Every event ends by applying the matrix, and the view registers
 * itself as its own touch listener.
 */
package com.cydedex.ui.media.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint({"AppCompatCustomView", "ClickableViewAccessibility"})
public class BaseDragZoomImageView extends ImageView implements View.OnTouchListener {


    /**缩放的三种状态*/
    /**不缩放*/
    private int mode = 0;
    /**拖动*/
    private static final int DRAG = 1;
    /**缩放*/
    private static final int ZOOM = 2;

    //一个点可以用PointF，记录起始位置
    private PointF startPoint = new PointF();
    //定义两个Matrix,一个用来保存图片上一次的状态，一个用来进行移动、缩放
    private Matrix matrix = new Matrix(), savedMatrix = new Matrix();
    //记录开始时的两指距离
    private float oldDistance;
    //记录第一点开始和第二点之间的中间点
    private PointF midPoint;


    // Each constructor chains down to the three-argument one, which already sets the touch
    // listener; the extra calls set the same listener again.
    public BaseDragZoomImageView(Context context) {
        this(context,null);
        //解决View只有实现了onTouch事件，此方法才会执行
        setOnTouchListener(this);
    }

    public BaseDragZoomImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
        setOnTouchListener(this);
    }

    public BaseDragZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

    /**计算两指之间的距离*/
    private float calcDistance(MotionEvent event) {
        // Uses pointers 0 and 1, so it needs two fingers down. Example: a spread of 3 by 4 gives
        // 5.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }
    /**计算两指之间的中间点*/
    private PointF calcMidPoint(MotionEvent event) {
        float x = event.getX(1) + event.getX(0);
        float y = event.getY(1) + event.getY(0);
        return new PointF(x / 2, y / 2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float nowDistance;
        PointF nowPoint;

        switch (event.getAction() &MotionEvent.ACTION_MASK)
        {
            //当屏幕上已经有触点（手指），再有一个手指压下屏幕
            case MotionEvent.ACTION_POINTER_DOWN:
                /**计算两个手指间的距离*/
                oldDistance = calcDistance(event);
                /**计算两个手指间的中间点*/
                if (oldDistance > 10f) {
                    // A pinch only starts when the fingers are over 10 px apart. This also keeps
                    // oldDistance away from zero in the scale division; below the threshold the
                    // mode stays as it was.
                    mode = ZOOM;
                    midPoint = calcMidPoint(event);
                    //记录当前ImageView的缩放倍数
                    savedMatrix.set(getImageMatrix());
                }
                break;

            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                //记录ImageView当前的移动位置
                savedMatrix.set(getImageMatrix());
                // Start point for drag offsets, taken together with the saved matrix so both
                // describe the same moment.
                startPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    nowPoint = new PointF(event.getX(), event.getY());
                    // 平移
                    float dx = nowPoint.x - startPoint.x;
                    float dy = nowPoint.y - startPoint.y;
                    //在没有移动之前的位置上进行移动  
                    //后乘  
                    matrix.set(savedMatrix);
                    // Example: start (100,100) and now (130,90) shifts the saved matrix by
                    // (30,-10).
                    matrix.postTranslate(dx, dy);
                }
                else if (mode == ZOOM) {
                    nowDistance = calcDistance(event);
                    if (nowDistance > 10f) {
                        // Example: fingers 100 px apart at the start and 150 px now give 1.5. The
                        // scale is applied about the midpoint fixed at pinch start.
                        float scale = (nowDistance / oldDistance);
                        matrix.set(savedMatrix);

                        //设置缩放比例
                        matrix.postScale(scale, scale,midPoint.x,midPoint.y);
                    }
                }
                break;
            // Lifting either finger of a pinch ends the gesture. The remaining finger does nothing
            // until a new ACTION_DOWN starts a drag.
            case MotionEvent.ACTION_POINTER_UP:
                // 第二个手指松开,
                mode = 0;

                break;

            // 全部手指松开
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
        }
        // Applied on every event, so down and up events re-apply the last computed matrix.
        // Returning true consumes the touch so later moves keep arriving.
        setImageMatrix(matrix);
        return true;
    }

}
