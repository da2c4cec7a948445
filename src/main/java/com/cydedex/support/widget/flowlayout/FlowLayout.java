/*
 * Places children left to right in rows, wrapping when the next child's width plus margins would
 * pass the inner width. onMeasure measures each visible child and may reorder them with
 * compressChildren. It then walks them with the wrapping rule, taking the widest row as its width
 * and the sum of row heights as its height. onLayout repeats that walk to position the children,
 * so the two walks must wrap alike. GONE children take no space.
 */
package com.cydedex.support.widget.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right, starting a new row when the next one does not fit (like
 * words in a line of text). Child margins are kept.
 */
public class FlowLayout extends ViewGroup {

    /** When set, children are reordered so that each row is filled as far as it can be. */
    private boolean compress = false;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Packs the rows: from now on each row takes the widest children that still fit in it, so
     * fewer rows are needed (the children's order may change).
     */
    public void relayoutToCompress() {
        // The flag is never cleared, so every later measure with a bounded width reorders again.
        compress = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only meaningful when bounded; with an UNSPECIFIED width, rows never wrap.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        if (compress && bounded) {
            // Reordering comes after measuring because it ranks children by measured width.
            compressChildren(maxWidth);
        }
        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = childWidth(child);
            int h = childHeight(child);
            // rowWidth > 0 lets a child wider than maxWidth open a row of its own instead of
            // leaving an empty row before it. For example, with maxWidth 300 and widths 120, 120,
            // 100: 240 + 100 > 300, so the third child starts row two.
            if (bounded && rowWidth > 0 && rowWidth + w > maxWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                totalHeight += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // Closes the last row; with no visible children the size is just the padding.
        usedWidth = Math.max(usedWidth, rowWidth);
        totalHeight += rowHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = childWidth(child);
            // Same rule as onMeasure: x > padding plays the part of rowWidth > 0, and the laid-out
            // width is the limit.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            // The slot advances by width plus margins, while the child sits inside it, offset by
            // its own margins.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            rowHeight = Math.max(rowHeight, childHeight(child));
        }
    }

    /** Reorders the children row by row, each row taking the widest ones that still fit. */
    private void compressChildren(int maxWidth) {
        List<View> rest = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            rest.add(getChildAt(i));
        }
        List<View> ordered = new ArrayList<>();
        // Greedy fill: a row opens with the widest remaining child even if it alone is too wide,
        // then keeps adding the widest child that still fits until none does. For example,
        // maxWidth 300 with widths 100, 250, 180, 50 gives rows 250, 50 and 180, 100. Each pass
        // takes at least one child, so the loop ends.
        while (!rest.isEmpty()) {
            int rowWidth = 0;
            boolean added = true;
            while (added) {
                added = false;
                View best = null;
                for (View v : rest) {
                    // GONE children count as width 0, so they fit in any row.
                    int w = v.getVisibility() == GONE ? 0 : childWidth(v);
                    // Strict > keeps the earliest child among equal widths.
                    if ((rowWidth == 0 || rowWidth + w <= maxWidth) && (best == null || w > childWidth(best))) {
                        best = v;
                    }
                }
                if (best != null) {
                    rest.remove(best);
                    ordered.add(best);
                    rowWidth += best.getVisibility() == GONE ? 0 : childWidth(best);
                    added = true;
                }
            }
        }
        // Children are detached and re-attached in the new order, with their own params, only when
        // some index differs.
        for (int i = 0; i < ordered.size(); i++) {
            if (getChildAt(i) != ordered.get(i)) {
                detachAllViewsFromParent();
                for (int j = 0; j < ordered.size(); j++) {
                    attachViewToParent(ordered.get(j), j, ordered.get(j).getLayoutParams());
                }
                break;
            }
        }
    }

    /**
     * Width of a child's slot, margins included; the cast relies on the layout params overrides
     * below.
     */
    private static int childWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int childHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Other params keep only width and height, with zero margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
