/*
 * Last step of the landlord and property-manager setup path; the next button opens the main
 * screen, and the back arrow closes this screen.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.ui.MainActivity;

/**
 *
 * Finish setup for landlord&property manager
 *
 */
public class FinishSetupActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_k);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is not finished after starting MainActivity, so pressing back from
                // the main screen returns to this setup page.
                Intent intent = new Intent(FinishSetupActivity.this, MainActivity.class);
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
