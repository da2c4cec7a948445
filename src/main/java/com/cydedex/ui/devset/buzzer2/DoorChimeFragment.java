/*
 * Shows the owned devices of one type as a list of door-chime switches for one accessory. Each
 * switch shows, and can change, that accessory's trigger setting for the device. initData starts
 * two separate requests: one for the accessory's settings, parsed into triggerStates, and one for
 * a page of devices, filtered into deviceList. Either can arrive first, and each ends with
 * notifyDataSetChanged, so rows are redrawn from whatever both have produced so far. The adapter
 * reads triggerStates for every row, and a successful toggle writes the new value back into it.
 */
package com.cydedex.ui.devset.buzzer2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its device and accessory from the arguments in onCreate, so it has to be built through
 * newInstance; the accessory's physical_id selects which settings are requested.
 */
public class DoorChimeFragment extends BaseFragment2 {

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    /**
     * The adapter keeps a reference to this same list, so initData clears and refills it in place
     * rather than assigning a new list.
     */
    private List<DeviceItem> deviceList;
    private DoorChimeAdapter adapter;
    private ScrollableListView deviceListView;
    private Dialog loadingDialog;

    private View rootView;
    private View noContentView;

    /**
     * Maps a device physical_id to its "untrigger" value from the accessory settings. Each
     * settings response refills the map, keeping states already confirmed by a toggle, and
     * devices with no entry show the switch off.
     */
    private Map<String,Integer> triggerStates;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_sound_light_door_chime, container, false);
        return rootView;
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {}

    @Override
    protected void initViews() {
        deviceListView = (ScrollableListView) rootView.findViewById(R.id.lv_dbell_device_list);
        noContentView = rootView.findViewById(R.id.container_no_content);
        initData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones written in newInstance; initData dereferences accessItem,
        // so both must be set before it runs.
        deviceItem = serializeFromArguments("device_item");
        accessItem = serializeFromArguments("access_item");
    }

    @Override
    public boolean isLazyLoad() {return false;}

    public static DoorChimeFragment newInstance(DeviceItem device, AccessItem accessItem) {
        DoorChimeFragment fragment = new DoorChimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    private void dismissLoadingDialog() {
        if ((loadingDialog != null) && (loadingDialog.isShowing()))
            loadingDialog.dismiss();
    }


    /**
     * Builds a physical_id to untrigger map from the response's data array and skips entries that
     * lack either key. A JSON error stops parsing, prints the stack trace, and returns whatever
     * was read before it; for example, if the third entry's untrigger is not an int, the first two
     * pairs are still returned.
     */
    private HashMap<String, Integer> parseTriggerStates(JSONObject response) {
        JSONObject data = new JSONObject();
        HashMap<String, Integer> states = new HashMap<>();

        try {
            JSONArray triggerStatesArray = response.getJSONArray("data");
            for (int i = 0; i < triggerStatesArray.length(); i++) {
                data = triggerStatesArray.getJSONObject(i);
                if (data.has("trigger_physical_id") && data.has("untrigger")) {
                    String triggerPhysicalId = data.getString("trigger_physical_id");
                    int untrigger = data.getInt("untrigger");
                    states.put(triggerPhysicalId, untrigger);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return states;
    }

    /**
     * Creates the map and the list and attaches the adapter before either request is sent, so both
     * callbacks find them already in place.
     */
    private void initData() {
        triggerStates = new HashMap<>();
        deviceList = new ArrayList<>();
        adapter = new DoorChimeAdapter(getActivity(), deviceList);
        deviceListView.setAdapter(adapter);
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        DeviceApi.getDeviceSettings(accessItem.physical_id, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int httpStatus, JSONObject response) {
                if (ResponseUtils.isSuccess(httpStatus)) {
                    HashMap<String, Integer> states = parseTriggerStates(response);
                    // Entries already in triggerStates take priority over the server's entries, so
                    // a toggle confirmed before this response arrived keeps its value.
                    states.putAll(triggerStates);
                    triggerStates = states;
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(httpStatus));
                }
            }
        });

        // The callback returns early when the fragment is no longer active, so a late response
        // touches no views and no dialog.
        DeviceApi.getDeviceListPage(0, 50, 3,
                new DeviceApi.DeviceListCallback() {
                    @Override
                    public void onDeviceList(int resultCode, List<DeviceItem> items, int totalSize) {
                        if (!isFragmentActive())
                            return;
                        dismissLoadingDialog();
                        if (ResponseUtils.isSuccess(resultCode)) {
                            // Cleared in place because the adapter holds this list; a successful
                            // response with no matching items leaves it empty.
                            deviceList.clear();
                            for (DeviceItem item : items)
                            {
                                // Only items whose type() is 3 and that isOwned reports as owned
                                // end up in the list.
                                if (item.type() == 3) {
                                    if (item.type() == 3 || item.type() == 8) {
                                        if (item.isOwned()) {
                                            deviceList.add(item);
                                        }
                                    }
                                }
                            }

                            // When nothing passed the filter, the list view is hidden and the
                            // empty-state view is shown in its place.
                            if ((deviceList == null) || (deviceList.size() <= 0)) {
                                deviceListView.setVisibility(View.GONE);
                                noContentView.setVisibility(View.VISIBLE);
                            }
                        } else
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));

                        // Runs after an error as well, so rows are redrawn from whatever
                        // deviceList currently holds.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Binds each DeviceItem to a row showing its icon, name, physical_id and a LoadingSwitch; each
     * row reads the fragment's triggerStates at bind time.
     */
    public class DoorChimeAdapter extends BaseAdapter {
        private List<DeviceItem> items;
        private Context context;

        public DoorChimeAdapter(Context context, List<DeviceItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return (items != null ? items.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id can point to a different device after deviceList is
            // refilled.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Child views are looked up once per inflated row; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_trigger_devices, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_device_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_device_trigger_content);
                holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.item_iv_switch);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final DeviceItem device = items.get(position);
            // Records which device the row shows now, so a callback from an earlier binding can
            // tell that the row has been reused.
            holder.device = device;

            ImageLoader.setViewImage(holder.icon, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(device.device_model)));

            holder.nameView.setText(device.device_name);
            holder.contentView.setText("ID:" + device.physical_id);
            // A missing physical_id reads as 0, and only a stored 1 turns the switch on; with
            // {"A1": 1}, device A1 shows on and every other device shows off.
            int untriggerValue = triggerStates.containsKey(device.physical_id) ? triggerStates.get(device.physical_id) : 0;
            boolean isTriggered = (untriggerValue == 1);
            holder.switchView.setSwitchState(isTriggered ? 1 : 0);

            // The listener is replaced on each bind, so its closure refers to the device bound in
            // this call.
            holder.switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentState = holder.switchView.getState();
                    // Only state 1 targets off; 0, loading 2 and failed 3 all target 1.
                    final int targetStatus = (currentState == 1) ? 0 : 1;
                    // 2 = loading, 3 = failed
                    holder.switchView.setState(2);
                    DeviceApi.setTriggerOnDevice(accessItem, device, targetStatus, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            // On success the switch shows the target as 1 or 0; on any failure it
                            // shows state 3.
                            int newState = ResponseUtils.isSuccess(resultCode)
                                    ? (targetStatus != 0 ? 1 : 0)
                                    : 3;
                            // Skips the update when the holder was bound to another device while
                            // the request was pending, so the result does not land on the wrong
                            // row.
                            if (holder.device == device)
                                holder.switchView.setState(newState);
                            // 请求成功时，将 physical_id 和新状态放入 triggerStates
                            if (ResponseUtils.isSuccess(resultCode)) {
                                // Stored so the next bind of this row shows the confirmed state,
                                // and so the merge in initData keeps it if the settings response
                                // arrives later.
                                triggerStates.put(device.physical_id, targetStatus != 0 ? 1 : 0);
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                            }
                        }
                    });
                }
            });

            // When the switch reports a checked change, status is sent unchanged and is stored on
            // success, with setLoading on while the request runs.
            holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, final int status) {
                    holder.switchView.setLoading(true);
                    DeviceApi.setTriggerOnDevice(accessItem, device, status, new HttpCallbacks.ResultCallback() {

                        @Override
                        public void onResult(int resultCode) {
                            // Loading is cleared whether or not the request succeeded.
                            holder.switchView.setLoading(false);
                            if (ResponseUtils.isSuccess(resultCode)) {
                                triggerStates.put(device.physical_id, status);
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(resultCode));
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView nameView;
            TextView contentView;
            LoadingSwitch switchView;
            DeviceItem device;
        }
    }
}
