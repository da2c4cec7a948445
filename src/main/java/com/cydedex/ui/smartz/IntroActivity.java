/*
 * Intro step in the setup path: the next button opens the tabbed home screen, and the back arrow
 * closes this screen.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

public class IntroActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_j);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IntroActivity stays on the back stack, so returning from the home tabs shows
                // this intro again.
                Intent intent = new Intent(IntroActivity.this, HomeTabActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.mIv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
