/*
 * Shows one button that opens a fixed web URI with ACTION_VIEW. The linking setup is left to
 * whichever app handles that URI, and no result returns to this activity.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity2;

public class GoogleHomeActivity extends BaseActivity2 {

    private void openGoogleHomeSetup(View view) {
        Uri uri = Uri.parse("https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=YOUR_AGENT_ID");
        // No new-task flag is added here, because the intent is started from the activity itself.
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_google);
        setTitle(getResources().getString(R.string.txt_interation_google_assistant));
        findViewById(R.id.btn_link).setOnClickListener((View view) -> {
            openGoogleHomeSetup(view);
        });
    }
}
