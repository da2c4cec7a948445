/*
 * Shows a delete-count label inside a FrameLayout and enables or disables the whole view according
 * to the count. The TextView comes from an inflated layout. setDeleNum puts an enabled or disabled
 * icon before the formatted delete text. setSelectNum replaces the same TextView's content with
 * plain "next" text, so whichever is called last decides what shows.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

/***
 * events删除按钮控件
 */
public class DeleteNumNewView extends FrameLayout {
    private ImageSpan mImageSpanDisable, mImageSpanEnable;
    private TextView mNumTextView;
    private Drawable mDisable;
    private Drawable mEnable;

    public DeleteNumNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with a null parent, so the inflated root's own layout_ attributes are not
        // applied.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).
                inflate(R.layout.layout_events_delitem_new, null);
        addView(view);
        // Looked up through this FrameLayout, whose search covers the child just added.
        mNumTextView = (TextView) findViewById(R.id.tv_delete_item_num);
        mDisable = AppUtils.getResources().getDrawable(R.drawable.event_deletbuttonicon_disable);
        // An ImageSpan needs the drawable's bounds set; the intrinsic size keeps the icon at its
        // natural size.
        mDisable.setBounds(0, 0, mDisable.getIntrinsicWidth(), mDisable.getIntrinsicHeight());
        mImageSpanDisable = new ImageSpan(mDisable, ImageSpan.ALIGN_BASELINE);
        mEnable = AppUtils.getResources().getDrawable(R.drawable.event_deletbuttonicon_normal);
        mEnable.setBounds(0, 0, mEnable.getIntrinsicWidth(), mEnable.getIntrinsicHeight());
        mImageSpanEnable = new ImageSpan(mEnable, ImageSpan.ALIGN_BASELINE);
        // Starts in the disabled, zero-count state, so the views above must exist before this
        // call.
        setDeleNum(0);

    }


    public DeleteNumNewView(Context context) {
        super(context);
        initViews(context);
    }

    public DeleteNumNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * 设置展示删除的个数
     *
     * @param deletNum 删除个数
     */
    public void setDeleNum(int deletNum) {
        // Zero and negative counts both show 0 with the disabled icon.
        if (deletNum <= 0) {
            // The ImageSpan covers all four placeholder characters, so only the icon shows; append
            // then adds two spaces and the formatted text.
            SpannableString spannableString = new SpannableString("icon");
            spannableString.setSpan(mImageSpanDisable, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(spannableString);
            mNumTextView.append("  " + AppUtils.getStringFormatted(R.string.txt_events_delete_text, 0));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.text_color_white));
            // setEnabled acts on this FrameLayout; the inflated children keep their own enabled
            // state.
            setEnabled(false);
        } else {
            SpannableString spannableString = new SpannableString("icon");
            spannableString.setSpan(mImageSpanEnable, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(spannableString);
            mNumTextView.append("  " + AppUtils.getStringFormatted(R.string.txt_events_delete_text, deletNum));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.text_color_white));
            setEnabled(true);
            mNumTextView.invalidate();
        }
    }
    /**
     * Shows text only, with no icon; like setDeleNum, it disables the view and shows 0 for counts
     * of 0 or less.
     */
    public void setSelectNum(int selectNum){
        if (selectNum <= 0) {
            mNumTextView.setText(AppUtils.getStringFormatted(R.string.txt_events_next_text, 0));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.text_color_white));
            setEnabled(false);
        }else {
            mNumTextView.setText(AppUtils.getStringFormatted(R.string.txt_events_next_text, selectNum));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.text_color_white));
            setEnabled(true);
            mNumTextView.invalidate();
        }
    }
}
