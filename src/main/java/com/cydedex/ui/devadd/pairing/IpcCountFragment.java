/*
 * Lets the user choose how many cameras to add, from 1 to 255, with plus and minus buttons. The
 * choice is then recorded in the shared StatusInfo, and the Wi-Fi configuration screen opens with
 * it. The number lives only in the count field and is written to countText after every change.
 */
package com.cydedex.ui.devadd.pairing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

/**
 * Description: 选择要添加的摄像头数量
 *
 */
@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDeviceBaseFragment
{

    private View plusButton;
    private View minusButton;
    private View submitButton;
    private TextView countText;

    /**
     * Starts at 1, and the click handler keeps it between 1 and 255.
     */
    private int count = 1;

    /**
     * Passes statusInfo on through the arguments under "status_info".
     */
    public static IpcCountFragment newInstance(StatusInfo statusInfo)
    {
        Logger.logInfoWithCaller();

        IpcCountFragment fragment = new IpcCountFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("status_info", statusInfo);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initViews()
    {
        submitButton = findView(R.id.btn_submit);

        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);

        countText = (TextView) findView(R.id.tv_count);
        countText.setText(count + "");

        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.iv_plus:
                    // Stops at 255: at 254 a tap shows 255, and at 255 nothing changes.
                    if (count < 255)
                    {
                        countText.setText((++count) + "");
                    }

                    break;
                case R.id.iv_minus:
                    // Stops at 1, so at least one camera is always requested.
                    if (1 < count)
                    {
                        countText.setText((--count) + "");
                    }

                    break;
                case R.id.btn_submit:
                    // WifiConnectFragment later compares found devices against totalDeviceCount to
                    // decide when enough have been found, so it is set before moving on.
                    statusInfo.totalDeviceCount = count;
                    showFragment(WifiConfigFragment.newInstance(statusInfo, count), true);

                    break;
            }
        }
    };
}
