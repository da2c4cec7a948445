package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;

/** the control button is refreshing or loading.*/
public class LoadingBtn extends LinearLayout {

	/** button on word control.*/
	private TextView mButtonTxt;

	/** progress bar shown while loading.*/
	private ProgressBar mLoadingBar;

	/** background picture control.*/
	private Drawable mBgDrawable;

	/** Click on the button to monitor the event callback.*/
	protected OnClickListener mOnClickListener = null;

	/**
	 * Reports LoadingBtn itself as the clicked view, not the inner text view.
	 */
	final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(LoadingBtn.this);
			}
		}
	};

	public LoadingBtn(Context context) {
		this(context, null);
	}

	public LoadingBtn(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflated without a parent, then added with MATCH_PARENT width and WRAP_CONTENT height.
		View rootView = LayoutInflater.from(context).inflate(R.layout.loading_btn, null);

		mButtonTxt = (TextView) rootView.findViewById(R.id.loading_btn_txt);
		mLoadingBar = (ProgressBar) rootView.findViewById(R.id.loading_btn_pbar);

		addView(rootView, new LayoutParams(-1, -2));

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.cydedex);

		Drawable pbarData = typedArray.getDrawable(R.styleable.cydedex_pbar_src);
		if (pbarData != null) {
			setPbarDrawable(pbarData);
		}

		ColorStateList stateList = typedArray.getColorStateList(R.styleable.cydedex_textColor);
		if (stateList != null) {
			setTextColor(stateList);
		}

		CharSequence text = typedArray.getText(R.styleable.cydedex_text);
		setText(text);

		// The background attribute goes to the text view through the setBackground override; the
		// layout itself keeps none.
		mBgDrawable = typedArray.getDrawable(R.styleable.cydedex_android_background);
		setBackground(mBgDrawable);
		typedArray.recycle();
	}

	/**
	 * that the button is monitored.
	 *
	 * @return true if a click listener has been set.
	 */
	@Override
	public boolean hasOnClickListeners() {
		// Reflects only listeners set through setOnClickListener here.
		return mOnClickListener != null;
	}

	/**
	 * whether the progress bar is showing.
	 *
	 * @return returns true while loading, otherwise returns false.
	 */
	public boolean isLoading() {
		// Loading state is read from the progress bar's visibility, so startLoading and
		// stopLoading define it.
		return mLoadingBar.getVisibility() == VISIBLE;
	}

	@Override
	public void setBackground(Drawable background) {
		// the view's own constructor may call this before the text view exists
		if (background != null && mButtonTxt != null)
			mButtonTxt.setBackgroundDrawable(background);
	}

	@Override
	public void setClickable(boolean clickable) {
		// Affects only the text view; the outer layout's clickable state is unchanged.
		mButtonTxt.setClickable(clickable);
	}

	/**
	 * set the button state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// mButtonTxt is assigned only after the super constructor returns, so it can still be null
		// here.
		if (mButtonTxt != null) {
			mButtonTxt.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * set the obserbler.
	 *
	 * @param click monitor of press the button.
	 */
	@Override
	public void setOnClickListener(final OnClickListener click) {
		// Clicks are taken by the text view only, so none fire while it is hidden by startLoading.
		mOnClickListener = click;
		mButtonTxt.setOnClickListener(onClickListener);
	}

	/**
	 * rotation of the set figure. pbarDrawable rotation of the figure.
	 */
	public void setPbarDrawable(Drawable pbarDrawable) {
		mLoadingBar.setIndeterminateDrawable(pbarDrawable);
	}

	/**
	 * rotation of the set figure resouce. pbarResId rotation of the figure resouce.
	 */
	public void setPbarResource(int pbarResId) {
		setPbarDrawable(getResources().getDrawable(pbarResId));
	}

	/**
	 * set these buttons are selected.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (mButtonTxt != null) {
			mButtonTxt.setSelected(selected);
		}
		super.setSelected(selected);
	}

	/**
	 * set the button text. txt control display content.
	 */
	public void setText(final CharSequence txt) {
		mButtonTxt.setText(txt);
	}

	/**
	 * set the button text. resId resource id.
	 */
	public void setText(int resId) {
		mButtonTxt.setText(resId);
	}

	/**
	 * Set the color of button text. colorStateList color pair.
	 */
	public void setTextColor(ColorStateList colorStateList) {
		mButtonTxt.setTextColor(colorStateList);
	}

	/**
	 * Set the color of button text. color
	 */
	public void setTextColor(int color) {
		mButtonTxt.setTextColor(color);
	}

	/**
	 * Hidden control button, display rotating figure control
	 */
	public void startLoading() {
		// Text and progress bar are swapped so exactly one is visible; stopLoading reverses this.
		mButtonTxt.setVisibility(GONE);
		mLoadingBar.setVisibility(VISIBLE);
	}

	/**
	 * Hidden controls rotation, display button control
	 */
	public void stopLoading() {
		mButtonTxt.setVisibility(VISIBLE);
		mLoadingBar.setVisibility(GONE);
	}

}
