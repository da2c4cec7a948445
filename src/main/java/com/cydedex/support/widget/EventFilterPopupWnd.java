/*
 * Shows a drop-down popup that filters an event list by device or by alert category, and reports
 * the chosen filter through OnFilterListener. The constructor inflates the layout and shows the
 * grid that matches the filter type. It then asks DeviceManager for all devices and passes the
 * result to both adapters, which build their entries and pre-tick the ones named by the incoming
 * ids. In each grid, position 0 is an "All" entry that excludes the other entries. Done joins the
 * ticked ids with "-" and passes them, with a display label, to the listener; Cancel and a
 * background tap only close the popup.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance owns one inflated view and at most one PopupWindow, created by show() and cleared
 * when it is dismissed.
 */
public class EventFilterPopupWnd implements View.OnClickListener {

    private static final String TAG = "EventFilterPopupWnd";

    public static final int FILTER_TYPE_DEVICES = 1;    //设备列表过滤
    public static final int FILTER_TYPE_CATEGORY = 2;   //警报类型过滤

    private OnFilterListener mOnFilterListener;
    private Context mContext;
    private View mParentView;
    private View mCurrentView;
    private PopupWindow mPopupWnd;

    private String mAlarmType = "";     //报警类型
    private String mAlarmDesc = "";
    private String mDeviceId = "";      //设备id
    private String mPassiveId = "";      //被动ID
    private String mDeviceName = "";      //设备名称

    private TextView mTvtAlarmFilterTitle;
    private GridView mGvFilterDevices;
    private GridView mGvFilterCategory;

    private FilterDevicesAdapter mFilterDevicesAdapter;
    private FilterCategoryAdapter mFilterCategoryAdapter;
    private TextView tvCancel;
    private TextView tvDone;
    private View mBackground;

    /**
     * Chooses which adapter the Cancel and Done buttons act on; it is fixed for the life of the
     * instance.
     */
    private int fType = FILTER_TYPE_DEVICES;

    /**
     * Starts with only the "All" entry so the category grid has something to count before the
     * device query returns; FilterCategoryAdapter.setList later replaces the whole array, and the
     * adapter reads this field on every call.
     */
    private AlertCategoryData[] ALERT_CATEGORY_DATA = {
            new AlertCategoryData(R.string.txt_alert_category_all, ""),
    };

    /**
     * initView must run before loadDevices: the adapters' setList reads mDeviceId, mPassiveId and
     * mAlarmType to decide which entries start ticked.
     */
    public EventFilterPopupWnd(Context context, View parent, int filterType, String alarmType, String deviceId, String passiveId) {
        mContext = context;
        mParentView = parent;
        initView(filterType, alarmType, deviceId, passiveId);
        loadDevices();
    }

    /**
     * Wraps a device and ticks it if it matches the incoming filter; a non-empty passive id takes
     * priority over the device id. As a side effect, mDeviceName holds the name of the last match.
     */
    private DeviceItemEx getDeviceItemEx(DeviceItem deviceItem) {
        DeviceItemEx mDeviceItemEx = new DeviceItemEx(deviceItem);
        if (!TextUtils.isEmpty(mPassiveId)) {
            if (deviceItem.physical_id.equals(mPassiveId)) {
                mDeviceItemEx.mIsSelected = true;
                mDeviceName = deviceItem.device_name;
            }
        } else {
            Logger.logInfoWithTag(TAG, "----mDeviceId:" + mDeviceId);
            if (!TextUtils.isEmpty(mDeviceId)) {
                // The device id may hold several ids joined by "-", as built by the Done branch of
                // onClick; for example "A1-B2" ticks both the A1 and the B2 device.
                if (mDeviceId.contains("-")) {
                    String[] deviceIDs = mDeviceId.split("-");
                    for (int j = 0; j < deviceIDs.length; j++) {
                        if (deviceItem.physical_id.equals(deviceIDs[j])) {
                            mDeviceItemEx.mIsSelected = true;
                            mDeviceName = deviceItem.device_name;
                        }
                    }
                } else if (deviceItem.physical_id.equals(mDeviceId)) {
                    mDeviceItemEx.mIsSelected = true;
                    mDeviceName = deviceItem.device_name;
                }
            }
        }
        return mDeviceItemEx;
    }

    private void initView(int filterType, String alarmType, String deviceId, String passiveId) {
        Logger.logInfoWithTag(TAG, "deviceId:" + deviceId + "  alarmType:" + alarmType);
        fType = filterType;
        // The layout is inflated with no parent because it becomes the PopupWindow's content in
        // show().
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_event_filter, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);
        mAlarmType = alarmType;
        mDeviceId = deviceId;
        mPassiveId = passiveId;
        mTvtAlarmFilterTitle = (TextView) mCurrentView.findViewById(R.id.tv_alarm_filter_title);
        mGvFilterCategory = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_category);
        // The adapters start with no device list, so they keep their initial contents until
        // loadDevices delivers data.
        if (mFilterCategoryAdapter == null) {
            mFilterCategoryAdapter = new FilterCategoryAdapter(mContext, null);
        }
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);

        mGvFilterDevices = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_devices);
        if (mFilterDevicesAdapter == null) {
            mFilterDevicesAdapter = new FilterDevicesAdapter(mContext, null);
        }
        mGvFilterDevices.setAdapter(mFilterDevicesAdapter);

        // Only the two FILTER_TYPE constants change the title and the grid visibility; any other
        // value leaves the layout's defaults.
        if (filterType == FILTER_TYPE_DEVICES) {
            mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_device_id);
            mGvFilterDevices.setVisibility(View.VISIBLE);
            mGvFilterCategory.setVisibility(View.GONE);
        }
        if (filterType == FILTER_TYPE_CATEGORY) {
            mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
            mGvFilterDevices.setVisibility(View.GONE);
            mGvFilterCategory.setVisibility(View.VISIBLE);
        }
        tvCancel = (TextView) mCurrentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        tvDone = (TextView) mCurrentView.findViewById(R.id.tv_done);
        tvDone.setOnClickListener(this);

    }

    /**
     * The query returns its result through a callback, so both grids can be filled after the popup
     * is already on screen.
     */
    private void loadDevices() {
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(List<DeviceItem> devices) {
                    if (mFilterCategoryAdapter != null) {
                        // A null result becomes an empty list. Each setList returns early on an
                        // empty list, so the adapters then keep what they already had.
                        if (devices == null) {
                            devices = new ArrayList<>();
                        }
                        // The category adapter must receive the list first.
                        // FilterDevicesAdapter.setList inserts its "All" entry at index 0 of the
                        // same list, and the category pass would otherwise see that extra item.
                        mFilterCategoryAdapter.setList(devices);
                        mFilterCategoryAdapter.notifyDataSetChanged();
                    }
                    if (mFilterDevicesAdapter != null) {
                        if (devices == null) {
                            devices = new ArrayList<>();
                        }
                        mFilterDevicesAdapter.setList(devices);
                        mFilterDevicesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Adds to the map the categories that device type code `type` supports and returns the same
     * map. The keys fix the display order, because LinkedHashMap keeps a key's first insertion
     * position and a repeated put only replaces the value. For example, type 3 adds motion (key 1)
     * and intercom (key 2), and type 9 adds only door (key 4).
     */
    private LinkedHashMap<Integer, AlertCategoryData> setCategory(int type, LinkedHashMap<Integer, AlertCategoryData> mapAlert) {
        // Read here but not used by any branch below.
        boolean showFaceFilterType = AppUtils.getBooleanRes(R.bool.show_alert_filter_face);
        //General type：Motion Detection
        if ((type == 0) || (type == 1) || (type == 2) || (type == 3) || (type == 6) ||
                (type == 7) || (type == 8) || (type == 10) || (type == 14) || (type == 22) ||
                (type == 23) || (type == 26) || (type == 27) || (type == 30) || (type == 31)
                ) {
            // The second argument is the category's alarm-type codes joined by "-"; Done
            // concatenates these strings to build the filter sent to the listener.
            mapAlert.put(1, new AlertCategoryData(R.string.txt_alert_category_motion, "0-16-26"));
        }

        //Speaker type: Intercom talking
        if ((type == 3) || (type == 8)) {
            mapAlert.put(2, new AlertCategoryData(R.string.txt_alert_category_answer, "7-10-11"));
        }
        //Door Contact type
        if (type == 9) {
            mapAlert.put(4, new AlertCategoryData(R.string.txt_alert_category_door, "12-13"));
        }
        //Smoker type
        if (type == 11) {
            mapAlert.put(5, new AlertCategoryData(R.string.txt_alert_category_smoke, "17"));
        }
        //Gas Detector type
        if (type == 12) {
            mapAlert.put(6, new AlertCategoryData(R.string.txt_alert_category_gas, "18"));
        }
        return mapAlert;
    }

    /**
     * Going through PopupWindow.dismiss triggers the dismiss listener set in show(), which calls
     * the listener's onDismiss and clears mPopupWnd.
     */
    public void dismiss() {
        if (null != mPopupWnd && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    public boolean isShowing() {
        return null != mPopupWnd && mPopupWnd.isShowing();
    }

    @Override
    public void onClick(View v) {
        // A background tap closes the popup without sending a result; Cancel also clears the
        // ticks; only Done calls onFilterResult.
        switch (v.getId()) {
            case R.id.event_filter_background:
                if (null != mPopupWnd && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.tv_cancel:
                if (fType == FILTER_TYPE_DEVICES) {
                    Logger.logInfoWithTag("andy", "--cancel--list-size:" + mFilterDevicesAdapter.getList().size());
                    // setSelected(false) clears every entry, the "All" entry included, so the grid
                    // shows nothing ticked until it is rebuilt.
                    mFilterDevicesAdapter.setSelected(false);
                    mFilterDevicesAdapter.notifyDataSetChanged();
                } else if (fType == FILTER_TYPE_CATEGORY) {
                    mFilterCategoryAdapter.setSelected(false);
                    mFilterCategoryAdapter.notifyDataSetChanged();
                }
                if (null != mPopupWnd && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.tv_done:
                if (fType == FILTER_TYPE_DEVICES) {
                    Logger.logInfoWithTag("andy", "--done--list-size:" + mFilterDevicesAdapter.getList().size());
                    List<DeviceItemEx> list = mFilterDevicesAdapter.getList();
                    List<DeviceItemEx> filterList = new ArrayList<>();
                    // deviceId is rebuilt from scratch on each Done. For example, ticking A1 and
                    // B2 gives "A1-B2" with the "multiple" label; a single tick, including the
                    // "All" entry at position 0, gives that entry's own id and name.
                    deviceId = "";

                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).mIsSelected) {
                            filterList.add(list.get(j));
                        }
                    }
                    // With no device ticked, deviceId stays empty (all devices) and deviceName
                    // names "All devices".
                    if (filterList.size() > 0) {
                        for (int j = 0; j < filterList.size(); j++) {
                            if (TextUtils.isEmpty(deviceId)) {
                                deviceId = filterList.get(j).mDeviceItem.physical_id;
                            } else {
                                deviceId += "-" + filterList.get(j).mDeviceItem.physical_id;
                            }
                        }
                        if (filterList.size() == 1) {
                            deviceName = filterList.get(0).mDeviceItem.device_name;
                        } else {
                            deviceName = AppUtils.getStringById(R.string.txt_multiple);
                        }


                    } else {
                        deviceName = AppUtils.getStringById(R.string.txt_alert_devices_all);
                    }
                    if (mOnFilterListener != null) {
                        // cType and cDesc are the values from the last category Done on this
                        // instance, or their empty defaults if none has happened.
                        mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
                    }
                } else if (fType == FILTER_TYPE_CATEGORY) {
                    // selectedCount counts ticked categories and nIdx remembers the last one ticked.
                    int selectedCount = 0;
                    int nIdx = 0;
                    // Entries are joined in array order. For example, with motion ("0-16-26") and
                    // door ("12-13") ticked, cType becomes "0-16-26-12-13", selectedCount is 2,
                    // and cDesc is the "multiple" string.
                    cType = "";
                    AlertCategoryData[] alertData = mFilterCategoryAdapter.getList();
                    if (alertData != null && alertData.length > 0) {
                        for (int j = 0; j < alertData.length; j++) {
                            if (alertData[j].mIsSelected) {
                                selectedCount++;
                                nIdx = j;
                                if (TextUtils.isEmpty(cType)) {
                                    cType = alertData[j].mFilterAlertType;
                                } else {
                                    cType += "-" + alertData[j].mFilterAlertType;
                                }
                            }
                        }
                    }
                    // With zero categories ticked, cDesc names "All".
                    if (selectedCount == 1) {
                        // nIdx is read only when exactly one entry is ticked, so it then points at
                        // that entry. If only "All" is ticked, cType stays empty and cDesc is its
                        // "All" label.
                        cDesc = AppUtils.getStringById(alertData[nIdx].mFilterNameRsd);
                    } else if (selectedCount > 1) {
                        cDesc = AppUtils.getStringById(R.string.txt_multiple);
                    } else {
                        cDesc = AppUtils.getStringById(R.string.txt_alert_category_all);
                    }
                    if (mOnFilterListener != null) {
                        // deviceId and deviceName here are the values from the last devices-mode
                        // Done; deviceName stays null if there has been none.
                        mOnFilterListener.onFilterResult(cType, cDesc, deviceId, deviceName);
                    }
                }
                if (null != mPopupWnd && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
        }
    }

    public void setOnFilterListener(OnFilterListener listener) {
        mOnFilterListener = listener;
    }

    /**
     * Does nothing while a window already exists, so repeated calls don't stack popups; the
     * dismiss listener nulls mPopupWnd so the next call builds a fresh one.
     */
    public void show() {
        if (null == mPopupWnd && null != mParentView) {
            int[] location = new int[2];
            mParentView.getLocationOnScreen(location);
            // The anchor is the bottom-left corner of the parent view, where showAsDropDown places
            // the popup.
            location[1] += mParentView.getHeight();
            Logger.logInfo("pos0:" + location[0] + "      pos1:" + location[1]);
            // The height fills from the parent's bottom to the screen bottom plus 100 px. For
            // example, with a 1920 px screen and the parent's bottom at 300, the height is 1720.
            int nPopupWndHeight = DisplayUtils.getScreenHeight(mContext) - location[1] + 100;
            mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, nPopupWndHeight);
            mPopupWnd.setFocusable(true);
            // Gives the window a background drawable; PopupWindow needs one for outside touches
            // and the back key to dismiss a focusable popup on older platform versions.
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (null != mOnFilterListener) {
                        mOnFilterListener.onDismiss();
                    }
                    mPopupWnd = null;
                }
            });
            try {
                mPopupWnd.showAsDropDown(mParentView);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Resetting to null after a failed show lets a later call to show() try again.
                mPopupWnd = null;
            }
        }
    }

    /**
     * Device grid. Entry 0 is a synthetic "All devices" item, and after it come the real devices
     * that pass the filters in setList.
     */
    class FilterDevicesAdapter extends BaseAdapter {

        private List<DeviceItemEx> mList = new ArrayList<DeviceItemEx>();
        private LayoutInflater mInflater;
        private Context mContext;

        public FilterDevicesAdapter(Context context, List<DeviceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }

        /**
         * Sets every entry, entry 0 included, to the given state; the caller must notify the
         * adapter to redraw.
         */
        public void setSelected(boolean select) {
            if (SystemUtils.isListEmpty(mList)) {
                return;
            }
            for (DeviceItemEx item : mList) {
                item.mIsSelected = select;
            }
        }

        /**
         * An empty input keeps the previous entries. Otherwise the list is rebuilt, skipping
         * groups, devices that are not owned and are canceled or shared, and devices for which
         * isNewPlatformDevice is false.
         */
        public void setList(List<DeviceItem> list) {
            if (SystemUtils.isListEmpty(list)) {
                return;
            }
            mList.clear();
            for (DeviceItem deviceItem : list) {
                if (deviceItem.isGroup()) {
                    continue;
                } else if (!deviceItem.isOwned() && (deviceItem.isCanceled() || deviceItem.isSharing())) {
                    continue;
                } else if (!deviceItem.isNewPlatformDevice()) {
                    continue;
                }
                DeviceItemEx mDeviceItemEx = getDeviceItemEx(deviceItem);
                mList.add(mDeviceItemEx);
            }
            DeviceItem mDeviceItem = DeviceItem.newInstance("", 0);
            mDeviceItem.device_name = AppUtils.getStringById(R.string.txt_alert_devices_all);
            // The "All" item is also inserted at index 0 of the caller's list, so the caller's
            // list grows by one.
            list.add(0, mDeviceItem);
            DeviceItemEx mDeviceItemEx = getDeviceItemEx(mDeviceItem);
            mList.add(0, mDeviceItemEx);

            // When no incoming id matched any device, "All" is ticked so the grid never starts
            // with nothing selected.
            boolean result = isAllUnSelect(mList);
            if (result) {
                mList.get(0).mIsSelected = true;
            }
        }

        /**
         * Returns true when no entry is ticked, including when the list is empty.
         */
        public boolean isAllUnSelect(List<DeviceItemEx> mList) {
            boolean result = true;
            for (DeviceItemEx mDeviceItemEx : mList) {
                if (mDeviceItemEx.mIsSelected) {
                    result = false;
                }
            }
            return result;
        }

        public List<DeviceItemEx> getList() {
            return mList;
        }


        @Override
        public int getCount() {
            return SystemUtils.isListEmpty(mList) ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end still throws, because only the empty case is guarded.
            return SystemUtils.isListEmpty(mList) ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceItemEx item = (DeviceItemEx) getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(convertView, (DeviceItemEx) item, position);
            return convertView;
        }

        /**
         * The click handler captures this item and position, so a recycled view gets a new handler
         * on each bind.
         */
        private void bindView(View convertView, final DeviceItemEx item, final int pos) {
            TextView tvFilter = (TextView) convertView.findViewById(R.id.tv_filter_name);
            tvFilter.setSelected(item.mIsSelected);
            tvFilter.setText(item.mDeviceItem.device_name);
            tvFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking a real device clears "All" and toggles that device. Tapping "All"
                    // clears everything else and ticks "All". If the last device is unticked,
                    // nothing is ticked, and Done then reports the "All devices" label with an
                    // empty id.
                    if (pos != 0) {
                        mList.get(0).mIsSelected = false;
                        item.mIsSelected = !item.mIsSelected;
                    } else {
                        for (DeviceItemEx mDeviceItemEx : mList) {
                            mDeviceItemEx.mIsSelected = false;
                        }
                        mList.get(0).mIsSelected = true;
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Pairs a device with a selection flag for the grid, so ticking an entry does not change the
     * DeviceItem.
     */
    class DeviceItemEx {
        boolean mIsSelected = false;
        DeviceItem mDeviceItem;

        public DeviceItemEx(DeviceItem deviceItem) {
            mDeviceItem = deviceItem;
        }
    }

    /**
     * One category entry: the string resource for its label, its alarm-type codes joined by "-",
     * and its selection flag.
     */
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;
        boolean mIsSelected = false;

        public AlertCategoryData(int descRsd, String type) {
            mFilterNameRsd = descRsd;
            mFilterAlertType = type;

        }
    }

    /**
     * Category grid backed by the outer ALERT_CATEGORY_DATA array instead of its own list, so
     * onClick reads the same entries this adapter shows.
     */
    class FilterCategoryAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public FilterCategoryAdapter(Context context, List<DeviceItem> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(list);
        }

        /**
         * Works on whichever array ALERT_CATEGORY_DATA currently refers to.
         */
        public void setSelected(boolean isChecked) {
            for (int j = 0; j < ALERT_CATEGORY_DATA.length; j++) {
                ALERT_CATEGORY_DATA[j].mIsSelected = isChecked;
            }
        }

        public void setList(List<DeviceItem> deviceList) {
            if (SystemUtils.isListEmpty(deviceList)) {
                return;
            }
            LinkedHashMap<Integer, AlertCategoryData> mapAlert = new LinkedHashMap<Integer, AlertCategoryData>();
            //All
            mapAlert.put(0, new AlertCategoryData(R.string.txt_alert_category_all, ""));
            for (DeviceItem deviceItem : deviceList) {
                // When a device id was given, only the device with exactly that physical_id adds
                // categories; with no id, every device adds its categories.
                if (!TextUtils.isEmpty(mDeviceId) && !mDeviceId.equals(deviceItem.physical_id)) {
                    continue;
                }
                mapAlert = setCategory(deviceItem.type(), mapAlert);
                // Passive child devices add categories from their own device_type, so a hub can
                // expose, for example, door or smoke categories.
                if ((deviceItem.passive_device != null) && (deviceItem.passive_device.size() > 0)) {
                    for (AccessItem child : deviceItem.passive_device) {
                        mapAlert = setCategory(child.device_type, mapAlert);
                    }
                }

            }
            //Convert HashMap to List
            List<AlertCategoryData> list = new ArrayList<AlertCategoryData>();
            for (Map.Entry<Integer, AlertCategoryData> entry : mapAlert.entrySet()) {
                list.add(entry.getValue());
            }
            // Replacing the array drops every earlier tick; the incoming alarm type decides the
            // new ticks below.
            ALERT_CATEGORY_DATA = list.toArray(new AlertCategoryData[list.size()]);
            if (TextUtils.isEmpty(mAlarmType)) {
                ALERT_CATEGORY_DATA[0].mIsSelected = true;
                mAlarmDesc = AppUtils.getStringById(ALERT_CATEGORY_DATA[0].mFilterNameRsd);
            } else {
                for (int i = 0; i < ALERT_CATEGORY_DATA.length; i++) {
                    Logger.logInfo(" mAlarmType:" + mAlarmType + "  filter:" + ALERT_CATEGORY_DATA[i].mFilterAlertType);
                    // Matching uses a substring test on the incoming string. For example,
                    // "0-16-26-17" ticks motion and smoke. The "All" entry, whose type string is
                    // empty, is skipped here and stays unticked.
                    if (mAlarmType.contains(ALERT_CATEGORY_DATA[i].mFilterAlertType) && (ALERT_CATEGORY_DATA[i].mFilterAlertType != "")) {
                        ALERT_CATEGORY_DATA[i].mIsSelected = true;
                        mAlarmDesc = AppUtils.getStringById(ALERT_CATEGORY_DATA[i].mFilterNameRsd);
                    }
                }
            }

        }

        public AlertCategoryData[] getList() {
            return ALERT_CATEGORY_DATA;
        }


        @Override
        public int getCount() {
            return ALERT_CATEGORY_DATA.length;
        }

        @Override
        public Object getItem(int position) {
            return ALERT_CATEGORY_DATA[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_event_filter, parent, false);
            }
            bindView(position, convertView, position);
            return convertView;
        }

        private void bindView(int position, View convertView, final int pos) {
            // The item is looked up from the current array at bind time, so binds after setList
            // show the rebuilt entries.
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            TextView tvFilter = (TextView) convertView.findViewById(R.id.tv_filter_name);
            tvFilter.setSelected(item.mIsSelected);
            tvFilter.setText(item.mFilterNameRsd);
            tvFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same "All" exclusion rule as the device grid, but on the shared
                    // array.
                    if (pos != 0) {
                        ALERT_CATEGORY_DATA[0].mIsSelected = false;
                        item.mIsSelected = !item.mIsSelected;
                    } else {
                        setSelected(false);
                        ALERT_CATEGORY_DATA[0].mIsSelected = true;
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The last result built by Done. Both branches of onClick send all four fields, so a value set
     * in one mode stays in later calls.
     */
    private String deviceId = "";
    private String deviceName;
    private String cType = "";
    private String cDesc = "";

    /**
     * Receives the chosen filter: the dash-joined alarm types, their label, the dash-joined device
     * ids and the device label. onDismiss runs on every close of the popup, whether or not a
     * result was sent.
     */
    public interface OnFilterListener {
        void onFilterResult(String filterType, String filterDesc, String did , String deviceName);

        void onDismiss();
    }
}
