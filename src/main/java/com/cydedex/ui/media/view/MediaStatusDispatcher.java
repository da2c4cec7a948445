/*
 * Passes each CameraActionView callback on to every registered view, in the order the views were
 * added, so one source can drive several views at once. The last status given to setActionListener
 * is also kept for getStatus. release empties the list and drops it, after which every forwarding
 * method does nothing, because each one checks the list for null before looping.
 */
package com.cydedex.ui.media.view;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every callback to all registered views.
 */
public class MediaStatusDispatcher implements CameraActionView
{
    /**
     * Starts at STATUS_INITIAL and changes only in setActionListener, even when no views are
     * registered.
     */
    private PlayStatus mStatus = PlayStatus.STATUS_INITIAL;

    /**
     * Set to null by release; the null and size checks in each forwarding method guard against
     * that.
     */
    private List<CameraActionView> dispatcherList = new ArrayList<CameraActionView>();

    @Override
    public void setActionListener(PlayStatus status)
    {
        Logger.logInfo("status = " + status);
        // Stored before forwarding, so getStatus reports the new status even if a view's callback
        // throws.
        mStatus = status;
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                // Views are called in registration order; a view that throws stops delivery to the
                // views after it.
                actionView.setActionListener(status);
            }
        }
    }

    public PlayStatus getStatus()
    {
        return mStatus;
    }

    @Override
    public void onViewReset()
    {
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.onViewReset();
            }
        }
    }

    @Override
    public void bindPlayer(PlaybackFragment fragment, DevicePlayer player, ActionListener listener)
    {
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                // Every view receives the same fragment, player and listener; nothing is kept
                // here.
                actionView.bindPlayer(fragment, player, listener);
            }
        }
    }

    /**
     * Must be called before release, since release sets the list to null. Null views are ignored,
     * and a view added twice is kept twice and gets each callback twice.
     */
    public void addListener(CameraActionView view)
    {
        if (view != null)
        {
            dispatcherList.add(view);
        }
    }

    @Override
    public void onErrorMessage(int type, String message)
    {
        Logger.logInfo("code = " + type + " -- content = " + message);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.onErrorMessage(type, message);
            }
        }
    }

    @Override
    public void applyOrientation(Configuration configuration)
    {
        Logger.logInfo("newConfig.orientation = " + configuration.orientation);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.applyOrientation(configuration);
            }
        }
    }

    @Override
    public void onMessage(int type, Message message)
    {
        Logger.logInfo("itemType = " + type);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.onMessage(type, message);
            }
        }
    }

    @Override
    public void onSignalChanged(int intensity)
    {
        Logger.logInfo("selectedChannel = " + intensity);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.onSignalChanged(intensity);
            }
        }
    }

    /**
     * After this, every forwarding call is skipped and no view is notified again.
     */
    public void release()
    {
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            dispatcherList.clear();
        }
        dispatcherList = null;
    }

    @Override
    public void setPlayer(DevicePlayer player)
    {
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.setPlayer(player);
            }
        }
    }

    @Override
    public void onStatusChanged(int stream, boolean state, String errmsg)
    {
        Logger.logInfo("code = " + stream);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                // Each view gets the same stream, state and error text; nothing is filtered or
                // combined here.
                actionView.onStatusChanged(stream, state, errmsg);
            }
        }
    }

    @Override
    public void setBarMode(int state)
    {
        Logger.logInfo("call state = " + state);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.setBarMode(state);
            }
        }
    }

    @Override
    public void onCodeResult(int action, int Code) {
        Logger.logInfo("flag = " + action + " -- state = " + Code);
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                actionView.onCodeResult(action, Code);
            }
        }
    }

    @Override
    public void onDeviceChanged(DeviceItem deviceItem) {
        if (dispatcherList != null && dispatcherList.size() > 0)
        {
            for (CameraActionView actionView : dispatcherList)
            {
                // Views see the device change in registration order, like every other forwarded
                // callback.
                actionView.onDeviceChanged(deviceItem);
            }
        }
    }
}
