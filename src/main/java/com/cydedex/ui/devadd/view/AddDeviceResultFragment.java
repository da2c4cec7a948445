/*
 * Shows the success page after a device is added, where both the done button and the navigation
 * control call goBack.
 */
package com.cydedex.ui.devadd.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.widget.LoadingBtn;

public class AddDeviceResultFragment extends BaseFragment2 implements View.OnClickListener {

    private LoadingBtn doneButton;

    public static Fragment newResultFragment() {
        return new AddDeviceResultFragment();
    }

    @Override
    protected void initViews() {
        doneButton = (LoadingBtn) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        // updateStatus is inherited from BaseFragment2, and its navigation click goes to the same
        // onClick as the done button.
        updateStatus.setNavigationOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_add_device_result, null);

        return view;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        // v is not checked, so every registered view just leaves the page.
        goBack();
    }
}
