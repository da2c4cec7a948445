/*
 * Opens one of two cloud lead fragments, chosen by the "type" string extra. "clip" shows the plan
 * fragment and "flashback" shows the alt fragment, each with its own title. Both get the device
 * from "device_item", and the chosen fragment replaces the content container with a fade.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseActivity;

public class CloudLeadOpenActivityNew extends BaseActivity {
    private DeviceItem deviceItem;
    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_not_available);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        String cloudType = getIntent().getStringExtra("type");
        // A switch on a String throws NullPointerException when the extra is missing. Any other
        // value leaves fragment null when it reaches replace.
        switch (cloudType){
            case "clip":
                fragment = CloudLeadOpenPlanFragment.newInstance(deviceItem);
                setTitle("Edit and Share Your Clips");
                break;
            case "flashback":
                fragment = CloudLeadOpenAltFragment.newInstance(deviceItem);
                setTitle("Watch Time-lapse Videos");
                break;
        }



        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction t = supportFragmentManager.beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        t.replace(R.id.fragment_content, fragment);
        // commitAllowingStateLoss lets the commit run even after the activity's state has been
        // saved, but the change may be lost if that state is restored.
        t.commitAllowingStateLoss();
    }
}
