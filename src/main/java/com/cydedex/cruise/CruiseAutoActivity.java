/*
 * Shows the automatic cruise layout and sets its title from resources.
 */
package com.cydedex.cruise;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

/**
 *自动巡航Activity
 */
public class CruiseAutoActivity extends BaseActivity {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cruise_auto);
        setTitle(getResources().getString(R.string.txt_title_cruise_auto));
    }
}
