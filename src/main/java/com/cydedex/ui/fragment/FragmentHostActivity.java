/*
 * Hosts a stack of fragments in R.id.fragment_content. On creation it reads the fragment class
 * from the launching intent, creates it with the remaining extras as arguments, and shows it with
 * a replace. Each later start, result-forwarding or switch call ends in replaceFragment. That
 * method adds the new fragment on top, hides the top-level page that launched it, hands the caller
 * and request code to BaseFragment2 targets, and pushes a back-stack entry. initialOnBackStack
 * records whether the first fragment was pushed, so onBackPressed can finish the activity instead
 * of popping back to an empty container.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.activity.FragmentNavigator;
import com.cydedex.support.util.Logger;

public abstract class FragmentHostActivity extends BaseActivity2 implements FragmentNavigator {

    /**
     * Starts true to match the default of the "add_to_back_stack" extra, and is updated only when
     * the intent names a fragment.
     */
    private boolean initialOnBackStack = true;

    @Override
    @SuppressWarnings("unchecked")
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        setContentView(R.layout.activity_standard);
        // Show the fragment class passed in the intent extras, with the remaining extras as its arguments
        if (intent != null && intent.hasExtra("extra_fragment")) {

            Bundle bundle = intent.getExtras();
            Class fragmentClass = (Class<Fragment>)bundle.getSerializable("extra_fragment");
            // The class entry is removed so the fragment receives only the other extras. When none
            // remain, null is passed and createFragment gives the fragment an empty Bundle
            // instead.
            bundle.remove("extra_fragment");
            Fragment fragment = createFragment(fragmentClass, bundle.isEmpty() ? null : bundle);
            // This flag is read from the intent, so when it is present it also stays in the
            // fragment's argument bundle.
            boolean addToBackStack = intent.getBooleanExtra("add_to_back_stack", true);
            initialOnBackStack = addToBackStack;
            setFragmentHidden(fragment, addToBackStack);
        }
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    public void startFragment(Fragment forward, Class<? extends Fragment> fragmentClass) {
        startFragmentWithArgsForResult(forward, fragmentClass, null, -1);
    }

    @Override
    public void startFragmentWithArgs(Fragment forward, Class<? extends Fragment> fragmentClass, Bundle args) {
        startFragmentWithArgsForResult(forward, fragmentClass, args, -1);
    }

    @Override
    public void forwardResult(Fragment forward, Fragment target, int requestCode) {
        // Unlike the start methods, this shows an existing target instance instead of creating one
        // from a class.
        showFragment(forward, target, null, requestCode);
    }

    @Override
    public void startFragmentForResult(Fragment forward, Class<? extends Fragment> fragmentClass, int requestCode) {
        startFragmentWithArgsForResult(forward, fragmentClass, null, requestCode);
    }

    @Override
    public void startFragmentWithArgsForResult(Fragment forward, Class<? extends Fragment> fragmentClass, Bundle args, int requestCode) {
        Fragment next = createFragment(fragmentClass, args);
        replaceFragment(forward, next, requestCode);
    }

    @Override
    public void setFragmentHidden(Fragment fragment, boolean addToBackStack) {
        Logger.logInfo("Fragment: " + fragment.getClass().getName());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }
        // commitAllowingStateLoss lets the commit run even after the activity's state is saved,
        // but the change may then be lost when the activity is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // For example, an initial fragment pushed on the back stack plus one pushed by
        // replaceFragment give a count of 2. The first back press pops the top fragment and shows
        // the hidden page again, and the second press finishes the activity.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // With a count of 0, or 1 when the first fragment is on the back stack, the activity
        // finishes. Otherwise the default back handling runs.
        if (count == 0) {
            finish();
        } else if (count == 1 && initialOnBackStack) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public <T extends Fragment> T createFragment(Class<T> clazz, Bundle args) {
        try {
            // Class.newInstance needs an accessible no-argument constructor, and any reflection
            // failure is rethrown as a RuntimeException.
            final T newInstance = clazz.newInstance();
            if (newInstance != null) {
                if (args != null) {
                    newInstance.setArguments(args);
                } else {
                    newInstance.setArguments(new Bundle());
                }
            }
            return newInstance;
        } catch (Exception ex) {
            throw new RuntimeException("StandardActivity::newFragment() failed.");
        }
    }

    public void showFragment(Fragment current, Fragment next, Bundle arguments, int requestCode) {
        // Arguments are applied only when both the fragment and the bundle are non-null; otherwise
        // next keeps the arguments it already has.
        if (next != null && arguments != null) {
            next.setArguments(arguments);
        }
        replaceFragment(current, next, requestCode);
    }

    /**
     * Shows fragment as the screen's page, as setFragmentHidden does.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        setFragmentHidden(fragment, addToBackStack);
    }

    @Override
    public void switchFragment(Fragment current, Fragment next) {
        showFragment(current, next, null, -1);
    }

    /**
     * Both fragments must be non-null: target's class supplies the tag, and forward is walked up
     * to its top-level page.
     */
    private void replaceFragment(Fragment forward, Fragment target, int requestCode) {
        Logger.logInfo("Fragment: " + target.getClass().getName());
        if (target instanceof BaseFragment2) {
            BaseFragment2 baseFragment2 = (BaseFragment2) target;
            baseFragment2.setForwardFragment(forward);
            baseFragment2.setRequestCode(requestCode);
        }

        // The page that shows is the one that the activity's manager holds (forward may be a tab in its pager).
        Fragment page = forward;
        while (page.getParentFragment() != null) {
            page = page.getParentFragment();
        }
        String tag = target.getClass().getSimpleName();
        // Using add and hide instead of replace keeps the hidden page alive. Because the whole
        // transaction is on the back stack, popping it removes target and shows the page again
        // with the pop animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.h_fragment_enter,
                        R.anim.h_fragment_exit,
                        R.anim.h_fragment_pop_enter,
                        R.anim.h_fragment_pop_exit)
                .add(R.id.fragment_content,
                        target,
                        tag)
                .hide(page)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }
}
