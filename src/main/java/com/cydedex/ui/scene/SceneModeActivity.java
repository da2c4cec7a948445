/*
 * Hosts SceneModeListFragment for a result and overrides back handling. Visible BaseFragment2
 * fragments can take over the back press through shouldInterceptBack.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.ui.fragment.FragmentHostActivity;

import java.util.List;

public class SceneModeActivity extends FragmentHostActivity {

    public static void launch(Fragment fragment, Context context, int requestCode) {
        Intent intent = new Intent(context, SceneModeActivity.class);
        intent.putExtra("extra_fragment", SceneModeListFragment.class);
        intent.putExtra("add_to_back_stack", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack, back simply closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // True means the activity goes ahead with its own back handling. Any visible
            // BaseFragment2 whose shouldInterceptBack returns true sets it to false, and the press
            // then does nothing here.
            boolean interceptBack = true;
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment == null) {
                    continue;
                }
                if (!(fragment instanceof BaseFragment2) || !fragment.isVisible()) {
                    continue;
                }
                if (((BaseFragment2)fragment).shouldInterceptBack()) {
                    interceptBack = false;
                }
            }
            // At one remaining entry, finish is called, and the default back handling below still
            // runs as well.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && interceptBack) {
                finish();
            }
            if (interceptBack) {
                super.onBackPressed();
            }
        }
    }
}
