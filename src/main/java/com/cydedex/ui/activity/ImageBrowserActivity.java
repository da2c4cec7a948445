/*
 * Shows a single image in a one-page ViewPager whose page is an ImagePreviewFragment for the given
 * image id. The id comes from the launching intent's "image_id" extra, or from the saved bundle
 * when there is no intent, and it is written back on state save. Without an id, the activity
 * closes before building the pager. It opens and closes with a fade transition.
 */
package com.cydedex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.ui.fragment.ImagePreviewFragment;

public class ImageBrowserActivity extends BaseActivity2 {
    private String imageId = null;
    private ViewPager viewPager;

    private void initView() {

        viewPager = (ViewPager) findViewById(R.id.vp_image_pager);
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_browser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The saved bundle is consulted only when there is no intent at all; an intent that lacks
        // the extra leaves the id null, and the activity finishes.
        if (intent != null) {
            imageId = intent.getStringExtra("image_id");
        } else if (null != savedInstanceState) {
            imageId = savedInstanceState.getString("image_id");
        }

        if (TextUtils.isEmpty(imageId)) {
            finish();
            return;
        }

        // Runs after super.onCreate, and needs the view with id vp_image_pager to be present in
        // the content view.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("image_id", imageId);
    }

    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The count is 1, so this builds the only page, showing the stored image id.
            return ImagePreviewFragment.newInstance(imageId);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }


}
