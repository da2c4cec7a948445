/*
 * Opens the cruise editor for an existing preset. It reads pp_id, pp_index, pp_name and pp_coord
 * from the intent as strings and passes them with the inherited device to CruiseEditFragment in
 * edit mode, with play_type 0.
 */
package com.cydedex.cruise;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.ui.media.playback.DeviceActivity;

/**
 *修改巡航Activity
 */
public class CruiseEditActivity extends DeviceActivity {
    /** 预置位ID*/
    String ppId;
    /** 预置位名称*/
    String ppName;
    /** 顺序索引*/
    String ppIndex;
    /** 预置位坐标*/
    String ppCoord;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_cruise);

        ppId=getIntent().getStringExtra("pp_id");
        ppIndex=getIntent().getStringExtra("pp_index");
        ppName=getIntent().getStringExtra("pp_name");
        ppCoord=getIntent().getStringExtra("pp_coord");
        // A missing extra reaches the fragment as null, since getStringExtra returns null for an
        // absent key.
        Fragment fragment = CruiseEditFragment.newEditInstance(device,ppId,ppIndex,ppName,ppCoord);
        fragment.getArguments().putInt("play_type", 0);
        switchFragment(fragment);
    }
}
