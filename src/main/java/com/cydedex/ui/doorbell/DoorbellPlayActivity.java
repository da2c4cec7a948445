/*
 * Shows a doorbell call screen on top of PlayActivity. It picks a video or an audio fragment by
 * device type and passes any call_state from the launching intent on to that fragment. It shares
 * the CallingController instance, and a new intent for the running activity updates that
 * controller's call state without rebuilding the screen. Fullscreen is on in portrait and off in
 * landscape, both at creation and on configuration changes.
 */
package com.cydedex.ui.doorbell;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.ChildDeviceItem;
import com.cydedex.media.PlayActivity;

public class DoorbellPlayActivity extends PlayActivity {

    private CallingController callController;

    /**
     * set up our content view including initialization logic.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_play);

        // Must be set here, because handleIntent, reached through onNewIntent, uses it.
        callController = CallingController.getInstance(this);

        // set the title.
        setTitleText(device.deviceName);
        showCallFragment();

        // adjust the layout.
        Configuration config = getResources().getConfiguration();
        setFullscreen(config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Uses the intent argument, since getIntent still returns the launching intent unless
        // setIntent is called; a missing extra sets state 0.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if ( intent != null ) {
            int callState = intent.getIntExtra("call_state", 0);
            callController.updateCallState2(callState);
        }
    }

    private void showCallFragment() {
        // device must be a ChildDeviceItem or the cast throws. Child devices get the video
        // fragment, others the audio one.
        if(((ChildDeviceItem) device).isChildDevice()){
            VideoDoorbellFragment f = VideoDoorbellFragment.newInstance(device);
            // The extra is copied only when present, so without it the fragment's arguments carry
            // no call_state.
            if( getIntent() != null && getIntent().hasExtra("call_state")){
                f.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            }
            showFragment(f);
        }else{
            AudioDoorbellFragment f = AudioDoorbellFragment.newInstance(device);
            if( getIntent() != null && getIntent().hasExtra("call_state")){
                f.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            }
            showFragment(f);
        }

    }

    protected void setTitleText(String title) {
        setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation leaves fullscreen as it was.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullscreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setFullscreen(true);
                break;
        }
    }
}
