/*
 * Variant of the subscription screen that takes a ready-made URL from the intent's "trialurl"
 * extra instead of building one. It loads that URL in a GooglePayWebFragment placed in
 * fragment_content and forwards the home button to that fragment.
 */
package com.cydedex.ui.smartz.subscribe;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

public class SubscribeLeadActivityNew extends BaseActivity {
    private GooglePayWebFragment contentFragment;


    String trialUrl = "";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        setTitle(R.string.title_events_alert_detail);
        // getStringExtra returns null when the extra is absent, and the fragment then receives
        // that null as its URL.
        trialUrl = getIntent().getStringExtra("trialurl");
        Log.e("---", "接受参数    " + trialUrl);
        contentFragment = GooglePayWebFragment.newInstance(" ", trialUrl);
        showFragment(contentFragment);

    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handed to the fragment and returns false, while any other item returns true.
        if (item.getItemId() == android.R.id.home) {
            contentFragment.onBackPressed();
            Log.e("aaa", "=================  home");
            return false;
        }
        return true;
    }


}
