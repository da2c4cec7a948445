/*
 * Builds a settings row by inflating setting_item_view into this RelativeLayout and keeping its
 * icon, name and on/off label so callers can restyle them. Each constructor funnels into
 * initItemView, which inflates the layout and then applies any SettingItem XML attributes through
 * the same public setters that callers use. The on/off label's text and its selected state are
 * changed together by setTurnOn. Selecting the row switches that label off, so a selected row
 * reads as off.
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

public class DeviceSettingItemView extends RelativeLayout {

	private ImageView icon;

	private TextView tvName;

	private TextView tvTurn;

	public DeviceSettingItemView(Context context) {
		super(context);

		initItemView(context, null);
	}

	public DeviceSettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initItemView(context, attrs);
	}

	public DeviceSettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initItemView(context, attrs);
	}

	private void initItemView(Context context, AttributeSet attrs) {

		// Inflation runs only while the child references are unset, so the layout is added once
		// per view.
		if (null == icon || null == tvName)
		{
			View settingView = LayoutInflater.from(context).inflate(R.layout.setting_item_view, null);
			icon = (ImageView) settingView.findViewById(R.id.iv_icon);
			tvName = (TextView) settingView.findViewById(R.id.tv_name);
			tvTurn = (TextView) settingView.findViewById(R.id.tv_turn);
			addView(settingView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The first label text follows setTurnOn's mapping: a selected label shows the off
			// string, otherwise the on string.
			tvTurn.setText(tvTurn.isSelected() ? R.string.txt_setting_schedule_off : R.string.txt_setting_schedule_on);
		}
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
			// attribute indices: 0 name, 1 icon, 2 show name, 3 show turn, 4 state
			Drawable drawable = array.getDrawable(1);
			// With no icon attribute, the inflated layout's own icon is kept.
			if (drawable != null) {
				setIconDrawable(drawable);
			}
			setNameText(array.getText(0));
			setShowName(array.getBoolean(2, true));

			setShowTurn(array.getBoolean(3, false));
			// Any nonzero state turns the label on. An absent attribute defaults to 0, which shows
			// the off string and marks the label selected.
			setTurnOn(array.getInt(4, 0) == 0 ? false : true);
            // Recycling comes after the last read, because the TypedArray must not be used once
            // recycled.
            array.recycle();
		}
	}

	public ImageView getIcon() {
		return icon;
	}

	public TextView getTvName() {
		return tvName;
	}

	public TextView getTvTurn() {
		return tvTurn;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Each child is null-checked so that a call made before inflation still reaches super.
		if(null != icon)
			icon.setEnabled(enabled);

		if(null != tvName)
			tvName.setEnabled(enabled);

		if(null != tvTurn)
			tvTurn.setEnabled(enabled);


		super.setEnabled(enabled);
	}

	public void setIconDrawable(int res) {
		icon.setImageResource(res);
	}

	public void setIconDrawable(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setNameColor(int type, boolean isEnable)
	{
		// Only type 1 changes the colour: enabled gives gray and disabled gives the accent colour.
		// Any other type leaves the colour unchanged.
		if(type == 1)
		{
			if(isEnable)
				tvName.setTextColor(getResources().getColor(R.color.text_color_gray));
			else
				tvName.setTextColor(getResources().getColor(R.color.color_accent));
		}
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
		if (icon != null)
			icon.setSelected(selected);
		if (tvName != null)
			tvName.setSelected(selected);
		// The label is driven inversely. Selecting the row calls setTurnOn(false), which shows the
		// off string and marks the label selected, so the label's selected state ends equal to the
		// row's.
		if (tvTurn != null)
			setTurnOn(!selected);

		super.setSelected(selected);
	}

	public void setShowName(boolean show) {
		tvName.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setShowTurn(boolean show) {
		tvTurn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setTurnOn(boolean turnON) {
		tvTurn.setText(turnON ? R.string.txt_setting_schedule_on : R.string.txt_setting_schedule_off);
		// The selected state is the inverse of on: on gives the on text and an unselected label,
		// off gives the off text and a selected label.
		tvTurn.setSelected(!turnON);
	}

	public void setTurnTextSize(int unit, float size) {
		tvTurn.setTextSize(unit, size);
	}
}
