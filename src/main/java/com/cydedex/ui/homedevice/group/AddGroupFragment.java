/*
 * Lets the user build a new group from the devices loaded locally and send it to the server.
 * initData loads the devices into DeviceChoice wrappers, which DeviceSelectAdapter shows as
 * checkable rows. Tapping an eligible row flips its DeviceChoice flag and, through selectDevice,
 * adds or removes its physical id in selectedIds and refreshes the count text. The name is edited
 * in GroupNameFragment and comes back through event 335. The right toolbar action sends the name
 * and the dash-joined ids to DeviceManager.createGroup and posts event 334 on success.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.capability.CapabilityChecker;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.homedevice.HomeDeviceLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for creating a new group. Displays a name item and a device list for selection.
 */
public class AddGroupFragment extends ToolbarFragment implements View.OnClickListener {

    protected TextTextItemView nameItem;
    /**
     * Physical ids of the chosen devices. As a set, adding an id twice keeps one entry, and its
     * size drives the count text. Iteration follows the HashSet's order, not the order of the
     * taps.
     */
    protected HashSet<String> selectedIds = new HashSet<>();
    protected TextView countText;
    protected ListView listView;
    protected Dialog loadingDialog;
    /**
     * Group checked in the row click handler: when it is null, a device that already belongs to
     * any group needs confirmation before it is added.
     */
    protected DeviceItem group;
    protected DeviceSelectAdapter adapter;
    /**
     * One DeviceChoice per loaded device, in load order, so list positions are adapter positions.
     */
    protected List<DeviceChoice> devices = new ArrayList();

    /**
     * Each row's checked state lives in its DeviceChoice rather than in the view, so a recycled
     * row shows the right state when it is bound again.
     */
    protected class DeviceSelectAdapter extends BaseAdapter {

        class SelectViewHolder {
            RelativeLayout itemLayout;
            TextView nameView;
            SimpleDraweeView iconView;
            TextView descView;
            View divider;
            CheckBox checkBox;
        }

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices != null ? devices.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids do not stay stable when the list changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView;
            SelectViewHolder selectViewHolder;
            // Inflates a row only when no recycled view is passed in, and caches the child lookups
            // in the tag for later binds.
            if (view == null) {
                rowView = View.inflate(getContext(), R.layout.group_item_device_edit, null);
                selectViewHolder = new SelectViewHolder();
                selectViewHolder.nameView = (TextView) rowView.findViewById(R.id.tv_device_name);
                selectViewHolder.descView = (TextView) rowView.findViewById(R.id.tv_desc);
                selectViewHolder.iconView = (SimpleDraweeView) rowView.findViewById(R.id.iv_device_icon);
                selectViewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
                selectViewHolder.divider = rowView.findViewById(R.id.divider_line);
                selectViewHolder.itemLayout = (RelativeLayout) rowView.findViewById(R.id.item_rll);
                rowView.setTag(selectViewHolder);
            } else {
                rowView = view;
                selectViewHolder = (SelectViewHolder) view.getTag();
            }
            // Row 0 gets the top background and the last row the bottom one. Row 0 is tested
            // first, so a one-row list gets the top background.
            if (i == 0) {
                selectViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (i == getCount() - 1) {
                selectViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                selectViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }
            final DeviceChoice item = devices.get(i);
            final DeviceItem deviceItem = item.device;
            selectViewHolder.nameView.setText(deviceItem.getDeviceName());
            // A row gets a checkbox and can be chosen only if one of three tests passes: type 0 on
            // the new platform, any low-power device, or type 35 when AppConfig.isSggBuild() is
            // true. Every other row shows the unsupported text.
            if ((deviceItem.type() == 0 && deviceItem.isNewPlatformDevice()) || deviceItem.isLowpowerDevice()
                    || (deviceItem.type() == 35 && AppConfig.isSggBuild())) {
                selectViewHolder.checkBox.setVisibility(View.VISIBLE);

                // The checked flag is tested before group membership, so a device already picked
                // here shows as added even if it belongs to another group.
                if (item.checked) {
                    selectViewHolder.descView.setText(R.string.txt_checkbox_added);
                    selectViewHolder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                } else if (deviceItem.isGroupMember()) {
                    selectViewHolder.descView.setText(deviceItem.gname);
                    selectViewHolder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked_others);
                } else {
                    selectViewHolder.descView.setText(R.string.txt_checkbox_unassigned);
                    selectViewHolder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                }
            } else {
                selectViewHolder.descView.setText(R.string.txt_checkbox_unsupport);
                selectViewHolder.checkBox.setVisibility(View.GONE);
            }

            // A new listener is set on each bind, so it captures this position's item and holder
            // rather than those of the recycled view's earlier row.
            selectViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A hidden checkbox marks an unsupported device, so a tap on it does nothing.
                    if (selectViewHolder.checkBox.getVisibility() == View.VISIBLE) {
                        if (item.checked) {
                            selectViewHolder.descView.setText(R.string.txt_checkbox_unassigned);
                            selectViewHolder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                            AddGroupFragment.this.selectDevice(deviceItem.physical_id, false);
                            item.checked = false;
                        } else if (deviceItem.isGroupMember() && AddGroupFragment.this.group != null && !deviceItem.gid.equals(AddGroupFragment.this.group.gid)) {
                            showAddConfirm();
                        } else if (deviceItem.isGroupMember() && AddGroupFragment.this.group == null) {
                            showAddConfirm();
                        } else {
                            selectViewHolder.descView.setText(R.string.txt_checkbox_added);
                            AddGroupFragment.this.selectDevice(deviceItem.physical_id, true);
                            item.checked = true;
                            selectViewHolder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                        }
                    }
                }

                private void showAddConfirm() {
                    // The tip is formatted with the device's current group name. Only the positive
                    // button selects the device; cancelling leaves the flag and selectedIds
                    // unchanged.
                    DialogHelper.createMessageDialogWithButtons(activity, String.format(getString(R.string.txt_group_device_add_tips), deviceItem.gname), R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // positive button
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                selectViewHolder.descView.setText(R.string.txt_checkbox_added);
                                AddGroupFragment.this.selectDevice(deviceItem.physical_id, true);
                                item.checked = true;
                                selectViewHolder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                            }
                        }
                    });
                }
            });

            // Types 65535, 32, 33 and 29 map to fixed drawables. Other types use the accessory
            // icon when there is no model and CapabilityChecker supports the type. Otherwise a
            // placeholder shows until Fresco loads the model icon at 100x100 from a token-signed
            // URL.
            if (deviceItem.type() == 65535) {
                selectViewHolder.iconView.setImageResource(R.drawable.dev_icon_group);
            } else if (deviceItem.type() == 32) {
                selectViewHolder.iconView.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            } else if (deviceItem.type() == 33) {
                selectViewHolder.iconView.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if (deviceItem.type() == 29) {
                selectViewHolder.iconView.setImageResource(R.drawable.product_icon_lock);
            } else {
                if (TextUtils.isEmpty(deviceItem.device_model) && CapabilityChecker.isFeatureSupported(deviceItem.type()))
                    selectViewHolder.iconView.setImageResource(AccessItem.getAccIcon(deviceItem.type()));
                else {
                    selectViewHolder.iconView.setImageResource(R.drawable.dev_icon_ipc);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(deviceItem.device_model)), selectViewHolder.iconView, 100, 100);
                }
            }
            // The last row has no divider, so the list ends without a trailing line.
            if (i == getCount() - 1) {
                selectViewHolder.divider.setVisibility(View.GONE);
            } else {
                selectViewHolder.divider.setVisibility(View.VISIBLE);
            }
            return rowView;
        }
    }

    /**
     * The click handlers set checked and call selectDevice together, so the flag matches whether
     * the device's id is in selectedIds.
     */
    protected class DeviceChoice {
        DeviceItem device;
        boolean checked = false;

        public DeviceChoice(DeviceItem device, boolean checked) {
            this.device = device;
            this.checked = checked;
        }
    }

    public static AddGroupFragment newInstance() {
        return new AddGroupFragment();
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // An empty name only shows a toast. Otherwise a loading dialog opens and the group is
        // created with the joined ids.
        String name = nameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(name)) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
            DeviceManager.getInstance().createGroup(name, joinSelectedIds(), new HttpCallbacks.ObjectResultListener<DeviceItem>() {
                @Override
                public void onObjectResult(int result, DeviceItem deviceItem) {
                    // The dialog is dismissed on success and on failure. On failure the screen
                    // stays open so the user can try again.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (ResponseUtils.isSuccess(result)) {
                        AppUtils.showShortToastRes(R.string.tip_operation_success);
                        // Event 334 is posted before leaving, so listeners learn of the new group.
                        PermissionResultPoster.postResult(new EventMessage(334));
                        goBack();
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });
            return;
        }
        AppUtils.showShortToastRes(R.string.txt_group_name_cannot_be_null);
    }

    protected List<String> getSelectedIdList() {
        // Copies the ids into a new list, so changing the list does not touch selectedIds.
        ArrayList arrayList = new ArrayList();
        Iterator iterator = selectedIds.iterator();
        while (iterator.hasNext()) {
            arrayList.add((String) iterator.next());
        }
        return arrayList;
    }

    /**
     * For the ids {"a1","b2"} the builder holds "a1-b2-", and the trailing dash is cut to give
     * "a1-b2". An empty set returns "" without cutting. The order follows set iteration.
     */
    protected String joinSelectedIds() {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = selectedIds.iterator();
        while (iterator.hasNext()) {
            sb.append((String) iterator.next());
            sb.append("-");
        }
        if (selectedIds.size() > 0) {
            String joined = sb.toString();
            return joined.substring(0, joined.length() - 1);
        }
        return "";
    }

    protected void selectDevice(String physicalId, boolean selected) {
        // A null or empty id changes nothing, but the count is still refreshed, so
        // selectDevice(null, false) works as a plain count refresh.
        if (!TextUtils.isEmpty(physicalId)) {
            if (selected) {
                selectedIds.add(physicalId);
            } else if (selectedIds.contains(physicalId)) {
                selectedIds.remove(physicalId);
            }
        }
        // With three ids selected, txt_added_device is formatted with 3.
        countText.setText(getString(R.string.txt_added_device, new Object[]{Integer.valueOf(selectedIds.size())}));
    }

    @Override
    protected boolean isSwipeBackSupported() {
        return true;
    }

    @Override
    protected void handleMessage(EventMessage eventMessage) {
        super.handleMessage(eventMessage);
        // Event 335 carries the edited name as a String.
        if (eventMessage.what == 335) {
            nameItem.setValueText((String) eventMessage.obj);
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitle(R.string.txt_add_group);
        // The dialog opens before the asynchronous load, and the load callback dismisses it.
        loadingDialog = DialogHelper.createDefaultLoadingDialog(activity);
        HomeDeviceLoader.getInstance().loadLocalDevices(3, new HomeDeviceLoader.LoadCallback() {
            @Override
            public void onDevicesLoaded(int result, List<DeviceItem> deviceItems, String tips) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Devices are appended as unchecked. A null result leaves the list unchanged, but
                // the adapter is still notified and the count refreshed.
                if (deviceItems != null) {
                    Iterator<DeviceItem> iterator = deviceItems.iterator();
                    while (iterator.hasNext()) {
                        devices.add(new DeviceChoice(iterator.next(), false));
                    }
                }
                // The callback uses adapter and countText, which initViews creates.
                adapter.notifyDataSetChanged();
                selectDevice(null, false);
            }
        });
    }

    @Override
    protected void initViews() {
        nameItem = (TextTextItemView) findView(R.id.item_group_name);
        nameItem.setOnClickListener(this);
        countText = (TextView) findView(R.id.tv_count_added_devs);
        listView = (ListView) findView(R.id.list_view);
        // Shows the count of selectedIds, which is zero on a fresh screen, before any device has
        // loaded.
        selectDevice(null, false);
        adapter = new DeviceSelectAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item_group_name) {
            // GroupNameFragment starts with the current name text; the edited value comes back
            // through event 335.
            navigateTo(GroupNameFragment.newInstance(nameItem.getValueView().getText().toString()));
        }
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.group_fragment_add, null);
    }
}
