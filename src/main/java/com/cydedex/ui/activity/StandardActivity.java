/*
 * Hosts fragments launched by class: startFragment puts the fragment class into the
 * "extra_fragment" extra and starts this activity. Back handling lets a visible BaseFragment2
 * claim the back press before the fragment back stack is popped or the activity is closed.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.FragmentHostActivity;

import java.util.List;

/**
 * 标准Activity
 *
 */
public class StandardActivity extends FragmentHostActivity {
    public static void startFragment(Context context, Class fragment) {
        Logger.logInfo("Fragment: " + fragment.getName());
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", fragment);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            boolean isDead = true;
            // isDead stays true unless some visible BaseFragment2 returns true from canPopBack; in
            // that case this method does nothing further.
            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment fragment = fragmentList.get(i);
                if (fragment != null && fragment instanceof BaseFragment2 && fragment.isVisible()) {
                    if (((BaseFragment2) fragment).canPopBack()) {
                        isDead = false;
                    }
                }
            }
            //如果当前栈中只有一个fragment，返回时直接关闭当前界面
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && isDead) {
                finish();
            }
            // With a single back stack entry the activity is finished first, and
            // super.onBackPressed still runs afterwards.
            if (isDead) {
                super.onBackPressed();
            }
        }
    }
}
