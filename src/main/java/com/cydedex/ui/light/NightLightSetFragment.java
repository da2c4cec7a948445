/*
 * Night-light settings screen that picks one of three colors and one of three modes for a device,
 * and hosts the page for the selected mode. The DeviceItem comes from the "device_item" argument
 * in onCreate or, when that is absent, is loaded asynchronously by id in loadData. Only after that
 * are the three mode pages built and the current color and mode highlighted. Color clicks and the
 * manual-mode click send the attribute through DeviceManager, then update the cache and highlight
 * on success. The timer and auto-off tabs only switch the shown page, and mode pages report saved
 * changes back through onDeviceUpdated.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;

@SuppressLint("ValidFragment")
public class NightLightSetFragment extends BaseFragment2 implements View.OnClickListener, LightModeFragment.OnDeviceUpdatedListener, NightLightTimerFragment.OnTimeSetListener
{
    private DeviceItem deviceItem;
    private String deviceId;
    /**
     * Indexed by the device's light_color value: 0 warm white, 1 green, 2 blue, in the order
     * bindViews fills it.
     */
    private View[] colorViews;
    /**
     * Indexed by light_mode: 0 manual, 1 timer, 2 auto-off; modeFragments uses the same indices.
     */
    private View[] modeViews;
    /**
     * Built by setupFragments and null until a DeviceItem is available, which onClick checks
     * before acting.
     */
    private Fragment[] modeFragments;
    private ScrollView scrollView;

    public static NightLightSetFragment newInstance(final DeviceItem item) {
        NightLightSetFragment fragment = new NightLightSetFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * Needs the view arrays from bindViews and modeFragments from setupFragments, so it runs at
     * the end of setupFragments.
     */
    private void refreshSelections() {
        updateColorViews(deviceItem.light_color);
        updateModeViews(deviceItem.light_mode);
    }
    
    private void setupFragments() {
        NightLightManualFragment manualFragment = new NightLightManualFragment();
        // The timer and auto-off pages receive the same DeviceItem through their arguments and
        // report saved changes back to this fragment through onDeviceUpdated.
        LightModeFragment timerFragment = NightLightTimerFragment.newInstance(deviceItem);
        LightModeFragment autoOffFragment = NightLightAutoOffFragment.newInstance(deviceItem);
        timerFragment.setListener(this);
        autoOffFragment.setListener(this);

        modeFragments = new Fragment [] {
            manualFragment, timerFragment, autoOffFragment
        };

        refreshSelections();
    }

    private void setColor(final int color) {
        // Choosing the color already stored does nothing; otherwise a loading dialog stays up
        // until the reply arrives.
        if (color != deviceItem.light_color) {
            final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
            DeviceManager.getInstance().setHubDeviceAttribute(deviceItem, "light_color", color, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int nError) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // The cached color and highlight change only on success; on failure the old
                    // highlight stays and the error message is shown as a toast.
                    if (ResponseUtils.isSuccess(nError)) {
                        deviceItem.light_color = color;
                        updateColorViews(deviceItem.light_color);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(nError));
                    }
                }
            });
        }
    }
    
    private void setMode(final int mode) {
        // Unlike setColor, choosing the stored mode still refreshes the views, so tapping manual
        // while in manual mode shows the manual page again without a request.
        if (mode != deviceItem.light_mode) {
            final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);
            DeviceManager.getInstance().setHubDeviceAttribute(deviceItem, "light_mode", mode, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int nError) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (ResponseUtils.isSuccess(nError)) {
                        deviceItem.light_mode = mode;
                        updateModeViews(deviceItem.light_mode);
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(nError));
                    }
                }
            });
        } else {
            updateModeViews(mode);
        }
    }

    private void updateColorViews(int color) {
        if (color < 0 && color >= modeViews.length) {
            return;
        }

        for (int i = 0; i < colorViews.length; ++i) {
            colorViews[i].setSelected(i == color);
        }
    }

    /**
     * Out-of-range modes are ignored. Otherwise the tab highlight moves and the container shows
     * the page at that index, so modeViews and modeFragments must share length and order.
     */
    private void updateModeViews(int mode) {
        if (mode < 0 || mode >= modeViews.length) {
            return;
        }

        for (int i = 0; i < modeViews.length; ++i) {
            modeViews[i].setSelected(i == mode);
        }
        
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fl_light_mode_container, modeFragments[mode]).commit();

        // Index 1 is the timer page, and its listener is set each time it is shown. Posting the
        // scroll runs it on a later pass of the message queue, after the picker has been made
        // visible.
        if (mode == 1) {
            ((NightLightTimerFragment) modeFragments[mode]).setOnTimeSetListener(new NightLightTimerFragment.OnTimeSetListener() {
                @Override
                public void onTimeSet() {
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_night_light_settings);
        // The copy read from the arguments in onCreate is used when present; otherwise the device
        // is looked up by the "extra_device_id" string argument.
        if (deviceItem == null) {
            deviceId = stringFromArguments("extra_device_id");
            DeviceManager deviceManager = DeviceManager.getInstance();
            if (deviceManager != null) {
                deviceManager.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem item) {
                        // A null result, like a missing DeviceManager, goes to onDeviceLoadFailed
                        // and leaves modeFragments null, so clicks are then ignored.
                        if (item != null) {
                            deviceItem = item;
                            setupFragments();
                        } else {
                            onDeviceLoadFailed();
                        }
                    }
                });
            } else {
                onDeviceLoadFailed();
            }
        } else {
            setupFragments();
        }
    }

    @Override
    protected void bindViews() {
        View colorViewWarmWhite = findViewById(R.id.ll_light_color_warm_white);
        View colorViewGreen = findViewById(R.id.ll_light_color_green);
        View colorViewBlue = findViewById(R.id.ll_light_color_blue);
        scrollView = (ScrollView) findViewById(R.id.scroll_layout);

        colorViewWarmWhite.setOnClickListener(this);
        colorViewGreen.setOnClickListener(this);
        colorViewBlue.setOnClickListener(this);

        // This order defines the color indices used by setColor and updateColorViews.
        colorViews = new View [] { colorViewWarmWhite, colorViewGreen, colorViewBlue };

        View modeViewManual = findViewById(R.id.tv_light_mode_manual);
        View modeViewTimer = findViewById(R.id.tv_light_mode_timer);
        View modeViewAutoOff = findViewById(R.id.tv_light_mode_auto);

        modeViewManual.setOnClickListener(this);
        modeViewTimer.setOnClickListener(this);
        modeViewAutoOff.setOnClickListener(this);

        // This order defines the mode indices used by setMode, updateModeViews and modeFragments.
        modeViews = new View [] { modeViewManual, modeViewTimer, modeViewAutoOff };
    }

    @Override
    public void onClick(View view) {
        // Ignores clicks until the device is known and the mode pages exist.
        if (deviceItem == null || modeFragments == null) {
            return;
        }
        switch (view.getId()) {
        case R.id.ll_light_color_warm_white:
            setColor(0);
            break;
        case R.id.ll_light_color_green:
            setColor(1);
            break;
        case R.id.ll_light_color_blue:
            setColor(2);
            break;
        case R.id.tv_light_mode_manual:
            setMode(0);
            break;
        case R.id.tv_light_mode_timer:
            // Timer and auto-off only switch the shown page here. The timer page sends light_mode
            // 1 itself when its schedule is saved.
            updateModeViews(1);
            break;
        case R.id.tv_light_mode_auto:
            updateModeViews(2);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDeviceUpdated(DeviceItem item) {
        // Replaces the cached item with the one a mode page saved, so later color and mode
        // comparisons use the updated values.
        deviceItem = item;
    }

    @Override
    public void onTimeSet() {
    }

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated without a parent, so container layout parameters are not applied to the root
		// view.
		return inflater.inflate(R.layout.fragment_night_light_set, null);
	}
}
