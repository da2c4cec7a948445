/*
 * Adds an optional custom toolbar row (left action, title, right action) to an activity that has
 * the inherited mToolbar. setContentView binds the row's views and wires the left and right texts
 * to the abstract onLeftClick and onRightClick. It then starts with the row hidden and the action
 * bar showing its own title and up arrow. Subclasses switch modes with showCustomToolbar and
 * hideCustomToolbar and drive the row through setTitle, setRightText and setRightEnabled.
 */
package com.cydedex.library.activity;

import android.view.View;
import android.widget.TextView;

import com.cydedex.library.R;

public abstract class ToolbarActivity extends BaseActivity2{

    private View toolbarContainer;
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;

    /**
     * Call only after setContentView has bound the views. Showing the container goes with passing
     * false to setDisplayShowTitleEnabled and setDisplayHomeAsUpEnabled; hideCustomToolbar reverses both.
     */
    protected void showCustomToolbar() {
        toolbarContainer.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    protected void hideCustomToolbar() {
        toolbarContainer.setVisibility(View.GONE);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The row's views are looked up only when mToolbar is set; otherwise these fields stay
        // null, and the setters below need them bound.
        if(mToolbar != null) {
            toolbarContainer = findViewById(R.id.common_toolbar_custom_container);
            leftText = (TextView) findViewById(R.id.text_left);
            rightText = (TextView) findViewById(R.id.text_right);
            titleText = (TextView) findViewById(R.id.text_title);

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
            // Leaves the custom row hidden so the action bar's standard title and up arrow show
            // until showCustomToolbar is called.
            hideCustomToolbar();
        }
    }

    @Override
    public void setTitle(int s) {
        // The text goes only into the custom row's title view, not through the superclass title
        // handling.
        titleText.setText(s);
    }

    protected void setRightEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    protected void setRightText(int resId) {
        rightText.setText(resId);
    }

    @Override
    public void setTitle(CharSequence s) {
        titleText.setText(s);
    }

    protected abstract void onLeftClick();
    protected abstract void onRightClick();
}
