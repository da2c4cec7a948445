/*
 * Replaces Button's drawing with a horizontally centred group of an optional icon, a gap of
 * mTextMargin and the text. When a message count is set, a small filled dot is drawn after the end
 * of the text. onMeasure sizes the view from the same content unless the spec is EXACTLY. init
 * reads the margin, badge sizes, colours and icon from styled attributes. The badge paints are
 * built lazily on their first use.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.cydedex.R;

public class ButtonEx extends Button {

	public static final int DEF_MSG_BKG_COLOR = Color.RED;
	public static final int DEF_MSG_TEXT_COLOR = Color.WHITE;
	public static final int DEF_MSG_TEXT_PADDING = 3;
	/**
	 * This is a raw pixel value, used as the fallback for getDimension, which returns pixels.
	 */
	public static final int DEF_MSG_TEXT_SIZE = 35;
	public static final int DEF_TEXT_MARGIN = 15;

	/**
	 * Null or empty means no dot is drawn; setMsgNumber sets it.
	 */
	protected String mMsgText = null;
	protected Drawable mDrawableIcon;
	protected Paint mMsgBkgPaint;
	protected Paint mMsgTextPaint;
	
	protected int mTextMargin = DEF_TEXT_MARGIN;
	protected int mMsgPadding = DEF_MSG_TEXT_PADDING;
	protected int mMsgTextSize = DEF_MSG_TEXT_SIZE;
	protected int mMsgTextColor = DEF_MSG_TEXT_COLOR;
	protected int mMsgBkgColor = DEF_MSG_BKG_COLOR;
	
	public ButtonEx(Context context) {
		super(context);
		init(context, null);
	}

	public ButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

    private int calcLayoutHeight(int measureHeight) {
    	int mode = MeasureSpec.getMode(measureHeight);
    	int height = MeasureSpec.getSize(measureHeight);
    	int resultSize = height;
    	
    	// AT_MOST and UNSPECIFIED both return padding plus content, and the AT_MOST limit is not
    	// applied, so the result can exceed it.
    	if (mode != MeasureSpec.EXACTLY) {
    		resultSize = getPaddingTop() + getPaddingBottom() + getContentHeight();
    	}
    	
    	return resultSize;
    }
    
    private int calcLayoutWidth(int measureWidth) {
    	int mode = MeasureSpec.getMode(measureWidth);
    	int width = MeasureSpec.getSize(measureWidth);
    	int resultSize = width;
    	
    	if (mode != MeasureSpec.EXACTLY) {
    		resultSize = getPaddingLeft() + getPaddingRight() + getContentWidth();
    	}
    	
    	return resultSize;
    }
    
    /**
     * The icon's height takes priority. Text height is used only when there is no icon, and it is
     * 0 when the text is empty.
     */
    private int getContentHeight() {
    	int height = 0;
    	
    	if (mDrawableIcon != null) {
    		height = mDrawableIcon.getMinimumHeight();
    	} else {
    		TextPaint paint = getPaint();
        	String text = getText().toString();
        	
    		if (paint != null && !TextUtils.isEmpty(text)) {
            	FontMetrics metrics = paint.getFontMetrics();
            	// top is negative and bottom is positive, so the sum of their absolute values
            	// equals bottom - top. For example, top -20 and bottom 5 give 25.
            	height = (int) (Math.abs(metrics.bottom) + Math.abs(metrics.top));
            }
    	}
    	
    	return height;
    }
    
    /**
     * The margin is added only when both the text and the icon are present. For example, text 80
     * plus icon 24 plus margin 15 gives 119, and text alone gives 80.
     */
    private int getContentWidth() {
    	int count = 0;
    	int width = 0;
    	
    	TextPaint paint = getPaint();
    	String text = getText().toString();
    	
    	if (paint != null && !TextUtils.isEmpty(text)) {
    		width += paint.measureText(text);
    		++count;
        }
    	
    	if (mDrawableIcon != null) {
    		width += mDrawableIcon.getMinimumWidth();
    		++count;
    	}
    	
    	if (2 <= count) {
    		width += mTextMargin;
    	}
    	
    	return width;
    }
    
    /**
     * The colour is read only on the first call, so changing mMsgBkgColor afterwards does not
     * affect an existing paint.
     */
    private Paint getMsgBkgPaint() {
    	if (mMsgBkgPaint == null) {
    		mMsgBkgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		mMsgBkgPaint.setAntiAlias(true);
    		mMsgBkgPaint.setColor(mMsgBkgColor);  
    		mMsgBkgPaint.setStyle(Style.FILL);
    		mMsgBkgPaint.setStrokeWidth(1);
        }
    	
    	return mMsgBkgPaint;
    }
    
    private TextPaint getMsgTextPaint() {
    	if (mMsgTextPaint == null) {
    		mMsgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    		mMsgTextPaint.setColor(mMsgTextColor);
    		mMsgTextPaint.setTextSize(mMsgTextSize);
    		mMsgTextPaint.setTextAlign(Align.CENTER);
    		mMsgTextPaint.setStrokeWidth(1);
        }
    	
    	return (TextPaint) mMsgTextPaint;
    }
    
    private void init(Context context, AttributeSet attrs) {
    	// Without attrs, the field defaults stay and no icon is set.
    	if (attrs != null) {
    		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.cydedex);
    		
    		try {
    			mTextMargin = (int) typedArray.getDimension(5, DEF_TEXT_MARGIN);
        		mMsgPadding = (int) typedArray.getDimension(6, DEF_MSG_TEXT_PADDING);
        		mMsgTextSize = (int) typedArray.getDimension(3, DEF_MSG_TEXT_SIZE);
        		mMsgTextColor = typedArray.getColor(13, DEF_MSG_TEXT_COLOR);
        		mMsgBkgColor = typedArray.getColor(14, DEF_MSG_BKG_COLOR);
        		
        		setDrawableIcon(typedArray.getDrawable(1));
    		} finally {
        		typedArray.recycle();
    		}
    	}
    }
    
    /**
     * Rounds to the nearest pixel. For example, 6dp at density 3.0 gives 18.5, which becomes 18.
     */
    public int dip2Px(float dpValue){
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    @Override
	protected void drawableStateChanged() {
    	super.drawableStateChanged();
		
		Drawable drawable = mDrawableIcon;
		
		// Passes pressed, focused and other states to a stateful icon so that it matches the
		// button.
		if (drawable != null && drawable.isStateful()) {
			drawable.setState(getDrawableState());
		}
	}
    
    @SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
    	// super.onDraw is never called, so Button's own text layout is not drawn. The background
    	// still appears because View.draw paints it before onDraw.
    	canvas.save();
    	
    	TextPaint paint = getPaint();
    	String text = getText().toString();
    	float contentWidth = 0, textWidth = 0;
    	
    	if (paint != null) {
    		textWidth = getPaint().measureText(text);
    		contentWidth += textWidth;
    	}
    	
    	int drawableWidth = 0;
    	if (mDrawableIcon != null) {
    		drawableWidth = mDrawableIcon.getMinimumWidth();
    		contentWidth += drawableWidth;
    	}
    	
    	if (mDrawableIcon != null && !TextUtils.isEmpty(text)) {
    		contentWidth += mTextMargin;
    	}
    	
    	// Centres the group. For example, a width of 200 with content 119 starts drawing at 40.5.
    	float l = (getWidth() - contentWidth) / 2;
    	if (mDrawableIcon != null) {
    		canvas.save();
			// Centres the icon vertically at its minimum height.
			canvas.translate(l, (getHeight() - mDrawableIcon.getMinimumHeight()) / 2);
			mDrawableIcon.setBounds(0, 0, drawableWidth, mDrawableIcon.getMinimumHeight());
			
			mDrawableIcon.draw(canvas);
			canvas.restore();
			
			l += drawableWidth + mTextMargin;
    	}
    	
		float t = 0;
		if (paint != null) {
			paint.setColor(getCurrentTextColor());
			paint.drawableState = getDrawableState();
			FontMetrics metrics = paint.getFontMetrics();
			
			// t is the top of a vertically centred text box, and the baseline is t - top. For
			// example, height 60, top -20 and bottom 5 give t = 17.5 and a baseline of 37.5.
			t = (getHeight() - (metrics.bottom  - metrics.top)) / 2;
			canvas.drawText(getText().toString(), l, t - metrics.top, paint);
			
			l += textWidth;
		}
		
		// the message badge is drawn as a small dot after the text
		if (!TextUtils.isEmpty(mMsgText)) {
			TextPaint msgTextPaint = getMsgTextPaint();
			msgTextPaint.drawableState = getDrawableState();
			FontMetrics metrics = msgTextPaint.getFontMetrics();
			
			float msgTextHeight = metrics.bottom  - metrics.top;
			
			RectF rectF = null;
			
			// The dot is 6dp across and centred at (l, t), which is the right end of the text at
			// the top of its box. msgPadding / 2 uses integer division, so 18 becomes 9.
			int msgPadding = dip2Px(6);
			
			rectF = new RectF(
					l - msgPadding / 2,
					t - msgPadding / 2,
					l + msgPadding / 2,
					t + msgPadding / 2);
				
			canvas.drawOval(rectF, getMsgBkgPaint());
		}
		canvas.restore();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	setMeasuredDimension(calcLayoutWidth(widthMeasureSpec), calcLayoutHeight(heightMeasureSpec));
    }
    
    /**
     * A null drawable is ignored and the previous icon stays. Neither a relayout nor an invalidate
     * is requested here.
     */
    public void setDrawableIcon(Drawable drawable) {
    	if (drawable != null) {
	    	// With the callback set, the drawable's own invalidations redraw this view.
	    	drawable.setCallback(this);
	        if (drawable.isStateful()) {
	            drawable.setState(getDrawableState());
	        }
	        drawable.setVisible(getVisibility() == VISIBLE, false);
	        mDrawableIcon = drawable;
    	}
    }
    
    /**
     * Above 99 the text becomes "99+", from 1 to 99 it becomes the digits, and 0 or below clears
     * it. Only whether it is empty matters to onDraw. The view is not invalidated here, so the dot
     * changes on the next draw.
     */
    public void setMsgNumber(int number) {	
		if(number > 99) {
			mMsgText = "99+";
		} else if (number > 0) {
			mMsgText = "" + number;
		} else {
			mMsgText = null;
		}
    }
}
