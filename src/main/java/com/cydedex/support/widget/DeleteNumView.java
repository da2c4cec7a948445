/*
 * Shows a delete or selection count inside an inflated layout's text view, and turns the whole
 * view on or off to match. Every constructor runs initViews, which builds two icon spans, disabled
 * and enabled, once and reuses them. initViews then shows the delete state at zero, so the view
 * starts disabled. setDeleNum puts an icon before the count text, while setSelectNum shows only
 * the "next" text.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

public class DeleteNumView extends FrameLayout {
    private TextView mNumTextView;
    private Drawable mDisable;
    private Drawable mEnable;

    private ImageSpan mImageSpanDisable;
    private ImageSpan mImageSpanEnable;

    public DeleteNumView(Context context) {
        super(context);
        initViews(context);
    }

    public DeleteNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DeleteNumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_events_delitem, null);
        // The layout is inflated with no parent, and its root must be a LinearLayout or this cast
        // fails; findViewById below only works after this addView.
        addView((LinearLayout) view);

        mNumTextView = (TextView) findViewById(R.id.tv_delete_item_num);
        mDisable = AppUtils.getResources().getDrawable(R.drawable.event_deletbuttonicon_disable);
        // An ImageSpan draws its drawable at the drawable's bounds, so without these intrinsic
        // bounds the icon would have no size.
        mDisable.setBounds(0, 0, mDisable.getIntrinsicWidth(), mDisable.getIntrinsicHeight());
        mImageSpanDisable = new ImageSpan(mDisable, ImageSpan.ALIGN_BASELINE);

        mEnable = AppUtils.getResources().getDrawable(R.drawable.event_deletbuttonicon_normal);
        mEnable.setBounds(0, 0, mEnable.getIntrinsicWidth(), mEnable.getIntrinsicHeight());
        mImageSpanEnable = new ImageSpan(mEnable, ImageSpan.ALIGN_BASELINE);

        setDeleNum(0);
    }

    /**
     * A count of zero or less shows a gray disabled icon and the text formatted with 0, so -3
     * reads the same as 0; any positive count, say 5, shows the accent icon, the text formatted
     * with 5, and enables the view.
     */
    public void setDeleNum(int count) {
        if (count <= 0) {
            // The four-character placeholder matches the span's end index of 4, so the image
            // replaces the whole word.
            SpannableString result = new SpannableString("icon");
            result.setSpan(mImageSpanDisable, 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(result);
            // append keeps the icon span set above and adds two spaces between the icon and the
            // text.
            mNumTextView.append("  " + AppUtils.getStringFormatted(R.string.txt_events_delete_text, 0));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.text_color_gray));

            setEnabled(false);
        } else {
            SpannableString result = new SpannableString("icon");
            result.setSpan(mImageSpanEnable, 0, 4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNumTextView.setText(result);
            mNumTextView.append("  " + AppUtils.getStringFormatted(R.string.txt_events_delete_text, count));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.color_accent));

            setEnabled(true);
            mNumTextView.invalidate();
        }
    }

    /**
     * setText replaces any icon left by setDeleNum; the same rule for zero or less applies.
     */
    public void setSelectNum(int count) {
        if (count <= 0) {
            mNumTextView.setText(AppUtils.getStringFormatted(R.string.txt_events_next_text, 0));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.text_color_gray));

            setEnabled(false);
        } else {
            mNumTextView.setText(AppUtils.getStringFormatted(R.string.txt_events_next_text, count));
            mNumTextView.setTextColor(AppUtils.getColorValue(R.color.color_accent));

            setEnabled(true);
            mNumTextView.invalidate();
        }
    }
}
