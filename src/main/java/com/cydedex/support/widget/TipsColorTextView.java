/*
 * Compound row that inflates a layout holding a coloured swatch view and a text view. Optional XML
 * attributes set the initial swatch colour and label, and the setters change them later.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

public class TipsColorTextView extends LinearLayout {

    /**
     * Alpha is zero, so the swatch is fully transparent unless a colour is given.
     */
    private int tipsColor = 0x00FFFFFF;
    private String text;

    private View mViewColor;
    private TextView mTvText;

    public TipsColorTextView(Context context) {
        this(context,null);
    }

    public TipsColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TipsColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.item_tips_color_textview,this);
        mViewColor = findViewById(R.id.tips_color);
        mTvText = (TextView) findViewById(R.id.tips_text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TipsColorTextView);
        tipsColor = a.getColor(R.styleable.TipsColorTextView_tipsColor,tipsColor);
        text = a.getString(R.styleable.TipsColorTextView_tipsColorTextView_text);
        a.recycle();

        mViewColor.setBackgroundColor(tipsColor);
        // When no text attribute is given, the inflated layout's own text is left in place.
        if(text != null) mTvText.setText(text);
    }

    public void setTips(String text){
        mTvText.setText(text);
    }

    public void setTips(int id){
        // Looks up the text for a string resource id through AppUtils and shows it.
        setTips(AppUtils.getStringById(id));
    }

    public void setTipsColor(int color){ mViewColor.setBackgroundColor(color);}
}
