/*
 * Shows the map location layout and finishes itself once a result arrives for request code 153,
 * with or without data.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

public class GoogleMapLocationActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_google_map_location);
        initMap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches finish, so any result with code 153 closes the screen; other codes are
        // ignored.
        if (requestCode == 153) {
            if (data == null) {
                finish();
                return;
            }
            finish();
        }
    }

    private void initMap() {
    }

}
