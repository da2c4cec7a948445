/*
 * A text view the user can drag with a finger; each move relocates it by calling layout directly.
 * It is held inside the screen and above a bottom band whose height is set in onDraw. Screen and
 * view sizes are cached in onDraw, so until the first draw they are all 0.
 */
package com.cydedex.disk.ui.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

@SuppressLint("AppCompatCustomView")
public class DragTextView extends TextView {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int deltaX;
    private int deltaY;
    private float touchX;
    private float touchY;
    private float downX;
    private float downY;

    public DragTextView(Context context) {
        this(context,null);
    }
    public DragTextView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public DragTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                left = this.getLeft();
                top = this.getTop();
                right = this.getRight();
                bottom = this.getBottom();

                deltaX = (int) (touchX - downX);
                deltaY = (int) (touchY - downY);

                if (deltaX != 0 || deltaY != 0) {
                    layoutInBounds(left + deltaX, top + deltaY, right + deltaX, bottom + deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Every event is consumed, including ACTION_UP.
        return true;
    }



    /**
     * Fixes one violated edge per call, in the order left, top, right, bottom, then recurses until
     * none remains and lays the view out there. For example, left -10 with viewWidth 100 becomes 0
     * to 100, so the width is taken from the measured size.
     */
    public void layoutInBounds(int left, int top, int right, int bottom){
        if(left < 0) {
            Logger.logInfoWithTag("aaa","---------------- 000");
            layoutInBounds(0, top, viewWidth, bottom);
        }else if (top < 0) {
            Logger.logInfoWithTag("aaa","---------------- 001");
            layoutInBounds(left, 0, right, viewHeight);
        }else if (right > screenWidth) {
            Logger.logInfoWithTag("aaa","---------------- 002");
            layoutInBounds(screenWidth - viewWidth, top, screenWidth, bottom);
        }else if (bottom > (screenHeight-topOffset)) {
            int yPos = screenHeight - topOffset;
            Logger.logInfoWithTag("aaa","---------------- 003");

            layoutInBounds(left, yPos - viewHeight, right, yPos);
        }else {
            Logger.logInfoWithTag("aaa","---------------- 004");
            layout(left, top, right, bottom);
        }
    }

    int viewWidth;
    int viewHeight;
    int screenWidth;
    int screenHeight;
    int topOffset ;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 控件的宽、高
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // 屏幕的宽、高
        screenWidth = DisplayUtils.getScreenWidth(getContext());
        screenHeight = DisplayUtils.getScreenHeight(getContext());
        // 底部不可拖入的高度：56dp
        topOffset = DisplayUtils.dpToPx(getContext(), 56);

    }
}
