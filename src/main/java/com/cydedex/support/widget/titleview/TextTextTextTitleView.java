/*
 * Builds a title bar of three text views from an inflated layout and fills their texts from XML
 * attributes once, during construction. The getters return the children typed as plain View, and
 * one click listener can be attached to the two side texts.
 */
package com.cydedex.support.widget.titleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;

public class TextTextTextTitleView extends RelativeLayout {

    private TextView mTvLeft;
    private TextView mTvMiddle;
    private TextView mTvRight;

    /**
     * This constructor delegates to the attribute constructor with no attributes.
     */
    public TextTextTextTitleView(Context context) {
        this(context, null);
    }

    /**
     * Inflates into this view first so the three text views can be found; any attribute left out
     * reads as null text.
     */
    public TextTextTextTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.layout_title_view_text_text_text,this);

        mTvLeft = (TextView) findViewById(R.id.tv_text_left);
        mTvMiddle = (TextView) findViewById(R.id.tv_text_middle);
        mTvRight = (TextView) findViewById(R.id.tv_text_right);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextTextTextTitleView);

        String textLeft = ta.getString(R.styleable.TextTextTextTitleView_text_left);
        String textMiddle = ta.getString(R.styleable.TextTextTextTitleView_text_middle);
        String textRight = ta.getString(R.styleable.TextTextTextTitleView_text_right);

        ta.recycle();

        mTvLeft.setText(textLeft);
        mTvRight.setText(textRight);
        mTvMiddle.setText(textMiddle);
    }

    /**
     * The getters return the view typed as View, so a caller must cast it to TextView to change
     * the text.
     */
    public View getLeftView() {
        return mTvLeft;
    }
    public View getMiddleView() {
        return mTvMiddle;
    }
    public View getRightView() {
        return mTvRight;
    }

    /**
     * Only the left and right texts receive the listener; the middle text is not given one here.
     */
    public void setOnTitleClickListener(OnClickListener listener) {
        mTvLeft.setOnClickListener(listener);
        mTvRight.setOnClickListener(listener);
    }
}
