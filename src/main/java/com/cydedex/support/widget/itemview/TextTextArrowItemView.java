/*
 * A row view that inflates a two-label layout into itself, fills the left and right labels from
 * the left_view_text and right_view_text XML attributes, and exposes both labels so callers can
 * change their text or style later.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * 左右各一个文本TextView的自定义lineView
 */
public class TextTextArrowItemView extends LinearLayout
{

    private TextView mTvItemviewLeft;
    private TextView mTvItemviewRight;

    public TextTextArrowItemView(Context context)
    {
        // With null attributes no styled values are found, so both labels get null text and show
        // as empty.
        this(context, null);
    }

    public TextTextArrowItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Passing this as the root attaches the inflated children to this LinearLayout, so the
        // findViewById calls below can only succeed after this line.
        View.inflate(context, R.layout.item_setting_text_text_arrow_item, this);
        mTvItemviewLeft = (TextView) findViewById(R.id.tv_itemview_left);
        mTvItemviewRight = (TextView) findViewById(R.id.tv_itemview_right);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextTextArrowItemView);
        String left_text = a.getString(R.styleable.TextTextArrowItemView_left_view_text);
        String right_text = a.getString(R.styleable.TextTextArrowItemView_right_view_text);
        // The TypedArray is released once both strings are read and must not be touched after
        // this.
        a.recycle();

        mTvItemviewLeft.setText(left_text);
        mTvItemviewRight.setText(right_text);

    }

    public TextView getLeftView()
    {
        return mTvItemviewLeft;
    }

    public TextView getRightView()
    {
        return mTvItemviewRight;
    }
}
