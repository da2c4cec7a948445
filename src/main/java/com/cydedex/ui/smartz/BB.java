/*
 * Activity for a single step of the flow: its next button starts C and finishes this activity, so
 * back from C skips this screen.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

public class BB extends BaseActivity {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bb);
        findViewById(R.id.next).setOnClickListener(v-> {
            navigateToNext(v);
        });
    }

    private void navigateToNext(View v) {
        startActivity(new Intent(this, C.class));
        finish();
    }

}
