/*
 * Shows a device's sharing recipients in a grid, with a master share switch and a switch per
 * recipient, in either a view mode or an edit mode chosen by the "is_edit" argument. In view mode
 * initData fetches the records through DeviceManager, setSharingList keeps only accepter entries,
 * and the adapter adds a trailing cell that opens ShareDeviceActivity. Tapping a recipient opens
 * AuthorMgrActivity with request 2, and the edit menu item sends the list to ShareMgrEditActivity
 * with request 1; onActivityResult merges both results back. In edit mode the delete icon moves
 * entries from sharingList to deletedList, which getSharingList(true) returns. The static
 * sharedDeviceMode, reset to 0 by newInstance, tells onCreate whether "device_item" holds one
 * device or a set.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.ContactDao;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 【共享设备列表】
 */
@SuppressLint("ValidFragment")
public class SharingMgrFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    /**
     * Stays null until data arrives; the adapter, the menu and onItemClick all treat null as an
     * empty list.
     */
    protected List<SharingInfo> sharingList = null;
    /**
     * Created on the first delete in edit mode and stays null if nothing was deleted.
     */
    protected List<SharingInfo> deletedList = null;

    /**
     * Read once from the arguments in onCreate; it decides the adapter layout, the menu visibility
     * and whether initData fetches anything.
     */
    protected boolean isEdit;
    private DeviceItem deviceItem;

    protected TextTextItemView switchItemView;
    protected TextView keyText;
    protected LoadingSwitch loadingSwitch;
    protected View shareContainer;
    protected GridView itemGrid;
    protected SharingAdapter adapter;

    private DeviceManager sharingManager;
    private ContactDao contactManager;

    private Set<DeviceItem> deviceSet;
    /**
     * Static, so one value is shared by every instance; only the value 1 makes onCreate read
     * "device_item" as a Set and fill deviceSet.
     */
    private static int sharedDeviceMode;

    /**
     * Fetches the ContactDao singleton on first use and caches it in contactManager.
     */
    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }

        return contactManager;
    }

    /**
     * Stores the device and the edit flag under the keys onCreate reads back; resetting
     * sharedDeviceMode to 0 makes onCreate read "device_item" as a single DeviceItem.
     */
    public static SharingMgrFragment newInstance(DeviceItem item, boolean isEdit) {
        SharingMgrFragment fragment = new SharingMgrFragment();
        Bundle data = new Bundle();
        data.putSerializable("device_item", item);
        data.putBoolean("is_edit", isEdit);
        fragment.setArguments(data);
        sharedDeviceMode = 0;
        return fragment;
    }


    public List<SharingInfo> getSharingList(boolean isDeletedList) {
        return isDeletedList ? deletedList : sharingList;
    }

    /**
     * A null list or edit mode stores the list as given; otherwise only accepter entries are
     * copied, and the field stays null rather than empty when none match. Example: three entries
     * with one accepter give a one-entry list.
     */
    public void setSharingList(List<SharingInfo> sharingList) {
        if (isEdit || sharingList == null) {
            this.sharingList = sharingList;
        } else {
            this.sharingList = null;
            for (SharingInfo info : sharingList) {
                if (info.isAccepter()) {
                    if (this.sharingList == null) {
                        this.sharingList = new ArrayList<SharingInfo>();
                    }

                    this.sharingList.add(info);
                }
            }
        }

        // In edit mode the host activity must be a ShareMgrEditActivity for this cast to succeed.
        if (isEdit) {
            ((ShareMgrEditActivity) getActivity()).setRightEnabled(true);
        }
    }

    /**
     * The edit host (ShareMgrEditActivity) has its own cancel/save bar, so the page's bar is hidden.
     */
    private void setupEditMode() {
        setTitleBarVisible(false);
    }

    protected void setShareContainerVisible(boolean visible) {
        // INVISIBLE keeps the container's layout space, so the switch row does not move when
        // sharing toggles.
        if (visible)
            shareContainer.setVisibility(View.VISIBLE);
        else
            shareContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Serves both the per-row switch and the delete icon; bindView puts each row's SharingInfo in
     * the clicked view's tag.
     */
    final View.OnClickListener itemActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.item_switch:
                    final SharingInfo sharing = (SharingInfo) v.getTag();
                    final LoadingSwitch switchView = (LoadingSwitch) v;
                    // The switch shows state 2 while the request runs, then 1 or 0 from the new
                    // share_on on success, or 3 on failure.
                    switchView.setState(2);
                    // Sends 6 when the entry is currently on and 7 when it is off; share_on is
                    // flipped locally only after a success code.
                    DeviceApi.setShareItem(sharing.id, sharing.isShareon() ? 6 : 7, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int code) {

                            if (ResponseUtils.isSuccess(code)) {
                                sharing.share_on = sharing.isShareon() ? 0 : 1;
                                switchView.setState(sharing.isShareon() ? 1 : 0);

                            } else {
                                switchView.setState(3);
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                            }
                        }
                    });
                    break;
                // Moves the tagged entry from the visible list to deletedList, then refreshes the
                // grid and the menu so they match the new count.
                case R.id.iv_delete:
                    if (deletedList == null) {
                        deletedList = new ArrayList<>();
                    }


                    SharingInfo info = (SharingInfo) v.getTag();
                    deletedList.add(info);
                    sharingList.remove(info);
                    refreshAdapter();
                    getActivity().supportInvalidateOptionsMenu();
                    break;
                default:
                    break;
            }
        }
    };

    protected void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * The new state picks the code: 6 when state is 0, otherwise 7. On success share_on is toggled
     * rather than set from state.
     */
    LoadingSwitch.OnCheckedChangedListener checkedChangeListener = new LoadingSwitch.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(View view, final int state) {
            final SharingInfo sharing = (SharingInfo) view.getTag();
            final LoadingSwitch loading = (LoadingSwitch) view;
            loading.setLoading(true);
            DeviceApi.setShareItem(sharing.id, state == 0 ? 6 : 7, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    // The spinner is cleared on both success and failure.
                    loading.setLoading(false);
                    if (ResponseUtils.isSuccess(code)) {
                        sharing.share_on = sharing.isShareon() ? 0 : 1;
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                    }
                }
            });
        }
    };

    /**
     * Only view mode fetches; in edit mode the list changes only through setSharingList and
     * deletions.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (!isEdit) {
            final Dialog dialog = DialogHelper.createDefaultLoadingDialog(hostActivity);
            sharingManager.querySharingInfo(deviceItem.physical_id, new DeviceManager.SharingInfoCallback() {

                @Override
                public void onResult(int code, List<SharingInfo> shareInfos) {
                    // Dismissed before the validity check so the dialog is closed even when the
                    // fragment is gone.
                    dialog.dismiss();

                    // Stops here after detachment, since the success path calls getActivity().
                    if (!isFragmentValid()) {
                        return;
                    }

                    if (ResponseUtils.isSuccess(code)) {
                        Logger.logInfo("-------SharingInfo:size =" + shareInfos.size());
                        setSharingList(shareInfos);
                        refreshAdapter();
                        // Makes onPrepareOptionsMenu recompute whether the edit item is shown for
                        // the new list.
                        getActivity().supportInvalidateOptionsMenu();
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                    }
                }
            });
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_sharing_mgr, null);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_devset_share_manager);
        if (isEdit) {
            setTitleBarVisible(false);
        }

        switchItemView = (TextTextItemView) findView(R.id.switch_container);
        keyText = switchItemView.getKeyView();
        loadingSwitch = switchItemView.getLoadingSwitchView();
        shareContainer = findView(R.id.share_container);
        itemGrid = (GridView) findView(R.id.item_conatiner);

        keyText.setText(R.string.tip_share_mgr_share);
        adapter = new SharingAdapter();
        itemGrid.setAdapter(adapter);
        itemGrid.setOnItemClickListener(this);

        // Edit mode forces the master switch on and disables it with the container shown; view
        // mode mirrors the device's current share_on.
        if (isEdit) {
            setShareContainerVisible(true);
            loadingSwitch.setSwitchState(1);
            loadingSwitch.setEnabled(false);
            switchItemView.setEnabled(false);
        } else {
            if (deviceItem.isShareon()) {
                loadingSwitch.setSwitchState(1);
                shareContainer.setVisibility(View.VISIBLE);
            } else {
                loadingSwitch.setSwitchState(0);
                shareContainer.setVisibility(View.INVISIBLE);
            }

            // On success the requested state is written to deviceItem.share_on and the recipient
            // container is shown or hidden to match; on failure the switch only stops loading.
            loadingSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, final int state) {
                    loadingSwitch.setLoading(true);
                    DeviceManager.getInstance().setShareOn(deviceItem, state, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int code) {
                            loadingSwitch.setLoading(false);
                            if (ResponseUtils.isSuccess(code)) {
                                deviceItem.share_on = state;
                                setShareContainerVisible(deviceItem.isShareon());
                            } else {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Only RESULT_OK with data counts. Request 1 replaces the whole list with the editor's result,
     * without setSharingList's accepter filter; request 2 copies the returned permission into the
     * matching entry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                sharingList = (List<SharingInfo>) data.getSerializableExtra("result");

                refreshAdapter();

            } else if (requestCode == 2) {
                SharingInfo info = (SharingInfo) data.getSerializableExtra("result");
                if (sharingList != null && info != null) {
                    for (SharingInfo sharing : sharingList) {
                        // Entries match on user_id ignoring case; only the first match is updated.
                        if (info.user_id.equalsIgnoreCase(sharing.user_id)) {
                            sharing.permission = info.permission;
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
        if (sharedDeviceMode == 1) {
            deviceSet = (Set<DeviceItem>) serializeFromArguments("device_item");
            // Takes whichever element comes first in the set's array as the device for this page.
            deviceItem = (DeviceItem) deviceSet.toArray()[0];
        } else {
            deviceItem = (DeviceItem) serializeFromArguments("device_item");
        }
        isEdit = booleanFromArguments("is_edit",false);

        sharingManager = DeviceManager.getInstance();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 2 is shared with onOptionsItemSelected and onPrepareOptionsMenu; the item is
        // always added and its visibility is set in onPrepareOptionsMenu.
        menu.add(0, 2, 0, getString(R.string.edit)).setIcon(R.drawable.menu_icon_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item is the trailing add cell in view mode. Example: with three entries,
        // positions 0 to 2 open AuthorMgrActivity and position 3 opens ShareDeviceActivity; edit
        // mode does nothing on item clicks.
        SharingInfo sharing = adapter.getItem(position);

        if (!isEdit && sharing == null) {
            Intent intent = new Intent(hostActivity, ShareDeviceActivity.class);
            intent.putExtra("extra_device_id", deviceItem.physical_id);
            startActivity(intent);
        } else if (!isEdit) {
            Intent intent = new Intent(hostActivity, AuthorMgrActivity.class);
            intent.putExtra("device_item", deviceItem);
            intent.putExtra("share_info", sharing);
            startActivityForResult(intent, 2);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            List<SharingInfo> list = getSharingList(false);
            // The editor opens only for a non-empty list, but the click is consumed either way.
            if (!SystemUtils.isListEmpty(list)) {
                Intent intent = new Intent(getActivity(), ShareMgrEditActivity.class);
                intent.putExtra("device_item", deviceItem);
                intent.putExtra("shared_list", (Serializable) list);
                startActivityForResult(intent, 1);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem editSharing = menu.findItem(2);
        // The edit item is shown only in view mode with at least one entry.
        boolean isShowEditBtn = !isEdit && sharingList != null && sharingList.size() > 0;
        editSharing.setVisible(isShowEditBtn);
    }
    class SharingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // View mode adds one add cell. Example: two entries give 3 in view mode and 2 in edit
            // mode; a null list gives 1 in view mode.
            return (isEdit ? 0 : 1) + (sharingList == null ? 0 : sharingList.size());
        }

        @Override
        public SharingInfo getItem(int position) {
            // Returns null for the add cell at position size() and for every position when the
            // list is null.
            return (sharingList == null || position >= sharingList.size()) ? null : sharingList.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the add cell and 0 a recipient row, so a recycled view always has the
            // matching layout.
            return getItem(position) == null ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Edit mode has no add cell, so one type is enough.
            return isEdit ? 1 : 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Edit mode wires the delete icon and disables the switch and row; view mode wires the
         * switch to both listeners. The name falls back from friend_name to to_email to to_phone.
         */
        private void bindView(final SharingViewHolder holder, final SharingInfo sharing) {
            if (isEdit) {
                holder.deleteView.setTag(sharing);
                holder.deleteView.setOnClickListener(itemActionListener);
                holder.switchView.setEnabled(false);
                holder.itemContainer.setEnabled(false);
            } else {
                holder.switchView.setTag(sharing);
                holder.switchView.setOnClickListener(itemActionListener);
                holder.switchView.setOnCheckedChangedListener(checkedChangeListener);
                holder.switchView.setFocusable(false);
            }
            holder.photoView.setActualImageResource(R.drawable.default_user_photo);
            if (!TextUtils.isEmpty(sharing.friend_name)) {
                holder.nameText.setText(sharing.friend_name);
            } else {
                if (!TextUtils.isEmpty(sharing.to_email)) {
                    holder.nameText.setText(sharing.to_email);
                } else {
                    holder.nameText.setText(sharing.to_phone);
                }
            }

            // The tag marks which entry this row shows now, so the contact callback can tell
            // whether the row was recycled meanwhile.
            holder.nameText.setTag(sharing);

            if (getContactManager() != null) {
                getContactManager().lookupContact(sharing.user_id, new ContactDao.ContactLookupCallback() {
                    @Override
                    public void onResult(final ContactInfo contact) {
                        // Compares references, so a result for a row rebound to another entry is
                        // dropped; a found contact replaces the fallback name and default photo.
                        if (holder.nameText.getTag() == sharing ) {
                            if(contact != null){
                                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), holder.photoView);
                                holder.nameText.setText(contact.showName());
                            }
                        }
                    }
                });
            }

            holder.switchView.setSwitchState(sharing.isShareon() ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SharingViewHolder holder = null;
            SharingInfo sharing = getItem(position);

            if (convertView == null) {
                // The layout follows whether the item is null; the add cell gets no holder, so its
                // tag stays null and binding is skipped.
                convertView = View.inflate(hostActivity, sharing != null ? R.layout.item_shared_item : R.layout.item_set_item_add, null);
                if (sharing != null) {
                    holder = new SharingViewHolder();
                    holder.itemContainer = convertView.findViewById(R.id.item_container);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_user_name);
                    holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.civ_user_photo);
                    holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.item_switch);
                    holder.deleteView = convertView.findViewById(R.id.iv_delete);
                    // Delete visibility is set only at inflation, which is enough because isEdit
                    // is fixed once onCreate has run.
                    holder.deleteView.setVisibility(isEdit ? View.VISIBLE : View.GONE);
                }
                convertView.setTag(holder);
            } else {
                holder = (SharingViewHolder) convertView.getTag();
            }

            if (holder != null && sharing != null) {
                bindView(holder, sharing);
            }

            return convertView;
        }
    }

    /**
     * Caches a recipient row's child views so recycled rows skip findViewById.
     */
    static private class SharingViewHolder {
        public View itemContainer = null;
        public View deleteView = null;
        public TextView nameText = null;
        public SimpleDraweeView photoView = null;
        public LoadingSwitch switchView = null;
    }

}
