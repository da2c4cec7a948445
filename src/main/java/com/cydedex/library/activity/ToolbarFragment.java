/*
 * Gives fragments the same custom toolbar row as the activity version: after the inherited
 * setupToolbar runs, it binds the left, right and title views and routes clicks on the left and
 * right texts to onLeftClick and onRightClick.
 */
package com.cydedex.library.activity;

import android.view.View;
import android.widget.TextView;

import com.cydedex.library.R;

public abstract class ToolbarFragment extends BaseFragment2 {

    private View toolbarContainer;
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;

    @Override
    protected final boolean usesCustomToolbar() {
        return false;
    }

    @Override
    public void setTitle(int s) {
        // The views exist only after setupToolbar has bound them, so a title set before that is
        // dropped.
        if(titleText != null) {
            titleText.setText(s);
        }
    }

    @Override
    public void setTitle(CharSequence s) {
        if(titleText != null) {
            titleText.setText(s);
        }
    }

    protected void setRightEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    @Override
    protected void setupToolbar() {
        // Runs the base setup first; the views are looked up only when rootView and updateStatus
        // are both non-null.
        super.setupToolbar();
        if(rootView != null && updateStatus != null) {
            toolbarContainer = findView(R.id.common_toolbar_custom_container);
            leftText = (TextView) findView(R.id.text_left);
            rightText = (TextView) findView(R.id.text_right);
            titleText = (TextView) findView(R.id.text_title);

            leftText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftClick();
                }
            });
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightClick();
                }
            });
        }
    }

    protected abstract void onLeftClick();
    protected abstract void onRightClick();
}
