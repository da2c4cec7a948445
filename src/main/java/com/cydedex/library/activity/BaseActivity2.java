package com.cydedex.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.library.R;
import com.cydedex.library.swipeback.SwipeBackHelper;

/**
 * Activity base with a title bar and swipe-back. setContentView puts the common toolbar above the
 * layout (unless the layout has its own common_toolbar) and makes it the support action bar, with
 * a back arrow. The window content is wrapped in a SwipeBackLayout: a swipe from the left edge
 * closes the activity.
 */
public abstract class BaseActivity2 extends BaseActivity {

    private SwipeBackHelper swipeBackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackHelper = new SwipeBackHelper(this);
        swipeBackHelper.initSwipeBackLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.attachSwipeBackLayout();
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        if (!(view.findViewById(R.id.common_toolbar) instanceof Toolbar)) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater.from(this).inflate(R.layout.common_toolbar, root, true);
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            view = root;
        }
        // BaseActivity binds mToolbar and makes it the support action bar.
        super.setContentView(view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether a swipe may take the activity away. Fragments shown in a SwipeBackLayout of their
     * own always swipe.
     */
    public boolean swipeBackPriority() {
        return true;
    }

    public void setSwipeBackEnable(boolean enable) {
        if (swipeBackHelper.getSwipeBackLayout() != null) {
            swipeBackHelper.getSwipeBackLayout().setEnableGesture(enable);
        }
    }
}
