/*
 * Builds a grid of rows by columns of inflated item_device cells: a vertical LinearLayout holding
 * one horizontal LinearLayout per row. Every row and cell is weighted equally, with mMarginOfCell
 * pixels between neighbours. mChildImage maps the index row * columns + column to each cell, so
 * callers can reach its image and status views. Measuring forces the height to width times
 * DEF_VIDEO_RATIO. Counts default to 0, so no cells exist until attributes or setGridCount supply
 * them, and each change rebuilds every cell.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Define a grid-style look view
 */
@SuppressLint("UseSparseArrays")
public class GridImgView extends LinearLayout {
    private static final int DEFAULT_ROW    = 0;
    private static final int DEFAULT_COL    = 0;
    private static final int DEFAULT_MARGIN = 1;

    /**
     * Static, so a ratio read from one instance's attributes in initView applies to every instance
     * after it.
     */
    public static float DEF_VIDEO_RATIO = 0.5625f; //videoheight/videowidth

    private int mMarginOfCell = DEFAULT_MARGIN;
    private int mRowCount = DEFAULT_ROW;
    private int mColCount = DEFAULT_COL;
    private int mChildWidth = 0;
    private int mChildHeight = 0;
    /**
     * Cell views keyed by flat index; cleared together with the child views on every rebuild.
     */
    Map<Integer,View> mChildImage = new HashMap<>();

    public GridImgView(Context context) {
        super(context);
        initView(context, null);
    }

    public GridImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void createChildren() {

        // Both are emptied first, so a smaller grid leaves no stale cells or indexes behind.
        removeAllViews();
        mChildImage.clear();

        LinearLayout layout = null;
        for (int row = 0; row < mRowCount; row++) {

            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Zero height with weight 1 splits the height equally among the rows. Only rows above
            // the last get a bottom margin, and by the same rule all columns but the last get a
            // right margin.
            LayoutParams llprm = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

            if (row != mRowCount - 1) {
                llprm.bottomMargin = mMarginOfCell;
            }
            addView(layout, llprm);

            for (int col = 0; col < mColCount; col++) {
                Integer index = row * mColCount + col;
                View view = LinearLayout.inflate(getContext(), R.layout.item_device, null);
                mChildImage.put(index, view);

                llprm = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                if (col != mColCount - 1) {
                    llprm.rightMargin = mMarginOfCell;
                }
                layout.addView(view, llprm);
            }
        }
    }

    /**
     * UNSPECIFIED yields 0, which onMeasure turns into zero width and height.
     */
    private int  measureSpec(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int val = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {
            return val;
        }
        return 0;// 忽略UNSPECIFIED情况
    }

    private Drawable mDefaultImage = null;
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        if (attrs != null) {
            // Read margin, default image, grid size and video ratio
            TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
            try {
                mMarginOfCell = tya.getInt(R.styleable.cydedex_marginOfCell, DEFAULT_MARGIN);
                mDefaultImage = tya.getDrawable(R.styleable.cydedex_cydedex_defaultImage);
                mRowCount = tya.getInt(R.styleable.cydedex_rowCount, DEFAULT_ROW);
                mColCount = tya.getInt(R.styleable.cydedex_colCount, DEFAULT_COL);
                // The reads sit inside try, so the TypedArray is recycled even if one of them
                // throws.
                DEF_VIDEO_RATIO = tya.getFloat(R.styleable.cydedex_defVideoRatio, DEF_VIDEO_RATIO);
            } finally {
                tya.recycle();
            }
        }
        createChildren();
    }

    private void resetMeasureSize() {
        // Example: width 1000 with 3 columns and margin 1 gives (1000 - 2) / 3 = 332. The sizes
        // are stored only when a default image was set; without one, the getters keep returning 0.
        int w = (getMeasuredWidth() - (mColCount - 1) * mMarginOfCell) / mColCount;
        int h = (getMeasuredHeight() - (mRowCount - 1) * mMarginOfCell) / mRowCount;

        if (mChildWidth != w || mChildHeight != h) {
            if (null != mDefaultImage) {
                mChildWidth = w;
                mChildHeight = h;
            }
        }
    }

    /**
     * 返回总共多少块
     */
    public int getAllCounts() {
        return mRowCount * mColCount;
    }

    /**
     * 得到每一块的高度
     */
    public int getChildHeight() {
        return mChildHeight;
    }

    /**
     * 得到每一块的宽度
     */
    public int getChildWidth() {
        return mChildWidth;
    }

    /**
     * 返回列的数目
     */
    public int getColCount() {
        return mColCount;
    }

    public SimpleDraweeView getImageView(int row, int col) {

        // Only upper bounds are checked; a negative row or column gives an index with no cell, and
        // getViewByIndex then returns null.
        if (row < mRowCount && col < mColCount) {
            return getViewByIndex(row * mColCount + col);
        }
        return null;
    }

    /**
     * 返回行的数目
     */
    public int getRowCount() {
        return mRowCount;
    }

    public TextView getStatusTextViewByIndex(int index) {
        TextView view = null;
        try {
            ViewGroup devView = (ViewGroup) mChildImage.get(index);
            view = (TextView) devView.findViewById(R.id.tv_dev_status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public SimpleDraweeView getViewByIndex(int index) {
        SimpleDraweeView v = null;
        try {
            // An index with no cell makes devView null; that exception, like a failed cast, is
            // caught and null is returned.
            ViewGroup devView = (ViewGroup) mChildImage.get(index);
            v = (SimpleDraweeView) devView.findViewById(R.id.iv_device_bk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    /**
     * 决定内部View的显示尺寸和自己的尺寸。
     * 参数是由父View传递过来的MeasureSpec。
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = measureSpec(widthMeasureSpec);
        // Height follows width; for example, 1280 wide at 0.5625 gives 720. super.onMeasure then
        // lays out the rows against that exact height.
        int h = (int) (w * DEF_VIDEO_RATIO);
        setMeasuredDimension(w, h);

        // The count check keeps resetMeasureSize from dividing by zero.
        if (mColCount > 0 && mRowCount > 0) {
            resetMeasureSize();
        }
        int newHeightSpec = MeasureSpec.makeMeasureSpec(h,
                MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }

    public void recycle(){
        Collection<View> views = mChildImage.values();
        for(View view : views){
            SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.iv_device_bk);
        }
    }

    public void resetImages(){
        Collection<View> views = mChildImage.values();
        for(View view : views){
            SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.iv_device_bk);
            // Every cell is reset to the default cover at the shared ratio.
            imageView.setAspectRatio(DEF_VIDEO_RATIO);
            imageView.setActualImageResource(R.drawable.default_device_cover);
        }
    }

    public void resetImages(int url){
        Collection<View> views = mChildImage.values();
        for(View view : views){
            SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.iv_device_bk);
            // The argument is passed as a drawable resource id to every cell; the aspect ratio is
            // left as it is.
            imageView.setActualImageResource(url);
        }
    }


    /**
     * Unchanged counts return before any work. Otherwise cell sizes are recomputed from the last
     * measured size and every cell is rebuilt, so views obtained earlier from getViewByIndex or
     * getStatusTextViewByIndex are no longer in the layout.
     */
    public void setGridCount(int row, int col) {
		/* 1.更新行列数据 */
        if (mRowCount == row && mColCount == col) {
            return;
        }

        mRowCount = row;
        mColCount = col;
		/* 2.调整子元素的尺寸 */
        if (mColCount > 0 && mRowCount > 0) {
            resetMeasureSize();
        }
        createChildren();
    }
}
