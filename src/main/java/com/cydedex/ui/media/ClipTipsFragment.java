/*
 * Shows a static help screen: the title is the help string and the clip-tips layout is inflated
 * with no parent, so its root layout params are ignored.
 */
package com.cydedex.ui.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;

public class ClipTipsFragment extends BaseFragment2 {

    @Override
    protected void setupTitle(Bundle savedInstanceState) {
        setTitle(R.string.help);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_clip_tips, null);
    }

    @Override
    protected void initViews() {

    }
}
