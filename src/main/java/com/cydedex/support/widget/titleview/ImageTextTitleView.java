/*
 * Builds a title bar from an inflated layout that holds a left image, a middle text and a right
 * text, and configures it from XML attributes once, in the constructor. Callers change it
 * afterwards through the getters, which return the child views themselves, and through one click
 * listener shared by all three children. Attributes are read only at construction, so any later
 * change must go through those views.
 */
package com.cydedex.support.widget.titleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;

public class ImageTextTitleView extends RelativeLayout {

    private ImageView mIvLeft;
    private TextView mTvMiddle;
    private TextView mTvRight;
    private View     mRlContainer;

    /**
     * Delegates to the two-argument constructor with no attributes, so the layout is inflated
     * and default attribute values apply.
     */
    public ImageTextTitleView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout into this view first, so the children exist before findViewById runs.
     * With null attrs every value takes its default: no image, null texts, the app title
     * background colour and no underline.
     */
    public ImageTextTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.layout_title_view_with_text,this);

        mIvLeft = (ImageView) findViewById(R.id.iv_left);
        mTvMiddle = (TextView) findViewById(R.id.tv_center);
        mTvRight = (TextView) findViewById(R.id.tv_right);
        mRlContainer = findViewById(R.id.rl_container);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageTextTitleView);
        //get attribute values
        Drawable imgLeftSrc = ta.getDrawable(R.styleable.ImageTextTitleView_image_left);
        String middleText = ta.getString(R.styleable.ImageTextTitleView_middle_text);
        String rightText = ta.getString(R.styleable.ImageTextTitleView_right_text);
        int containerColor = ta.getColor(R.styleable.ImageTextTitleView_container_background, getResources().getColor(R.color.app_title_background_color));
        Boolean isUnderLine = ta.getBoolean(R.styleable.ImageTextTitleView_underline,false);

        // Recycled right after the last read; every value was already copied to a local, so
        // nothing reads ta after this point.
        ta.recycle();

        mIvLeft.setImageDrawable(imgLeftSrc);
        mTvMiddle.setText(middleText);
        if (isUnderLine) {
            // Underlining works by wrapping the text in a u tag and parsing it as HTML, e.g.
            // right_text "Edit" becomes the markup <u>Edit</u> and is shown underlined.
            mTvRight.setText(Html.fromHtml("<u>"+ rightText + "</u>"));
        } else {
            mTvRight.setText(rightText);
        }

        // The colour goes on the inner container, not on this RelativeLayout itself.
        mRlContainer.setBackgroundColor(containerColor);
    }

    public ImageView getLeftView() {
        return mIvLeft;
    }

    public TextView getMiddleView() {
        return mTvMiddle;
    }

    public TextView getRightView() {
        return mTvRight;
    }

    /**
     * One listener serves all three children; it can tell them apart by the clicked view's id
     * (iv_left, tv_center or tv_right).
     */
    public void setOnTitleClickListener(OnClickListener listener) {
        mIvLeft.setOnClickListener(listener);
        mTvMiddle.setOnClickListener(listener);
        mTvRight.setOnClickListener(listener);
    }
}
