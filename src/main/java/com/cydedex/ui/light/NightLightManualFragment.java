/*
 * Static page for manual night-light mode; the inflated view is kept in rootView and returned
 * again on later onCreateView calls instead of being inflated anew.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.R;

public class NightLightManualFragment extends Fragment
{
    private View rootView = null;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (rootView == null) {
		    rootView = inflater.inflate(R.layout.fragment_night_light_set_manual, null);
	    }
        return rootView;
    }
}
