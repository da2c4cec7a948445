/*
 * Shows one image cell whose height is always the measured width times 9/16. initView reads the
 * marginOfCell and defaultImage attributes, then createChildren builds a vertical column holding
 * one horizontal row, which holds the inflated image item. onMeasure sets this view's size first
 * and then records it as the child size, but only when a default image is set. Callers load images
 * through getImageView and can restore the default with resetImages.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;

public class DiscoveryImageView extends LinearLayout {
    // 默认 16:9
    private static final float DEF_VIDEO_RATIO = 9 / 16.0f;
    private static final int DEFAULT_MARGIN = 1;

    private SimpleDraweeView mSdv;
    private Drawable mDefaultImage;

    private int mMarginOfCell = DEFAULT_MARGIN;
    private int mChildWidth = 0;
    private int mChildHeight = 0;

    public DiscoveryImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public DiscoveryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void createChildren() {
        // Clearing first keeps a repeated call from stacking a second row; the row's zero height
        // with weight 1 fills the column, and the cell's zero width with weight 1 fills the row.
        removeAllViews();

        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(HORIZONTAL);
        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        addView(line, blp);

        View view = LinearLayout.inflate(getContext(), R.layout.item_discovery_imageview, null);
        mSdv = (SimpleDraweeView) view.findViewById(R.id.iv_public_discovery);
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        line.addView(view, lp);
    }

    private void initView(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
            try {
                mMarginOfCell = ta.getInt(R.styleable.cydedex_marginOfCell, DEFAULT_MARGIN);
                mDefaultImage = ta.getDrawable(R.styleable.cydedex_cydedex_defaultImage);
            } finally {
                // Recycling in finally returns the TypedArray even when reading an attribute
                // throws.
                ta.recycle();
            }
        }

        createChildren();
    }

    private int measureSpec(int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);

        switch (mode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                return size;
            // An unspecified width gives 0, which makes the height 0 as well.
            case MeasureSpec.UNSPECIFIED:
            default:
                return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度按宽度的 16:9 比例计算
        int mw = measureSpec(widthMeasureSpec);
        int mh = (int) (mw * DEF_VIDEO_RATIO);

        setMeasuredDimension(mw, mh);
        // This must run after setMeasuredDimension so that getMeasuredWidth and getMeasuredHeight
        // return the new size.
        resetMeasureSize();

        // Passing the computed height as EXACTLY makes the children fill the 16:9 box.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void resetMeasureSize() {
        int st = getMeasuredWidth();
        int et = getMeasuredHeight();
        if (mChildWidth != st || mChildHeight != et) {
            // With no default image, the child width and height stay at 0 and never follow the
            // measured size.
            if (mDefaultImage != null) {
                mChildWidth = st;
                mChildHeight = et;
            }
        }
    }

    public int getChildHeight() {
        return mChildHeight;
    }

    public int getChildWidth() {
        return mChildWidth;
    }

    public SimpleDraweeView getImageView() {
        return mSdv;
    }

    public void resetImages() {
        // Puts back the drawable taken from the defaultImage attribute.
        mSdv.setImageDrawable(mDefaultImage);
    }

}
