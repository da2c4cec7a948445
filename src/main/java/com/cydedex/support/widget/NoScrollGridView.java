/*
 * A GridView that grows to the full height of all its rows when hasNoScrollBar is true, so it can
 * sit inside a scrolling parent.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView no-scrollbar
 */
public class NoScrollGridView extends GridView {

    /**
     * Read on every measure pass. Setting it to false restores the parent's normal height
     * constraint.
     */
    public boolean hasNoScrollBar = true;

    public NoScrollGridView(Context context) { super(context); }

    public NoScrollGridView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (hasNoScrollBar)
        {
            // A MeasureSpec keeps its mode in the top two bits, so the size must fit in 30 bits.
            // Integer.MAX_VALUE >> 2 (536870911) is the largest such value, which with AT_MOST
            // effectively imposes no height limit.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                                                View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
