/*
 * Hosts a PresetEditFragment for adding or changing a device preset and keeps the screen on
 * meanwhile. The confirm button passes saving to the fragment.
 */
package com.cydedex.devset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.activity.SaveCancelActivity;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.Preset;
import com.cydedex.manager.DeviceManager;

import java.util.List;

public class PresetEditActivity extends SaveCancelActivity {
	protected DeviceItem deviceItem;
	protected boolean isAdd;
	protected PresetEditFragment fragment;
	
	private void showFragment() {
		fragment = PresetEditFragment.newInstance(deviceItem, isAdd);
		Intent intent = getIntent();
		List<Preset> presets = null;
		Preset presetItem = null;
		// Both extras are optional; when one is absent, setPresets gets null in its place. The
		// data reaches the fragment before the transaction commits.
		if (intent.hasExtra("preset_list"))
			presets = (List<Preset>) intent.getSerializableExtra("preset_list");
		if (intent.hasExtra("preset_item"))
			presetItem = (Preset) intent.getSerializableExtra("preset_item");
		fragment.setPresets(presets, presetItem);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.fragment_container, fragment);
		trans.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on while this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main_water);
		setTitle(R.string.preset_title);
		setRightButtonText(R.string.confirm);
		// Add mode is the default when the extra is absent.
		isAdd = getIntent().getBooleanExtra("is_add_type", true);
		deviceItem = DeviceManager.getDevice(getIntentExtraId());
		showFragment();
	}
	
	@Override
	protected void onRBtnPressed(View v) {
		// The fragment does the save itself, and this activity does not finish here.
		if (fragment != null) {
			fragment.save();
		}
	}
}
