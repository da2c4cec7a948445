/*
 * A ViewPager that ignores the size offered by its parent and measures itself to the full screen
 * width, with a height of two thirds of that width, then asks its adapter to refresh after every
 * measure.
 */
package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.support.util.DisplayUtils;

public class ImageViewPager extends ViewPager {
    public ImageViewPager(Context context)
    {
        super(context);
    }

    public int[] getPicSize()
    {
        int w = DisplayUtils.getScreenWidth(getContext());
        // A 1080 px wide screen gives a height of 720.
        int h = (int) (w*(2.0/3));
        return new int[]{w, h};
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int[] wh = getPicSize();
            int width = View.MeasureSpec.makeMeasureSpec(wh[0],
                    View.MeasureSpec.EXACTLY);
            int heigh = View.MeasureSpec.makeMeasureSpec(wh[1],
                    View.MeasureSpec.EXACTLY);
            // Both specs are EXACTLY, so the parent's constraints never change the result.
            super.onMeasure(width, heigh);
            
            if( getAdapter() != null )
            {
                // This runs on every measure pass, so the adapter refreshes again whenever layout
                // is requested.
                getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
}
