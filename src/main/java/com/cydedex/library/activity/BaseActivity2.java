package com.cydedex.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.library.R;
import com.cydedex.library.swipeback.SwipeBackHelper;

/**
 * Activity base with a title bar and swipe-back. setContentView puts the common toolbar above the
 * layout (unless the layout has its own common_toolbar, or the activity is a FragmentNavigator,
 * whose pages bring their own bars), which BaseActivity makes the support action bar. The window
 * content is wrapped in a SwipeBackLayout: a swipe from the left edge closes the activity.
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
        if (!(this instanceof FragmentNavigator) && !(view.findViewById(R.id.common_toolbar) instanceof Toolbar)) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater.from(this).inflate(R.layout.common_toolbar, root, true);
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            view = root;
        }
        // BaseActivity binds mToolbar and makes it the support action bar, with its back arrow.
        super.setContentView(view);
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
