/*
 * Drag-to-reorder rules for ItemTouchHelper: each step of a drag asks CruiseSortAdapter to move
 * the item from the dragged holder's position to the target's, and swiping is turned off.
 */
package com.cydedex.cruise.deletview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.cruise.sortview.CruiseSortAdapter;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private CruiseSortAdapter adapter;

    public ItemMoveCallback(CruiseSortAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 指定可以支持的滑动方向
        int dragFlags = 3;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // Returning true tells ItemTouchHelper the move took effect, so the drag continues from
        // the new position.
        adapter.moveItem(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // 侧滑删除可以使用
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return 0.2f;
    }

    @Override
    public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
        // The dragged item must pass 30% of a neighbour's size before a move is reported.
        return 0.3f;
    }

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        // Used for the settle and drop animations.
        return 200; // 动画时间
    }

}
