package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that tints its drawable light gray while pressed.
 */
public class LightGrayImageView extends AppCompatImageView {

	public LightGrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LightGrayImageView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no drawable set there is nothing to tint, and the touch is handled as usual.
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
				break;
			}
			// CANCEL also clears the tint, so an interrupted press does not leave the image gray.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				drawable.clearColorFilter();
				break;
			}
		}
		setImageDrawable(drawable);
		return super.onTouchEvent(event);
	}
}
