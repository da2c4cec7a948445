/*
 * Horizontally scrolling GridView whose column count, column width and spacing come from XML
 * attributes or setters. setSize lays the grid out either as one scrollable row of count columns
 * or as a screen-wide grid of two columns. Column width is either fixed by setColumnWidth or
 * computed once from view width, grid padding, spacing and show count, then cached. Item clicks
 * and setSelIndex go through innerSelIndex, which calls the listener's dismiss instead of
 * onSelected when the same index is chosen again. Touch scrolling is consumed without effect when
 * the grid is not single row.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

/***
 * 水平滑动GridView
 */
public class HorizontalScrollGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {
    public interface OnSelectListener {
        /**
         * 选中回调
         * @param position 选中的项目
         * @param user 是否由用户点击触发
         */
        void onSelected(int position, boolean user);
        /**
         * Called instead of onSelected when the already selected index is chosen again.
         */
        void dismiss();
    }

    /**
     * 滑动GridView控件
     */
    protected GridView mGridList = null;
    /**
     * 显示的个数
     */
    protected int mShowCount = 2;
    /**
     * 单列实际缩略图的宽度
     */
    protected int mColumnWidth = -1;
    /**
     * 水平间距
     */
    protected int mHorizontalSpacing;
    /**
     * 回调事件
     */
    protected OnSelectListener mListener;
    /**
     * 选中序号
     */
    protected int mSelIndex = -1;
    /**
     * 是否单行滑动，默认true
     */
    protected boolean mIsSingleRow = true;

    public HorizontalScrollGridView(Context context) {
        this(context, null);
    }

    public HorizontalScrollGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The dimension resource supplies the default gap, which a hor_spacing attribute may
        // replace.
        mHorizontalSpacing = getResources()
                .getDimensionPixelOffset(R.dimen.x1);

        setHorizontalScrollBarEnabled(false);
        View child = LayoutInflater.from(context).inflate(R.layout.scroll_grid_view, null);
        mGridList = (GridView) child.findViewById(R.id.gv_list);
        mGridList.setOnItemClickListener(this);

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.cydedex);
            try {
                // Attribute values go through the setters, so a show count outside 1..255 or a
                // width or spacing below 1 keeps the default; the -1 width default thus leaves the
                // width to be computed.
                int showCount = ta.getInteger(R.styleable.cydedex_show_num, mShowCount);
                int columnWidth = ta.getDimensionPixelOffset(R.styleable.cydedex_column_width, mColumnWidth);
                int horizontalSpacing = ta.getDimensionPixelOffset(R.styleable.cydedex_hor_spacing, mHorizontalSpacing);
                setShowCount(showCount);
                setColumnWidth(columnWidth);
                setHorizontalSpacing(horizontalSpacing);
            } finally {
                ta.recycle();
            }
        }

        addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private int measureViewWidth() {
        int viewWidth = getWidth();
        return viewWidth <= 0 ? getResources().getDisplayMetrics().widthPixels : viewWidth;

    }

    protected void innerSelIndex(int sel, boolean user) {
        // A repeated index, including -1 before anything is selected, triggers dismiss and returns
        // without refreshing the adapter.
        if (mSelIndex == sel) {
            if (null != mListener) {
                mListener.dismiss();
            }
            return;
        }
        if (sel < 0 || mSelIndex == sel) return;
        mSelIndex = sel;
        if (null != mGridList) {
            // The adapter is read back from the grid and must be a BaseAdapter, so its views can
            // be refreshed to show the new selection.
            BaseAdapter adapter = (BaseAdapter) mGridList.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
        if (null != mListener) {
            mListener.onSelected(mSelIndex, user);
        }
    }

    /**
     * Uses mHorizontalSpacing for the gaps and integer division, e.g. width 1080, no padding,
     * spacing 2 and show count 2 give (1080 - 2) / 2 = 539. The result is cached, so a later
     * setShowCount or a change in view width does not alter it.
     */
    protected int measureColumnWidth() {
        if (mColumnWidth != -1) {
            return mColumnWidth;
        }
        int paddingLeft = mGridList.getPaddingLeft();
        int paddingRight = mGridList.getPaddingRight();
        int temp = mHorizontalSpacing;
        if (Build.VERSION.SDK_INT >= 16) {
            mGridList.getHorizontalSpacing();
        }
        mColumnWidth = (measureViewWidth() - paddingLeft - paddingRight - temp * (mShowCount - 1)) / mShowCount;

        return mColumnWidth;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        innerSelIndex(position, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In two-column mode the touch is reported as handled, so the scroll view never scrolls.
        if (!mIsSingleRow) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    public void scrollToSelIndex(int position) {
        // E.g. position 3, spacing 2 and 539 px columns give 2 * 2 + 3 * 539 = 1621.
        int startX = (((position > 0) ? (position - 1) : 0) * mHorizontalSpacing) + position * measureColumnWidth();
        smoothScrollTo(startX, 0);
    }

    /**
     * 设置适配器
     */
    public void setAdapter(BaseAdapter adapter) {
        mGridList.setAdapter(adapter);
    }

    public void setColumnWidth(int width) {
        // Widths below 1 are ignored, so the computed mode cannot be restored once a width is set.
        if (1 <= width && mColumnWidth != width) {
            mColumnWidth = width;
        }
    }

    /**
     * 设置水平间距
     */
    public void setHorizontalSpacing(int horizontalSpacing) {
        if (1 <= horizontalSpacing && mHorizontalSpacing != horizontalSpacing) {
            mHorizontalSpacing = horizontalSpacing;
        }
    }

    /**
     * 设置选择事件监听
     */
    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * 设置选中Index
     */
    public void setSelIndex(int index) {
        try {
            innerSelIndex(index, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works on the grid's current child views, so i is a child index rather than an adapter
     * position and children not laid out are skipped; it sets selected state directly without
     * touching mSelIndex or the listener.
     */
    public void setSelectedIndexWithResId(int selIndex, int resId, int count) {
        for (int i = 0; i < count; i++) {
            View item = mGridList.getChildAt(i);
            if (null != item) {
                View view = item.findViewById(resId);
                if (null != view) {
                    if (i == selIndex) {
                        view.setSelected(true);
                    } else {
                        view.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * 设置显示的个数
     */
    public void setShowCount(int showCount) {
        if (1 <= showCount && showCount <= 255 && mShowCount != showCount) {
            mShowCount = showCount;
        }
    }

    /**
     * 设置列数，默认单行
     */
    public void setSize(int count) {
        setSize(count, true);
    }

    /**
     * A count of 0 or less changes nothing, not even the row mode used by onTouchEvent.
     */
    public void setSize(int count, boolean isSingleRow) {
        if (count <= 0) {
            return;
        }

        mIsSingleRow = isSingleRow;
        int columnWidth;
        if (mIsSingleRow) {
            columnWidth = measureColumnWidth();
            int horizontalSpacing = mHorizontalSpacing;
            // The last column has no trailing gap, e.g. three 539 px columns with spacing 2 give
            // 541 * 3 - 2 = 1621.
            int width = (columnWidth + horizontalSpacing) * count - horizontalSpacing;
            // The cast requires the grid's parent in the inflated layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
            params.width = width;
            mGridList.setLayoutParams(params);

            mGridList.setColumnWidth(columnWidth);
            mGridList.setHorizontalSpacing(mHorizontalSpacing);
            mGridList.setNumColumns(count);
        } else {
            columnWidth = measureColumnWidth();
            // Multi-row mode spans the screen width and always uses two columns, whatever count is
            // passed.
            int width = DisplayUtils.getScreenWidth(getContext());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
            params.width = width;
            mGridList.setLayoutParams(params);
            mGridList.setColumnWidth(columnWidth);
            mGridList.setHorizontalSpacing(mHorizontalSpacing);
            mGridList.setNumColumns(2);
        }
    }
}
