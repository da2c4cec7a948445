/*
 * Declares the navigation operations offered to fragments: hiding one, switching from a current
 * fragment to a target, starting a fragment by class with an optional argument Bundle and request
 * code, and forwarding a result to an earlier fragment.
 */
package com.cydedex.library.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface FragmentNavigator {
    void setFragmentHidden(Fragment fragment, boolean hidden);

    void switchFragment(Fragment current, Fragment target);

    void forwardResult(Fragment fragment, Fragment lastFragment1, int requestCode);

    void startFragment(Fragment from, Class<? extends Fragment> clz);

    void startFragmentForResult(Fragment from, Class<? extends Fragment> clz,
            int requestCode);

    void startFragmentWithArgs(Fragment from, Class<? extends Fragment> clz,
            Bundle args);

    void startFragmentWithArgsForResult(Fragment from,
            Class<? extends Fragment> clz, Bundle args, int requestCode);
}
