/*
 * Final screen of the repeater flow. It reports how many devices were found and closes the
 * add-device activity when its button is pressed. Closing goes through finishActivity, which posts
 * an EventMessage before finishing.
 */
package com.cydedex.ui.devadd.repeater;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

public class RepeaterResultFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    private View submitButton;
    private TextView tipsView;

    public static RepeaterResultFragment newInstance(StatusInfo _stausInfo) {
        RepeaterResultFragment fragment = new RepeaterResultFragment();
        Bundle data = new Bundle();
        data.putSerializable("status_info", _stausInfo);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_repeater_ipc_result, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        tipsView = (TextView) findView(R.id.tv_tips);
        submitButton = findView(R.id.btn_submit);
        // At this point index 0 holds the refreshed device that WifiConnectFragment stored; with
        // device_channel 6 and oldDeviceChannel 2, the tip reports 4 devices.
        int foundCount = statusInfo.repeaterList.get(0).device_channel - statusInfo.oldDeviceChannel;
        tipsView.setText(getString(R.string.txt_tips_succeed_to_find, foundCount));
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finishActivity();
    }

    @Override
    protected void finishActivity() {
        // Leaving this screen by the button or through the base class's finish path posts
        // EventMessage(308) first, then closes the activity.
        PermissionResultPoster.postResult(new EventMessage(308));
        getActivity().finish();
    }
}
