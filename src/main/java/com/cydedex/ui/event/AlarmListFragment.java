/*
 * Shows a pull-to-refresh list of alarm events, either for all devices or for one device or group
 * passed in the fragment arguments, with two filter bars that open popups and re-query the shared
 * AlarmManager. Every query goes through loadAlarms, which picks one of four AlarmManager queries
 * by build flavor and the isGroup flag. It passes an AlarmLoadCallback that either replaces the
 * adapter contents (initial load or pull down) or appends to them (pull up), and records the
 * paging cursor from the last item. A listener registered with AlarmManager in onCreate and
 * removed in onDestroy keeps the adapter in step with deletions and edits made elsewhere. In
 * subscription builds, a footer driven by LoginManager's cloud status links to trial, subscription
 * or order pages.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.immersionbar.StatusBarHelper;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.EventFilterPopupWnd;
import com.cydedex.support.widget.EventFilterPopupWndSmartz;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.adapter.AlarmListAdapter;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.service.NotificationHelper;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 事件报警Fragment
 */
@SuppressLint({"HandlerLeak", "ValidFragment"})
public class AlarmListFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener {
    // 外部引用
    private AlarmManager alarmLoader = null;
    // Filter bar containers; clicks on either are routed through onClick by view id.
    private RelativeLayout deviceFilterLayout;
    private RelativeLayout categoryFilterLayout;
    // Arrow icons beside each filter label; their enabled state is set only through setFilterText.
    private ImageView leftIcon;
    private ImageView rightIcon;
    // UI相关
    private TextView deviceFilterText;
    private TextView categoryFilterText;
    private View filterView;
    private PullToRefreshListView alarmListView;
    private AlarmListAdapter alarmAdapter;
    // Selections returned by the subscription category popup, kept so the next popup opens with
    // them; stored as the raw lists that popup hands back.
    ArrayList selectedDevices;
    ArrayList selectedCategories;

    // Captured in onCreateOptionsMenu so refreshOptionsMenu can rebuild the menu after data
    // arrives; both stay null until the menu is first created.
    private Menu optionsMenu;
    private MenuInflater menuInflater;

    // 本地变量
    private String filterName = "";
    // Device the list is scoped to, first read from the arguments, later replaced by the device
    // popup or the async device lookup. Empty means all devices, which also makes the filter bar
    // visible.
    private String deviceId = "";
    private String physicalId = "";
    // Paging cursor in seconds, taken from the last loaded alarm; it is only sent when loading
    // more, and a 0 asks for the newest page.
    private long lastCreateTime = 0;
    private boolean isGroup = false;
    // First alarm of the first non-empty single-device subscription load; once it is set, the
    // footer decision is never made again.
    AlarmItem firstAlarmItem = null;
    // Decides the cloud_device_key extra (1 or 0) sent to SubscribeLeadActivity.
    boolean lowPowerDevice = false;
    // Pull down reloads from the start and replaces the list; pull up continues from
    // lastCreateTime and appends.
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadAlarms(false);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadAlarms(true);
        }
    };
    // Type and subtype ids chosen in the subscription category popup and passed to the
    // subscription queries; both are empty until a category is picked.
    String filterTypeId = "";
    String filterSubTypeId = "";

    private View rootView;
    private View listFooterView;
    // Last cloud status received by updateFooterText; -1 until an answer arrives.
    int footerType = -1;

    // Subscription builds filter by type and subtype ids, other builds by filterName; group scope
    // uses the before/since queries, which take no physicalId. The callback gets refresh =
    // !loadMore, so for example a pull up with lastCreateTime 1234 sends 1234 and appends, while a
    // pull down sends 0 and replaces. Nothing is queried if AlarmManager.getInstance gave null.
    private void loadAlarms(boolean loadMore) {
        if (alarmLoader != null) {
            if (AppConfig.isSubscriptionBuild()) {
                if (isGroup) {
                    alarmLoader.queryAlarmsBefore(deviceId, filterTypeId, filterSubTypeId,
                            loadMore ? this.lastCreateTime : 0, new AlarmLoadCallback(!loadMore));
                } else {
                    alarmLoader.queryLatestAlarmsFirst(deviceId, physicalId, filterTypeId, filterSubTypeId, loadMore ? this.lastCreateTime : 0,
                            new AlarmLoadCallback(!loadMore));
                }
            } else {
                if (isGroup) {
                    alarmLoader.queryAlarmsSince(deviceId, null, filterName, loadMore ? this.lastCreateTime : 0, new AlarmLoadCallback(!loadMore));
                } else {
                    alarmLoader.queryLatestAlarms(deviceId, physicalId, null, filterName, loadMore ? this.lastCreateTime : 0,
                            new AlarmLoadCallback(!loadMore));
                }
            }

        }
    }

    // Rebuilds the menu the way onCreateOptionsMenu does, then applies visibility and tint the way
    // onPrepareOptionsMenu does. The clear() call keeps the edit item from being added twice. This
    // is skipped until the menu has been created once.
    private void refreshOptionsMenu() {
        if (optionsMenu != null && menuInflater != null) {
            optionsMenu.clear();
            super.onCreateOptionsMenu(optionsMenu, menuInflater);
            MenuItem itemMenu = optionsMenu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, getString(R.string.alarm_edit));
            itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            itemMenu = optionsMenu.findItem(Menu.FIRST + 1);
            // Hidden while the adapter is empty; before the adapter exists, isListEmpty returns
            // false, so the item shows.
            itemMenu.setVisible(!isListEmpty());

            int themeColor = getThemeColor();
            itemMenu.setTitle(tintTitle(itemMenu.getTitle(), themeColor));

            if (getActivity() != null) {
                // Makes the host redo the menu so onPrepareOptionsMenu runs against the new list
                // state.
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    // Colors the whole title with one span; a color of 0 leaves it plain. getThemeColor has no
    // path that returns 0, so its callers always get a tinted title.
    private SpannableStringBuilder tintTitle(CharSequence title, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        if (color != 0) {
            builder.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    // Maps the build's theme flag to an opaque ARGB color for the edit item title. The first
    // matching flag wins, and the light blue value is also the fallback when no flag matches.
    private int getThemeColor() {
        int color = 0xff00a8e2; // default
        if (AppConfig.isLightBlueThemeBuild()) {
            color = 0xff00a8e2;
        } else if (AppConfig.isRedThemeBuild()) {
            color = 0xffba0c2f;
        } else if (AppConfig.isTealThemeBuild()) {
            color = 0xff06c1ae;
        } else if (AppConfig.isOrangeThemeBuild()) {
            color = 0xffea5514;
        } else if (AppConfig.isDeepBlueThemeBuild()) {
            color = 0xff0076d6;
        }
        return color;
    }

    // Puts both labels back to their "all" strings and disables both arrow icons.
    private void resetFilterTexts() {
        setFilterText(this.deviceFilterText, getString(R.string.txt_alert_devices_all), false);
        setFilterText(this.categoryFilterText, getString(R.string.txt_alert_category_all), false);
    }

    // Updates whichever of the two labels is passed and ignores any other view. The text is
    // applied only if something is left after trimming and removing spaces, so "  " keeps the old
    // label. The icon state is always set from sel.
    private void setFilterText(TextView textView, String text, boolean sel) {
        if (deviceFilterText == textView) {
            if (!TextUtils.isEmpty(text.trim().replace(" ", ""))) {
                this.deviceFilterText.setText(text);
            }
            this.leftIcon.setEnabled(sel);
        } else if (categoryFilterText == textView) {
            if (!TextUtils.isEmpty(text.trim().replace(" ", ""))) {
                this.categoryFilterText.setText(text);
            }
            this.rightIcon.setEnabled(sel);
        }
    }

    // A list whose adapter has not been created yet counts as non-empty.
    private boolean isListEmpty() {
        if (alarmAdapter != null) {
            return this.alarmAdapter.isEmpty();
        }

        return false;
    }

    // Opens the general filter popup positioned from the filter bar. filterType 1 means the device
    // bar opened it; 2 means the category bar did in a non-subscription build. The result is
    // written into filterName or deviceId and the list reloads; anchor is only used to clear its
    // selected state on dismiss.
    private void showDevicePopup(final int filterType, final View anchor) {
        Logger.logInfoWithTag("", "---mDeviceId--");
        EventFilterPopupWnd popupView = new EventFilterPopupWnd(hostContext, filterView, filterType, filterName, deviceId, physicalId);
        popupView.setOnFilterListener(new EventFilterPopupWnd.OnFilterListener() {

            @Override
            public void onFilterResult(String deviceStr, String categoryStr, String deviceHubId, String deviceHubStr) {
                // Results arriving after isViewAlive reports the view gone are dropped before any
                // view is touched.
                if (!isViewAlive())
                    return;

                if (!TextUtils.isEmpty(deviceStr)) {
                    if (!deviceStr.equalsIgnoreCase(filterName)) {

                    }
                } else {
                    if (!TextUtils.isEmpty(filterName)) {
                        if (filterName.equalsIgnoreCase(deviceStr)) {

                        }
                    }
                }
                if (!TextUtils.isEmpty(deviceHubId)) {
                    if (!deviceHubId.equalsIgnoreCase(deviceId)) {

                    }
                } else {
                    if (!TextUtils.isEmpty(deviceId)) {
                        if (deviceId.equalsIgnoreCase(deviceHubId)) {

                        }
                    }
                }

                // filterName changes only when the category popup produced the result, deviceId
                // only when the device popup (filterType 1) did.
                if (filterType == 2) {
                    filterName = deviceStr;
                }
                // The label is set here and then again through setFilterText, which applies the
                // same blank check and also enables the device arrow.
                if (filterType == 1) {
                    deviceId = deviceHubId;
                    if (!TextUtils.isEmpty(deviceHubStr.trim().replace(" ", ""))) {
                        deviceFilterText.setText(deviceHubStr);
                    }
                    setFilterText(deviceFilterText, deviceHubStr, true);
                }

                // The category label is refreshed on every result, whichever bar opened the popup.
                if (!TextUtils.isEmpty(categoryStr.trim().replace(" ", ""))) {
                    categoryFilterText.setText(categoryStr);
                }
                setFilterText(categoryFilterText, categoryStr, true);

                // The loading state lasts until a refresh callback calls hideLoading.
                showLoading();

                if (filterType == 1) {
                    // An id containing "-", or an empty id, is queried directly with physicalId
                    // cleared. Any other id is first looked up through DeviceManager so the hub
                    // and physical ids can be worked out.
                    if (!TextUtils.isEmpty(deviceId) && !deviceId.contains("-")) {
                        DeviceManager dm = DeviceManager.getInstance();
                        if (dm != null) {
                            Logger.logError("mDeviceId:" + deviceId);
                            // The lookup is asynchronous, so the reload happens inside the
                            // callback; a null device triggers no reload.
                            dm.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem device) {
                                    if (null != device) {
                                        // Type 31 devices are queried by hub id plus physical id;
                                        // type 30 and every other type are queried by physical id
                                        // alone, with physicalId cleared.
                                        if (device.type() == 30) {
                                            deviceId = device.physical_id;
                                            physicalId = "";
                                        } else if (device.type() == 31) {
                                            deviceId = device.hub_id;
                                            physicalId = device.physical_id;
                                        } else { // others
                                            deviceId = device.physical_id;
                                            physicalId = "";
                                        }

                                        loadAlarms(false);
                                    }
                                }
                            });
                        }
                    } else {
                        physicalId = "";
                        loadAlarms(false);
                    }
                } else {
                    loadAlarms(false);
                }
            }

            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                CharSequence deviceStr = deviceFilterText.getText();
                setFilterText(deviceFilterText, deviceStr.subSequence(0, deviceStr.length()).toString(), false);
                CharSequence categoryStr = categoryFilterText.getText();
                setFilterText(categoryFilterText, categoryStr.subSequence(0, categoryStr.length()).toString(), false);
            }

        });
        popupView.show();
    }

    // Subscription-build category popup; it receives the current device and the previous
    // selections, and returns type and subtype ids instead of a category name.
    private void showCategoryFilterPopup(final int filterType, final View anchor) {
        EventFilterPopupWndSmartz popupView = new EventFilterPopupWndSmartz(hostContext, filterView, filterName, selectedDevices, selectedCategories, deviceId);
        popupView.setOnFilterListener(new EventFilterPopupWndSmartz.OnFilterListener() {
            @Override
            public void onFilterResult(String categoryStr, String typeId, String subTypeId, ArrayList selectedDevices, ArrayList selectedCategories) {
                if (!isViewAlive())
                    return;

                // Unlike setFilterText, this sets the label even when categoryStr is blank.
                categoryFilterText.setText(categoryStr);
                showLoading();

                // The ids are stored before loadAlarms so that this query already uses the new
                // filter.
                filterTypeId = typeId;
                filterSubTypeId = subTypeId;
                loadAlarms(false);

                // Kept so the next popup opens with the same selections.
                AlarmListFragment.this.selectedDevices = selectedDevices;
                AlarmListFragment.this.selectedCategories = selectedCategories;

            }

            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                CharSequence deviceStr = deviceFilterText.getText();
                setFilterText(deviceFilterText, deviceStr.subSequence(0, deviceStr.length()).toString(), false);
                CharSequence categoryStr = categoryFilterText.getText();
                setFilterText(categoryFilterText, categoryStr.subSequence(0, categoryStr.length()).toString(), false);
            }
        });
        popupView.show();
    }

    /**************************************** UI设置 **********************************************/

    /**
     * 更新设备是否过滤
     *
     * @param savedInstanceState
     */
    @Override
    protected void updateFilterVisibility(Bundle savedInstanceState) {
        // The filter bar only appears in the all-devices view; a fragment scoped to one device
        // hides it.
        filterView.setVisibility(TextUtils.isEmpty(deviceId) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View createListView(LayoutInflater inflater, ViewGroup container) {
        // Kept so initViews can look up the child views.
        rootView = inflater.inflate(R.layout.fragment_home_events_list, container, false);
        return rootView;
    }

    /**
     * 初始化界面
     */
    @Override
    protected void initViews() {
        // Opening the list clears all notifications and the stored alarm info string.
        StatusBarHelper.setTitleBar(getActivity(), getTitleBarView());
        NotificationHelper.getInstance().cancelAllNotifications(getContext());
        UserPrefs.putString("key_alarm_info", "");
        setTitle(R.string.title_home_events);

        filterView = rootView.findViewById(R.id.event_filter_view);
        deviceFilterText = (TextView) rootView.findViewById(R.id.tv_filter_device);
        categoryFilterText = (TextView) rootView.findViewById(R.id.tv_filter_category);
        alarmListView = (PullToRefreshListView) rootView.findViewById(R.id.list_fragment);

        // The footer is only built in subscription builds and is not attached here;
        // AlarmLoadCallback adds it after the first suitable load.
        if (AppConfig.isSubscriptionBuild()) {
            listFooterView = LayoutInflater.from(getContext()).inflate(R.layout.layout_alert_list_footer, null);
            listFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap asks for a fresh cloud status and does nothing unless a single
                    // device is scoped.
                    LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
                        @Override
                        public void onRecv(int stat) {
                            if (TextUtils.isEmpty(deviceId)) {
                                return;
                            }
                            // Status 0 opens SubscribeLeadActivity as a trial; -1, -2 and -3 open
                            // it without the trial flag; any other status opens the order list
                            // page in WebActivity.
                            if (0 == stat) {
                                Intent intent = new Intent(getActivity(), SubscribeLeadActivity.class);
                                if (lowPowerDevice) {
                                    intent.putExtra("cloud_device_key", 1);
                                } else {
                                    intent.putExtra("cloud_device_key", 0);
                                }
                                intent.putExtra("cloud_trial_key", 1);
                                startActivity(intent);
                            } else if (stat == -1 || stat == -2 || stat == -3) { // nosubscribe
                                Intent intent = new Intent(hostContext, SubscribeLeadActivity.class);
                                if (lowPowerDevice) {
                                    intent.putExtra("cloud_device_key", 1);
                                } else {
                                    intent.putExtra("cloud_device_key", 0);
                                }
                                intent.putExtra("cloud_trial_key", 0);
                                Log.e("aaa", "-----------  EventFilterPopupWndSmartz");
                                hostContext.startActivity(intent);
                            } else {
                                Intent intent = new Intent(hostContext, WebActivity.class);
                                intent.putExtra("extra_fragment", BrowserFragment.class);
                                intent.putExtra("load_url", ApiUrls.getOrderListUrl());
                                hostContext.startActivity(intent);
                            }
                        }
                    });
                }
            });
        }


        deviceFilterLayout = (RelativeLayout) rootView.findViewById(R.id.rl_filter_device);
        categoryFilterLayout = (RelativeLayout) rootView.findViewById(R.id.rl_filter_category);

        leftIcon = (ImageView) findView(R.id.mIv_left);
        rightIcon = (ImageView) findView(R.id.mIv_right);

        // Registers the inner ListView with the base fragment; Mode.BOTH enables both pull
        // directions routed to refreshListener.
        setListView(alarmListView.getRefreshableView());
        alarmListView.setMode(PullToRefreshBase.Mode.BOTH);
        alarmListView.setOnRefreshListener(this.refreshListener);
        alarmAdapter = new AlarmListAdapter(getActivity());
        alarmListView.setAdapter(alarmAdapter);

        alarmListView.setOnItemClickListener(this);
        deviceFilterLayout.setOnClickListener(this);
        categoryFilterLayout.setOnClickListener(this);

        // The first load replaces the list and starts with the default "all" labels.
        showLoading();
        loadAlarms(false);
        resetFilterTexts();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_filter_device:
                this.deviceFilterText.setSelected(true);
                CharSequence deviceStr = this.deviceFilterText.getText();
                setFilterText(this.deviceFilterText, deviceStr.subSequence(0, deviceStr.length()).toString(), true);
                showDevicePopup(1, this.deviceFilterText);
                break;
            case R.id.rl_filter_category:
                categoryFilterText.setSelected(true);
                CharSequence categoryStr = categoryFilterText.getText();
                Logger.logInfo("oriCategoryStr:" + categoryStr);
                setFilterText(categoryFilterText, categoryStr.subSequence(0, categoryStr.length()).toString(), true);
                if (AppConfig.isSubscriptionBuild()) {
                    LoginManager.fetchCloudStatus(null);
                    showCategoryFilterPopup(2, categoryFilterText);
                } else {
                    showDevicePopup(2, this.categoryFilterText);
                }
                break;
        }
    }

    @Override
    protected boolean hasDevice() {
        // A device counts as scoped when deviceId is non-empty.
        return !TextUtils.isEmpty(deviceId);
    }

    // Pull gestures are on, while the base fragment's own loading and auto refresh are off;
    // loading is driven by loadAlarms instead.
    @Override
    protected boolean isPullEnabled() {
        return true;
    }

    @Override
    protected boolean isLoadingEnabled() {
        return false;
    }

    @Override
    public boolean isAutoRefresh() {
        return false;
    }

    /**************************************** 生命周期 **********************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scope comes from the arguments: the hub or physical id becomes deviceId, along with the
        // sub-device physical id and whether the id names a group.
        deviceId = stringFromArguments("extra_hub_physical_id");
        physicalId = stringFromArguments("extra_physical_id");
        isGroup = booleanFromArguments("extra_is_group", false);

        /* 在onCreateOptionsMenu中加入option menu */
        setHasOptionsMenu(true);

        // Registered here and removed in onDestroy, so updates reach the list for the fragment's
        // whole lifetime.
        alarmLoader = AlarmManager.getInstance();
        if (alarmLoader != null) {
            alarmLoader.addListener(alarmDataListener);
        }

        // For a scoped device in a subscription build, decides whether it is low power. The cached
        // DeviceManager entry is used when present; otherwise the first entry of a device-list
        // request is checked, and device_type 36 sets the flag. Parse failures leave it false.
        if (AppConfig.isSubscriptionBuild()) {
            if (TextUtils.isEmpty(deviceId))
                return;
            DeviceItem item = DeviceManager.getInstance().getDevice(deviceId);
            if (item != null) {
                lowPowerDevice = item.isLowpowerDevice();
            } else {
                DeviceApi.getDeviceList(deviceId, new RequestManager.HttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject data) {
                        DeviceItem.createFromJson(data);
                        try {
                            if (data.getJSONArray("data").getJSONObject(0).getInt("device_type") == 36) {
                                lowPowerDevice = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
            // Fills the footer texts once LoginManager answers.
            updateFooterText();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.optionsMenu = menu;
        this.menuInflater = inflater;

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem editMenuItem = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, getString(R.string.alarm_edit));
        editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onDestroy() {
        if (this.alarmLoader != null) {
            this.alarmLoader.removeListener(alarmDataListener);
        }
        super.onDestroy();
    }

    /**
     * Fragment隐藏状态改变时被调用
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads from the start each time the fragment becomes visible; the menu is refreshed
        // whether it is shown or hidden.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadAlarms(false);
        }
        refreshOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is position minus one, so position 0 is never treated as an alarm; for
        // example, position 1 maps to alarm 0. Positions past the adapter count are ignored.
        int pos = position - 1;
        if (pos >= 0 && pos < alarmAdapter.getCount()) {
            alarmAdapter.toggleSelection(view, pos);
            if (pos >= 0) {
                AlarmItem alarm = this.alarmAdapter.getAlarm(pos);
                // Alarms of type 38 or 39 only toggle their selection and open nothing.
                if (alarm != null && (alarm.type == 38 || alarm.type == 39)) {
                    return;
                }
                if (alarm != null) {
                    AlarmRouter.openAlarm(getContext(), alarm, pos, alarmAdapter.getAlarms(), false);
                    // After opening, an unread alarm with view_type 3 is marked read through
                    // AlarmManager.
                    if (alarm.if_read == 0 && alarm.view_type == 3) {
                        AlarmManager.getInstance().markAlarmRead(alarm, 1, null);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is handled here; it sends the adapter's list to AlarmEditActivity as
        // a Serializable extra. When the list is empty, handling falls through to the base class.
        List<AlarmItem> alarms = getAlarmList();

        switch (item.getItemId()) {
            case Menu.FIRST + 1:
                if (alarms != null && alarms.size() > 0) {
                    Intent intent = new Intent(getActivity(), AlarmEditActivity.class);
                    intent.putExtra("alarm_list", (Serializable) alarms);
                    startActivity(intent);
                    return true;
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared: finds the edit item by id, hides it while the list
        // is empty, and tints it with the theme color.
        MenuItem itemMenu = menu.findItem(Menu.FIRST + 1);
        itemMenu.setVisible(!isListEmpty());

        int themeColor = getThemeColor();
        itemMenu.setTitle(tintTitle(itemMenu.getTitle(), themeColor));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void handleEvent(EventMessage msg) {
        super.handleEvent(msg);
        // Event 103 triggers a reload from the start.
        if (msg.what == 103) {
            loadAlarms(false);
        }
    }


    // Result handler for a single query; isRefresh is true for initial loads and pull downs, false
    // for pull ups.
    private class AlarmLoadCallback implements AlarmManager.OnAlarmListResultListener {
        boolean isRefresh = false;

        public AlarmLoadCallback(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void onAlarmListResult(int result, List<AlarmItem> items, int numNewData) {
            if (!isViewAlive())
                return;
            // Only refreshes hide the loading indicator, but both kinds end the pull animation.
            if (this.isRefresh) {
                hideLoading();
            }
            alarmListView.onRefreshComplete();

            // The cursor is the last item's create_time divided by 1000, so 1234567 becomes 1234;
            // a null or empty result resets it to 0. This runs before the success check, so a
            // failed result moves the cursor too.
            if (items == null || items.size() == 0) {
                lastCreateTime = 0;
            } else {
                lastCreateTime = items.get(items.size() - 1).create_time / 1000l;
            }

            // update UI uniformly for insert and load
            if (ResponseUtils.isSuccess(result)) {
                if (this.isRefresh) {
                    alarmAdapter.setAlarms(items);
                } else {
                    alarmAdapter.addAlarms(items);
                }
                alarmAdapter.notifyDataSetChanged();
                setEmptyVisible(isListEmpty());
                refreshOptionsMenu();

                UserPrefs.putString("key_alarm_info_new", "");
            }

            // Once per fragment, for a single non-group device in a subscription build, the first
            // non-empty result decides the footer. It is added, and its texts are fetched, when
            // that result's first item has view_type 0 and the list already holds exactly one
            // footer view. firstAlarmItem is set even when the footer is not added.
            if (AppConfig.isSubscriptionBuild() && firstAlarmItem == null
                    && !TextUtils.isEmpty(deviceId)
                    && !isGroup && items != null) {
                if (!items.isEmpty()) {
                    firstAlarmItem = items.get(0);
                    if (firstAlarmItem.view_type == 0
                            && alarmListView.getRefreshableView().getFooterViewsCount() == 1) {
                        alarmListView.getRefreshableView().addFooterView(listFooterView);
                        updateFooterText();
                    }
                }
            }
        }
    }

    // Tracks changes made elsewhere. Option 1 removes alarms whose ids are in list, reloads if
    // that empties the list, and refreshes the menu. Option 2 puts item in place of every entry
    // with the same id.
    private AlarmManager.OnAlarmUpdatedListener alarmDataListener = new AlarmManager.OnAlarmUpdatedListener() {
        @Override
        public void onAlarmUpdated(int option, List<String> list, AlarmItem item) {
            if (!isViewAlive())
                return;

            if (option == 1) {
                alarmAdapter.removeByIds(list);
                alarmAdapter.notifyDataSetChanged();

                if (isListEmpty()) {
                    loadAlarms(false);
                }
                getActivity().supportInvalidateOptionsMenu();
            } else if (option == 2) {
                List<AlarmItem> items = alarmAdapter.getAlarms();
                if (!SystemUtils.isListEmpty(items)) {
                    for (int i = 0; i < items.size(); i++) {
                        AlarmItem alarmItem = items.get(i);
                        if (item.id.equals(alarmItem.id)) {
                            items.set(i, item);
                        }
                    }
                    alarmAdapter.setAlarms(items);
                    alarmAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Stores the cloud status in footerType and picks the footer's second line from it: 0 offers a
    // free trial, -1 to -3 a subscription, and any other value enabling cloud service. The first
    // line is the same for every status.
    public void updateFooterText() {
        LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
            @Override
            public void onRecv(int stat) {
                footerType = stat;
                TextView foota = (TextView) listFooterView.findViewById(R.id.foota);
                TextView footb = (TextView) listFooterView.findViewById(R.id.footb);
                switch (footerType) {
                    case 0:
                        foota.setText("Alert are currently only stored for a limited duration.");
                        footb.setText("Start a free trial to store them for 60 days!");
                        break;
                    case -1:
                    case -2:
                    case -3:
                        foota.setText("Alert are currently only stored for a limited duration.");
                        footb.setText("Subscribe now to store them for 60 days!");
                        break;
                    default:
                        foota.setText("Alert are currently only stored for a limited duration.");
                        footb.setText("Enable clould service now to store them for 60 days!");
                        break;
                }
            }
        });
    }


    // Returns the adapter's list as the adapter hands it out; the edit menu action passes this
    // list to AlarmEditActivity.
    public List<AlarmItem> getAlarmList() {
        return alarmAdapter.getAlarms();
    }

}
