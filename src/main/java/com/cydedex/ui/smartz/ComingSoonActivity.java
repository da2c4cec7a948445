/*
 * Shows a static coming-soon layout whose back arrow closes the screen via its own listener, so
 * nothing reaches the activity-level onClick.
 */
package com.cydedex.ui.smartz;

import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

/**
 *
 * Coming Soon Activity
 *
 */
public class ComingSoonActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_come_soon);
        findViewById(R.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
