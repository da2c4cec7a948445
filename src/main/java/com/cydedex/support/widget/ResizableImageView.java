/*
 * An image view that, once a drawable is set, takes the offered width and sets its height from the
 * drawable's aspect ratio; without a drawable it measures normally.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose height follows the drawable's aspect ratio
 * at the measured width
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 设置了图片
		Drawable d = getDrawable();
		if (d != null) {
			// 以宽作为参考
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// 高度和宽度成正比
			int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
			// The height is rounded up: width 300 with a 640 by 480 image gives 225, and width 301
			// gives 225.75, rounded to 226.
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
