/*
 * Hosts a single custom view inside this LinearLayout and gives chained setters that find a child
 * of that view by id and change its text, drawable, visibility, enabled or selected state, or
 * click listener. setCustomView must be called first and only once. Every other public method
 * calls checkCustomView before touching mCustomView, so using one earlier throws a
 * RuntimeException. Each setter returns this, so calls can be chained.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {
	
	/**
	 * Stays null until setCustomView attaches a view, and is never cleared afterwards;
	 * checkCustomView treats null as "not attached yet".
	 */
	protected View mCustomView = null;
	
	public ActionBar(Context context) {
		super(context);
		initActionBar(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initActionBar(context, attrs);
	}

	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initActionBar(context, attrs);
	}
	
	private void checkCustomView() {
		if (mCustomView == null) {
			throw new RuntimeException("setCustomView() is not called.");
		}
	}
	
	/**
	 * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at the
	 * caller's assignment, not here. An id that is not found returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id) {
		checkCustomView();
		return (T) mCustomView.findViewById(id);
	}
	
	protected void initActionBar(Context context, AttributeSet attrs) {
		// Clickable views consume touch events, so taps on empty parts of the bar are not passed
		// to views underneath it.
		setClickable(true);
	}
	
	public ActionBar setBkgDrawable(Drawable drawable) {
		checkCustomView();
		
		mCustomView.setBackgroundDrawable(drawable);
		return this;
	}
	
	public ActionBar setBkgResource(int id) {
		checkCustomView();
		
		mCustomView.setBackgroundResource(id);
		return this;
	}
	
	public ActionBar setCustomView(View view) {
		return setCustomView(view, null);
	}
	
	public ActionBar setCustomView(View view, LayoutParams params) {
		// A second call is rejected even with the same view, so the bar can never hold more than
		// one custom view.
		if (mCustomView != null) {
			throw new RuntimeException("setCustomView() is called again.");
		}
		
		if (view == null) {
			throw new IllegalArgumentException("setCustomView():view can not be null.");
		}
		
		// The field is set before addView, so the same reference is used by every later lookup.
		mCustomView = view;
		if (params == null) {
			addView(mCustomView);
		} else {
			addView(mCustomView, params);
		}
		
		return this;
	}
	
	public ActionBar setDrawable(int id, int drawable) {
		checkCustomView();
		
		View view = mCustomView.findViewById(id);
		// ImageViews get the resource as their image content; any other view gets it as its
		// background.
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(drawable);
		} else {
			view.setBackgroundResource(drawable);
		}
		
		return this;
	}
	
	public ActionBar setDrawable(int id, Drawable drawable) {
		checkCustomView();
		
		View view = mCustomView.findViewById(id);
		view.setBackgroundDrawable(drawable);
		
		return this;
	}
	
	public ActionBar setEnabled(int id, boolean enabled) {
		checkCustomView();
		
		View view = mCustomView.findViewById(id);
		view.setEnabled(enabled);
		
		return this;
	}
	
	public ActionBar setOnClickListener(int id, View.OnClickListener listener) {
		checkCustomView();
		
		View view = mCustomView.findViewById(id);
		view.setOnClickListener(listener);
		
		return this;
	}
	
	public ActionBar setResource(int id, int drawable) {
		checkCustomView();
		
		mCustomView.findViewById(id).setBackgroundResource(drawable);
		
		return this;
	}
	
	public ActionBar setSelected(int id, boolean selected) {
		checkCustomView();
		
		mCustomView.findViewById(id).setSelected(selected);
		
		return this;
	}
	
	public ActionBar setText(int id, int text) {
		checkCustomView();
		
		// The found view must be a TextView; any other type throws ClassCastException on this
		// cast.
		TextView tv = (TextView) mCustomView.findViewById(id);
		tv.setText(text);
		
		return this;
	}
	
	public ActionBar setText(int id, CharSequence text) {
		checkCustomView();
		
		TextView tv = (TextView) mCustomView.findViewById(id);
		tv.setText(text);
		
		return this;
	}
	
	public ActionBar setVisibility(int id, int visibility) {
		checkCustomView();
		
		mCustomView.findViewById(id).setVisibility(visibility);
		
		return this;
	}
}
