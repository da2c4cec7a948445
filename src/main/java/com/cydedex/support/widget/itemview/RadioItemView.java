/*
 * Builds a radio-style item from an inflated layout with a label, an icon and a red spot, filled
 * from XML attributes in the constructor. Later calls can swap the icon, show or hide the spot,
 * and pass selection to the label and icon.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

public class RadioItemView extends LinearLayout {

    private TextView mTv;
    private ImageView mIv;
    private View mLl;

    private Drawable mDrawable;
	private String mText;
    private ImageView mIvRedSpot;
    private boolean mVisiableRedSpot;

    public RadioItemView(Context context) {
        this(context, null);
    }

    public RadioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.radion_item_view,this);
        mTv = (TextView) findViewById(R.id.tv);
        mIv = (ImageView) findViewById(R.id.iv);
        mLl = findViewById(R.id.ll);
        mIvRedSpot = (ImageView)findViewById(R.id.red_spot);

		// Any exception thrown while reading or applying the attributes is printed and swallowed,
		// so construction still completes with whatever the layout already showed.
		try {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RadioItemView);
			// The red spot is hidden by default.
			mText = array.getString(R.styleable.RadioItemView_radioItemView_text);
			mDrawable=array.getDrawable(R.styleable.RadioItemView_drawable);
			mVisiableRedSpot = array.getBoolean(R.styleable.RadioItemView_visiableRedSpot,false);

			// A missing drawable or text attribute leaves the layout's own image or label in
			// place.
			if (mDrawable != null) {
				mIv.setImageDrawable(mDrawable);
			}
			if (mText != null) {
				mTv.setText(mText);
			}
			mIvRedSpot.setVisibility(mVisiableRedSpot?VISIBLE:GONE);
			array.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void setNewicon(int imgId){
        mIv.setImageResource(imgId);
        invalidate();
    }

    public void setRedSpotVisibility(boolean visable) {
        mIvRedSpot.setVisibility(visable?VISIBLE:GONE);
        invalidate();
    }
    /**
     * Selection goes only to the label and icon so their state-dependent drawables and colours
     * switch; super is not called, so this view's own selected flag stays as it was.
     */
    @Override
    public void setSelected(boolean selected) {
        mTv.setSelected(selected);
        mIv.setSelected(selected);
    }
}
