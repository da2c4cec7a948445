/*
 * Adds horizontal gaps between RecyclerView items: edgeSpacing before the first item and after the
 * last, and 5 px to the right of each other item.
 */
package com.cydedex.ui.media.thumbnail;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration{
    private int edgeSpacing;
    private int itemCount;

    public SpacingItemDecoration(int edgeSpacing, int itemCount) {
        this.edgeSpacing = edgeSpacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The first-item branch is tested first, so with itemCount 1 the only item gets
        // edgeSpacing on the left and 5 on the right. A view with no adapter position (-1) falls
        // into the middle case.
        if(position == 0){
            outRect.left = edgeSpacing;
            outRect.right  =5;
        }else if (position == itemCount -1){
            outRect.left = 0;
            outRect.right =edgeSpacing;
        }else {
            outRect.left = 0;
            outRect.right  =5;
        }
    }
}
