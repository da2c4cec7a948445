/*
 * Lets the user name each device found during smart kit setup, enter an optional local password
 * and, for wireless or smart kit setups, a time zone, then registers the devices. initViews reads
 * the status and device list from the arguments and wraps each AddDevInfo in a DeviceNameItem, and
 * the adapter keeps each row's typed name in that item through a per-item TextWatcher. On submit,
 * once every name is filled, a smart kit setup sends a batch query with a JSON array of all named
 * rows. When there is more than one row, the batch result leads to addNamedDevices, which posts
 * every row except the first to the hub and then returns the hub device. Shared state is the
 * adapter's item list and loading flag, selectedTimeZone and the enabled state of the submit
 * button.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.TimeZoneCache;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AutoAddNameFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    public final static int[] productIds = {100100057};

    /**
     * Writes the trimmed text into item.deviceName after every edit, so the item, not the
     * EditText, holds the name that allNamesFilled and buildDevicesJson read. Text made only of
     * spaces becomes "" and counts as unfilled.
     */
    static class NameTextWatcher implements TextWatcher
    {
        private DeviceNameItem item;

        public NameTextWatcher(DeviceNameItem item)
        {
            this.item = item;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override public void afterTextChanged(Editable s)
        {
            item.deviceName = s.toString().trim();
        }
    }

    /**
     * Pairs a device's info with the name the user types. deviceName starts as null, which
     * TextUtils.isEmpty treats as unfilled. No equals or hashCode is declared, so the watchers map
     * matches items by object identity.
     */
    static class DeviceNameItem
    {
        public AddDevInfo devInfo;
        public String deviceName = null;

        public DeviceNameItem(AddDevInfo devInfo)
        {
            this.devInfo = devInfo;
        }
    }

    class NameListAdapter extends LayoutListAdapter<DeviceNameItem>
    {
        /**
         * Read by bindView for every row, so one flag drives the progress bar of the whole list.
         */
        public boolean loading = false;

        /**
         * Keeps one watcher per item, so a recycled row gets back the same watcher instance for
         * the same item instead of a new one on each bind.
         */
        final HashMap<DeviceNameItem, NameTextWatcher> watchers = new HashMap<DeviceNameItem, NameTextWatcher>();

        public NameListAdapter(Context context, List<DeviceNameItem> items)
        {
            super(context, items, R.layout.devadd_item_name_ipc);
        }

        @Override
        public void bindView(ViewHolder holder, DeviceNameItem newItem, DeviceNameItem oldItem)
        {
            // Runs before the early return so that startLoading and stopLoading, which only call
            // notifyDataSetChanged, update rows whose item is unchanged.
            holder.setVisibility(R.id.pbar_loading, loading ? View.VISIBLE : View.GONE);

            // When the same item object is bound again, the rest is skipped so a redraw does not
            // reset the field's text and cursor.
            if (oldItem == newItem) return;

            SimpleDraweeView iconImage = (SimpleDraweeView)holder.findView(R.id.iv_dev_icon);
            EditText nameEdit = (EditText)holder.findView(R.id.edit_name);

            loadDeviceIcon(iconImage, newItem.devInfo);
            nameEdit.setHint(getString(R.string.txt_adddev_devid_prefix, newItem.devInfo.device_id));

            NameTextWatcher newWatcher = getWatcher(newItem);
            // The field's tag holds the watcher attached last, so it can be detached on the next
            // bind.
            NameTextWatcher oldWatcher = (NameTextWatcher)nameEdit.getTag();

            // Detaching before setText matters: otherwise setText would fire the previous item's
            // watcher and overwrite that item's name with this item's text.
            if (oldWatcher != null) nameEdit.removeTextChangedListener(oldWatcher);

            nameEdit.setTag(newWatcher);
            nameEdit.setText(newItem.deviceName);
            // Attached after setText, so loading the stored name does not echo back through the
            // watcher.
            nameEdit.addTextChangedListener(newWatcher);
        }

        /**
         * Returns null for a null item; otherwise creates a watcher on first request and reuses it
         * afterwards.
         */
        protected NameTextWatcher getWatcher(DeviceNameItem item)
        {
            NameTextWatcher watcher = null;

            if (item != null)
            {
                if (watchers.containsKey(item))
                    watcher = watchers.get(item);
                else
                {
                    watcher = new NameTextWatcher(item);

                    watchers.put(item, watcher);
                }
            }

            return watcher;
        }

        protected void loadDeviceIcon(SimpleDraweeView view, AddDevInfo item)
        {
            // Sets a local placeholder by type first (NVR, DVR, otherwise IPC) so the row shows an
            // icon before the remote image loads.
            if (item.isNvr())
                view.setActualImageResource(R.drawable.dev_icon_nvr);
            else if (item.isDvr())
                view.setActualImageResource(R.drawable.dev_icon_dvr);
            else
                view.setActualImageResource(R.drawable.dev_icon_ipc);

            // A device-specific picture URL takes precedence over the generic iconUrl(); either
            // one passes through buildUrlWithToken before loading.
            String devPicUrl = item.devPicUrl;

            if (devPicUrl != null)
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(devPicUrl), view);
            else
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.iconUrl()), view);
        }

        public void startLoading()
        {
            // Only a real state change triggers notifyDataSetChanged, so repeated calls do not
            // rebind the list.
            if (!loading)
            {
                loading = true;

                notifyDataSetChanged();
            }
        }

        public void stopLoading()
        {
            if (loading)
            {
                loading = false;

                notifyDataSetChanged();
            }
        }
    }

    private View submitButton;
    private View timeZoneItemView;
    private TextView timeZoneText;
    private EditText passwordEdit;
    private ScrollableListView deviceListView;

    private NameListAdapter adapter = null;

    /**
     * Comes from the arguments and is changed in place: a smart kit setup with a known devId gets
     * the hub entry inserted at index 0, and the size checks in submitSmartKitDevices count that
     * entry.
     */
    private List<AddDevInfo> addDevInfos = null;
    /**
     * Stays null until the time zone list loads or the picker returns; while null, getTimeZoneName
     * yields "" and the label is cleared.
     */
    private TimeZoneItem selectedTimeZone = null;

    /**
     * 按照key处理软键盘的回车事件
     */
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only the password field's Done action is handled: it hides the keyboard, then
            // submits, and returns true to consume the event. Any other action returns false,
            // leaving the default handling.
            switch (v.getId())
            {
                case R.id.edit_password:
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm.isActive()) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                        submit();

                        return true;
                    }
                    break;
            }

            return false;
        }
    };

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_auto_add_name_devices, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews()
    {
        statusInfo = (StatusInfo)serializeFromArguments("status_info");
        addDevInfos = (List<AddDevInfo>)serializeFromArguments("device_list");

        submitButton = findView(R.id.btn_submit);
        passwordEdit = (EditText)findView(R.id.edit_password);
        deviceListView = (ScrollableListView)findView(R.id.lv_device_list);
        timeZoneItemView = findView(R.id.item_time_zone);
        timeZoneText = (TextView)timeZoneItemView.findViewById(R.id.tv_timezone);

        // The typeface is set after the input type because the password variation switches the
        // field to a monospace font.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setOnEditorActionListener(editorActionListener);

        List<DeviceNameItem> nameItems = new ArrayList<AutoAddNameFragment.DeviceNameItem>();
        // A null device list leaves the adapter empty, and allNamesFilled then returns true.
        if (addDevInfos != null)
        {
            // The hub is placed first so it gets its own name row. buildDevicesJson(false) starts
            // at index 1 to skip it. Example: a hub and two cameras give three rows, but only the
            // two cameras are sent to the hub.
            if (statusInfo.isSmartKit() && statusInfo.devId != null)
            {
                AddDevInfo item1 = new AddDevInfo(statusInfo.devId, statusInfo.devType, statusInfo.hub_dev_pic_url);

                addDevInfos.add(0, item1);
            }

            for (AddDevInfo item : addDevInfos)
            {
                DeviceNameItem item2 = new DeviceNameItem(item);

                nameItems.add(item2);
            }
        }

        adapter = new NameListAdapter(getActivity(), nameItems);

        deviceListView.setAdapter(adapter);

        timeZoneItemView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void returnAddedDevices(List<DeviceItem> devices)
    {
        super.returnAddedDevices(devices);
    }

    @Override
    protected void showQuitConfirm()
    {
        // A smart kit setup with no devId shows the NVR quit text; every other case uses the
        // default text. Both buttons dismiss the dialog, and only the positive one also finishes
        // the activity.
        int text_id = R.string.txt_quit_auto_add_ipc_spoe;

        if (statusInfo.isSmartKit() && statusInfo.devId == null) text_id = R.string.txt_quit_auto_add_nvr;

        DialogHelper.createResourceDialogFull(getContext(), R.string.dlg_adddev_quit_cfm_title, text_id, R.string.cancel, R.string.quit, false, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.dismiss();

                    getActivity().finish();
                }
                else
                    dialog.dismiss();
            }
        });
    }

    protected String getLocalPassword()
    {
        // An empty field falls back to the login password as LoginManager returns it; otherwise
        // the typed text, not trimmed, is sent as its MD5 hash.
        String pwd = passwordEdit.getText().toString();

        if (TextUtils.isEmpty(pwd))
            return LoginManager.getPassword();

        return CryptoUtil.md5(pwd);
    }

    protected String getTimeZoneName()
    {
        // "" is both the time_zone value sent in device JSON and the current zone passed to the
        // picker when nothing is selected.
        if (selectedTimeZone == null) return "";

        return selectedTimeZone.getTimezone();
    }

    @Override
    protected void onSetup(Bundle arguments)
    {
        // The time zone row is shown only for wireless or smart kit setups; when hidden,
        // selectedTimeZone stays null unless set elsewhere.
        boolean show = (statusInfo.isWireless() || statusInfo.isSmartKit());

        if (!show)
            timeZoneItemView.setVisibility(View.GONE);
        else
        {
            timeZoneItemView.setVisibility(View.VISIBLE);

            TimeZoneCache.loadTimeZones(new TimeZoneCache.TimeZoneListCallback()
            {
                @Override
                public void onResult(int errcode, List<TimeZoneItem> timezones)
                {
                    // The list loads asynchronously, so the result is dropped once the fragment is
                    // no longer active.
                    if (!isActive()) return;

                    if (ResponseUtils.isSuccess(errcode) && timezones != null)
                    {
                        // Preselects the entry matching the phone's default time zone; a failed
                        // load leaves the selection and label unset.
                        selectedTimeZone = TimeZoneCache.findTimeZoneItem(timezones, TimeZone.getDefault());

                        updateTimeZoneText();
                    }
                }
            });
        }
    }

    protected boolean allNamesFilled()
    {
        // Stops at the first null or empty name; an empty list counts as filled.
        boolean allOK = true;

        for (DeviceNameItem item : adapter.getItems())
        {
            if (TextUtils.isEmpty(item.deviceName))
            {
                allOK = false;

                break;
            }
        }

        return allOK;
    }

    protected void submit()
    {
        if (!allNamesFilled())
            AppUtils.showShortToastRes(R.string.txt_adddev_device_name_empty);
        else
        {
            // Once validation passes, only a smart kit setup sends a request here.
            if (statusInfo.isSmartKit())
                submitSmartKitDevices();
        }
    }

    protected void submitSmartKitDevices()
    {
        // Disabled before the request so a second tap cannot start another batch; only
        // addNamedDevices' failure path enables it again.
        submitButton.setEnabled(false);

        // Named JSON covers every row, including a hub entry at index 0. It is null only when a
        // name is empty, which submit has already ruled out.
        String devicesJson = buildDevicesJson(true);

        if (!TextUtils.isEmpty(devicesJson))
        {
            adapter.startLoading();

            DeviceManager.getInstance().batchQueryDevices(statusInfo.is_new_platform_dev, devicesJson, new DeviceManager.DeviceBatchCallback()
            {
                @Override
                public void onBatchResult(int errcode, List<DeviceManager.DeviceResult> results, JSONObject extra)
                {
                    if (!isActive()) return;

                    adapter.stopLoading();

                    List<DeviceItem> devices = null;

                    // Successful results are collected only when there is more than one row;
                    // devices stays null if none succeed, and that null is passed on to
                    // addNamedDevices.
                    if (addDevInfos.size() > 1)
                    {
                        for (DeviceManager.DeviceResult devResult : results)
                        {
                            if (ResponseUtils.isSuccess(devResult.result))
                            {
                                if (devices == null) devices = new ArrayList<DeviceItem>();

                                devices.add(devResult.device);
                            }
                        }

                        addNamedDevices(devices);
                    }
                }
            });

            // With a single row, a device built from statusInfo.devId and devType is returned and
            // the activity finished right away, without waiting for the batch callback.
            if (addDevInfos.size() == 1)
            {
                DeviceItem item = DeviceItem.newInstance(statusInfo.devId, statusInfo.devType);
                List<DeviceItem> addedDevices = new ArrayList<DeviceItem>();

                addedDevices.add(item);

                returnAddedDevices(addedDevices);

                finishActivity();
            }
        }
    }

    protected void showRetryDialog(String text)
    {
        // The positive button retries only the hub registration for a smart kit setup and passes
        // null instead of the earlier batch results; the negative button finishes the activity.
        DialogHelper.createMessageDialog(context, text, R.string.cancel, R.string.try_again, false, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    if (statusInfo.isSmartKit()) addNamedDevices(null);
                }
                else
                    finishActivity();
            }
        });
    }

    protected void updateTimeZoneText()
    {
        // Shows "(offset)description", with the Chinese or English description chosen by locale.
        // Example: offset "GMT+08:00" and description "Beijing" display as "(GMT+08:00)Beijing".
        if (selectedTimeZone == null)
            timeZoneText.setText(null);
        else
        {
            if (SystemUtils.isChineseLocale())
            {
                String timezoneText = String.format("(%s)%s", selectedTimeZone.getOffset(), selectedTimeZone.getDesc_zh());

                timeZoneText.setText(timezoneText);
            }
            else
            {
                String timezoneText = String.format("(%s)%s", selectedTimeZone.getOffset(), selectedTimeZone.getDesc_en());

                timeZoneText.setText(timezoneText);
            }
        }
    }

    protected void openTimeZonePicker()
    {
        // Request code 1 must match the case in onActivityResult. The current zone name ("" if
        // none) is passed so the picker can start from it.
        Intent intent = new Intent(context, SelectTimeZone.class);

        intent.putExtra("is_callback", true);
        intent.putExtra("time_zone", getTimeZoneName());

        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or a missing intent leaves the current selection unchanged.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            switch (requestCode)
            {
                case 1:
                    selectedTimeZone = (TimeZoneItem)data.getSerializableExtra("time_zone_item");

                    updateTimeZoneText();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_submit:
                submit();
                break;
            case R.id.item_time_zone:
                openTimeZonePicker();
                break;
        }
    }

    protected String buildDevicesJson(boolean withName)
    {
        // Builds a JSON array in one of two shapes. The password is computed once and shared by
        // every entry. Outside a smart kit setup no objects are added, so the result is "[]".
        JSONObject addObj = null;
        JSONArray addArr = new JSONArray();
        String localPwd = getLocalPassword();

        try
        {
            if (withName)
            {
                for (DeviceNameItem item : adapter.getItems())
                {
                    // Returning from inside the try bypasses the final toString, so one empty name
                    // makes the whole result null.
                    if (TextUtils.isEmpty(item.deviceName)) return null;

                    if (statusInfo.isSmartKit())
                    {
                        addObj = new JSONObject();

                        addObj.put("physical_id", item.devInfo.device_id);
                        addObj.put("device_name", item.deviceName);
                        addObj.put("time_zone", getTimeZoneName());
                        addObj.put("local_pwd", localPwd);
                        if (!TextUtils.isEmpty(item.devInfo.device_mac))
                            addObj.put("device_mac", item.devInfo.device_mac);

                        addArr.put(addObj);
                    }
                }
            }
            else
            {
                // Unnamed shape: rows from index 1 onward, each with its type and a channel_id
                // counted from 0 over the included rows. Example: rows [hub, camA, camB] give camA
                // channel 0 and camB channel 1.
                int channelId = 0;

                for (int i = 1; i < adapter.getItems().size(); i++)
                {
                    DeviceNameItem item = adapter.getItems().get(i);

                    if (TextUtils.isEmpty(item.deviceName)) return null;

                    if (statusInfo.isSmartKit())
                    {
                        addObj = new JSONObject();

                        addObj.put("physical_id", item.devInfo.device_id);
                        addObj.put("device_name", item.deviceName);
                        addObj.put("device_type", item.devInfo.devType);
                        addObj.put("channel_id", channelId++);
                        addObj.put("time_zone", getTimeZoneName());
                        addObj.put("local_pwd", localPwd);
                        if (!TextUtils.isEmpty(item.devInfo.device_mac))
                            addObj.put("device_mac", item.devInfo.device_mac);

                        addArr.put(addObj);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return addArr.toString();
    }

    /**
     * Registers every row after index 0 with the hub identified by statusInfo.devId. devices is
     * the batch result list, or null on a retry, and is used only after success.
     */
    private void addNamedDevices(final List<DeviceItem> devices)
    {
        submitButton.setEnabled(false);

        String devicesJson = buildDevicesJson(false);

        if (!TextUtils.isEmpty(devicesJson))
        {
            adapter.startLoading();

            DeviceApi.addHubDevices(statusInfo.is_new_platform_dev, statusInfo.devId, 0, devicesJson, new HttpCallbacks.ResultCallback()
            {
                @Override
                public void onResult(int errcode)
                {
                    if (!isActive()) return;

                    if (ResponseUtils.isSuccess(errcode))
                    {
                        // On success the caller receives a list holding just the hub device;
                        // hubDevices has one element here, and devices goes to
                        // showCvrDevicesAndFinish.
                        DeviceItem item = DeviceItem.newInstance(statusInfo.devId, statusInfo.devType);
                        List<DeviceItem> hubDevices = new ArrayList<DeviceItem>();
                        hubDevices.add(item);

                        returnAddedDevices(hubDevices);

                        if (SystemUtils.isListEmpty(hubDevices))
                            finishActivity();
                        else
                            showCvrDevicesAndFinish(devices);
                    }
                    else
                    {
                        // On failure the button and spinner are reset so the user can retry from
                        // the dialog or submit again.
                        submitButton.setEnabled(true);
                        adapter.stopLoading();

                        showRetryDialog(context.getString(R.string.dlg_adddev_retry_name_ipc));
                    }
                }
            });
        }
    }

    /**
     * Packs the status as a Serializable and the device list as a Parcelable list under the keys
     * initViews reads back.
     */
    public static AutoAddNameFragment newInstance(StatusInfo status, ArrayList<AddDevInfo> devices)
    {
        Logger.logInfoWithCaller();

        AutoAddNameFragment fragment = new AutoAddNameFragment();

        Bundle args = new Bundle();

        args.putSerializable("status_info", status);
        args.putParcelableArrayList("device_list", devices);

        fragment.setArguments(args);

        return fragment;
    }
}
