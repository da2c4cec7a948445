/*
 * A RelativeLayout that passes its width measure spec as the height spec too, so its height
 * follows the same rule as its width and an exact width makes it square.
 */
package com.cydedex.disk.ui.album;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RvGridLayout extends RelativeLayout {

    public RvGridLayout(Context context){
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public RvGridLayout(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public RvGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
