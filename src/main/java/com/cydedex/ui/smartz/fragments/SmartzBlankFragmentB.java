/*
 * Placeholder fragment that only inflates the fragment_b layout. Its data and view setup hooks are
 * empty, so it shows that layout's static content and has no behaviour of its own.
 */
package com.cydedex.ui.smartz.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;

public class SmartzBlankFragmentB extends BaseFragment2 {

    public static SmartzBlankFragmentB newInstance() {
        return new SmartzBlankFragmentB();
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflating with a null parent means the layout's root layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_b, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViewsAndEvents() {

    }
}
