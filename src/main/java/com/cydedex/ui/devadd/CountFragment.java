/*
 * Lets the user pick a count of devices from 1 to 255 with plus and minus buttons, then passes
 * that count on to the next setup step. newInstance stores the StatusInfo under "status_info".
 * initViews picks a title by device kind, wires all three buttons to one shared listener and shows
 * the starting count. On submit the count is written into statusInfo.totalDeviceCount and a
 * WifiConfigFragment is added with that StatusInfo.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

/**
 * Select count of dev to be set up.
 */

@SuppressLint("ValidFragment")
public class CountFragment extends AddDeviceBaseFragment {

    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countView;

    /**
     * Current count shown in countView; it starts at 1 and the listener keeps it within 1..255.
     */
    private int count = 1;

    public static CountFragment newInstance(StatusInfo statusInfo) {
        Logger.logInfoWithCaller();
        CountFragment fragment = new CountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews() {
        // The first matching kind wins: wireless, then smart kit, then accessory; if none match,
        // no title is set here.
        if(statusInfo.isWireless())
            setTitle(R.string.title_adddev_add_wireless);
		else if(statusInfo.isSmartKit())
            setTitle(R.string.title_adddev_add_smart_kit);
        else if( statusInfo.isAccessory())
            setTitle(R.string.title_adddev_add_accessory);

        submitButton = findView(R.id.btn_submit);

        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);

        countView = (TextView)findView(R.id.tv_count);
        // Shows the starting value 1 before any click; after that the listener updates the text on
        // each change.
        countView.setText(count + "");

        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    /**
     * One listener serves all three views and tells them apart by view id.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_submit:
                // The count is copied into the shared StatusInfo before that object is handed to
                // WifiConfigFragment, so the value travels with it.
                statusInfo.totalDeviceCount = count;
                addFragment(WifiConfigFragment.newInstance(statusInfo), true);
                break;
            case R.id.iv_plus:
                // Upper bound 255: from 254 a plus click gives 255, and at 255 further clicks are
                // ignored; pre-increment updates the field and the text in one step.
                if (count < 255)
                    countView.setText((++count) + "");
                break;
            case R.id.iv_minus:
                // Lower bound 1: a minus click from 2 gives 1, and at 1 it is ignored.
                if (1 < count)
                    countView.setText((--count) + "");
                break;
            default:
                return;
            }

        }
    };

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }
}
