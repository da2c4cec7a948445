/*
 * Lets a low-power device pick one of three night-vision modes, numbered 1, 4 and 5, from three
 * buttons. initViews binds the buttons and starts loadDeviceInfo, whose reply sets deviceItem and
 * highlights the button for its current mode. A tap sends the chosen mode for the device's
 * physical_id through ScheduleManager. On success the new value is written into
 * deviceItem.nightvision and updateModeUi redraws from it, so the screen is always drawn from
 * deviceItem. A failed request only dismisses the dialog, with no message or redraw.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.schedule.ScheduleManager;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NightVisionLowpowerFragment extends BaseFragment2 implements View.OnClickListener {
    private TextView oneTextView;
    private TextView twoTextView;
    private TextView threeTextView;

    private int nightVisionMode = 1;

    private DeviceItem deviceItem;
    private Dialog loadingDialog;

    private String deviceId;
    private TextView hintTextView;

    public static NightVisionLowpowerFragment newInstance(String deviceId, int deviceType, int channelId) {
        NightVisionLowpowerFragment fragment = new NightVisionLowpowerFragment();
        Bundle args = new Bundle();
        args.putString("extra_device_id", deviceId);
        args.putInt("type", deviceType);
        args.putInt("EXTRA_CHANNEL_ID", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getArguments().getString("extra_device_id");
        setHasOptionsMenu(true);
    }

    /**
     * Highlights the button matching deviceItem.nightvision (1, 4 or 5) and shows that mode's
     * hint. Any other mode number leaves the buttons as they were. deviceItem must be non-null.
     */
    public void updateModeUi() {
        switch (deviceItem.nightvision) {
            case 1:
                oneTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                twoTextView.setBackgroundColor(Color.WHITE);
                threeTextView.setBackgroundColor(Color.WHITE);

                oneTextView.setTextColor(Color.WHITE);
                twoTextView.setTextColor(Color.BLACK);
                threeTextView.setTextColor(Color.BLACK);
                hintTextView.setText(R.string.tips_txt_night_vision_lowpower_desc_one);
                break;
            case 4:
                oneTextView.setBackgroundColor(Color.WHITE);
                twoTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                threeTextView.setBackgroundColor(Color.WHITE);

                oneTextView.setTextColor(Color.BLACK);
                twoTextView.setTextColor(Color.WHITE);
                threeTextView.setTextColor(Color.BLACK);
                hintTextView.setText(R.string.tips_txt_night_vision_lowpower_desc_two);
                break;
            case 5:
                oneTextView.setBackgroundColor(Color.WHITE);
                twoTextView.setBackgroundColor(Color.WHITE);
                threeTextView.setBackgroundColor(getResources().getColor(R.color.color_accent));

                oneTextView.setTextColor(Color.BLACK);
                twoTextView.setTextColor(Color.BLACK);
                threeTextView.setTextColor(Color.WHITE);
                hintTextView.setText(R.string.tips_txt_night_vision_lowpower_desc_three);
                break;
        }
    }

    /**
     * Shows the load-error toast instead of sending when no device has loaded. On success the mode
     * is stored in deviceItem before the redraw, because updateModeUi reads it from there.
     */
    public void setNightVisionMode(final int mode) {
        if (deviceItem == null) {
            AppUtils.showShortToastRes(R.string.errcode_100100107);
            return;
        }
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
        ScheduleManager.getInstance().setNightVision(deviceItem.physical_id, mode, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int responseCode, JSONObject response) {
                loadingDialog.dismiss();
                if(ResponseUtils.isSuccess(responseCode)) {
                    deviceItem.nightvision = mode;
                    updateModeUi();
                }
            }
        });
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_item_night_vision);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_night_vision_lowpower_setting, null);
    }

    @Override
    protected void initViews() {
        oneTextView = (TextView) findViewById(R.id.mTvOne);
        twoTextView = (TextView) findViewById(R.id.mTvTwo);
        threeTextView = (TextView) findViewById(R.id.mTvThree);
        hintTextView = (TextView) findViewById(R.id.tv_hint);

        oneTextView.setOnClickListener(this);
        twoTextView.setOnClickListener(this);
        threeTextView.setOnClickListener(this);
        loadDeviceInfo();
    }

    public void loadDeviceInfo() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
        // The lambda passes the reply straight on to onDeviceInfoResult.
        DeviceApi.getDeviceList(deviceId, (errno, response) -> onDeviceInfoResult(errno, response));
    }

    /**
     * Element 0 of the data array becomes deviceItem, and the UI is drawn inside the try, so a
     * parse error skips the redraw. deviceItem then keeps its previous value, and if that value is
     * null the load-error toast is shown. An error response code shows the same toast.
     */
    private void onDeviceInfoResult(int responseCode, JSONObject response) {
        loadingDialog.dismiss();
        if(ResponseUtils.isSuccess(responseCode)) {
            JSONObject jObject = null;
            try {
                jObject = response.getJSONArray("data").getJSONObject(0);
                deviceItem = DeviceItem.createFromJson(jObject);
                nightVisionMode = deviceItem.nightvision;
                updateModeUi();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(deviceItem == null) {
                AppUtils.showShortToastRes(R.string.errcode_100100107);
            }
        } else {
            AppUtils.showShortToastRes(R.string.errcode_100100107);
        }
    }

    /**
     * Hides the options entry with id Menu.FIRST + 4 when the menu has one.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            MenuItem item = menu.findItem(Menu.FIRST + 4);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Maps the buttons to modes: mTvOne to 1, mTvTwo to 4 and mTvThree to 5. Each tap sends a
     * request even when that mode is already active.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvOne:
                setNightVisionMode(1);
                break;

            case R.id.mTvThree:
                setNightVisionMode(5);
                break;

            case R.id.mTvTwo:
                setNightVisionMode(4);
                break;
        }
    }

}
