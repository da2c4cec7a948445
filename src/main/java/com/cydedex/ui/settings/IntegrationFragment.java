/*
 * Shows the integration menu with two rows, Google Home and Alexa, and each tap opens that
 * service's linking activity.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.ui.intergration.AlexaLinkActivity;
import com.cydedex.ui.intergration.GoogleHomeActivity;

/**
 * 集成联动页面
 */
public class IntegrationFragment extends BaseFragment2 implements View.OnClickListener
{

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.txt_interation_title));
	}

	@Override
	public void onClick(View v) {
		// Routes on view id; any other id falls through and nothing happens.
		switch (v.getId()) {
			case R.id.mRl_Google:{      //Google Home
				Intent intent = new Intent(getContext(), GoogleHomeActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.mRl_Alexa:{       //Alexa
				Intent intent = new Intent(getContext(), AlexaLinkActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	protected void initViews() {
		// Both rows use this fragment as their listener, which is how their taps reach onClick.
		findView(R.id.mRl_Google).setOnClickListener(this);
		findView(R.id.mRl_Alexa).setOnClickListener(this);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with a null parent, so no parent layout params are applied to the root of
		// fragment_intergration.
		return inflater.inflate(R.layout.fragment_intergration, null);
	}
}
