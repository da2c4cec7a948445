/*
 * Draws a list of strings spaced along the horizontal axis, each centered on a baseline at half
 * the padded height. The spacing and widest-text width are computed on the first draw and cached.
 * Setting new strings clears that cache and requests a redraw. Text size and color come from XML
 * attributes when present and are applied to the paint once, when it is first created.
 */
package com.cydedex.devset;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class TxtArrayView extends View {

	protected boolean vertical = true;
	protected List<String> strings = null;
	
	private Paint txtPaint = null;
	private TxtLayout metrics = null;
	
	/**
	 * Fallback values used when the styled attributes are absent. They are read into the paint
	 * only once.
	 */
	private int textSize = 0x23;
	private int textColor = Color.BLACK;
	
	public TxtArrayView(Context context) {
		super(context);
		initAttrs(context, null);
	}
	public TxtArrayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	public TxtArrayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
			try {
				textSize = a.getDimensionPixelSize(R.styleable.cydedex_font_size, textSize);
				textColor = a.getColor(R.styleable.cydedex_font_color, textColor);
			} finally {
				a.recycle();
			}
		}
	}

	private Paint getTxtPaint () {
		if (null == txtPaint) {
			txtPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			txtPaint.setColor(textColor);
			txtPaint.setTextSize(textSize);
			txtPaint.setTextAlign(Paint.Align.CENTER);
			txtPaint.setStrokeWidth(1);
		}
		return txtPaint;
	}
	// spacing: distance between adjacent strings; textWidth: width of the widest string
	private TxtLayout computeMetrics(int range) {
		// Computed only for a non-empty list, and cached until setStrings resets it. With 3
		// strings, range 300 and widest text 60, spacing starts at 100 and grows by (100-60)/2 to
		// 120. That gives centers 30, 150 and 270, so the outer strings touch both ends.
		if (null == metrics && !NetworkUtils.isEmptyList(strings)) {
			metrics = new TxtLayout();
			metrics.spacing = range / strings.size();
			for (String s : strings) {
				Rect bounds = new Rect();
				getTxtPaint().getTextBounds(s, 0, s.length(), bounds);
				if (metrics.textWidth < bounds.width()) {
					metrics.textWidth = bounds.width();
				}
			}
			if (2 <= strings.size()) {
				metrics.spacing += (metrics.spacing - metrics.textWidth) / (strings.size() - 1);
			}
		}
		return metrics;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int posLeft = getPaddingLeft();
		int posTop = getPaddingTop();
		int w = getWidth() - posLeft - getPaddingRight();
		int h = getHeight() - posTop - getPaddingBottom();
		if (null != strings && 0 < w && 0 < h) {
			// The range is the width when vertical is true and the height otherwise. The resulting
			// offsets are always applied along x.
			TxtLayout metrics = computeMetrics(vertical ? w : h);
			for (int i = 0; i < strings.size(); ++i) {
				// The paint is center-aligned, so x is the middle of each slot. txtPaint already
				// exists because computeMetrics created it for any non-empty list.
				canvas.drawText(strings.get(i), posLeft + i * metrics.spacing + metrics.textWidth / 2, posTop + h / 2, txtPaint);
			}
		}
	}
	
	public void setStrings (List<String> strings) {
		if (this.strings != strings) {
			this.strings = strings;
			metrics = null;
			invalidate();
		}
	}
	public void setStrings (String[] strings) {
		// An array reported empty clears the strings. Otherwise the items are copied into a new
		// list, which as a new instance always passes the reference check in setStrings(List).
		if(NetworkUtils.isEmptyArray(strings)){
			this.strings = null;
			metrics = null;
			invalidate();
		}else{
			List<String> stringsList = new ArrayList<String>();
			for (String str : strings) {
				stringsList.add(str);
			}
			setStrings(stringsList);
		}
		
	}

}
