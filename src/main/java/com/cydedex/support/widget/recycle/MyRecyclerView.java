/*
 * A RecyclerView that ignores its parent's height limit and measures against a very large AT_MOST
 * height, so it takes the full height of its items.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Measure with an effectively unbounded height so all items are laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size is shifted right by 2 because MeasureSpec keeps only 30 bits for the size.
        super.onMeasure(widthSpec, expandSpec);
    }
}
