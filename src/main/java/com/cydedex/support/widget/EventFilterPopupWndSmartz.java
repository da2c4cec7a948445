/*
 * Builds and shows a drop-down popup where the user picks alert categories to filter events. It
 * has two grids: common categories built from the device list, and four fixed AI categories. The
 * constructor reads the cloud status, which decides whether the AI items respond to taps and
 * whether a subscribe tip shows; it then inflates the view and asks DeviceManager for devices,
 * whose types fill the common grid. Both adapters keep selection as flags on the shared
 * AlertCategoryData objects in mCommonAlarmType and mAIAlarmType. Done turns those flags into
 * option strings, index lists and a title for OnFilterListener. show() builds the PopupWindow only
 * while none exists, and the dismiss listener clears it so the popup can be shown again.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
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
import com.cydedex.http.ApiUrls;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventFilterPopupWndSmartz implements View.OnClickListener {
    private Context mContext;
    private PopupWindow mPopupWnd;
    private View mParentView;
    private View mCurrentView;
    /**
     * True only when the cloud status is none of 0, -1, -2 or -3. When false, the AI items are
     * drawn gray and ignore taps, and the tip row is shown.
     */
    boolean enable;
    private FilterCategoryAdapter mFilterCategoryAdapter;
    private FilterCategoryAdapterAI mFilterCategoryAdapterAI;
    private GridView mGvFilterCategoryAI;
    private GridView mGvFilterCategory;
    private TextView tvDone;
    private TextView tvCancel;
    private OnFilterListener mOnFilterListener;
    private View mBackground;
    private String mAlarmType = "";
    /**
     * When non-empty, setList keeps only the device whose physical_id equals this value and drops
     * every other device.
     */
    private String mDeviceId = "";

    /**
     * One selectable category: a string resource id for its label, the alert type text joined into
     * the option result, and a selection flag that the adapters' click handlers change in place.
     */
    class AlertCategoryData {
        int mFilterNameRsd;
        String mFilterAlertType;
        boolean mIsSelected = false;
        public AlertCategoryData(int filterNameRsd, String filterAlertType) {
            mFilterNameRsd = filterNameRsd;
            mFilterAlertType = filterAlertType;
        }
    }

    /**
     * Index 0 holds the "all" entry here and after every rebuild in setList; click handling and
     * getSelectOption both rely on that. Until setList runs, only index 0 exists, so saved
     * positions above 0 are skipped.
     */
    private AlertCategoryData[] mCommonAlarmType = {new AlertCategoryData(R.string.txt_alert_category_all, "")};
    /**
     * The FilterCategoryAdapterAI constructor fills this list with People, Animal, Vehicle and
     * Package, in that order. aiList and the AI index list given to the listener use positions in
     * this list.
     */
    private List<AlertCategoryData> mAIAlarmType = new ArrayList<>();
    private TextView mTvTip;
    private TextView mTvtAlarmFilterTitle;
    private int status = 1;
    /**
     * Previously chosen positions in mCommonAlarmType, applied by loadDevices after the common
     * list is rebuilt.
     */
    private ArrayList<Integer> comonList;
    /**
     * Previously chosen positions in mAIAlarmType, applied when the AI adapter is built.
     */
    private ArrayList<Integer> aiList;

    /**
     * aiList is assigned before initView because the AI adapter built there reads it. initView
     * must run before loadDevices, which uses mFilterCategoryAdapter and, through setList,
     * mDeviceId.
     */
    public EventFilterPopupWndSmartz(Context context, View parentView,String mAlarmType,ArrayList comList,ArrayList aiList,String mDeviceId) {
        this.status = LoginManager.getCloudStatus();
        Log.e("aaa", "----------------------------------" + "EventFilterPopupWndSmartz    " + status);
        // Status 0 and statuses -1 to -3 both disable the AI items; initView gives them different
        // tip texts.
        if (status == 0) {
            enable = false;
        } else if (status == -1 || status == -2 || status == -3) {
            enable = false;
        } else {
            enable = true;
        }
        mContext = context;
        mParentView = parentView;
        comonList = comList;
        this.aiList = aiList;
        initView(mAlarmType, mDeviceId);
        loadDevices();
    }
    private void initView(String alarmType, String deviceId) {
        Logger.logInfoWithTag("EventFilterPopupWnd", "deviceId:" + deviceId + "  alarmType:" + alarmType);
        // The popup content is inflated once per instance and reused by every later show().
        mCurrentView = LayoutInflater.from(mContext).inflate(R.layout.popup_event_filter_smartz, null);
        mBackground = mCurrentView.findViewById(R.id.event_filter_background);
        mBackground.setOnClickListener(this);
        mAlarmType = alarmType;
        mDeviceId = deviceId;
        tvCancel = (TextView) mCurrentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        tvDone = (TextView) mCurrentView.findViewById(R.id.tv_done);
        tvDone.setOnClickListener(this);
        this.mTvTip = mCurrentView.findViewById(R.id.mTvTip);
        this.mTvtAlarmFilterTitle = mCurrentView.findViewById(R.id.tv_alarm_filter_title);
        mGvFilterCategory = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_category);
        mGvFilterCategoryAI = (GridView) mCurrentView.findViewById(R.id.gv_event_filter_category_ai);
        // A null device list makes setList return early, so the common grid shows only "all" until
        // loadDevices supplies devices. The AI adapter constructor also resets mAIAlarmType and
        // applies aiList.
        mFilterCategoryAdapter =  new FilterCategoryAdapter(mContext, null);
        mFilterCategoryAdapterAI = new FilterCategoryAdapterAI(mContext, null);
        mGvFilterCategory.setAdapter(mFilterCategoryAdapter);
        mGvFilterCategoryAI.setAdapter(mFilterCategoryAdapterAI);

        mTvtAlarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
        mGvFilterCategory.setVisibility(View.VISIBLE);
        // Status 0 takes its tip text from a resource, and statuses -1 to -3 use fixed English
        // text. For any other status the tip row is hidden below, so its text is not set.
        if (status == 0){
            mTvTip.setText(mContext.getResources().getString(R.string.tip_alert_lead_subscribe));
        }else if (status == -1 || status == -2 || status == -3){
            mTvTip.setText("Subscribe now to unlock AI Object Detection");
        }
        mTvTip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 添加下划线
        mTvTip.getPaint().setAntiAlias(true);//抗锯齿
        mTvTip.setOnClickListener(this);

        if (enable){
            mCurrentView.findViewById(R.id.mLl_tip).setVisibility(View.GONE);
        }else{
            mCurrentView.findViewById(R.id.mLl_tip).setVisibility(View.VISIBLE);
        }

        // For statuses other than 0 and -1 to -3, the AI grid is hidden as well as the tip. So the
        // AI grid is visible only when enable is false.
        if (status != 0 && status != -1 &&
                status != -2 && status != -3){
            mCurrentView.findViewById(R.id.mLl_tip).setVisibility(View.GONE);
            mGvFilterCategoryAI.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the common categories from the device list, then restores the earlier selection. A
     * null result becomes an empty list, which setList ignores, so the current array stays.
     */
    private void loadDevices() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                @Override
                public void onResult(List<DeviceItem> items) {
                    if (mFilterCategoryAdapter != null) {
                        final List<DeviceItem> deviceItems = items == null ? new ArrayList<DeviceItem>() : items;
                        mFilterCategoryAdapter.setList(deviceItems);

                        if(null != comonList && !comonList.isEmpty()){
                            // Positions past the end of the rebuilt array are skipped. For
                            // example, comonList [0, 2] against an array of length 2 selects only
                            // index 0.
                            for (Integer position:comonList) {
                                if (position >= mCommonAlarmType.length || mCommonAlarmType[position] == null) {
                                    continue;
                                }
                                mCommonAlarmType[position].mIsSelected = true;
                            }
                        }

                        // With no saved common selection, "all" is selected by default. If every
                        // saved position was out of range, nothing is selected, which
                        // getSelectOption also reports as "".
                        if((null == comonList || comonList.isEmpty()) && null != mCommonAlarmType && mCommonAlarmType.length != 0){
                            mCommonAlarmType[0].mIsSelected = true;
                        }

                        mFilterCategoryAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Adds the categories that one device type code maps to, each under a fixed key, so devices of
     * the same kind share a single entry. Order follows first insertion, not key order, because
     * put on an existing key keeps its place. For example, a type 9 device then a type 3 device
     * gives all, door, motion, answer. Types 3 and 8 add both motion and answer; codes not listed
     * add nothing.
     */
    private LinkedHashMap<Integer,AlertCategoryData> setCategory(int type,LinkedHashMap<Integer,AlertCategoryData> mAlarmType){
        if(type == 0 || type == 1
                || type == 2
                || type == 3
                || type == 6
                || type == 7
                || type == 8
                || type == 10
                || type == 14
                || type == 22
                || type == 23
                || type == 26
                || type == 27
                || type == 30
                || type == 31){
            mAlarmType.put(1, new AlertCategoryData(com.cydedex.R.string.txt_alert_category_motion, "0-16-26"));
        }
        if(type == 3 || type == 8){
            mAlarmType.put(2, new AlertCategoryData(com.cydedex.R.string.txt_alert_category_answer, "7-10-11"));
        }
        if(type == 9){
            mAlarmType.put(4, new AlertCategoryData(com.cydedex.R.string.txt_alert_category_door, "12-13"));
        }
        if(type == 11){
            mAlarmType.put(5, new AlertCategoryData(com.cydedex.R.string.txt_alert_category_smoke, "17"));
        }
        if(type == 12){
            mAlarmType.put(6, new AlertCategoryData(com.cydedex.R.string.txt_alert_category_gas, "18"));
        }
        return mAlarmType;
    }


    /**
     * Dismissing runs the dismiss listener set in show(), which notifies the listener and clears
     * mPopupWnd.
     */
    public void dismiss() {
        if(mPopupWnd != null && mPopupWnd.isShowing()){
            mPopupWnd.dismiss();
        }
    }

    public boolean isShowing() {
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_filter_background:
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            // Cancel clears every common flag, including "all", in the shared array, so a later
            // show() of this instance starts with nothing selected there. AI selections are left
            // as they are.
            case R.id.tv_cancel:
                mFilterCategoryAdapter.setSelected(false);
                mFilterCategoryAdapter.notifyDataSetChanged();
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.tv_done:
                // The two index lists are the adapters' own selectIndex objects, which are cleared
                // and refilled on their next getSelectIndex call.
                String option = mFilterCategoryAdapter.getSelectOption();
                ArrayList<Integer> index = mFilterCategoryAdapter.getSelectIndex();
                String option1 = mFilterCategoryAdapterAI.getSelectOption();
                ArrayList<Integer> index1 = mFilterCategoryAdapterAI.getSelectIndex();
                String title = mContext.getString(R.string.txt_alert_category_all);
                // The title is the "all" label when nothing is selected, the single item's label
                // when exactly one item is selected across both grids, and the "multiple" label
                // otherwise. For example, common [] with AI [2] gives the Vehicle label, while
                // common [0] alone gives the label of the "all" entry.
                if (index.size()+index1.size() == 1) {
                    if (index.size() == 1) {
                        title = AppUtils.getStringById(mCommonAlarmType[index.get(0)].mFilterNameRsd);
                    }else{
                        title = AppUtils.getStringById(mAIAlarmType.get(index1.get(0)).mFilterNameRsd);
                    }
                } else if(index.size()+index1.size() > 1){
                    title = mContext.getString(R.string.txt_multiple);
                }

                // setOnFilterListener must have been called before Done is tapped, because the
                // listener is used here without a null check.
                mOnFilterListener.onFilterResult(title, option,option1,index,index1);
                if (mPopupWnd != null && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
                break;
            case R.id.mTvTip:
                // Fetches a fresh cloud status instead of using the stored one. Result 0 opens the
                // subscribe screen with cloud_trial_key 1, results -1 to -3 open it with 0, and
                // any other result opens the order list page.
                LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
                    @Override
                    public void onRecv(final int result) {
                        if (result == 0) {
                            DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                                @Override
                                public void onResult(List<DeviceItem> items) {
                                    // cloud_device_key becomes 0 if any device is not low-power.
                                    // It becomes 1 when all devices are low-power or the list is
                                    // empty.
                                    int aMzLevel = 0;
                                    for (DeviceItem item : items == null ? new ArrayList<DeviceItem>() : items) {
                                        if(!item.isLowpowerDevice()){
                                            aMzLevel = 1;
                                        }
                                    }

                                    Intent targetIntent = new Intent(mContext, SubscribeLeadActivity.class);
                                    if (aMzLevel != 0) {
                                        targetIntent.putExtra("cloud_device_key", 0);
                                    } else {
                                        targetIntent.putExtra("cloud_device_key", 1);
                                    }
                                    targetIntent.putExtra("cloud_trial_key", 1);
                                    mContext.startActivity(targetIntent);
                                }
                            });
                        }
                        else if (result == -1 || result == -2 || result == -3) {
                            DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                                @Override
                                public void onResult(List<DeviceItem> items) {
                                    int aMzLevel = 0;
                                    for (DeviceItem item : items == null ? new ArrayList<DeviceItem>() : items) {
                                        if(!item.isLowpowerDevice()){
                                            aMzLevel = 1;
                                        }
                                    }

                                    Intent targetIntent = new Intent(mContext, SubscribeLeadActivity.class);
                                    if (aMzLevel != 0) {
                                        targetIntent.putExtra("cloud_device_key", 0);
                                    } else {
                                        targetIntent.putExtra("cloud_device_key", 1);
                                    }
                                    targetIntent.putExtra("cloud_trial_key", 0);
                                    mContext.startActivity(targetIntent);
                                }
                            });
                        } else {
                            String url = ApiUrls.getOrderListUrl();
                            Intent intent = new Intent(mContext, WebActivity.class);
                            intent.putExtra("extra_fragment", BrowserFragment.class);
                            intent.putExtra("load_url", url);
                            mContext.startActivity(intent);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    public void setOnFilterListener(OnFilterListener onFilterListener) {
        mOnFilterListener = onFilterListener;
    }

    /**
     * Returns at once while a popup already exists, since mPopupWnd is cleared only on dismiss or
     * failure, or when there is no anchor view.
     */
    public void show() {
        if (mPopupWnd != null || mParentView == null) {
            return;
        }
        int[] loc = new int[2];
        mParentView.getLocationOnScreen(loc);
        // loc[1] becomes the screen y of the anchor's bottom edge, where the drop-down starts.
        loc[1] += mParentView.getHeight();
        Logger.logInfo("pos0:" + loc[0] + "      pos1:" + loc[1]);
        // For example, a screen 2000 px tall with the anchor bottom at 300 gives a popup height of
        // 2000 - 300 + 100 = 1800.
        int height = DisplayUtils.getScreenHeight(mContext) - loc[1]+100;
        mPopupWnd = new PopupWindow(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
        mPopupWnd.setFocusable(true);
        mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
        mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnFilterListener != null) {
                    mOnFilterListener.onDismiss();
                }
                // Clearing the field makes isShowing() false and lets the next show() build a new
                // window around the same content view.
                mPopupWnd = null;
            }
        });
        // If this throws, no dismiss callback runs, so mPopupWnd is cleared here to let later
        // show() calls try again.
        try {
            mPopupWnd.showAsDropDown(mParentView);
        } catch (Exception ex) {
            ex.printStackTrace();
            mPopupWnd = null;
        }
        return;
    }

    /**
     * Grid adapter for the AI categories. It reads and changes the outer mAIAlarmType, so the
     * flags it sets are what Done reads.
     */
    class FilterCategoryAdapterAI extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        int selectCount = 0;
        AlertCategoryData selectData = null;
        ArrayList<Integer> selectIndex = new ArrayList<>();

        public FilterCategoryAdapterAI(Context context, List<DeviceItem> devices) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mAIAlarmType.clear();
            mAIAlarmType.add(new AlertCategoryData(R.string.txt_alert_category_people, "People"));
            mAIAlarmType.add(new AlertCategoryData(R.string.txt_alert_category_animal, "Animal"));
            mAIAlarmType.add(new AlertCategoryData(R.string.txt_alert_category_vehicles, "Vehicle"));
            mAIAlarmType.add(new AlertCategoryData(R.string.txt_alert_category_packages, "Package"));
            // Each saved position must be 0 to 3, because get throws for any index outside the
            // four entries.
            if(null != aiList && !aiList.isEmpty()) {
                for (Integer position : aiList) {
                    if (mAIAlarmType.get(position) == null) {
                        continue;
                    }
                    mAIAlarmType.get(position).mIsSelected = true;
                }
            }
        }

        @Override
        public int getCount() {
            return mAIAlarmType.size();
        }

        @Override
        public Object getItem(int position) {
            return mAIAlarmType.get(position);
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

        private void bindView(int position, View convertView, int selectedPosition) {
            final AlertCategoryData item = (AlertCategoryData) getItem(position);
            final TextView tvName = (TextView) convertView.findViewById(R.id.tv_filter_name);
            // When disabled, items get the gray background and text color, and taps do nothing.
            if (enable) {
                tvName.setBackground(mContext.getResources().getDrawable(R.drawable.item_click_selector_white_accent_with_radius));
            } else {
                tvName.setBackground(mContext.getResources().getDrawable(R.drawable.item_click_selector_gray_with_radius));
                tvName.setTextColor(mContext.getResources().getColor(R.color.gray));
            }
            tvName.setSelected(item.mIsSelected);
            tvName.setText(item.mFilterNameRsd);
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!enable){
                        return;
                    }
                    // Flips the shared flag, sets the text color for the new state, then rebinds
                    // the grid so the item's selected state follows the flag.
                    item.mIsSelected = !item.mIsSelected;
                    tvName.setTextColor(mContext.getResources().getColor(item.mIsSelected ? R.color.white : R.color.color_selector_gray_white));
                    notifyDataSetChanged();
                }
            });
        }
        /**
         * Returns the positions of the selected items in list order, reusing the same list object
         * on every call.
         */
        public ArrayList<Integer> getSelectIndex(){
            selectIndex.clear();
            for(int i=0;i < mAIAlarmType.size();i++){
                AlertCategoryData data = mAIAlarmType.get(i);
                if(data.mIsSelected){
                    selectIndex.add(Integer.valueOf(i));
                }
            }
            return selectIndex;
        }

        /**
         * With one item selected, only its type is returned, for example "Animal". With several,
         * each type is followed by "-", so People and Package give "People-Package-". With none,
         * the result is "".
         */
        public String getSelectOption() {
            selectCount = 0;
            StringBuilder builder = new StringBuilder();
            for (AlertCategoryData data : mAIAlarmType) {
                if (data.mIsSelected) {
                    selectCount++;
                    selectData = data;
                    builder.append(data.mFilterAlertType).append("-");
                }
            }
            if(selectCount == 1){
                return selectData.mFilterAlertType;
            }
            return builder.toString();
        }
    }



    /**
     * Grid adapter for the common categories. It reads and replaces the outer mCommonAlarmType
     * array, which Done and loadDevices also use.
     */
    class FilterCategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        int selectCount = 0;
        AlertCategoryData selectData = null;
        ArrayList<Integer> selectIndex = new ArrayList<>();

        public FilterCategoryAdapter(Context context, List<DeviceItem> devices) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setList(devices);
        }

        public AlertCategoryData[] getList() {
            return mCommonAlarmType;
        }

        /**
         * Builds fresh, unselected category objects for every call with a non-empty list, so any
         * earlier selection is lost. loadDevices reapplies it afterwards.
         */
        public void setList(List<DeviceItem> items) {

            if(SystemUtils.isListEmpty(items)) {
                return;
            }

            // The "all" entry is inserted first under key 0, which keeps it at index 0 of the
            // final array.
            LinkedHashMap<Integer,AlertCategoryData> mCommonAlarmTypeHashMap = new LinkedHashMap<>();
            mCommonAlarmTypeHashMap.put(0,new AlertCategoryData(R.string.txt_alert_category_all, ""));
            for (DeviceItem item: items) {
                if (!TextUtils.isEmpty(mDeviceId) && !mDeviceId.equals(item.physical_id)) {
                    continue;
                }
                mCommonAlarmTypeHashMap = setCategory(item.type(),mCommonAlarmTypeHashMap);
                // Passive devices attached to a device add their own categories through
                // device_type.
                ArrayList<AccessItem> items1 = item.passive_device;
                if(null != items1 && items1.size() > 0){
                    for(AccessItem accessItem : item.passive_device){
                        mCommonAlarmTypeHashMap = setCategory(accessItem.device_type,mCommonAlarmTypeHashMap);
                    }
                }

            }
            List<AlertCategoryData> alertCategoryDataList = new ArrayList<>();
            Iterator iter = mCommonAlarmTypeHashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                alertCategoryDataList.add((AlertCategoryData) entry.getValue());
            }
            // Replaces the outer array, so positions saved against the old array now refer to the
            // new order.
            mCommonAlarmType = alertCategoryDataList.toArray(new AlertCategoryData[alertCategoryDataList.size()]);
        }


        @Override
        public int getCount() {
            return mCommonAlarmType.length;
        }

        @Override
        public Object getItem(int position) {
            return mCommonAlarmType[position];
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

        private void bindView(final int pos, View convertView, final int selectedPosition) {
            final AlertCategoryData item = (AlertCategoryData) getItem(pos);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_filter_name);
            tvName.setSelected(item.mIsSelected);
            tvName.setText(item.mFilterNameRsd);
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a specific category toggles it and clears "all". Tapping "all"
                    // clears everything and selects only "all". Deselecting the last specific item
                    // leaves nothing selected, which getSelectOption treats the same as "all".
                    if (pos != 0) {
                        mCommonAlarmType[0].mIsSelected = false;
                        item.mIsSelected = !item.mIsSelected;
                    } else {
                        setSelected(false);
                        mCommonAlarmType[0].mIsSelected = true;
                    }
                    notifyDataSetChanged();
                }
            });
        }

        public String getSelectOption() {
            selectCount = 0;
            StringBuilder builder = new StringBuilder();
            for (AlertCategoryData data : mCommonAlarmType) {
                if (data.mIsSelected) {
                    selectCount++;
                    selectData = data;
                    builder.append(data.mFilterAlertType).append("-");
                }
            }
            // Returns "" for "all" or for no selection. Otherwise each selected type is followed
            // by "-", even a single one: motion and door give "0-16-26-12-13-".
            if (mCommonAlarmType[0].mIsSelected || selectCount == 0) {
                return "";
            }
            return builder.toString();
        }

        public ArrayList<Integer> getSelectIndex(){
            selectIndex.clear();
            for(int i=0;i<mCommonAlarmType.length;i++){
                AlertCategoryData data = mCommonAlarmType[i];
                if(data.mIsSelected){
                    selectIndex.add(i);
                }
            }
            return selectIndex;
        }
        /**
         * Sets every flag, including index 0, to the given value.
         */
        public void setSelected(boolean bool) {
            for (int i = 0; i < mCommonAlarmType.length; i++) {
                mCommonAlarmType[i].mIsSelected = bool;
            }
        }
    }

    /**
     * onFilterResult receives the title, the two option strings and the two index lists built on
     * Done. onDismiss is called whenever the popup closes, by any route.
     */
    public interface OnFilterListener {
        void onFilterResult(String name, String alarm_type,String alarm_type_ai,ArrayList<Integer> index,ArrayList<Integer> indexAi);

        void onDismiss();
    }
}
