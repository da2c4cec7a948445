/*
 * Shows and edits the brightness of the device held by the hosting LightControlActivity.
 * createView inflates the layout, connects the BrightnessBar to this fragment, and then sets the
 * bar and label from the device's light_brightness. Every bar change updates the percentage label.
 * Changes flagged as user-made are scaled back to 0..255 and sent with DeviceApi.setDeviceParam,
 * and the cached DeviceItem is updated only when the reply reports success. The host must be a
 * LightControlActivity, because both the initial read and the write cast getActivity() to it.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.lightcolor.BrightnessBar;

public class BrightnessFragment extends BaseFragment2 implements BrightnessBar.OnBrightnessChangedListener
{
    private View rootView;
    private TextView brightnessText;
    private BrightnessBar brightnessBar;
    
    private Dialog loadingDialog;

    private void updateBrightnessUi() {
	    final DeviceItem lampItem = ((LightControlActivity) getActivity()).getDevice();
	    // Maps the stored value onto the bar's 0..1 scale and clamps it, keeping at least 0.01.
	    // For example, 128 gives about 0.502, shown as 50%, and 0 is raised to 0.01, shown as 1%.
	    float brightness = (float)lampItem.light_brightness / 255;
        if (brightness > 1) {
            brightness = 1;
        } else if (brightness < 0.01) {
            brightness = 0.01f;
        }
        brightnessBar.setBrightness(brightness);
        // The format appends a literal percent sign after the localized text built from the
        // truncated integer percentage.
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness, ((int)(brightness * 100)) +"")));
    }

    private void bindListener() {
        brightnessBar.setOnBrightnessChangedListener(this);
    }

    private void initPageViews() {
        brightnessText = (TextView) rootView.findViewById(R.id.tv_brightness);
        brightnessBar = (BrightnessBar) rootView.findViewById(R.id.bb_brightness);

        bindListener();
    }

    @Override
    public void onBrightnessChanged(float brightness, boolean fromUser) {
	    Logger.logErrorTagged("aaa", "------------------------     "+ brightness);
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness, ((int)(100 * brightness)) +"")));

	    if (fromUser) {
	    	final DeviceItem lampItem = ((LightControlActivity) getActivity()).getDevice();
	    	// Scales back to 0..255 and rounds half up by adding 0.5 before the int cast, so 0.5
	    	// gives 127.5 and is sent as 128.
	    	final float fBri = brightness * 255;
	    	// Kept in a field so the reply callback can dismiss it and then clear the reference.
	    	loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
	    	DeviceApi.setDeviceParam(lampItem.physical_id, "light_brightness", (int) (fBri + 0.5), new HttpCallbacks.ResultCallback() {
			    @Override
			    public void onResult(int nErrorCode) {
			    	if (loadingDialog != null) {
			    		loadingDialog.dismiss();
			    		loadingDialog = null;
			    	}

			    	if (ResponseUtils.isSuccess(nErrorCode)) {
					    // The cache is written only after success, so a failed request leaves the
					    // old value for the next updateBrightnessUi.
					    lampItem.light_brightness = (int) (fBri + 0.5);
				    }
			    }
		    });
	    }
    }

	@Override
	protected void loadData(Bundle savedInstanceState) {
		
	}

	@Override
	protected void bindViews() {
		
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_white_light, container, false);
		initPageViews();
		
		// Must follow initPageViews, which binds the bar and label that this method writes.
		updateBrightnessUi();
		return rootView;
	}

}
