/*
 * Builds a settings-style row from an inflated layout: an optional icon, a key with an optional
 * sub-key, and on the right either a value with an arrow, a check box or a LoadingSwitch, plus
 * divider lines and a red spot. The constructor reads every XML attribute, recycles the
 * TypedArray, then applies the values, and the public setters change the same child views
 * afterwards. Switch state lives in the LoadingSwitch, while check box state is kept in
 * mCheckStatus. updateRelyView lets a row drop its top line and reset its top margin when another
 * view in a given container is gone.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;

public class TextTextItemView extends LinearLayout {

    /**
     * -2 marks that no background colour was given, and the constructor applies bgColor only when
     * the attribute replaced it. As an ARGB int, -2 is 0xFFFFFFFE, so that exact colour can't be
     * chosen through the attribute.
     */
    private int bgColor = -2;

    private int textColor = 0xFF000000;

    private int valueColor = 0xFF9C9C9C;

    private int topLineColor = 0xFFC8C7CC;

    private int bottomLineColor = 0xFFC8C7CC;

    /**
     * Id of the view that updateRelyView looks up; 0, the default, turns that lookup off.
     */
    private int mMarginTopRelyViewID = 0;
    /**
     * Mirrors the check box's selected state; setSelect writes it and getCheckStatus returns it
     * without reading the view.
     */
    private boolean mCheckStatus = false;

    private ImageView mIvCheckBox;
    private LinearLayout mRoot;
    private View mTopLine;
    private View mTopLine2;
    private View mBottomLine;
    private View mItemValueContainer;
    private View mItemLoadingSwitchContainer;
    private View mItemCheckBoxContainer;
    private ImageView mIvIcon;
    private TextView mTvItemviewKey;
    private TextView mTvItemviewSubKey;
    private TextView mTvItemviewValue;
    private ImageView mIvRightArrow;
    private LoadingSwitch mLoading;
    private ImageView mIvRedSpot;
    private String strKey;
    private String strSubKey;
    private String strValue;

    public TextTextItemView(Context context) {
        this(context, null);
    }

    public TextTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating into this attaches the layout's children, so the findViewById calls below
        // search this row's own hierarchy.
        inflate(context, R.layout.itemview_text_text, this);

        mRoot = (LinearLayout) findViewById(R.id.root_container);
        mTopLine = findViewById(R.id.item_top_line);
        mTopLine2 = findViewById(R.id.item_top_line2);
        mBottomLine = findViewById(R.id.item_bottom_line);
        mItemValueContainer = findViewById(R.id.item_value_container);
        mItemLoadingSwitchContainer = findViewById(R.id.item_loading_switch_container);
        mItemCheckBoxContainer = findViewById(R.id.item_check_box_container);
        mIvIcon = (ImageView) findViewById(R.id.item_icon);
        mTvItemviewKey = (TextView) findViewById(R.id.item_tv_key);
        mTvItemviewSubKey = (TextView) findViewById(R.id.item_tv_sub_key);
        mTvItemviewValue = (TextView) findViewById(R.id.item_tv_value);
        mIvRightArrow = (ImageView) findViewById(R.id.item_right_arrow);
        mIvCheckBox = (ImageView) findViewById(R.id.item_check_box);
        mLoading = (LoadingSwitch) findViewById(R.id.item_iv_switch);
        mIvRedSpot = (ImageView)findViewById(R.id.iv_red_spot);

        TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.TextTextItemView);
        strKey = type.getString(R.styleable.TextTextItemView_strKey);
        strSubKey = type.getString(R.styleable.TextTextItemView_strSubKey);
        strValue = type.getString(R.styleable.TextTextItemView_strValue);
        boolean showLine1 = type.getBoolean(R.styleable.TextTextItemView_showLine1, false);
        boolean showLine2 = type.getBoolean(R.styleable.TextTextItemView_showLine2, false);
        boolean showBottomLine = type.getBoolean(R.styleable.TextTextItemView_showBottomLine, false);
        boolean showRightArrow = type.getBoolean(R.styleable.TextTextItemView_showRightArrow, false);
        boolean showCheckBox = type.getBoolean(R.styleable.TextTextItemView_showCheckBox, false);
        boolean showSwitch = type.getBoolean(R.styleable.TextTextItemView_showSwitch, false);
        Drawable drawableRightArrow = type.getDrawable(R.styleable.TextTextItemView_drawableRightArrow);
        Drawable drawableIcon = type.getDrawable(R.styleable.TextTextItemView_drawableIcon);
        // Each colour and id attribute falls back to the field's initializer when absent, so an
        // unset attribute keeps the defaults declared above.
        mMarginTopRelyViewID = type.getResourceId(R.styleable.TextTextItemView_marginTopRelyViewID, mMarginTopRelyViewID);
        bgColor = type.getColor(R.styleable.TextTextItemView_bgColor, bgColor);
        textColor = type.getColor(R.styleable.TextTextItemView_textTextItemView_textColor, textColor);
        valueColor = type.getColor(R.styleable.TextTextItemView_valueColor, valueColor);
        topLineColor = type.getColor(R.styleable.TextTextItemView_topLineColor, topLineColor);
        // With no bottomLineColor attribute, the bottom line takes the already resolved top line
        // colour, including one given through topLineColor.
        bottomLineColor = type.getColor(R.styleable.TextTextItemView_bottomLineColor, topLineColor);
        // Sizes are plain integers applied as sp; -1 stands for absent and is filtered out by the
        // > 0 checks below, which leaves the layout's size.
        int textSize = type.getInteger(R.styleable.TextTextItemView_textTextItemView_textSize, -1);
        int valueTextSize = type.getInteger(R.styleable.TextTextItemView_valueTextSize, -1);
        int bgType = type.getInteger(R.styleable.TextTextItemView_bgType, 0);
        type.recycle();
        //处理key
        if (strKey != null) {
            mTvItemviewKey.setText(strKey);
        }
        //处理subKey
        if (strSubKey != null) {
            mTvItemviewSubKey.setVisibility(View.VISIBLE);
            mTvItemviewSubKey.setText(strSubKey);
        } else {
            // Without a sub-key the view is GONE, so it takes no space under the key.
            mTvItemviewSubKey.setVisibility(View.GONE);
        }
        //处理value
        if (strValue != null) {
            mTvItemviewValue.setText(strValue);
        }
        mTopLine.setVisibility(showLine1 ? View.VISIBLE : View.GONE);
        mTopLine2.setVisibility(showLine2 ? View.VISIBLE : View.GONE);
        mBottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
        mIvRightArrow.setVisibility(showRightArrow ? View.VISIBLE : View.GONE);
        // The check box and the switch both replace the value area; if both are enabled, both show
        // and the value stays hidden.
        mItemCheckBoxContainer.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        if (showCheckBox) {
            mItemValueContainer.setVisibility(View.GONE);
        }
        mItemLoadingSwitchContainer.setVisibility(showSwitch ? View.VISIBLE : View.GONE);
        if (showSwitch) {
            mItemValueContainer.setVisibility(View.GONE);
            // In switch mode a tap anywhere on the row toggles the switch, not only a tap on the
            // switch itself.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoading.toggle();
                }
            });
        }
        // Applied only when bgColor was given, but the bgType branch at the end sets the root
        // background again and so replaces this colour.
        if (-2 != bgColor) {
            mRoot.setBackgroundColor(bgColor);
        }
        if (drawableRightArrow != null) {
            mIvRightArrow.setImageDrawable(drawableRightArrow);
        }
        if (drawableIcon != null) {
            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setImageDrawable(drawableIcon);
        }
        if (textSize > 0) {
            mTvItemviewKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (valueTextSize > 0) {
            mTvItemviewValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
        }
        mTvItemviewKey.setTextColor(textColor);
        mTvItemviewValue.setTextColor(valueColor);
        mTopLine.setBackgroundColor(topLineColor);
        mBottomLine.setBackgroundColor(bottomLineColor);

        // bgType picks one of four backgrounds: 0 (the default) the first, 1 and 2 the next two,
        // and any other value, such as 5 or -1, the last.
        if (bgType == 0) {
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
        }else if (bgType == 1){
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_new);
        }else if (bgType == 2){
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
        }else {
            mRoot.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
        }
    }

    /**
     * State ints are passed to and read from the LoadingSwitch unchanged; their meaning is defined
     * there.
     */
    public void setSwitchState(int state) {
        mLoading.setSwitchState(state);
    }

    public int getLoadingSwitchState() {
        return mLoading.getState();
    }

    public LoadingSwitch getLoadingSwitchView() {
        return mLoading;
    }

    public void setKeyText(int resID) {
        mTvItemviewKey.setText(resID);
    }

    public void setKeyText(String key) {
        mTvItemviewKey.setText(key);
    }

    public void setKeyTextColor(int color) {
        mTvItemviewKey.setTextColor(color);
    }

    public void setSubKeyText(int resID) {
        mTvItemviewSubKey.setText(resID);
    }

    public void setSubKeyText(String subKey) {
        mTvItemviewSubKey.setText(subKey);
    }

    public void setValueText(int resID) {
        mTvItemviewValue.setText(resID);
    }

    public void setValueText(String value) {
        mTvItemviewValue.setText(value);
    }

    /**
     * Showing or hiding the arrow also shows or hides the whole value container, so hiding it
     * removes the value text too.
     */
    public void setRightArrowVisibility(boolean visible) {
        mItemValueContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        mIvRightArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBgColor(int bg) {
        mRoot.setBackgroundColor(bg);
    }

    /**
     * Takes a drawable resource id, not a colour value, and replaces whatever background the root
     * had.
     */
    public void setBgResColor(int bg) {
        mRoot.setBackgroundResource(bg);
    }

    public void setTopLineVisibility(boolean visibility) {
        mTopLine.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setTopLine2Visibility(boolean visibility) {
        mTopLine2.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setBottomLineVisibility(boolean visibility) {
        mBottomLine.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public ImageView getIvIcon() {
        return mIvIcon;
    }

    public void setOnSwitchListener(final LoadingSwitch.OnSwitchListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoading.toggle();
            }
        });
    }

    /**
     * Passing false only clears clickability; a click listener set earlier stays attached and runs
     * again if the row is made clickable.
     */
    public void setClickForToggle(boolean clickable) {
        if (clickable) {
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoading.toggle();
                }
            });
        } else {
            setClickable(false);
        }
    }

    public void setOnCheckedChangedListener(final LoadingSwitch.OnCheckedChangedListener listener) {
        // Wraps the caller's listener so it receives this row rather than the inner switch as the
        // view argument; the state value is passed through unchanged.
        mLoading.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int state) {
                listener.onCheckedChanged(TextTextItemView.this, state);
            }
        });
    }

    public TextView getKeyView() {
        return mTvItemviewKey;
    }

    public TextView getValueView() {
        return mTvItemviewValue;
    }

    /**
     * Makes the icon visible as well, as the constructor does when drawableIcon is given.
     */
    public void setIcon(int resId) {
        mIvIcon.setVisibility(View.VISIBLE);
        mIvIcon.setImageResource(resId);
    }

    /**
     * These overrides only delegate to LinearLayout and add no behaviour.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The parameter shadows the mRoot field, so the rely view is looked up in the given container,
     * which must contain it for anything to happen.
     */
    public void updateRelyView(ViewGroup mRoot) {
        // The cast below needs this row to sit in a LinearLayout that has already given it
        // LinearLayout.LayoutParams; otherwise the cast or the field write throws.
        if (mMarginTopRelyViewID > 0) {
            View relyView = mRoot.findViewById(mMarginTopRelyViewID);
            // Nothing changes when the rely view is missing or only INVISIBLE; on GONE the top
            // line is hidden and the top margin becomes the x16 dimension, written straight into
            // the existing params object.
            if (relyView != null && relyView.getVisibility() == View.GONE) {
                //如果依赖View为gone
                mTopLine.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) (getLayoutParams())).topMargin = getResources().getDimensionPixelOffset(R.dimen.x16);
                invalidate();
            }
        }
    }

    public void setSelect(boolean select) {
        mCheckStatus = select;
        mIvCheckBox.setSelected(mCheckStatus);
    }
    public boolean getCheckStatus() {
        return mCheckStatus;
    }

    /**
     * Hidden means GONE, so the spot takes no layout space while off.
     */
    public void showRedSpot(boolean show){
        if (show) {
            mIvRedSpot.setVisibility(VISIBLE);
        } else {
            mIvRedSpot.setVisibility(GONE);
        }
    }

}
