/*
 * Horizontally scrolling strip that hosts a GridView laid out as a single row, one column per
 * adapter item, so the strip scrolls across the grid. Column width comes from measureColumnWidth,
 * which divides the available width by 4.5, by 4 or by a custom count and caches the result until
 * setShowCustomCount marks it stale. Item clicks and setSelIndex both pass through innerSelIndex,
 * which stores the selection, refreshes the adapter and tells the listener whether a user caused
 * it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

/*** 水平滑动GridView */
public class HorizontalGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {
    public interface OnSelectListener {
        void onSelected(int sel, boolean user);
    }

    private BaseAdapter mGridAdapter = null;
    private GridView mGridView = null;
    /*** 显示个数 默认4 */
    private int mShowCount = 4;
    /*** 单列宽度 */
    private int mColumnWidth = -1;
    /*** 重新布局 */
    private boolean mNeedLayout = true;
    /** 是否等于默认高度 */
    private boolean mIsDefaultHeight;
    /*** 外部可以自定义单行显示几个view */
    private float mShowCustomCount = -1;

    protected OnSelectListener mListener;
    /*** 默认为-1 */
    protected int mSelIndex = -1;

    public HorizontalGridView(Context context) {
        super(context);
        init(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.HorizontalGridView, 0, 0);
        // showCustomCount defaults to -1, which means no custom count and selects the 4.5 / 4
        // rules in measureColumnWidth.
        mIsDefaultHeight = array.getBoolean(R.styleable.HorizontalGridView_isDefaultHeight, false);
        mShowCustomCount = array.getFloat(R.styleable.HorizontalGridView_showCustomCount, -1);
        array.recycle();
        this.setHorizontalScrollBarEnabled(false);
        View child = LayoutInflater.from(context).inflate(R.layout.layout_horizontal_grid_view,
                null);
        mGridView = (GridView) child.findViewById(R.id.gv1);
        mGridView.setOnItemClickListener(this);
        addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * @param index
     * @param user 是否由用户点击触发
     */
    private void innerSelIndex(int index, boolean user) {
        // Negative or repeated indices are ignored, so clicking the current item again does not
        // refire the listener.
        if (index < 0 || mSelIndex == index)
            return;
        mSelIndex = index;
        if (null != mGridAdapter) {
            mGridAdapter.notifyDataSetChanged();
        }
        if (null != mListener) {
            mListener.onSelected(mSelIndex, user);
        }
    }

    /**
     * Before the first layout getWidth() is 0, so the display width stands in.
     */
    private int measureViewWidth() {
        int viewWidth = getWidth();
        return viewWidth <= 0 ? getResources().getDisplayMetrics().widthPixels : viewWidth;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: a 1080 px width with no padding
     * gives 1080 / 4.5 = 240, four or fewer items with default height give 270, and a custom count
     * of 3.5 gives 308.57 + 0.5, truncated to 309. Once cached, itemCount is ignored until
     * setShowCustomCount resets mNeedLayout.
     */
    public int measureColumnWidth(int itemCount) {
        if (mNeedLayout || mColumnWidth <= 0) {
            if (mShowCustomCount <= 0) {
                if (!mIsDefaultHeight) {
                    mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / 4.5f + 0.5f);
                } else {
                    /** 大于4则以4.5显示，否则均分 */
                    if (itemCount > 4) {
                        mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / 4.5f + 0.5f);
                    } else {
                        mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight()) / 4f + 0.5f);
                    }
                }
            } else {
                mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight())
                        / mShowCustomCount + 0.5f);
            }
            mNeedLayout = false;
        }
        return mColumnWidth;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        innerSelIndex(position, true);
    }

    /**
     * Needs setAdapter to have succeeded, since mGridAdapter is read directly; e.g. position 3
     * with 240 px columns scrolls to 2 * 0.5 + 720, truncated to 721.
     */
    public void scrollToSelIndex(int position) {
        int count = mGridAdapter.getCount();
        int colWidth = measureColumnWidth(count);
        int startX = (int) (((position > 0) ? (position - 1) : 0) * 0.5f + colWidth * position);
        smoothScrollTo(startX, 0);
    }

    public void setAdapter(BaseAdapter adapter) {
        // A null or empty adapter returns early and keeps whatever adapter was set before.
        if (null == adapter)
            return;
        int count = adapter.getCount();
        if (count <= 0)
            return;
        int colWidth = measureColumnWidth(count);
        int colHeight = 0;
        if (!mIsDefaultHeight) {
            // E.g. a 1080 px screen gives 9720 / 64, truncated to 151 px, plus vertical padding;
            // in default-height mode the current measured height is used instead, which is 0
            // before measurement.
            colHeight = DisplayUtils.getScreenWidth(getContext()) * 9 / 64
            + getPaddingTop() + getPaddingBottom();
        } else {
            colHeight = getMeasuredHeight();
        }
        LinearLayout.LayoutParams params = null;
        // From API 16 the grid's horizontal spacing is read and added per column, so the grid is
        // wide enough for its gaps.
        if (Build.VERSION.SDK_INT >= 16) {
            params = new LinearLayout.LayoutParams((colWidth + mGridView.getHorizontalSpacing()) * count,
                    colHeight);
        } else {
            params = new LinearLayout.LayoutParams(colWidth * count, colHeight);
        }
        mGridView.setLayoutParams(params);
        mGridView.setColumnWidth(colWidth);
        // One column per item keeps everything in a single row.
        mGridView.setNumColumns(count);
        mGridAdapter = adapter;
        mGridView.setAdapter(mGridAdapter);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    public void setSelIndex(int index) {
        // Exceptions from innerSelIndex, including any thrown by the listener, are printed and
        // swallowed.
        try {
            innerSelIndex(index, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only marks the width stale; the grid is resized only when setAdapter runs again.
     */
    public void setShowCustomCount(int shouCustomCount) {
        mShowCustomCount = shouCustomCount;
        mNeedLayout = true;
    }

}
