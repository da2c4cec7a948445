/*
 * Shows one group's member devices and offers editing and deleting the group. initData reads the
 * group from the arguments, and loadMembers turns its list of member physical ids into DeviceItems
 * through DeviceManager.selectByPhysicalIds, showing them in MemberAdapter. Event 333 copies a new
 * name and member list onto group and reloads the device list. That reload's stored callback posts
 * event 338, which runs loadMembers again. Deleting asks for confirmation, calls createDeviceStub
 * with the group's physical id, posts event 332 and leaves the screen.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.capability.CapabilityChecker;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.activity.StandardActivity3;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.SharedDeviceSettingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing group details and member management actions such as edit and delete.
 */
public class GroupDetailFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Replaced with a new adapter after each successful member load.
     */
    private MemberAdapter memberAdapter;
    private LinearLayout contentLayout;
    private Dialog loadingDialog;
    private ListView listView;
    private View deleteButton;
    private TextView emptyTips;
    /**
     * Read from the arguments and sent as arg1 of event 332: 1 when true, 0 when false.
     */
    private boolean fromDeviceManager = false;
    private View editButton;
    /**
     * Its members list of physical ids drives loadMembers; event 333 overwrites its gname and
     * members.
     */
    private DeviceItem group;
    /**
     * Resolved member devices, cleared and refilled on each successful load. The adapter and the
     * item clicks index into this list.
     */
    private List<DeviceItem> members = new ArrayList();
    private TextView countText;

    private class MemberAdapter extends BaseAdapter {
        class MemberViewHolder {
            TextView name;
            SimpleDraweeView icon;
            TextView desc;
            View divider;
        }

        @Override
        public int getCount() {
            // An empty or null list gives zero rows.
            if (SystemUtils.isListEmpty(members)) {
                return 0;
            }
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            if (SystemUtils.isListEmpty(members)) {
                return null;
            }
            return members.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView;
            MemberViewHolder memberViewHolder;
            if (view == null) {
                rowView = View.inflate(getContext(), R.layout.group_item_device_info, null);
                memberViewHolder = new MemberViewHolder();
                memberViewHolder.name = (TextView) rowView.findViewById(R.id.tv_device_name);
                memberViewHolder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
                memberViewHolder.icon = (SimpleDraweeView) rowView.findViewById(R.id.iv_device_icon);
                memberViewHolder.divider = rowView.findViewById(R.id.divider_line);
                rowView.setTag(memberViewHolder);
            } else {
                rowView = view;
                memberViewHolder = (MemberViewHolder) view.getTag();
            }
            DeviceItem deviceItem = members.get(i);
            memberViewHolder.name.setText(deviceItem.device_name);
            // The description shows only when from_email is set, formatted into
            // txt_item_device_mode_from. Otherwise it is hidden, so the row keeps the name alone.
            if (!TextUtils.isEmpty(deviceItem.from_email)) {
                memberViewHolder.desc.setVisibility(View.VISIBLE);
                memberViewHolder.desc.setText(String.format(getResources().getString(R.string.txt_item_device_mode_from), deviceItem.from_email));
            } else {
                memberViewHolder.desc.setVisibility(View.GONE);
            }
            // Uses the same type-to-icon mapping as the selection rows of the add screen,
            // including the Fresco model icon for the default case.
            if (deviceItem.type() == 65535) {
                memberViewHolder.icon.setImageResource(R.drawable.dev_icon_group);
            } else if (deviceItem.type() == 32) {
                memberViewHolder.icon.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            } else if (deviceItem.type() == 33) {
                memberViewHolder.icon.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if (deviceItem.type() == 29) {
                memberViewHolder.icon.setImageResource(R.drawable.product_icon_lock);
            } else {
                if (TextUtils.isEmpty(deviceItem.device_model) && CapabilityChecker.isFeatureSupported(deviceItem.type()))
                    memberViewHolder.icon.setImageResource(AccessItem.getAccIcon(deviceItem.type()));
                else {
                    memberViewHolder.icon.setImageResource(R.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), memberViewHolder.icon, 100, 100);
                }
            }
            // The last row has no divider.
            if (i == getCount() - 1) {
                memberViewHolder.divider.setVisibility(View.GONE);
            } else {
                memberViewHolder.divider.setVisibility(View.VISIBLE);
            }
            return rowView;
        }
    }

    /**
     * Runs only after the delete dialog is confirmed. On success it posts event 332, with arg1 set
     * from fromDeviceManager, and goes back. On failure it shows a toast and stays.
     */
    private void removeFromGroup() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceManager.getInstance().createDeviceStub(group.physical_id, new HttpCallbacks.ObjectResultListener<DeviceItem>() {
            @Override
            public void onObjectResult(int result, DeviceItem deviceItem) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (ResponseUtils.isSuccess(result)) {
                    AppUtils.showShortToastRes(R.string.tip_operation_success);
                    EventMessage message = new EventMessage(332);
                    message.arg1 = fromDeviceManager ? 1 : 0;
                    PermissionResultPoster.postResult(message);
                    goBack();
                    return;
                }
                AppUtils.showShortToastRes(R.string.tip_operation_failed);
            }
        });
    }

    /**
     * Opens a loading dialog and reloads the device list. Only onDevicesStored acts: it posts
     * event 338 with the group whether or not success is true. The dialog is left open for
     * loadMembers to reuse and dismiss.
     */
    private void reloadDevices() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        DeviceManager.getInstance().loadDeviceList(new DeviceManager.DeviceCollectionCallback() {
            @Override
            public void onDevicesStored(boolean success, List<DeviceItem> devices) {
                PermissionResultPoster.postResult(new EventMessage(338, group));
            }

            @Override
            public void onDevicesLoaded(int error, boolean refresh, List<DeviceItem> devices) {
            }
        });
    }

    /**
     * The argument keys must match those that initData reads.
     */
    public static GroupDetailFragment newInstance(DeviceItem deviceItem, boolean fromDeviceManager) {
        GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putBoolean("extra_is_from_device_manager_fragment", fromDeviceManager);
        groupDetailFragment.setArguments(bundle);
        return groupDetailFragment;
    }

    @Override
    protected boolean isSwipeBackSupported() {
        return true;
    }

    @Override
    protected void handleMessage(EventMessage eventMessage) {
        super.handleMessage(eventMessage);
        int what = eventMessage.what;
        // Event 333 carries an updated DeviceItem. Its name and members are copied onto group
        // before the reload, so the next loadMembers uses the new member ids.
        if (what == 333) {
            DeviceItem deviceItem = (DeviceItem) eventMessage.obj;
            group.gname = deviceItem.gname;
            group.members = deviceItem.members;
            getToolbar().setTitle(deviceItem.gname);
            reloadDevices();
            return;
        }
        if (what == 338) {
            loadMembers();
        }
    }

    private void loadMembers() {
        Dialog dialog = loadingDialog;
        // A dialog still showing from reloadDevices is reused, so only one is open, and the lookup
        // result dismisses it.
        if (dialog == null || !dialog.isShowing()) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        }
        List<String> list = group.members;
        // The count comes from the stored id list, not from the resolved devices, so it can differ
        // from the number of rows shown. A null list shows 0.
        if (list != null) {
            countText.setText(getString(R.string.txt_added_device, new Object[] {Integer.valueOf(list.size())}));
        } else {
            countText.setText(getString(R.string.txt_added_device, new Object[] {0}));
        }
        DeviceManager.getInstance().selectByPhysicalIds(group.members, new DeviceManager.DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> devices) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A null result keeps the previous members, but the empty state is still
                // recomputed.
                if (devices != null) {
                    members.clear();
                    members.addAll(devices);
                    memberAdapter = new MemberAdapter();
                    listView.setAdapter(memberAdapter);
                }
                updateEmptyState();
            }
        });
    }

    private void updateEmptyState() {
        // The list and count show only when at least one member resolved; otherwise the empty tip
        // replaces them.
        if (members != null && members.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            emptyTips.setVisibility(View.GONE);
            return;
        }
        contentLayout.setVisibility(View.GONE);
        emptyTips.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData(Bundle bundle) {
        // The device_item argument must be present, because group.gname is read straight away.
        group = (DeviceItem) serializeFromArguments("device_item");
        fromDeviceManager = booleanFromArguments("extra_is_from_device_manager_fragment", fromDeviceManager);
        setTitle(group.gname);
        loadMembers();
    }

    @Override
    protected void initViews() {
        contentLayout = (LinearLayout) findView(R.id.ll_content);
        emptyTips = (TextView) findView(R.id.tv_empty_tips);
        countText = (TextView) findView(R.id.tv_count_added_devs);
        listView = (ListView) findView(R.id.list_view);
        editButton = findView(R.id.item_edit_group);
        deleteButton = findView(R.id.item_delete_group);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the edit and delete buttons are handled; any other view id returns at once.
        if (id != R.id.item_delete_group) {
            if (id != R.id.item_edit_group) {
                return;
            }
            navigateTo(GroupMemberFragment.newInstance(group));
        } else {
            // Deletion needs the positive button. Cancel closes the dialog without a request.
            DialogHelper.createResourceDialogWithButtons(activity, R.string.txt_group_dlg_delete, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // positive button
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        removeFromGroup();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The position indexes members directly, since the adapter is backed by it. Owned devices
        // open DeviceSettingFragment by physical id; the others open SharedDeviceSettingFragment
        // with the whole item.
        DeviceItem deviceItem = members.get(i);
        Intent intent = new Intent(activity, StandardActivity3.class);
        if (deviceItem.isOwned()) {
            intent.putExtra("extra_fragment", DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", deviceItem.physical_id);
        } else {
            intent.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
            intent.putExtra("device_item", deviceItem);
        }
        activity.startActivity(intent);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.group_fragment_dev_infos, null);
    }
}
