/*
 * Shows and switches one ceiling lamp that hangs off a hub device. The hub and the lamp both come
 * in as serialized intent extras. On start it asks the server for the hub's sub-devices, finds the
 * lamp by physical_id and draws its on or off state. Tapping the button sends the opposite of the
 * current state. The view changes only after the server accepts the change, so the screen always
 * follows confirmed state.
 */
package com.cydedex.ui.sensor.ceilinglamp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.AppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 吸顶灯
 */

public class CeilingLampActivity extends BaseActivity2 {

    public enum LampState {
        LAMP_OFF,
        LAMP_ON
    }

    /**
     * Starts as off and is written only by updateLampView, so it holds the last state the server
     * reported or accepted; the click handler derives the next request from it.
     */
    private LampState lampState = LampState.LAMP_OFF;
    private AccessItem accessItem;
    private DeviceItem deviceItem;
    private ImageView lampImage;
    private ImageButton turnOffButton;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ceiling_lamp);
        setTitle(R.string.txt_ceiling_lamp);
        mToolbar.setBackgroundResource(R.drawable.transparent);
        lampImage = (ImageView) findViewById(R.id.image);
        turnOffButton = (ImageButton) findViewById(R.id.iv_turn_off);
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because lampState changes only on a successful reply, tapping twice before the
                // first reply arrives sends the same target twice rather than toggling back.
                sendLampState(lampState == LampState.LAMP_OFF ? LampState.LAMP_ON: LampState.LAMP_OFF);
            }
        });
        loadLampState();
    }

    private void loadLampState() {
        // Both extras must be present; if either is missing the cast yields null and the
        // dereferences on the next lines throw NullPointerException.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        setTitle(accessItem.device_name);
        DeviceApi.getPassiveDeviceInfo(deviceItem.physical_id, deviceItem.type(),
                accessItem.physical_id, accessItem.device_type, new HttpCallbacks.ListResultCallback<AccessItem>() {

                    @Override
                    public void onResult(int errCode, List<AccessItem> itemList) {
                        // On success with a null list, or with no entry whose physical_id matches,
                        // the view is left as it is, which is the off image unless an update
                        // already happened.
                        if (ResponseUtils.isSuccess(errCode)) {
                            if (itemList != null) {
                                for (int i = 0; i < itemList.size(); i++) {
                                    if (accessItem.physical_id.equals(itemList.get(i).physical_id)) {
                                        // The lamp's entry replaces the extra's copy, so later
                                        // switch requests use the fresh record; light_switch 1
                                        // means on and any other value is drawn as off.
                                        accessItem = itemList.get(i);
                                        updateLampView(accessItem.light_switch == 1 ? LampState.LAMP_ON : LampState.LAMP_OFF);
                                        break;
                                    }
                                }
                                return;
                            } else {
                                return;
                            }
                        } else {
                            AppUtils.showShortToastRes(R.string.errcode_100100107);
                            return;
                        }
                    }
                });

    }

    private void sendLampState(final LampState state) {
        DeviceApi.setHubSubDevices(deviceItem, buildSwitchJson(state), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                if (ResponseUtils.isSuccess(errCode)) {
                    updateLampView(state);
                } else {
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Builds a one-element JSON array for the hub request; turning the lamp on gives
     * [{"physical_id":…,"light_switch":1}], and off gives 0. If put fails, the error is only
     * printed and whatever the array holds is still returned.
     */
    private String buildSwitchJson(LampState state) {
        JSONArray jsonarray = new JSONArray();
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("physical_id", accessItem.physical_id);
            jsonobj.put("light_switch", state == LampState.LAMP_ON ? 1 : 0);
            jsonarray.put(jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarray.toString();
    }

    private void updateLampView(LampState state) {
        // The image, the stored state and the button's selected flag are updated together, so the
        // next click toggles from exactly what is shown.
        lampImage.setImageResource(state == LampState.LAMP_OFF ? R.drawable.light_switch_off : R.drawable.bg_sunlight);
        lampState = state;
        turnOffButton.setSelected(lampState == LampState.LAMP_ON);
    }
}
