/*
 * Lets the user pick one device from a list built from the device list in the arguments, then
 * moves the add flow on for that device. onCreate builds a DeviceListAdapter from that list: a
 * grouped smart-kit list or a filtered accessory list, depending on statusInfo. initViews attaches
 * the adapter and keeps the submit button disabled until a row is tapped. A tap changes that
 * ListItem's type to SELECTED_TYPE, which the adapter also uses as the view type. onClick then
 * reads the adapter's selected item to choose the next fragment, a hub-details request or an
 * upgrade prompt.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备选择 (在多个支持无线附件添加的设备中选择)
 */
@SuppressLint("ValidFragment")
public class SelectDeviceFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /**
     * 选择项 视图类型
     */
    static final int[] VIEW_TYPES = new int[] {
        ListItem.ORDINARY_TYPE,
        ListItem.SELECTED_TYPE,
        ListItem.NEW_KIT_TITLE,
        ListItem.BIND_KIT_TITLE,
    };

    /**
     * 选择项 (列表项)
     */
    static class ListItem {
        public static final int ORDINARY_TYPE = 0;      // 普通项
        public static final int SELECTED_TYPE = 1;      // 已选择项
        public static final int NEW_KIT_TITLE = 2;      // 新套装 标题
        public static final int BIND_KIT_TITLE = 3;     // 已绑定套装 标题

        /**
         * Creates a title row, which carries no device info; bindView binds nothing for the two
         * title types.
         */
        public ListItem(int type) {
            this(type, null);
        }
        public ListItem(int type, AddDevInfo info) {
            this.type = type;
            this.info = info;
        }
        public AddDevInfo info;     // 设备信息
        /**
         * type is both the adapter's view type and the selection mark; only device rows switch
         * between ORDINARY_TYPE and SELECTED_TYPE at runtime.
         */
        public int type;            // 视图类型
    }

    /**
     * 设备列表适配器
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Gives the anonymous row click listener a way to reach the fragment's submit button.
         */
        final SelectDeviceFragment   outerFragment() { return SelectDeviceFragment.this; }

        // 数据
        public final List<ListItem> items;      // 全部选项
        /**
         * At most one row holds SELECTED_TYPE at a time; this field points to it so the next tap
         * can reset it.
         */
        public ListItem selectedItem = null;    // 当前选择项

        // 构造
        public DeviceListAdapter(List<ListItem> items) {
            this.items = items;
        }

        /**
         * 创建条目 的view
         */
        private View createItemView(int type) {
            // Title rows are plain TextViews built in code, while device rows inflate the item
            // layout; the type is stored as the view's tag so getView can tell whether a recycled
            // view fits.
            View view;
            if (type == ListItem.NEW_KIT_TITLE) {
                TextView tv = new TextView(activity);
                tv.setText(R.string.txt_adddev_list_title_newkit);
                view = tv;
            } else if (type == ListItem.BIND_KIT_TITLE) {
                TextView tv = new TextView(activity);
                tv.setText(R.string.txt_adddev_list_title_bindkit);
                view = tv;
            } else {
                view = View.inflate(activity, R.layout.devadd_item_nvr, null);
            }

            view.setTag(type);
            return view;
        }

        /**
         * 设置 条目 数据
         */
        private void bindView(View v, final ListItem item, int position) {
            // Title rows get no data and no click listener, so they can never become the selected
            // item.
            if (item.type == ListItem.ORDINARY_TYPE || item.type == ListItem.SELECTED_TYPE) {
                SimpleDraweeView deviceIcon = (SimpleDraweeView)v.findViewById(R.id.iv_dev_icon);
                loadDeviceIcon(deviceIcon, item.info);

                final TextView idView = (TextView)v.findViewById(R.id.tv_dev_id);
                // Smart kits show the formatted device id, while accessories show the device name,
                // which is fetched asynchronously.
                if (statusInfo.isSmartKit()) {
                    idView.setText(getString(R.string.txt_adddev_devid_prefix, item.info.device_id));
                } else if (statusInfo.isAccessory()) {
                    // The row's device id is stored as the TextView's tag. If the ListView
                    // recycles this view for another row before the callback arrives, the equality
                    // check below drops the stale name.
                    final Object rowDevId = item.info.device_id;
                    idView.setText("");
                    idView.setTag(rowDevId);
                    // The DeviceManager is fetched on the first accessory row and reused for later
                    // rows.
                    if(null == deviceManager){
                        deviceManager = DeviceManager.getInstance();
                    }
                    if (deviceManager != null){
                        deviceManager.getDeviceAsync(item.info.device_id, new DeviceManager.DeviceItemCallback() {
                            @Override
                            public void onDeviceLoaded(DeviceItem device) {
                                if(null != device && rowDevId.equals(idView.getTag())){
                                    idView.setText(device.device_name);
                                }
                            }
                        });
                    }

                }

                ImageView selectView = (ImageView)v.findViewById(R.id.iv_select);
                // The check image's selected state follows the item's type, so
                // notifyDataSetChanged after a tap is enough to move the mark.
                selectView.setSelected(item.type == ListItem.SELECTED_TYPE);

                View contentView = v.findViewById(R.id.item_content);
                contentView.setTag(item);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: with row A selected and row B tapped, A goes back to
                        // ORDINARY_TYPE, B becomes SELECTED_TYPE, selectedItem becomes B and the
                        // list is redrawn; tapping the already selected row does nothing.
                        ListItem l = (ListItem)v.getTag();
                        if (l != null && l != selectedItem) {
                            if (selectedItem != null) {
                                selectedItem.type = ListItem.ORDINARY_TYPE;
                            }
                            l.type = ListItem.SELECTED_TYPE;
                            selectedItem = l;
                            // Nothing here clears a selection, so once a row is chosen the submit
                            // button stays enabled while the choice moves.
                            outerFragment().submitButton.setEnabled(true);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        /**
         * 当前选择项
         */
        public ListItem getSelectedItem() {
            return selectedItem;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Four view types match the item types 0 to 3, which keeps getItemViewType within the
            // range ListView expects.
            return VIEW_TYPES.length;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = getItem(position);
            // Because a tap rewrites item.type, a row's view type can change between 0 and 1
            // without the list data changing.
            return item.type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);
            View v = convertView;
            if (null == v) {
                v = createItemView(item.type);
            } else {
                // A recycled view is reused only when its tagged type matches the row's current
                // type; otherwise a new view is created, for example when a title TextView comes
                // back for a device row.
                int type = (Integer)v.getTag();
                if (type != item.type) {
                    v = createItemView(item.type);
                }
            }

            bindView(v, item, position);
            return v;
        }
    }

    /**
     * 检测版本号是否支持: 6.2.x 且 x 不大于0、末位小于54 时不支持
     * @param ver 当前版本号
     */
    private boolean isSupportedVersion(String ver){
        String[] version = ver.split("\\.");
        Logger.logInfo("version=" + ver);

        int version_2 = Integer.parseInt(version[version.length - 1].trim());
        int version_1 = Integer.parseInt(version[0].trim().substring(1));
        int version_3 = Integer.parseInt(version[1].trim());
        int version_4 = Integer.parseInt(version[2].trim());
        return version_1 != 6 || version_3 != 2 || version_2 >= 54 || version_4 > 0;
    }


    /**
     * 生成 智能套装 列表数据
     */
    private void buildSmartKitList(List<AddDevInfo> devices) {
        // Unbound devices are pushed onto the front and bound ones onto the end behind a single
        // BIND_KIT_TITLE; then NEW_KIT_TITLE is pushed in front. Example: input [A bound, B new, C
        // new] yields [NEW_KIT_TITLE, C, B, BIND_KIT_TITLE, A], so new kits appear in reverse
        // input order. Each title appears only when its group is non-empty.
        LinkedList<ListItem> items = new LinkedList<ListItem>();
        boolean newKit = false;
        boolean drawedBind = false;
        for (AddDevInfo i : devices) {
            if (i.hasBind()) {
                if (!drawedBind) {
                    drawedBind = true;
                    items.addLast(new ListItem(ListItem.BIND_KIT_TITLE));
                }
                items.addLast(new ListItem(ListItem.ORDINARY_TYPE, i));
            } else {
                items.addFirst(new ListItem(ListItem.ORDINARY_TYPE, i));
                newKit = true;
            }
        }

        if (newKit) {
            items.addFirst(new ListItem(ListItem.NEW_KIT_TITLE));
        }

        adapter = new DeviceListAdapter(items);
    }


    /**
     * 根据需要添加的设备类型 构造实例
     * @param info 当前状态的数据信息
     * @param devices 需要添加的设备 列表
     */
    public static SelectDeviceFragment newInstance(StatusInfo info, ArrayList<AddDevInfo> devices) {
        Logger.logInfoWithCaller();
        // statusInfo and the device list travel in the arguments Bundle under status_info and
        // device_list; onCreate reads device_list back.
        SelectDeviceFragment f = new SelectDeviceFragment();
        Bundle b = new Bundle();
        b.putSerializable("status_info", info);
        b.putParcelableArrayList("device_list", devices);
        f.setArguments(b);
        return f;
    }

    /**
     * 生成 无线附件 列表数据
     */
    private void buildAccessoryList(List<AddDevInfo> devices) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (AddDevInfo i : devices) {
            // Devices with devType 1 are left out of the accessory list, and the rest keep their
            // input order.
            if(i.devType != 1){
                items.add(new ListItem(ListItem.ORDINARY_TYPE, i));
            }

        }

        adapter = new DeviceListAdapter(items);
    }

    /**
     * 添加无线附件
     * @param item 当前选择的条目
     */
    private void addDevice(final ListItem item) {
        // The new-platform flag is set on statusInfo before the request, so it is carried on to
        // WaitStartFragment.
        statusInfo.is_new_platform_dev = (item.info.isNewPlatformDevice == 1);
        // 获取设备信息
        DeviceApi.getHubDetails(item.info.isNewPlatformDevice == 1, item.info.device_id, item.info.devType, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                // A response that arrives after the fragment stops being active is ignored before
                // any dialog or fragment change is touched.
                if (!isActive()) {
                    return;
                }

                // onClick opens progressDialog just before this request, so it is closed here on
                // both success and failure.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (ResponseUtils.isSuccess(result)) {
                    // Only a successful lookup records the device id and type in statusInfo for
                    // the next step.
                    statusInfo.devId = item.info.device_id;
                    statusInfo.devType = item.info.devType;
                    replaceFragment(WaitStartFragment.newInstance(statusInfo), true);
                } else {
                    DialogHelper.createResourceDialogSimple(activity, R.string.errcode_100100107, R.string.ok, null);
                }
            }
        });
    }

    private void showUpgradeDialog(final ListItem item){
        DialogHelper.createTitledTextDialogNoListener(activity, activity.getString(R.string.dlg_force_device_with_accessory_upgrade_content), getString(R.string.cancel), activity.getString(R.string.dlg_force_upgrade_now), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the upgrade screen with the device id; cancelling
                // leaves the user on this list.
                if(which == DialogInterface.BUTTON_POSITIVE){
                    Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                    intent.putExtra("extra_device_id", item.info.device_id);
                    startActivityForResult(intent, 6);
                }
            }
        });
    }

    // 视图
    private ListView listView;                  // 列表视图
    /**
     * Built in onCreate; it stays null when statusInfo is neither a smart-kit nor an accessory
     * flow.
     */
    private DeviceListAdapter adapter;          // 列表适配器
    private TextView tipView;                   // 说明提示
    private View submitButton;                 // 下一步  按钮
    /**
     * Loading dialog shown while addDevice waits for the hub-details response.
     */
    private Dialog      progressDialog ;
    /**
     * Looked up lazily by bindView for accessory rows.
     */
    private DeviceManager deviceManager;

    @Override
    protected void initViews() {
        // The title follows the add type, and accessory is the fallback for anything that is
        // neither wireless nor a smart kit.
        if (statusInfo.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (statusInfo.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else {
            setTitle(R.string.title_adddev_add_accessory);
        }
        tipView = (TextView)findView(R.id.tv_tool_tip);
        submitButton = findView(R.id.btn_submit);

        listView = (ListView)findView(R.id.lv_device_list);
        listView.setAdapter(adapter);

        // 添加 选择提示
        if (statusInfo.isAccessory()) {
            tipView.setText(R.string.txt_adddev_add_sel_device_tip);
        }


        // Submit starts disabled because nothing is selected yet; the row click listener enables
        // it.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // For smart kits, a bound kit goes to CountIpcFragment with its id set, while a new
            // kit goes to naming with a one-item list; without a selection nothing happens.
            ListItem item = adapter.getSelectedItem();
            if (statusInfo.isSmartKit()) {
                if (item != null && item.info != null && item.info.hasBind()) {
                    statusInfo.devId = item.info.device_id;
                    replaceFragment(CountIpcFragment.newInstance(statusInfo), true);
                } else if (item != null && item.info != null) {
                    ArrayList<AddDevInfo> sel = new ArrayList<AddDevInfo>();
                    sel.add(item.info);
                    replaceFragment(NameDevicesFragment.newInstance(statusInfo, sel), true);
                }
            } else if (statusInfo.isAccessory() && item != null && item.info != null) {
                // Accessories of devType 7 must pass the version check before the hub lookup, and
                // others go straight to it; either way a loading dialog opens first.
                if(item.info.devType != 7){
                    progressDialog = DialogHelper.createDefaultLoadingDialog(this.activity);
                    addDevice(item);
                }else {
                    if(isSupportedVersion(item.info.version)){
                        progressDialog = DialogHelper.createDefaultLoadingDialog(this.activity);
                        addDevice(item);
                    }else {
                        showUpgradeDialog(item);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is built from the arguments here, which requires statusInfo to be set once
        // super.onCreate returns.
        ArrayList<AddDevInfo> devices = parcelableArrayListFromArguments("device_list");
        if (statusInfo.isSmartKit()) {
            buildSmartKitList(devices);
        } else if (statusInfo.isAccessory()) {
            buildAccessoryList(devices);
        }

    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
    }

    protected void loadDeviceIcon(SimpleDraweeView deviceIcon, AddDevInfo info) {
        // A bundled NVR, DVR or camera icon is set first, then the remote picture is loaded into
        // the same view from its URL with the token added.
        if (info.isNvr()) {
            deviceIcon.setActualImageResource(R.drawable.dev_icon_nvr);
        } else if (info.isDvr()) {
            deviceIcon.setActualImageResource(R.drawable.dev_icon_dvr);
        } else {
            deviceIcon.setActualImageResource(R.drawable.dev_icon_ipc);
        }
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(info.devPicUrl), deviceIcon);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sel_device, null);
    }
}
