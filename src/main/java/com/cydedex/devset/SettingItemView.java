/*
 * A settings row made of an icon, a name and an on/off label, inflated from item_setting and set
 * up from the SettingItem styleable attributes. Selection and the label are linked:
 * setSelected(true) shows the off text and setSelected(false) shows the on text. Enabled and
 * selected states are copied to each child view that has been found.
 */
package com.cydedex.devset;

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

/**
 * 自定义控件
 */
public class SettingItemView extends RelativeLayout {

    private ImageView icon;
    private TextView nameText;
    private TextView turnText;

    public SettingItemView(Context context) {
        super(context);
        init(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The null check keeps the layout from being added a second time when init runs again.
     * Attributes are applied after inflation because each setter writes to a child view.
     */
    private void init(Context context, AttributeSet attrs) {
        if (icon == null || nameText == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_setting, null);
            icon = (ImageView) v.findViewById(R.id.icon);
            nameText = (TextView) v.findViewById(R.id.name);
            turnText = (TextView) v.findViewById(R.id.turn);
            this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            
            // The label's first text follows the inflated view's selected state, which setTurnOn
            // later keeps as the opposite of on.
            turnText.setText(turnText.isSelected() ? R.string.turn_off : R.string.turn_on);
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
            Drawable d = a.getDrawable(R.styleable.SettingItem_iconDrawable);
            if (d != null) {
                setIconDrawable(d);
            }
            setNameText(a.getText(R.styleable.SettingItem_nameText));
            setShowName(a.getBoolean(R.styleable.SettingItem_showName, true));
            setShowTurn(a.getBoolean(R.styleable.SettingItem_showTurn, false));
            // Any non-zero integer counts as on; a missing attribute gives 0, which means off.
            setTurnOn(a.getInt(R.styleable.SettingItem_turnOn, 0) != 0);
            a.recycle();
        }
    }

    /**
     * The null checks cover calls that come before init has found the children; the state is
     * passed to each child and then to the row itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (icon != null)
            icon.setEnabled(enabled);
        if (nameText != null)
            nameText.setEnabled(enabled);
        if (turnText != null)
            turnText.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setIconDrawable(int id) {
        icon.setImageResource(id);
    }

    public void setIconDrawable(Drawable d) {
        icon.setImageDrawable(d);
    }

    /**
     * Only type 1 changes the colour: orange when name is true, the menu_item_bottom colour when
     * it is false. Other types leave the colour unchanged.
     */
    public void setNameColor(int type, boolean name) {
        if (type == 1) {
            if (name)
                nameText.setTextColor(getResources().getColor(R.color.orange));
            else
                nameText.setTextColor(getResources().getColor(R.color.menu_item_bottom));
        }
    }

    public void setNameText(int id) {
        nameText.setText(id);
    }

    public void setNameText(CharSequence text) {
        nameText.setText(text);
    }

    /**
     * Selecting the row turns the label off: setSelected(true) calls setTurnOn(false), which shows
     * the off text and marks the label selected.
     */
    @Override
    public void setSelected(boolean selected) {
        if (icon != null)
            icon.setSelected(selected);
        if (nameText != null)
            nameText.setSelected(selected);
        if (turnText != null)
            setTurnOn(!selected);
        super.setSelected(selected);
    }

    public void setShowName(boolean show) {
        nameText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowTurn(boolean show) {
        turnText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The label is selected exactly when it is off, which is the state the initial text in init
     * reads.
     */
    public void setTurnOn(boolean turnOn) {
        turnText.setText(turnOn ? R.string.turn_on : R.string.turn_off);
        turnText.setSelected(!turnOn);
    }

}
