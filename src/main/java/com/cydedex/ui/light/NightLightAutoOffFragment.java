/*
 * Lets the user choose how long the night light stays on before turning itself off: 30, 60 or 120
 * seconds. The three buttons map to indexes 0 to 2 of autoOffViews. A tap on a value different
 * from the stored one calls setLightOffAfter, which sends light_mode 2 with that value through
 * DeviceApi.setLightConfig. Only after a successful result does the DeviceItem change, the
 * highlight move and the inherited listener receive onDeviceUpdated. A failure shows an error
 * toast and leaves everything as it was.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 灯光自动关闭
 */
public class NightLightAutoOffFragment extends LightModeFragment implements View.OnClickListener {
    private Context context = null;
    private View rootView = null;
    private View[] autoOffViews;

    private DeviceItem deviceItem;

    /**
     * Runs on every onCreateView, even when rootView is reused, so the highlight is rebuilt from
     * deviceItem each time. While the device is in a mode other than 2, a request is also sent
     * that keeps its current light_off_after.
     */
    private void initViews(View view) {
        View btn30Sec = view.findViewById(R.id.tv_turn_off_after_30s);
        View btn60Sec = view.findViewById(R.id.tv_turn_off_after_60s);
        View btn120Sec = view.findViewById(R.id.tv_turn_off_after_120s);

        btn30Sec.setOnClickListener(this);
        btn60Sec.setOnClickListener(this);
        btn120Sec.setOnClickListener(this);

        autoOffViews = new View[] { btn30Sec, btn60Sec, btn120Sec };

        refreshSelection();

        // switch the device to auto mode (2) if it is in another mode
        if (2 != deviceItem.light_mode) {
            setLightOffAfter(deviceItem.light_off_after);
        }
    }

    private void setLightOffAfter(final int offAfter) {
        // Uses context, which onCreateView sets before initViews, so this must not run earlier.
        final Dialog loadingDialog = DialogHelper.createLoadingDialog(context, R.string.txt_wait_loading);

        DeviceApi.setLightConfig(deviceItem, buildRequestJson(2, offAfter), new HttpCallbacks.ResultCallback() {

            @Override
            public void onResult(int resultCode) {
                // The dialog is dismissed first on both outcomes; the null and isShowing checks
                // cover a dialog that was never created or is already closed.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ResponseUtils.isSuccess(resultCode)) {
                    deviceItem.light_mode = 2;
                    deviceItem.light_off_after = offAfter;
                    updateSelection(offAfter);
                    listener.onDeviceUpdated(deviceItem);
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    /**
     * Maps seconds to a button index: 30 gives 0, 60 gives 1 and 120 gives 2. Any other value
     * falls through default to 0, so an unexpected 45 highlights the 30-second button. Exactly one
     * view ends up selected.
     */
    private void updateSelection(int offAfter) {
        int select = 0;
        switch (offAfter) {
        default:
        case 30:
            select = 0;
            break;
        case 60:
            select = 1;
            break;
        case 120:
            select = 2;
            break;
        }

        for (int i = 0; i < autoOffViews.length; ++i) {
            autoOffViews[i].setSelected(select == i);
        }
    }

    /**
     * Produces, for example, {"light_mode":2,"light_off_after":60}. If a put fails, the exception
     * is only printed and whatever was already added is sent.
     */
    private String buildRequestJson(int lightMode, int offAfter) {
        JSONObject jsReq = new JSONObject();

        try {
            jsReq.put("light_mode", lightMode);
            jsReq.put("light_off_after", offAfter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsReq.toString();
    }

    public static NightLightAutoOffFragment newInstance(DeviceItem device) {
        NightLightAutoOffFragment fragment = new NightLightAutoOffFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("device_item", device);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void refreshSelection() {
        updateSelection(deviceItem.light_off_after);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_turn_off_after_30s:
            if (30 != deviceItem.light_off_after) {
                setLightOffAfter(30);
            }
            break;

        case R.id.tv_turn_off_after_60s:
            if (60 != deviceItem.light_off_after) {
                setLightOffAfter(60);
            }
            break;

        case R.id.tv_turn_off_after_120s:
            if (120 != deviceItem.light_off_after) {
                setLightOffAfter(120);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = serializeFromArguments("device_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_night_light_set_auto, null);
        }
        initViews(rootView);
        return rootView;
    }
}
