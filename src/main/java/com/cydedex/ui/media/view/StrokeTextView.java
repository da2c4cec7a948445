/*
 * A TextView that draws an outlined copy of its own text underneath itself. An internal TextView
 * gets the same text, size, typeface and gravity, and is painted filled and stroked in a fixed
 * blue before the normal text is drawn on top. Measure, layout and layout params are passed on to
 * the copy so that both views take the same bounds.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StrokeTextView extends TextView {
	private TextView mTextView = null;

	public StrokeTextView(Context context) {
		this(context, null);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The copy is built from the same attributes and style, so padding and other XML settings
		// match the outer view.
		mTextView = new TextView(context, attrs, defStyle);
	}

	/**
	 * Runs before every draw, so changes to the outer view's size, typeface or gravity reach the
	 * copy. The size is copied in pixels to avoid scaling it again, and the stroke is 2 px wide.
	 */
	public void applyStroke() {
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
		mTextView.setTypeface(getTypeface());
		TextPaint tp = mTextView.getPaint();
		tp.setStrokeWidth(2);
		tp.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextView.setTextColor(Color.parseColor("#1E90FF"));
		mTextView.setGravity(getGravity());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!TextUtils.equals(mTextView.getText(), getText())) {
			mTextView.setText(getText());
		}
		applyStroke();
		// The stroked copy is drawn first and super draws over it, so only the stroke edges show
		// around the normal glyphs.
		mTextView.draw(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The copy gets exactly the same bounds as the outer view.
		mTextView.layout(left, top, right, bottom);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		CharSequence s1 = mTextView.getText();
		// The copy's text is synced here, during measure, and again before each draw. postInvalidate redraws it with the
		// new text.
		if (s1 == null || !s1.equals(getText())) {
			mTextView.setText(getText());
			postInvalidate();
		}

		mTextView.measure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		mTextView.setLayoutParams(params);
		super.setLayoutParams(params);
	}
}
