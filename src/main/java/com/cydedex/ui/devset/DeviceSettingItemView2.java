/*
 * Builds a settings row from the same setting_item_view layout, but reads SettingItem2 attributes
 * and treats the right-hand label as free text set through setTurnText. initItemView inflates the
 * layout once and then applies any XML attributes through the public setters. The state attribute
 * goes through setSelected, which only forwards the state to the three children, so it marks them
 * selected without changing the label's text.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;

public class DeviceSettingItemView2 extends RelativeLayout {

	private ImageView icon;

	private TextView tvName;

	private TextView tvTurn;

	public DeviceSettingItemView2(Context context) {
		super(context);

		initItemView(context, null);
	}

	public DeviceSettingItemView2(Context context, AttributeSet attrs) {
		super(context, attrs);

		initItemView(context, attrs);
	}

	public DeviceSettingItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initItemView(context, attrs);
	}

	private void initItemView(Context context, AttributeSet attrs) {

		// Inflation runs only while the child references are still unset.
		if (null == icon || null == tvName)
		{
			View settingView = LayoutInflater.from(context).inflate(R.layout.setting_item_view, null);
			icon = (ImageView) settingView.findViewById(R.id.iv_icon);
			tvName = (TextView) settingView.findViewById(R.id.tv_name);
			tvTurn = (TextView) settingView.findViewById(R.id.tv_turn);
			// No initial label text is set here. The label keeps whatever the layout holds until
			// setTurnText is called.
			addView(settingView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingItem2);
			// attribute indices: 0 name, 1 icon, 2 show name, 3 show value, 4 state
			Drawable drawable = array.getDrawable(1);
			// A missing icon attribute leaves the layout's own icon in place.
			if (drawable != null) {
				setIconDrawable(drawable);
			}
			setNameText(array.getText(0));
			setShowName(array.getBoolean(2, true));

			setShowTurn(array.getBoolean(3, false));
			// A nonzero state selects the children. The default 0 leaves them unselected.
			setSelected(array.getInt(4, 0) == 0 ? false : true);
            // Recycling follows the last read from the array.
            array.recycle();
		}
	}

	public TextView getTvName() {
		return tvName;
	}

	public TextView getTvTurn() {
		return tvTurn;
	}

	public void setIconDrawable(int res) {
		icon.setImageResource(res);
	}

	public void setIconDrawable(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setNameColorGray()
	{
		tvName.setTextColor(getResources().getColor(R.color.text_color_gray));
	}

	public void setNameText(int res) {
		tvName.setText(res);
	}

	public void setNameText(CharSequence text) {
		tvName.setText(text);
	}

	public void setNameTextSize(int unit, float size) {
		tvName.setTextSize(unit, size);
	}

	@Override
	public void setSelected(boolean selected) {
		// super.setSelected is not called, so only the icon, name and label change selected state
		// while the RelativeLayout keeps its previous state. The null checks cover calls made
		// before inflation.
		if (icon != null)
			icon.setSelected(selected);
		if (tvName != null)
			tvName.setSelected(selected);
		if (tvTurn != null)
			tvTurn.setSelected(selected);
	}

	public void setShowName(boolean show) {
		tvName.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setShowTurn(boolean show) {
		tvTurn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setTurnText(int res) {
		// Replaces the label text outright. Unlike the on/off row, the text is not tied to the
		// selected state.
		tvTurn.setText(res);
	}

	public void setTurnText(String text) {
		tvTurn.setText(text);
	}

	public void setTurnTextSize(int unit, float size) {
		tvTurn.setTextSize(unit, size);
	}
}
