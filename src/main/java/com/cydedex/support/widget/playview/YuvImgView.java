/*
 * An ImageView that center-crops its image and sizes itself to keep a width-to-height ratio (16:9
 * by default), or fills the display in full-screen mode. The ratio comes from a layout attribute
 * or setViewRatio, and each setter calls requestLayout so onMeasure applies the new state.
 */
package com.cydedex.support.widget.playview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.cydedex.R;

public class YuvImgView extends ImageView {

	// View 显示比列
	private float mViewRatio = 16f / 9f;
	// 是否是全屏
	boolean mIsFullScreen = false;

	/**************************************************************************
	 * 构造和初始化
	 *************************************************************************/
	public YuvImgView(Context context) {
		super(context);
		Init(context, null);
	}

	public YuvImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context, attrs);
	}

	private void Init(Context context, AttributeSet attr) {
		initAttrs(attr);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * 初始化自己设置的属性
	 * 
	 * @param attrs
	 */
	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
			try {
				// Only index 0, the first ViewPlay attribute, is read as the ratio; other indices
				// are ignored.
				for (int i = 0; i < ta.getIndexCount(); i++) {
					int ai = ta.getIndex(i);

					switch (ai) {
						// 第一个属性：显示比例
						case 0:
							mViewRatio = ta.getFloat(0, mViewRatio);
							break;
					}
				}
			}
			finally {
				ta.recycle();
			}
		}
	}

	/**************************************************************************
	 * 计算显示区域
	 *************************************************************************/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int specW = MeasureSpec.getMode(widthMeasureSpec);
		final int specH = MeasureSpec.getMode(heightMeasureSpec);
		int logicW = MeasureSpec.getSize(widthMeasureSpec);
		int logicH = MeasureSpec.getSize(heightMeasureSpec);

		// Full screen ignores both measure specs and takes the display's pixel size.
		if (mIsFullScreen) {
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			logicW = dm.widthPixels;
			logicH = dm.heightPixels;
		}
		else {
			// Fixed width with free height gives height = width / ratio; 1280 at 16:9 gives 720.
			// Under AT_MOST it is used only if smaller than the limit, and under UNSPECIFIED only
			// if the given height is zero or less.
			if (specW == MeasureSpec.EXACTLY && (specH == MeasureSpec.AT_MOST || specH == MeasureSpec.UNSPECIFIED)) {
				int w = logicH;
				int h = logicH;

				// A ratio of zero or less keeps the given size unchanged.
				if (0 < mViewRatio) w = (int) (logicW / mViewRatio);

				if ((w < h && specH == MeasureSpec.AT_MOST) || (h <= 0 && specH == MeasureSpec.UNSPECIFIED)) logicH = w;
			}
			else if ((specW == MeasureSpec.AT_MOST || specW == MeasureSpec.UNSPECIFIED) && specH == MeasureSpec.EXACTLY) {
				int w = logicW;
				int h = logicW;

				if (0 < mViewRatio) h = (int) (logicH * mViewRatio);

				if ((h < w && specW == MeasureSpec.AT_MOST) || (w <= 0 && specW == MeasureSpec.UNSPECIFIED)) logicW = h;
			}
			else if (specW == MeasureSpec.AT_MOST && specH == MeasureSpec.AT_MOST) {
				if (0 < mViewRatio) {
					final int w = (int) (logicW / mViewRatio);
					final int h = (int) (logicH * mViewRatio);

					if (w < logicH) logicH = w;
					else logicW = h;
				}
			}
		}

		setMeasuredDimension(logicW, logicH);
	}

	/**************************************************************************
	 * 接口函数
	 *************************************************************************/

	/**
	 * 设置是否为全屏状态
	 * 
	 * @param b
	 *            为true充满整个屏幕，否则按比例来显示
	 */
	public void setFullscreen(boolean b) {
		// Unchanged state skips a needless relayout.
		if (mIsFullScreen != b) {
			mIsFullScreen = b;
			requestLayout();
		}
	}

	/**
	 * 设置比例，并更改绘制区域
	 * 
	 * @param curRatio
	 *            更改的比例
	 */
	public void setViewRatio(float curRatio) {
		mViewRatio = curRatio;
		requestLayout();
	}

}
