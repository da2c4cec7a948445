/*
 * Edits one of four settings chosen by settingType: a device's name, its local password, or the
 * name or password of an access item attached to that device. onCreate reads the type and the two
 * serialized items from the arguments, and setupViews and setupData use them to pick the hint,
 * input type and title. A tap on the button or the keyboard's done action passes the trimmed text
 * to submitInput, which calls the matching update method and puts the button into its loading
 * state. ModifyResultCallback then either applies a successful change to the local items, persists
 * and announces it and closes the screen, or shows the server's error and leaves the screen open.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ModifySettingFragment extends BaseFragment2 {

    // 0: device name, 1: device password, 240: access name, 241: access password
    private int settingType;
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARGS_TYPE = "type";
    private static final String ARGS_DEVICE_ITEM = "device_item";
    private static final String ARGS_ACCESS_ITEM = "access_item";

    private InputEditTextView inputView;
    private LoadingBtn confirmButton;
    /**
     * deviceItem is read by every setting type, including the access ones, which send their update
     * for this device and touch its passive_device list, so it must be non-null for types 0, 1,
     * 240 and 241.
     */
    private DeviceItem deviceItem;
    /**
     * Only read for types 240 and 241, so it may be null when a device type is edited.
     */
    private AccessItem accessItem;

    protected DeviceManager deviceManager;

    /**
     * Picks which item supplies the current name: the device types read deviceItem, the access
     * types read accessItem, and any other type gives null.
     */
    private String getDeviceName() {
        switch (settingType) {
        case 0:
        case 1:
            return deviceItem.device_name;
        case 240:
        case 241:
            return accessItem.device_name;
        default:
            break;
        }
        return null;
    }

    public static ModifySettingFragment newInstance(int type, DeviceItem deviceItem, AccessItem accessItem) {
        ModifySettingFragment fragment = new ModifySettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_TYPE, type);
        args.putSerializable(ARGS_DEVICE_ITEM, deviceItem);
        args.putSerializable(ARGS_ACCESS_ITEM, accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews() {

        inputView = (InputEditTextView) findView(R.id.edit_new_name);
        confirmButton = (LoadingBtn) findView(R.id.btn_sumbit);
        // Stays disabled until inputWatcher sees non-empty text that does not start with an
        // underscore.
        confirmButton.setEnabled(false);
        switch (settingType) {
        case 1:
        case 241:
            inputView.setHint(getString(R.string.txt_start_register_edithint_pwd));
            inputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            break;
        case 0:
        case 240:
            inputView.setHint(getString(R.string.title_modify_device));
            // The name is filled in before inputWatcher is attached below, so the prefilled text
            // alone does not enable the button and the user must edit it first.
            inputView.setText(getDeviceName());
            break;
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No empty check is made here because the button is only enabled for non-empty
                // trimmed text, unlike the done action below.
                String password = inputView.getText().toString().trim();
                submitInput(password);
            }
        });

        inputView.addTextChangedListener(inputWatcher);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is handled: the keyboard is hidden first, empty input
                // returns false so the action is not consumed, and anything else goes to
                // submitInput, which always returns true.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    String input = inputView.getText().toString().trim();
                    if (TextUtils.isEmpty(input)) {
                        return false;
                    }
                    return submitInput(input);
                }
                return false;
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_set_modify, null);
        return view;
    }

    @Override
    protected void setupData(Bundle savedInstanceState) {
        // Other type values set no title here.
        switch (settingType) {
        case 0:
            setTitle(R.string.txt_device_name);
            break;
        case 1:
            setTitle(R.string.title_modify_dev_password);
            break;
        case 240:
            setTitle(R.string.title_modify_access_name);
            break;
        case 241:
            setTitle(R.string.title_modify_access_password);
            break;

        default:

            break;
        }
        // This field is used only by updateDeviceName for devices outside the hub types; the
        // result callback fetches the manager again itself.
        deviceManager = DeviceManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type falls back to 0, the device-name setting.
        settingType = intFromArguments(ARGS_TYPE, 0);
        deviceItem = (DeviceItem) serializeFromArguments(ARGS_DEVICE_ITEM);
        accessItem = (AccessItem) serializeFromArguments(ARGS_ACCESS_ITEM);
    }

    final TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newValue = s.toString().trim();
            // A trimmed value starting with an underscore is wiped instead of accepted, e.g.
            // "_cam" clears the field; otherwise the button tracks whether the trimmed text is
            // non-empty, so "   " keeps it disabled.
            if (newValue.startsWith("_")) {
                inputView.setText("");
            } else {
                confirmButton.setEnabled(!TextUtils.isEmpty(newValue));
            }
        }
    };

    /**
     * Returning true tells the editor listener that the done action was consumed, even for an
     * unknown type that sends nothing.
     */
    protected boolean submitInput(String input) {
        switch (settingType) {
        case 0:
            updateDeviceName(input);
            break;
        case 1:
            updateLocalPassword(input);
            break;
        case 240:
            updateAccessName(input);
            break;
        case 241:
            updateAccessPassword(input);
            break;
        default:
            break;
        }
        return true;
    }

    private void updateDeviceName(String newName) {
        confirmButton.startLoading();
        // Device types 31 and 29 are renamed through the hub's sub-device list, addressed by
        // hub_id and hub_type with the entry built by buildDeviceJson; all other types go through
        // DeviceManager.renameDevice, and both paths report to the same callback.
        if (deviceItem.type() == 31 || deviceItem.type() == 29) {
            DeviceApi.setHubSubDeviceList(deviceItem.hub_id, deviceItem.hub_type, buildDeviceJson(newName), new ModifyResultCallback(newName));
        } else {
            deviceManager.renameDevice(deviceItem, newName, new ModifyResultCallback(newName));
        }
    }

    private void updateAccessName(String newName) {
        confirmButton.startLoading();
        // Both access updates send a one-entry array from buildAccessJson for deviceItem;
        // buildAccessJson reads settingType to decide which field the value fills.
        DeviceApi.setHubSubDevices(deviceItem, buildAccessJson(newName), new ModifyResultCallback(newName));
    }

    private void updateAccessPassword(String newPwd) {
        confirmButton.startLoading();
        DeviceApi.setHubSubDevices(deviceItem, buildAccessJson(newPwd), new ModifyResultCallback(newPwd));
    }

    private void updateLocalPassword(String newPwd) {
        confirmButton.startLoading();
        // Only the MD5 digest of the new password is sent as the local_pwd property; the callback
        // is given the plain text but uses its value only in the name cases.
        DeviceApi.setDeviceProperty(deviceItem, "local_pwd", CryptoUtil.md5(newPwd), new ModifyResultCallback(newPwd));
    }

    /**
     * Carries the submitted value so a successful name change can be written to the local items; a
     * new instance is created for each request.
     */
    class ModifyResultCallback implements HttpCallbacks.ResultCallback {

        final String newName;

        public ModifyResultCallback(String theNewName) {
            newName = theNewName;
        }

        @Override
        public void onResult(int result) {
            // The response can arrive after the fragment is gone, so no view is touched unless it
            // is still alive.
            if (!isAlive()) {
                return;
            }
            // Loading stops on both outcomes, so after a failure the user can submit again.
            confirmButton.stopLoading();
            if (ResponseUtils.isSuccess(result)) {
                AppUtils.showShortToastRes(R.string.tip_success);
                switch (settingType) {
                case 0:
                    // update
                    deviceItem.device_name = newName;
                    inputView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeviceManager.getInstance().saveDevice(deviceItem, null);
                            // For hub sub-devices the hub record holds its own copy of the name:
                            // the hub is loaded by hub_id, the passive_device entry with the same
                            // channel_id gets the new name, and the hub is saved; if no entry
                            // matches, the hub is left unchanged.
                            if (deviceItem.type() == 31
                                    || deviceItem.type() == 29) {
                                DeviceManager.getInstance().getDeviceAsync(deviceItem.hub_id, new DeviceManager.DeviceItemCallback() {

                                    @Override
                                    public void onDeviceLoaded(DeviceItem device) {
                                        for (int i = 0; (device.passive_device != null) && (i < device.passive_device.size()); i++) {
                                            AccessItem item = device.passive_device.get(i);
                                            if (item.channel_id == deviceItem.channel_id) {
                                                item.device_name = deviceItem.device_name;
                                                DeviceManager.getInstance().saveDevice(device, null);
                                                break;
                                            }
                                        }
                                    }
                                });
                            }
                            PermissionResultPoster.postResult(new EventMessage(8, deviceItem));
                        }
                    }, 200);
                    showKeyboard();
                    // The result is set before finish so the caller receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                // Password changes keep no local copy, so success only closes the screen.
                case 1:
                    finish();
                    break;
                case 240:
                    // Mirrors the access rename into deviceItem's own passive_device entry with
                    // the same channel_id and saves deviceItem; if no entry matches, only
                    // accessItem changes and nothing is saved.
                    accessItem.device_name = newName;
                    for (int i = 0; (deviceItem.passive_device != null) && (i < deviceItem.passive_device.size()); i++) {
                        AccessItem item = deviceItem.passive_device.get(i);
                        if (item.channel_id == accessItem.channel_id) {
                            item.device_name = accessItem.device_name;
                            DeviceManager.getInstance().saveDevice(deviceItem, null);
                            break;
                        }
                    }
                    PermissionResultPoster.postResult(new EventMessage(8, accessItem));
                    showKeyboard();
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 241:
                    finish();
                    break;
                }
            } else {
                // On failure the screen stays open with the typed text kept, showing the message
                // ResponseUtils derives from the result code.
                showToast(ResponseUtils.getErrorMessage(result));
            }
        }
    }

    /**
     * Requests the soft keyboard for inputView and then hides it from the same window; called only
     * on the two rename success paths, just before finish.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    /**
     * Builds a one-element array that identifies accessItem by physical_id, channel_id and use_on.
     * For 240 the value becomes device_name; for 241 the current name is sent again with local_pwd
     * set to the MD5 of the value, giving [{physical_id, channel_id, use_on, device_name: current
     * name, local_pwd: md5(value)}]. Any other type sends only the three identifying fields. If a
     * put throws, the exception is printed and "[]" is returned.
     */
    private String buildAccessJson(String value) {
        JSONArray accessJA = new JSONArray();
        try {
            JSONObject accessJO = new JSONObject();
            accessJO.put("physical_id", accessItem.physical_id);
            accessJO.put("channel_id", accessItem.channel_id);
            accessJO.put("use_on", accessItem.use_on);
            switch (settingType) {
            case 240:
                accessJO.put("device_name", value);
                break;
            case 241:
                accessJO.put("device_name", accessItem.device_name);
                accessJO.put("local_pwd", CryptoUtil.md5(value));
                break;
            default:
                break;
            }
            accessJA.put(accessJO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessJA.toString();
    }

    /**
     * Builds the single hub sub-device entry for a rename: deviceItem's physical_id and channel_id
     * plus the new device_name; if a put throws, "[]" is returned.
     */
    private String buildDeviceJson(String value) {
        JSONArray devicesJA = new JSONArray();
        try {
            JSONObject devicesJO = new JSONObject();
            devicesJO.put("physical_id", deviceItem.physical_id);
            devicesJO.put("channel_id", deviceItem.channel_id);
            devicesJO.put("device_name", value);
            devicesJA.put(devicesJO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devicesJA.toString();
    }
}
