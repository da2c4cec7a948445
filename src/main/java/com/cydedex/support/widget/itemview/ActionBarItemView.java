/*
 * Builds an action-bar item from an inflated layout that holds a left divider line and an icon,
 * and configures it from XML attributes during construction. Enabled and selected state set on the
 * item are passed on to the icon so its drawable can follow them.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;

public class ActionBarItemView extends LinearLayout{

	private View mLeftLine;
	private ImageView mIvIcon;

	public ActionBarItemView(Context context) {
		this(context,null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mIvIcon.setEnabled(enabled);
	}

	public void setImageRes(int resId){
		mIvIcon.setImageResource(resId);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		mIvIcon.setSelected(selected);
	}

	public ActionBarItemView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public ActionBarItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflation and the lookups below must run before the setEnabled call further down,
		// because the overridden setEnabled dereferences mIvIcon.
		inflate(context, R.layout.itemview_actionbar,this);
		mLeftLine= findViewById(R.id.item_left_line);
		mIvIcon = (ImageView) findViewById(R.id.image_view);
		TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.ActionBarItemView);
		boolean isShowLeftLine = type.getBoolean(R.styleable.ActionBarItemView_isShowLeftLine,true);
		boolean isEnabled = type.getBoolean(R.styleable.ActionBarItemView_isEnabled,true);
		int imageRes = type.getResourceId(R.styleable.ActionBarItemView_imageRes,-1);
		type.recycle();

		// INVISIBLE rather than GONE keeps the line's space, so the icon stays in the same place
		// whether or not the line shows.
		mLeftLine.setVisibility(isShowLeftLine?View.VISIBLE:View.INVISIBLE);
		setEnabled(isEnabled);
		mIvIcon.setImageResource(imageRes);
	}

}
