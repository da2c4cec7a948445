/*
 * Shows a fixed switch layout inflated into its container; loadData and bindViews are empty, so
 * the page keeps no state and registers no listeners.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;

public class SwitchFragment extends BaseFragment2
{
    private View rootView;

	@Override
	protected void loadData(Bundle savedInstanceState) {
		
	}

	@Override
	protected void bindViews() {
		
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_switch, container, false);

		return rootView;
	}

}
