/*
 * Shows a landscape, full-screen player for a discovered public device. It reads a serialized
 * device item from the launching intent, builds the discovery play fragment with channel 0 and
 * play type 0, and swaps that fragment into the container. Window flags keep the screen on while
 * the activity lives and switch full-screen on or off as the orientation changes. The fragment
 * field holds the last fragment put in place and is shared by replaceFragment, getFragment and
 * onBackPressed.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.ui.media.playback.BasePlayFragment;

public class DiscoveryPlayActivity extends BaseActivity {
    /**
     * Stays null when the intent has no device extra, and is passed to the fragment either way.
     */
    protected PublicDeviceItem deviceItem = null;

    protected Fragment fragment = null;

    /**
     * The cast is unchecked, so a T that does not match the held fragment fails with a
     * ClassCastException where the caller assigns the result.
     */
    public <T extends Fragment> T getFragment(){
        if(this.fragment != null){
            return (T)this.fragment;
        }else {
            return null;
        }
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // These flags are cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        if(intent != null && intent.hasExtra("extra_device_item_discovery")){
            deviceItem = (PublicDeviceItem)intent.getSerializableExtra("extra_device_item_discovery");
        }

        setContentView(R.layout.activity_container);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        openPlayFragment();

        // The configuration may still report portrait right after landscape is requested, so the
        // flags follow the actual orientation, and onConfigurationChanged adjusts them afterwards.
        updateFullscreenFlags(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        //隐藏标题栏
        findViewById(R.id.common_toolbar).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void openPlayFragment(){
        final Fragment f = DiscoveryPlayFragment.newInstance(deviceItem);
        // Uses the arguments bundle created by newInstance and adds these keys before the
        // transaction commits.
        f.getArguments().putInt("dev_channel", 0);
        f.getArguments().putSerializable("extra_device_item_discovery", deviceItem);
        f.getArguments().putInt("play_type", 0);
        replaceFragment(f);
    }

    @Override
    public void onBackPressed() {
        final Fragment f = getFragment();
        if(f != null){
            if(f instanceof BasePlayFragment){
                // A false result means the fragment did not consume the press, so the default back
                // handling runs.
                if(!((BasePlayFragment)f).handleBack()){
                    super.onBackPressed();
                }
            }else {
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
        switch (orientation){
            case Configuration.ORIENTATION_PORTRAIT:
                updateFullscreenFlags(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                updateFullscreenFlags(false);
                break;
            // Undefined orientations leave the window flags unchanged.
            default:
                break;
        }
    }

    /**
     * 此方法中来判断不同情况的转屏之后，状态栏是否显现
     * @param portrait          当前横竖屏状态
     */
    protected void updateFullscreenFlags(boolean portrait){
        if(portrait){
            // setFlags applies only bits inside the FULLSCREEN mask, so FORCE_NOT_FULLSCREEN &
            // FULLSCREEN is 0 and the call only clears FULLSCREEN.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the intent extra.
        outState.putSerializable("extra_device_item_discovery", deviceItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 替换页面中的Fragment
     * @param f         需要替换上的Fragment
     */
    protected void replaceFragment(Fragment f){
        // The identity check avoids re-adding the fragment that is already shown.
        if(f != null && this.fragment != f){
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, f);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Commits even after state has been saved, so the change can be lost if the activity
            // is later restored.
            transaction.commitAllowingStateLoss();
            this.fragment = f;
        }
    }
}
