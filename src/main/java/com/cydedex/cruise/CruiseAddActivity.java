/*
 * Shows the cruise container layout and loads CruiseEditFragment for the inherited device in
 * create mode, with play_type 0 added to its arguments.
 */
package com.cydedex.cruise;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.ui.media.playback.DeviceActivity;

/**
 *创建巡航Activtiy
 */
public class CruiseAddActivity extends DeviceActivity {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_cruise);
        Fragment fragment = CruiseEditFragment.newInstance(device);
        // This relies on newInstance having created an arguments Bundle, since getArguments() is
        // dereferenced straight away.
        fragment.getArguments().putInt("play_type", 0);
        switchFragment(fragment);
    }
}
