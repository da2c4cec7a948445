/*
 * A GridView that measures itself to the full height of all its rows and never intercepts touches,
 * so a scrolling parent can scroll it as a whole.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class ExpandableGridView extends GridView {

    public ExpandableGridView(Context context) {
        super(context);
    }
    
    /**
     * 设置不滚动
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means the grid never takes a touch stream from its children to start its
        // own scroll.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // A MeasureSpec size holds 30 bits, so Integer.MAX_VALUE >> 2 is the largest size that
        // fits. With AT_MOST, the grid reports the height of every row instead of a scrollable
        // window.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, expandSpec);

    }


    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
