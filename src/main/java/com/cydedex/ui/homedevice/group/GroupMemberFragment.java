/*
 * Edits an existing device group's members and name. initData reads the group from the
 * "device_item" argument and loads local devices. Each device becomes an unchecked DeviceChoice,
 * and the ones whose physical_id is already in group.members are checked and added to selectedIds.
 * onRightClick sends the name and the selected ids through DeviceManager.registerGroup. On success
 * it replaces group.members with the selection, posts event 333 with the group and pops back. The
 * fields group, nameItem, devices, selectedIds, adapter and loadingDialog come from the superclass
 * chain, not from this class.
 */
package com.cydedex.ui.homedevice.group;

import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.ui.homedevice.HomeDeviceLoader;

import java.util.List;

public class GroupMemberFragment extends AddGroupFragment {

    /**
     * Stores the device under "device_item", the same key initData reads back, so the two must
     * stay in step.
     */
    public static GroupMemberFragment newInstance(DeviceItem deviceItem) {
        GroupMemberFragment fragment = new GroupMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onRightClick() {
        String name = nameItem.getValueView().getText().toString();
        // Only an empty string is rejected; the text is not trimmed, so a name of spaces alone
        // passes.
        if (!TextUtils.isEmpty(name)) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
            // A false return means no request went out, so the dialog is closed and the failure
            // toast shown here rather than in the callback.
            if (!DeviceManager.getInstance().registerGroup(group.gid, name, joinSelectedIds(),
                    new HttpCallbacks.ObjectResultListener<DeviceItem>() {
                        @Override
                        public void onObjectResult(int requestCode, DeviceItem result) {
                            if (null != loadingDialog) {
                                loadingDialog.dismiss();
                            }
                            if (ResponseUtils.isSuccess(requestCode)) {
                                AppUtils.showShortToastRes(R.string.tip_operation_success);
                                // group.members changes only after the server reports success, so
                                // a failed save leaves the loaded membership in place.
                                group.members = getSelectedIdList();
                                // Posts the updated group as event 333 to PermissionResultPoster
                                // subscribers, before popBackStack.
                                PermissionResultPoster.postResult(new EventMessage(333, group));
                                popBackStack();
                            } else {
                                AppUtils.showShortToastRes(R.string.tip_operation_failed);
                            }
                        }
                    })
            ) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                AppUtils.showShortToastRes(R.string.tip_operation_failed);
            }
        } else {
            AppUtils.showShortToastRes(R.string.txt_group_name_cannot_be_null);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        group = (DeviceItem) serializeFromArguments("device_item");
        setTitle(group.gname);
        nameItem.setValueText(group.gname);

        // The dialog is created before the asynchronous load starts and is dismissed in the
        // callback.
        loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
        HomeDeviceLoader.getInstance().loadLocalDevices(3, new HomeDeviceLoader.LoadCallback() {
            @Override
            public void onDevicesLoaded(int count, List<DeviceItem> result, String message) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                // A null result adds no devices, but the loop below still runs over whatever
                // devices already holds.
                if (null != result) {
                    for (DeviceItem item : result) {
                        devices.add(new DeviceChoice(item, false));
                    }
                }
                for (DeviceChoice choice : devices) {
                    DeviceItem item = choice.device;
                    // Example: if members holds A and C and the load returns A, B and C, then A
                    // and C are checked and selectedIds becomes [A, C].
                    if (group.members.contains(item.physical_id)) {
                        choice.checked = true;
                        selectedIds.add(item.physical_id);
                    }
                }
                adapter.notifyDataSetChanged();
                selectDevice(null, false);
            }

        });
    }

    @Override
    protected void onEvent(EventMessage message) {
        super.onEvent(message);
        if (message.what == 335) {
            // Event 335 carries the new name as a String in obj, as GroupNameFragment posts it.
            // The assignment updates group.gname and the title together; nameItem is not touched
            // here.
            setTitle(group.gname = (String) message.obj);
        }
    }
}
