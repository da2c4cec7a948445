/*
 * A portrait-only action bar for a multi-camera playback screen, inflated from a layout that holds
 * two image buttons. A click on either button is passed to an ActionListener as an item flag. The
 * setItems* methods take a bitmask of the same flags, so one call can change several buttons.
 * bindPlayer stores the fragment, player and listener and shows both buttons; until a listener is
 * bound, clicks are only logged. The whole bar's visibility is set by applyOrientation and
 * setBarMode, and whichever is called last wins.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraActionView;
import com.cydedex.ui.media.callback.CameraActionView.PlayStatus;
import com.cydedex.ui.media.playback.PlaybackFragment;

public class MultiCameraActionBarView extends LinearLayout implements View.OnClickListener, CameraActionView
{

    private Context       context                                  = null;
    /**
     * Stays null until bindPlayer sets it, and onClick checks for that before dispatching.
     */
    private ActionListener actionListener                          = null;

    private PlaybackFragment cameraInfo                             = null;
    private DevicePlayer  player                                   = null;
    // item flags: 8 = enter full screen button, 0x2000000 = single screen button
    private ImageView    fullScreenButton, singleScreenButton;

    @Override
    public void bindPlayer(final PlaybackFragment info, final DevicePlayer dPlayer, ActionListener listener)
    {
        this.cameraInfo = info;
        this.player = dPlayer;
        this.actionListener = listener;

        // The combined mask 0x2000008 selects both buttons, so one call makes both visible.
        setItemsVisibility(0x2000000 | 8, View.VISIBLE);
    }

    @Override
    public void applyOrientation(Configuration newConfig)
    {
        // show this view only in portrait orientation
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Landscape and any other orientation value fall into the else branch, and GONE frees the
        // bar's layout space.
        if (isPortrait){
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // A click that arrives before bindPlayer has supplied a listener is logged and dropped.
        if (actionListener == null){
            Logger.logError("this.mActionListener == null");
            return;
        }
        // The ids come from the layout inflated in the constructor, and a click from any other
        // view is ignored.
        int id = v.getId();
        switch (id)
        {
            case R.id.item_enter_full_screen:
                // The value passed here is the same flag that the setItems* masks use for this
                // button.
                actionListener.onItemSelected(8);
                break;
            case R.id.item_single_screen:
                actionListener.onItemSelected(0x2000000);
                break;
            default:
                break;
        }
    }

    @Override
    public void setPlayer(DevicePlayer player)
    {
        // Replaces only the player and leaves the bound fragment and listener as they were.
        this.player = player;
    }

    @Override
    public void setActionListener(PlayStatus m)
    {
        switch (m)
        {
            case STATUS_INITIAL:
                break;
            case STATUS_START_PLAY:
                break;
            case STATUS_DO_PLAYING:
                break;
            case STATUS_PAUSE_PLAYING:
                break;
            case STATUS_CHANGE_STREAM:
                break;
            case STATUS_RESUME_PLAYING:
                break;
            case STATUS_STOP_PLAYING:
                break;
            case STATUS_PERMISSION_LIMITED:
                break;
            case STATUS_CAMERA_OFF:
                break;
            case STATUS_CAMERA_OPEN_FAILED:
                break;
            case STATUS_OFFLINE:
                break;
            case STATUS_CONNECTION_BROKEN:
                break;
            case STATUS_CONNECTED_TIME_OUT:
                break;
            case STATUS_PLAY_FAILED:
                break;
            case STATUS_WAKE_UP_FAILED:
                break;
            case STATUS_SLEEP:
                break;
            default:
                break;
        }
    }

    /**
     * Each flag is tested on its own, so items = 0x2000008 changes both buttons, 8 changes only
     * the full screen button, and 0 or unrelated bits change nothing.
     */
    public void setItemsEnable(int items, boolean isEnable)
    {
        if ((items & 8) != 0)
        {
            fullScreenButton.setEnabled(isEnable);
        }

        if ((items & 0x2000000) != 0)
        {
            if (singleScreenButton != null)
            {
                singleScreenButton.setEnabled(isEnable);
            }
        }
    }

    /**
     * A single resource id is applied to every button selected by the mask, so giving two buttons
     * different images needs two calls.
     */
    public void setItemsImageRes(int items, int imgRes)
    {
        if ((items & 8) != 0)
        {
            fullScreenButton.setImageResource(imgRes);
        }

        if ((items & 0x2000000) != 0)
        {
            if (singleScreenButton != null)
            {
                singleScreenButton.setImageResource(imgRes);
            }
        }
    }
    
    /**
     * Uses the same flag test as setItemsEnable, setting or clearing the selected state of each
     * button named in the mask.
     */
    public void setItemsSelected(int items, boolean isSelected)
    {
        if ((items & 8) != 0)
        {
            fullScreenButton.setSelected(isSelected);
        }

        if ((items & 0x2000000) != 0)
        {
            if (singleScreenButton != null)
            {
                singleScreenButton.setSelected(isSelected);
            }
        }
    }

    /**
     * The single screen button is handled first, but the two checks are independent, so the order
     * has no effect on the result.
     */
    public void setItemsVisibility(int items, int visibility)
    {
        if ((items & 0x2000000) != 0)
        {
            if (singleScreenButton != null)
            {
                singleScreenButton.setVisibility(visibility);
            }
        }

        if ((items & 8) != 0)
        {
            if (fullScreenButton != null){
                fullScreenButton.setVisibility(visibility);
            }
        }
    }

    /**
     * Only mode 0 shows the bar, and modes 1 to 5 hide it. Any other mode leaves the current
     * visibility unchanged, for example mode 7 on a hidden bar keeps it hidden.
     */
    @Override
    public void setBarMode(int mode)
    {
        switch (mode)
        {
            case 0:
                setVisibility(View.VISIBLE);
                break;
            case 1:
                setVisibility(View.GONE);
                break;
            case 2:
                setVisibility(View.GONE);
                break;
            case 3:
                setVisibility(View.GONE);
                break;
            case 4:
                setVisibility(View.GONE);
                break;
            case 5:
                setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCodeResult(int cmd, int code)
    {
    }

    @Override
    public void onErrorMessage(int type, String err)
    {
    }

    @Override
    public void onMessage(int cmd, Message msg)
    {
    }

    @Override
    public void onSignalChanged(int signal)
    {
    }

    @Override
    public void onStatusChanged(int type, boolean isOnline, String sdkey)
    {
    }

    @Override
    public void onViewReset()
    {
    }

    @Override
    public void onDeviceChanged(DeviceItem info)
    {

    }

    public MultiCameraActionBarView(Context context)
    {
        this(context, null);
    }

    public MultiCameraActionBarView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain to this one, so inflation and listener setup happen once
     * whichever constructor is used.
     */
    public MultiCameraActionBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Logger.logInfoWithCaller();
        this.context = context;
        // With this view as the root, the layout's children are attached here, which is what lets
        // the findViewById calls below find the buttons.
        inflate(context, R.layout.media_view_camera_bar_multi, this);

        fullScreenButton = (ImageView) findViewById(R.id.item_enter_full_screen);
        singleScreenButton = (ImageView) findViewById(R.id.item_single_screen);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewCameraBar);

        // A TypedArray must be recycled after use and must not be read afterwards.
        a.recycle();

        // Registering this view as the listener for both buttons routes their clicks to onClick,
        // which tells them apart by id.
        fullScreenButton.setOnClickListener(this);
        singleScreenButton.setOnClickListener(this);
    }
}
