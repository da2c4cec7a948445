/*
 * Before ViewPager measures, a wrap_content height is turned into an exact one. Each child is
 * measured at the pager's width with unbounded height, and the tallest result plus the vertical
 * padding is passed on as the height.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link LoopViewPager} that, when its height is wrap_content, is as tall as its tallest page
 * at the pager's width.
 */
public class LoopWrapHeightViewPager extends LoopViewPager {

    public LoopWrapHeightViewPager(Context context) {
        super(context);
    }

    public LoopWrapHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Only pages that are already attached as children count, so a page the adapter
                // has not yet created leaves the height unchanged.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
