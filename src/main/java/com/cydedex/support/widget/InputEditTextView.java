/*
 * Wraps a TextInputLayout and an EditText, inflated from item_input_edit_view, in a FrameLayout,
 * and adds a right-side action icon, an eye icon for password modes and two bottom lines that swap
 * on focus. The constructor reads styled attributes into fields, initView looks up the child
 * views, and initData applies those fields and installs the listeners, so the fields must be set
 * before initData runs. An internal TextWatcher enforces maxLength, updates icon visibility and
 * hint colors, and forwards to a caller's watcher. A fixed prefix, preStr, can be kept ahead of
 * the typed text: setText and setPreString prepend it, and getContent strips it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** some views with bottom lines filled in information.*/
public class InputEditTextView extends FrameLayout implements View.OnClickListener {

	/** hint of editText.*/
	private String mEditHint;

	/**
	 * Hint color used while the text is blank; hintColor1 replaces it once the text has non-blank
	 * content, as chosen in afterTextChanged.
	 */
	private int hintColor;
	private int hintColor1;

	/** bottom line of edittext.*/
	private boolean isShowBottomLine = true;

	/** is show password ?*/
	private boolean isShowedPasswd = false;

	/** information type about edittext.*/
	private int inputType = InputType.TYPE_CLASS_TEXT;

	/**
	 * When false, setRightImageVisibility hides both right-side icons whatever the text.
	 */
	private boolean isShowRightImage = true;

	/** IME options of the edit text.*/
	private int imeOptions = 0;

	/** top margin of the bottom lines.*/
	private int bottomLineMarginTop = 8;

	/** whether is editable.*/
	private boolean isEditable = true;

	/** the characters is Ssid ?*/
	private boolean isSsid = false;

	/** the characters is dropdown ?*/
	private boolean isDropDown = false;

	/** The maximum length that can be entered.*/
	private int maxLength = 0;

	/** entire layout control.*/
	private View mViewRoot;

	/** the input view.*/
	protected EditText mEditText;

	/** filled wrapper in information.*/
	private TextInputLayout mTilWrapper;

	/** the view is bottom line of edit text.*/
	private View mBottomLine, mBottomLine1;

	/** clean text or dropdown button.*/
	private ImageView mIvRight;

	/** control password to show or hide.*/
	private ImageView mIvRightEx;

	/**
	 * Prefix kept in front of the typed text; null or empty means no prefix, and getContent then
	 * returns the whole text.
	 */
	private String preStr;

	public InputEditTextView(Context context) {
		this(context, null);
	}

	public InputEditTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Counts characters in the range U+4E00 to U+9FA5. The pattern has no groups, so groupCount()
	 * is 0 and the inner loop adds one per match; two such characters plus two Latin letters give
	 * 2.
	 */
	private int getChineseCount(String str) {
		String regex = "[\\u4e00-\\u9fa5]";
		int count = 0;
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		while (m.find()) {
			for (int i = 0; i <= m.groupCount(); i++) {
				count = count + 1;
			}
		}
		return count;
	}

	/**
	 * This class treats inputType values 128 and 144 as password modes, and for them both icons
	 * are set up with the eye open. Otherwise a non-editable field shows a triangle (SSID or
	 * dropdown) or a direction arrow with the eye hidden, and an editable one shows the clear
	 * icon.
	 */
	private void initData() {
		if (128 != inputType && 144 != inputType) {
			if (!isEditable) {
				mIvRightEx.setVisibility(View.GONE);
				if (isSsid) {
					mIvRight.setImageResource(R.drawable.ssid_triangle_show);
				} else {
					if (isDropDown) {
						mIvRight.setImageResource(R.drawable.ssid_triangle_show);
					} else {
						mIvRight.setImageResource(R.drawable.input_edit_right_direct);
					}
				}
			} else {
				mIvRight.setImageResource(R.drawable.edit_clean_icon);
				mIvRightEx.setVisibility(View.GONE);
			}
		} else {
			mIvRight.setImageResource(R.drawable.edit_clean_icon);
			mIvRightEx.setImageResource(R.drawable.eye_open);
		}
		mBottomLine.setVisibility(isShowBottomLine ? VISIBLE : GONE);
		mBottomLine1.setVisibility(isShowBottomLine ? VISIBLE : GONE);
		mEditText.setHintTextColor(hintColor);

		mEditText.setInputType(inputType);
		mEditText.setImeOptions(imeOptions);

		mTilWrapper.setHint(mEditHint);

		// The cast holds only if the bottom lines sit in a LinearLayout in the inflated layout;
		// both lines get the same top margin.
		LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) mBottomLine.getLayoutParams();
		lLayoutParams.setMargins(0, bottomLineMarginTop, 0, 0);
		mBottomLine.setLayoutParams(lLayoutParams);


		LinearLayout.LayoutParams lLayoutParams1 = (LinearLayout.LayoutParams) mBottomLine1.getLayoutParams();
		lLayoutParams1.setMargins(0, bottomLineMarginTop, 0, 0);
		mBottomLine1.setLayoutParams(lLayoutParams1);

		// Only the unfocused line starts visible; the focus listener below then shows mBottomLine1
		// while focused and mBottomLine otherwise.
		mBottomLine1.setVisibility(GONE);

		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mBottomLine1.setVisibility(VISIBLE);
					mBottomLine.setVisibility(GONE);
				} else {
					mBottomLine1.setVisibility(GONE);
					mBottomLine.setVisibility(VISIBLE);
				}
			}
		});

		// Applies the isShowedPasswd attribute so the masking and the eye icon match from the
		// start.
		if (128 == inputType || 144 == inputType) {
			showOrHidePasswd(isShowedPasswd);
		}

		if (AppConfig.isBrandThrowBuild()) {
			mTilWrapper.setHintTextAppearance(R.style.hintAppearance);
		}


		// Without these listeners the icons of a non-editable field do nothing, and
		// onInterceptTouchEvent also takes its taps.
		if (isEditable) {
			mIvRight.setOnClickListener(this);
			mIvRightEx.setOnClickListener(this);
		}

		// Installs the internal watcher with no caller watcher. Each later public call adds one
		// more wrapper, so the max-length and icon logic then runs once per wrapper.
		addTextChangedListener(null);

		// SSID and dropdown fields keep the right icon visible even when empty; others show it
		// only with text, as setRightImageVisibility decides.
		if (!isSsid && !isDropDown) {
			setRightImageVisibility(mEditText.getText());
		} else {
			mIvRight.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		// Inflated with no parent, then added with MATCH_PARENT width and WRAP_CONTENT height (-1,
		// -2).
		mViewRoot = LayoutInflater.from(getContext()).inflate(R.layout.item_input_edit_view, null);
		addView(mViewRoot, new FrameLayout.LayoutParams(-1, -2));

		mTilWrapper = (TextInputLayout) mViewRoot.findViewById(R.id.text_input_layout);
		mEditText = (EditText) mViewRoot.findViewById(R.id.edit_text);
		mIvRight = (ImageView) mViewRoot.findViewById(R.id.iv_right);
		mIvRightEx = (ImageView) mViewRoot.findViewById(R.id.iv_right_ex);
		mBottomLine = (View) mViewRoot.findViewById(R.id.bottom_line);
		mBottomLine1 = (View) mViewRoot.findViewById(R.id.bottom_line2);

	}

	/**
	 * True shows the text plainly with the open eye, and false masks it with the closed eye. The
	 * flag is stored so that the eye click can toggle it.
	 */
	private void showOrHidePasswd(boolean isShow) {
		if (isShow) {
			mIvRightEx.setImageResource(R.drawable.eye_open);
			mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			mIvRightEx.setImageResource(R.drawable.eye_close);
			mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		isShowedPasswd = isShow;
	}

	public void addTextChangedListener(final TextWatcher watcher) {
		mEditText.addTextChangedListener(new TextWatcher() {

			// cou holds the full text length set in onTextChanged and compared with maxLength in
			// afterTextChanged.
			private int cou = 0;
			int selectionEnd = 0;

			@Override
			public void afterTextChanged(Editable s) {
				// Truncates to maxLength. If the cursor is at or past maxLength, everything from
				// maxLength up to the cursor is removed; otherwise only the one character at
				// maxLength is removed. With maxLength 5 and a sixth character typed at the end,
				// selectionEnd is 6 and delete(5, 6) runs. setText re-enters this watcher, and by
				// then the length is back at maxLength, so the check no longer fires.
				if (maxLength > 0 && cou > maxLength) {
					selectionEnd = mEditText.getSelectionEnd();
					if (maxLength <= selectionEnd) {
						s.delete(maxLength, selectionEnd);
						mEditText.setText(s.toString());
					} else {
						s.delete(maxLength, maxLength + 1);
						mEditText.setText(s.toString());
						// setText moves the cursor, so the earlier position is restored after an
						// edit in mid-text.
						mEditText.setSelection(selectionEnd);
					}
				}
				if (!isSsid && !isDropDown) {
					setRightImageVisibility(s);
				} else {
					mIvRight.setVisibility(View.VISIBLE);
				}
				if (null != watcher) {
					watcher.afterTextChanged(s);
				}
				// Blank means empty after trim, so text made only of spaces keeps hintColor.
				if (mEditText.getText().toString().trim().isEmpty()) {
					mEditText.setHintTextColor(hintColor);
				} else {
					mEditText.setHintTextColor(hintColor1);
					mTilWrapper.setHintTextAppearance(R.style.hintAppearance);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (null != watcher) {
					watcher.beforeTextChanged(s, start, count, after);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// cou ends as the whole current length. The cursor is placed after the inserted
				// characters, so start 2 with count 3 puts it at 5.
				cou = before + count;
				mEditText.setSelection(start + count);
				cou = mEditText.length();
				if (null != watcher) {
					watcher.onTextChanged(s, start, before, count);
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Only lengths are compared with preStr: the first preStr.length() characters are dropped and
	 * the rest is trimmed, so preStr "ID:" with text "ID: abc" gives "abc". Text as long as the
	 * prefix gives "", and shorter text or no prefix returns the text unchanged.
	 */
	public String getContent() {
		String str = mEditText.getText().toString();
		if (!TextUtils.isEmpty(preStr) && str.length() > preStr.length()) {
			return str.substring(preStr.length(), str.length()).trim();
		} else if (!TextUtils.isEmpty(preStr) && str.length() == preStr.length()) {
			return "";
		} else {
			return str;
		}
	}

	public EditText getEditText() {
		return mEditText;
	}

	public String getPreString() {
		return preStr;
	}

	public Editable getText() {
		return mEditText.getText();
	}

	public int getTextColor() {
		return mEditText.getCurrentTextColor();
	}

	public TextInputLayout getTextInputLayout() {
		return mTilWrapper;
	}

	@Override
	public void onClick(View v) {
		// The right icon resets the field to the prefix with the cursor at the end, or clears it
		// when there is no prefix. The eye icon toggles masking only in password modes and only
		// when there is text.
		switch (v.getId()) {
			case R.id.iv_right:
				if (!TextUtils.isEmpty(preStr)) {
					mEditText.setText(preStr);//如果有预设字符串, 点击之后是回到预设字符串
					mEditText.setSelection(mEditText.getText().length());
				} else {
					mEditText.setText("");
				}
				break;
			case R.id.iv_right_ex:
				if (128 == inputType || inputType == 144) {
					if (mEditText.getText().length() > 0) {
						showOrHidePasswd(!isShowedPasswd);
						if (mEditText.getText() != null) {
							mEditText.setSelection(mEditText.getText().length());
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When not editable, this layout takes every touch before the child EditText sees it.
		if (!isEditable) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Changes only the flag read by onInterceptTouchEvent; the icons and click listeners set in
	 * initData stay as they were.
	 */
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public void setError(int resId) {
		setError(AppUtils.getStringById(resId));
	}

	public void setHint(int resid) {
		setHint(AppUtils.getStringById(resid));
	}

	/**
	 * The given listener is called without a null check on every editor action.
	 */
	public void setOnEditorActionListener(final TextView.OnEditorActionListener listener) {
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return listener.onEditorAction(v, actionId, event);
			}
		});
	}

	/**
	 * Reads the content under the old prefix before replacing it, so no prefix, text "abc" and s
	 * "x-" give "x-abc"; the cursor goes to the end.
	 */
	public void setPreString(String s) {
		String str = getContent();
		preStr = s;
		String ss = preStr + str;
		mEditText.setText(ss);
		mEditText.setSelection(mEditText.getText().length());
	}

	/**
	 * The clear icon shows only when the text is non-empty and isShowRightImage is set; the eye
	 * icon also needs a password mode.
	 */
	public void setRightImageVisibility(Editable s) {
		if (isShowRightImage) {
			if (s.length() > 0) {
				mIvRight.setVisibility(View.VISIBLE);
				if (128 == inputType || inputType == 144) {
					mIvRightEx.setVisibility(View.VISIBLE);
				}
			} else {
				mIvRight.setVisibility(View.GONE);
				mIvRightEx.setVisibility(View.GONE);
			}
		} else {
			mIvRight.setVisibility(View.GONE);
			mIvRightEx.setVisibility(View.GONE);
		}
	}

	/**
	 * The prefix is prepended when set, so callers pass only the content; the cursor is moved to
	 * the end.
	 */
	public void setText(String text) {
		if (!TextUtils.isEmpty(preStr)) {
			mEditText.setText(preStr + text);
		} else {
			mEditText.setText(text);
		}
		if (mEditText.getText() != null) {
			mEditText.setSelection(mEditText.getText().length());
		}
	}

	public void setTextColor(int color) {
		mEditText.setTextColor(color);
	}

	public void setTypeface(Typeface tf) {
		mEditText.setTypeface(tf);
	}

	public void setError(String msg) {
		mTilWrapper.setError(msg);
	}

	/**
	 * Stores the hint in mEditHint and applies it to the wrapper at once.
	 */
	public void setHint(String mEditHint) {
		this.mEditHint = mEditHint;
		mTilWrapper.setHint(this.mEditHint);
		this.invalidate();
	}

	/**
	 * Each attribute defaults to its field initializer, except the hint colors (gray_c) and the
	 * bottom line margin (default_marginTop). The array is recycled before initView, and initView
	 * must run before initData because initData uses the views it finds.
	 */
	public InputEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// for this view initialization.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.InputEditTextView);
		isShowBottomLine = array.getBoolean(R.styleable.InputEditTextView_isShowBottomLine, isShowBottomLine);
		mEditHint = array.getString(R.styleable.InputEditTextView_editHint);

		// Both hint colors come from the same hintColor attribute, so they start equal.
		hintColor = array.getColor(R.styleable.InputEditTextView_hintColor, getResources().getColor(R.color.gray_c));
		hintColor1 = array.getColor(R.styleable.InputEditTextView_hintColor, getResources().getColor(R.color.gray_c));

		isShowedPasswd = array.getBoolean(R.styleable.InputEditTextView_isShowedPasswd, isShowedPasswd);
		inputType = array.getInteger(R.styleable.InputEditTextView_inputType, inputType);
		isShowRightImage = array.getBoolean(R.styleable.InputEditTextView_isShowRightImage, isShowRightImage);
		imeOptions = array.getInteger(R.styleable.InputEditTextView_imeOptions, imeOptions);
		bottomLineMarginTop = array.getDimensionPixelOffset(R.styleable.InputEditTextView_bottomLineMarginTop, getResources().getDimensionPixelOffset(R.dimen.default_marginTop));
		isEditable = array.getBoolean(R.styleable.InputEditTextView_isEditable, isEditable);
		isSsid = array.getBoolean(R.styleable.InputEditTextView_isSsid, isSsid);
		isDropDown = array.getBoolean(R.styleable.InputEditTextView_isDropDown, isDropDown);
		maxLength = array.getInteger(R.styleable.InputEditTextView_maxLength, maxLength);

		array.recycle();

		initView();
		initData();


	}

}
