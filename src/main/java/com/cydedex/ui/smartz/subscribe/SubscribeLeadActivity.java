/*
 * Shows a subscription web page. It reads two integer flags from the launching intent and builds
 * the page URL from them through ApiUrls.getSubscribeUrl. It then puts a GooglePayWebFragment for
 * that URL into the fragment_content container, and passes the toolbar's home button to that
 * fragment's onBackPressed.
 */
package com.cydedex.ui.smartz.subscribe;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseActivity;

public class SubscribeLeadActivity extends BaseActivity {
    private GooglePayWebFragment contentFragment;

    int lowPower = 0;
    int trial = 0;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        setTitle(R.string.title_events_alert_detail);
        // Both extras default to 0 when absent, and must be read before buildUrl runs below,
        // because buildUrl reads these fields.
        lowPower = getIntent().getIntExtra("cloud_device_key", 0);
        trial = getIntent().getIntExtra("cloud_trial_key", 0);
        Log.e("aaa", "接受参数   是否是低功耗    " + lowPower + "    是否是试用  " + trial);

        contentFragment = GooglePayWebFragment.newInstance(" ",
                buildUrl());
        showFragment(contentFragment);

    }
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Commits even after the activity state was saved, so the transaction may be lost on
        // restore instead of throwing.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is forwarded to the fragment and the method returns false; every other item returns
        // true with no further handling.
        if (item.getItemId() == android.R.id.home) {
            contentFragment.onBackPressed();
            return false;
        }
        return true;
    }

    public String buildUrl() {
        String url;
        // Only a value of exactly 1 picks second argument 0; 0 or any other value picks 1, while
        // trial is passed through unchanged.
        if (lowPower == 1) {
            url = ApiUrls.getSubscribeUrl(trial, 0);
        } else {
            url = ApiUrls.getSubscribeUrl(trial, 1);
        }
        Log.e("aaa", "===   " + url);
        return url;
    }

}
