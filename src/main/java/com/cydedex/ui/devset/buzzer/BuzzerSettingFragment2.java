/*
 * Shows one sub-device's buzzer settings and sends each switch change to the server. newInstance
 * packs the DeviceItem and AccessItem into the arguments and onCreate reads them back. initContent
 * then wires the views, after which initData fills them from the AccessItem and fetches the
 * DeviceManager that toggleModeBit uses. The trigger switch sends a JSON array through
 * DeviceApi.setHubSubDevices, while each mode switch flips one bit of mode_buzzer through
 * DeviceManager.setDeviceParam. After a successful reply the shared accessItem is updated and an
 * event with code 7 is posted; a failed reply calls cancel() on the switch and leaves accessItem
 * as it was.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BuzzerSettingFragment2 extends BaseFragment2 {

    /**
     * Device passed along with every update request this screen sends.
     */
    protected DeviceItem deviceItem;
    /**
     * Sub-device being edited; its mode_buzzer bits and buzzer_trigger flag are the state the
     * switches mirror, and each successful reply writes back into it.
     */
    private AccessItem accessItem;
    private ImageView accessIcon;
    private TextView nameView;
    private TextView idView;
    private TextTextItemView triggerItem;
    private TextTextItemView homeModeItem;
    private TextTextItemView awayModeItem;
    private TextTextItemView sleepModeItem;
    private TextTextItemView customModeItem;
    private LoadingSwitch triggerSwitch;
    private LoadingSwitch homeModeSwitch;
    private LoadingSwitch awayModeSwitch;
    private LoadingSwitch sleepModeSwitch;
    private LoadingSwitch customModeSwitch;
    private TextView safeTipsView;

    /**
     * Assigned in initData rather than at construction, so it is null until initContent has run;
     * toggleModeBit depends on it.
     */
    private DeviceManager accessManager;

    /**
     * Stores both items under the same two keys that onCreate reads back.
     */
    public static BuzzerSettingFragment2 newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        BuzzerSettingFragment2 fragment = new BuzzerSettingFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("extra_access_item", accessItem);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initTitle(Bundle savedIntanceState) {
        setTitle(R.string.txt_setting_buzzer_setting_title);
    }

    @Override
    protected void initContent() {
        initPageViews();
        initData();
    }

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        // Requires arguments set by newInstance, since getArguments() is read without a null
        // check.
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
        accessItem = (AccessItem) getArguments().getSerializable("extra_access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting_detail, null);
    }

    private void initPageViews() {
        accessIcon = (ImageView) findViewById(R.id.iv_access_icon);
        nameView = (TextView) findViewById(R.id.access_name);
        idView = (TextView) findViewById(R.id.access_id);
        safeTipsView = (TextView) findViewById(R.id.safe_tips);

        triggerItem = (TextTextItemView) findViewById(R.id.item_trigger_buzzer);
        homeModeItem = (TextTextItemView) findViewById(R.id.item_buzzing_home_mode);
        awayModeItem = (TextTextItemView) findViewById(R.id.item_buzzing_away_mode);
        sleepModeItem = (TextTextItemView) findViewById(R.id.item_buzzing_sleep_mode);
        customModeItem = (TextTextItemView) findViewById(R.id.item_buzzing_custom_mode);
        // Each row exposes its own LoadingSwitch; the listeners below go on these switches, not on
        // the rows.
        triggerSwitch = triggerItem.getLoadingSwitchView();
        homeModeSwitch = homeModeItem.getLoadingSwitchView();
        awayModeSwitch = awayModeItem.getLoadingSwitchView();
        sleepModeSwitch = sleepModeItem.getLoadingSwitchView();
        customModeSwitch = customModeItem.getLoadingSwitchView();


        customModeItem.setVisibility(View.GONE);//custom mode is not shown

        // A which value of 1 is treated as on and any other value as off.
        triggerSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int which) {
                final boolean checkOn = which == 1;
                // Shows progress while the request runs; the callback clears it first, whichever
                // way the reply goes.
                triggerSwitch.setLoading(true);
                DeviceApi.setHubSubDevices(deviceItem, buildTriggerJson(checkOn), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        triggerSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(resultCode)) {
                            // Stores 1 or 0 from the requested state rather than from the reply,
                            // since the callback only carries a result code.
                            accessItem.buzzer_trigger = checkOn ? 1 : 0;
                            hideModeItems(accessItem.buzzer_trigger != 0);
                            notifyAccessChanged();
                        } else {
                            triggerSwitch.cancel();
                        }
                    }
                });
            }
        });

        homeModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        awayModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        sleepModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        customModeSwitch.setOnCheckedChangedListener(modeSwitchListener);

    }

    /**
     * Posts event code 7 with the edited item; BuzzerTriggerDevicesFragment.onEventMessage looks
     * for this code and copies buzzer_trigger and mode_buzzer into its matching list entry.
     */
    private void notifyAccessChanged() {
        PermissionResultPoster.postResult(new EventMessage(7, accessItem));
    }

    /**
     * Shared by all four mode switches; it picks the bit from the id of the view it is handed:
     * away is index 0, home is index 1, sleep is index 2. Any id without a case, including the
     * custom row's, falls to default and sends nothing.
     */
    LoadingSwitch.OnCheckedChangedListener modeSwitchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int which) {
            final int id = view.getId();

            switch (id) {
                case R.id.item_buzzing_away_mode:
                    toggleModeBit(0, which);
                    break;
                case R.id.item_buzzing_home_mode:
                    toggleModeBit(1, which);
                    break;
                case R.id.item_buzzing_sleep_mode:
                    toggleModeBit(2, which);
                    break;
                // Sends the same request as the trigger switch's own listener, and is reached only
                // when the handed view carries the trigger row's id.
                case R.id.item_trigger_buzzer: {
                    final boolean checkOn = which == 1;
                    triggerSwitch.setLoading(true);
                    DeviceApi.setHubSubDevices(deviceItem, buildTriggerJson(checkOn), new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            triggerSwitch.setLoading(false);
                            if (ResponseUtils.isSuccess(resultCode)) {
                                accessItem.buzzer_trigger = checkOn ? 1 : 0;
                                hideModeItems(accessItem.buzzer_trigger != 0);
                                notifyAccessChanged();
                            } else {
                                triggerSwitch.cancel();
                            }
                        }
                    });
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Builds the new mode from the current accessItem.mode_buzzer by flipping only the chosen bit
     * when the switch state disagrees with it, then sends the whole value. Example: mode 5 (away
     * and sleep set), index 1, which 1: bit value 2 is clear, so newMode is 5 ^ 2 = 7. If the bit
     * already matches, the unchanged value is still sent.
     */
    private void toggleModeBit(int index, int which) {
        int mode = accessItem.mode_buzzer;
        int newMode = mode;
        switch (index) {
            case 0: {
                boolean changed = false;
                if (which == 1) {
                    changed = (mode & 1) != 1;
                } else {
                    changed = (mode & 1) != 0;
                }
                // XOR is applied only when changed is true, so a repeated on or off request cannot
                // flip the bit the wrong way.
                newMode = changed ? (mode ^ 1) : mode;
                awayModeSwitch.setLoading(true);
                accessManager.setDeviceParam(deviceItem, accessItem.physical_id, newMode, new DeviceManager.ValueCallback2() {
                    @Override
                    public void onValue(int resultCode, int mode_buzzer) {
                        awayModeSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(resultCode)) {
                            // Takes the mode reported by the callback, not newMode, so accessItem
                            // follows what setDeviceParam returns.
                            accessItem.mode_buzzer = mode_buzzer;
                            notifyAccessChanged();
                        } else {
                            // On failure accessItem keeps the old mode, so the next toggle starts
                            // again from the last confirmed value.
                            awayModeSwitch.cancel();
                        }
                    }
                });
            }
            break;
            case 1: {
                boolean changed = false;
                if (which == 1) {
                    changed = (mode & 2) != 2;
                } else {
                    changed = (mode & 2) != 0;
                }
                newMode = changed ? (mode ^ 2) : mode;
                homeModeSwitch.setLoading(true);
                accessManager.setDeviceParam(deviceItem, accessItem.physical_id, newMode, new DeviceManager.ValueCallback2() {
                    @Override
                    public void onValue(int resultCode, int mode_buzzer) {
                        homeModeSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(resultCode)) {
                            accessItem.mode_buzzer = mode_buzzer;
                            notifyAccessChanged();
                        } else {
                            homeModeSwitch.cancel();
                        }
                    }
                });
            }
            break;
            case 2: {
                boolean changed = false;
                if (which == 1) {
                    changed = (mode & 4) != 4;
                } else {
                    changed = (mode & 4) != 0;
                }
                newMode = changed ? (mode ^ 4) : mode;
                sleepModeSwitch.setLoading(true);
                accessManager.setDeviceParam(deviceItem, accessItem.physical_id, newMode, new DeviceManager.ValueCallback2() {
                    @Override
                    public void onValue(int resultCode, int mode_buzzer) {
                        sleepModeSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(resultCode)) {
                            accessItem.mode_buzzer = mode_buzzer;
                            notifyAccessChanged();
                        } else {
                            sleepModeSwitch.cancel();
                        }
                    }
                });
            }
            break;
            default:
                break;
        }

    }

    private void initData() {
        // The icon URL is built from device_model, and the token is added before loading.
        ImageLoader.setViewImage(accessIcon, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(accessItem.device_model)));
        nameView.setText(accessItem.device_name);
        idView.setText("ID:" + accessItem.physical_id);

        accessManager = DeviceManager.getInstance();
        // Bit layout of mode_buzzer: 1 away, 2 home, 4 sleep, 8 custom, and each switch is on (1)
        // when its bit is set. Example: mode 3 turns away and home on, and sleep and custom off.
        awayModeItem.setSwitchState((accessItem.mode_buzzer & 1) != 0 ? 1 : 0);
        homeModeItem.setSwitchState((accessItem.mode_buzzer & 2) != 0 ? 1 : 0);
        sleepModeItem.setSwitchState((accessItem.mode_buzzer & 4) != 0 ? 1 : 0);
        customModeItem.setSwitchState((accessItem.mode_buzzer & 8) != 0 ? 1 : 0);
        // Only the exact value 1 counts as on here, whereas the trigger callback treats any
        // non-zero value as on.
        triggerItem.setSwitchState(accessItem.buzzer_trigger == 1 ? 1 : 0);

        // For device types 11, 12 and 13 the tips text is shown, the trigger row is made
        // unclickable and its switch is disabled; for every other type the tips stay hidden.
        if (accessItem.device_type == 12
                || accessItem.device_type == 11
                || accessItem.device_type == 13) {
            safeTipsView.setVisibility(View.VISIBLE);
            triggerItem.setClickable(false);
            triggerItem.getLoadingSwitchView().setEnabled(false);
        } else {
            safeTipsView.setVisibility(View.GONE);
        }

        hideModeItems(accessItem.buzzer_trigger == 1);
    }

    /**
     * Returns a one-element array of the form [{"physical_id":<id>,"buzzer_trigger":1}]. If a put
     * throws, the exception is printed and the array stays empty, so the result is "[]".
     */
    private String buildTriggerJson(boolean isOn) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("physical_id", accessItem.physical_id);
            jsonObject.put("buzzer_trigger", isOn ? 1 : 0);
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    private void hideModeItems(boolean hide) {
        // the mode items are hidden regardless of the argument
        awayModeItem.setVisibility(View.GONE);
        homeModeItem.setVisibility(View.GONE);
        sleepModeItem.setVisibility(View.GONE);
    }
}
