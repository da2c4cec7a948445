/*
 * Waits for a new accessory to join the hub described by statusInfo. onSetup starts a poll timer
 * and a 60-second timeout. Each poll fetches new access info, and each entry with a physical_id is
 * checked against the hub's passive device list. The first entry not found in that list sets
 * accessAdded, stops both timers and opens NameDevicesFragment with that entry. If the timeout
 * fires first, polling stops and AddDeviceFailedFragment opens with errorCode 3.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.common.CommonResources;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class WaitStartFragment extends AddDeviceBaseFragment
{
    private AnimateImage animationView;

    private CountdownTimer pollTimer;
    private CountdownTimer timeoutTimer;

    /**
     * Polls can overlap and start several checks at once; this flag, checked in both callbacks,
     * lets only the first confirmed accessory trigger navigation.
     */
    private boolean accessAdded = false;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_wait_start, null);
    }

    /**
     * An accessory counts as new when its physical_id is absent from the passive list. A failed
     * request or an empty list also counts as absent, so navigation proceeds.
     */
    private void verifyAccessItem(final NewAccessInfo newInfo)
    {
        DeviceApi.getPassiveDevices(statusInfo.devId, statusInfo.devType, new HttpCallbacks.ListResultCallback<AccessItem>()
        {
            @Override
            public void onResult(int errcode, List<AccessItem> items)
            {
                if (!isActive() || accessAdded) return;

                boolean exists = false;

                if (ResponseUtils.isSuccess(errcode) && items != null && items.size() > 0)
                {
                    for (AccessItem item : items)
                    {
                        if (item.physical_id.equals(newInfo.physical_id))
                        {
                            exists = true;

                            break;
                        }
                    }
                }

                if (!exists)
                {
                    accessAdded = true;

                    List<NewAccessInfo> newAccessInfos = new ArrayList<NewAccessInfo>();

                    newAccessInfos.add(newInfo);

                    if (isActive())
                    {
                        timeoutTimer.clearTimers();
                        pollTimer.clearTimers();

                        navigateTo(NameDevicesFragment.newInstance(statusInfo, null).setAccessInfos(newAccessInfos), true);
                    }
                }
            }
        });
}

    private void pollNewAccess()
    {
        DeviceApi.getNewAccessInfo(true, statusInfo.devId, statusInfo.devType, new HttpCallbacks.ListIntResultListener<NewAccessInfo>()
        {
            @Override
            public void onListResultWithInt(int errcode, List<NewAccessInfo> newDevices, int count)
            {
                // Errors are dropped without action; the next poll tick tries again until the
                // timeout fires.
                if (!isActive()) return;

                if (!ResponseUtils.isSuccess(errcode)) return;

                for (NewAccessInfo info : newDevices)
                {
                    // Entries without a physical_id are skipped because verifyAccessItem matches
                    // on it.
                    if (!TextUtils.isEmpty(info.physical_id) && !accessAdded)
                    {
                        verifyAccessItem(info);
                    }
                }
            }
        });
    }

    final CountdownTimer.TimerListener timeoutCallback = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int percent)
        {
            if (!isActive()) return;

            // Polling stops before navigating so no further check can start a second navigation.
            pollTimer.clearTimers();

            statusInfo.errorCode = 3;

            navigateTo(AddDeviceFailedFragment.newInstance(statusInfo), true);
        }
    };

    private CountdownTimer.TimerListener pollTimerCallback = new CountdownTimer.TimerListener()
    {
        @Override
        public void onTimer(int percent)
        {
            // Has no isActive check; onDestroyView clearing the timer is what stops these polls.
            pollNewAccess();
        }
    };

    @Override
    protected void onSetup(Bundle savedInstanceState)
    {
        pollTimer = new CountdownTimer();
        // Polling is scheduled with 1000 and 3000 ms, and the timeout is posted for 60000 ms, so
        // the user waits at most one minute.
        pollTimer.scheduleTimer(pollTimerCallback, 1000, 3000);

        timeoutTimer = new CountdownTimer();
        timeoutTimer.postTimer(timeoutCallback, 60000);
    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.title_adddev_add_accessory);

        animationView = (AnimateImage)findView(R.id.piv_content);
        animationView.setImageResources(CommonResources.iconIds);
        animationView.startAnimation(500);
    }

    @Override
    public void onDestroy()
    {
        animationView.stopAnimation();
        animationView.setOnAnimationListener(null);

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Timers are cleared and set to null when the view goes away, so no callback keeps running
        // against a dead screen.
        if (timeoutTimer != null)
        {
            timeoutTimer.clearTimers();
            timeoutTimer = null;
        }

        if (pollTimer != null)
        {
            pollTimer.clearTimers();
            pollTimer = null;
        }
    }

    public static WaitStartFragment newInstance(StatusInfo stateInfo)
    {
        Logger.logInfoWithCaller();

        WaitStartFragment fragment = new WaitStartFragment();

        Bundle args = new Bundle();

        args.putSerializable("status_info", stateInfo);

        fragment.setArguments(args);

        return fragment;
    }
}
