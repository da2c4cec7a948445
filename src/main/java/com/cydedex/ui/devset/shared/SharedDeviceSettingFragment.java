/*
 * Shows the settings screen for one device, read in onCreate from the serialized "device_item"
 * argument; initViews and loadSharedFrom both read that device, so it must be set before they run.
 * initViews turns the device's named permissions into a bitmask and a count, builds a grid of
 * entries from them (or hides the grid when there are none), and fills in the name, id and icon.
 * Tapping a grid entry opens the schedule, light, temperature, humidity or bluetooth screen for
 * the device. The options-menu delete action asks for confirmation, deletes through DeviceManager,
 * posts an event and goes back to MainActivity.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.ContactDao;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.bluetooth.PivotBluetoothFragment;
import com.cydedex.ui.devset.bluetooth.PtBluetoothSettingFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

@SuppressLint("ValidFragment")
public class SharedDeviceSettingFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {
    //item type
    static final int ITEM_TYPE_MESSAGE = 4;
    static final int ITEM_TYPE_LIGHT = 5;
    static final int ITEM_TYPE_TEMPR = 6;
    static final int ITEM_TYPE_HUMID = 7;
    static final int ITEM_TYPE_BLUETOOTH = 8;
    /**
     * Menu item id used by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected; it
     * shares the value 5 with ITEM_TYPE_LIGHT, but menu ids and grid types are never compared with
     * each other.
     */
    private static final int OPTION_MENU_DELETE = 5;

    protected DeviceItem device;

    private GridView itemsGrid;
    private SettingItemAdapter adapter;
    private TextView shareInfoView;
    private TextView sharePermissionView;
    private TextView deviceNameView;
    private TextView deviceIdView;
    private SimpleDraweeView deviceIconView;
    /**
     * Bitmask and count of granted permissions; both start at zero and computePermissions only
     * ever adds to them.
     */
    private int permissionFlags = 0;
    private int permissionCount = 0;
    private ContactDao manager;

    private void showDeleteDialog() {
        // The title template gets the device name; the cancel button has no listener, and the ok
        // button goes to DeleteDeviceListener.
        DialogHelper.createMessageDialogWithButtons(context, String.format(getString(R.string.title_dlg_home_delete_device), device.device_name),
                R.string.cancel, R.string.ok, new DeleteDeviceListener(device));
    }

    class DeleteDeviceListener implements DialogInterface.OnClickListener {
        /**
         * The item to delete, captured when the dialog is built.
         */
        final DeviceItem device;

        public DeleteDeviceListener(DeviceItem device) {
            this.device = device;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the confirm button acts; any other button just closes the dialog.
            if (which == Dialog.BUTTON_POSITIVE) {
                final Dialog loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
                HttpCallbacks.ResultCallback callback = new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int errCode) {
                        // The loading dialog is dismissed before the liveness check, so it closes
                        // even when the fragment has already gone.
                        loadingDialog.dismiss();
                        if (!isAlive()) {
                            return;
                        }

                        if (ResponseUtils.isSuccess(errCode)) {
                            // On success, event 308 carrying the physical id is posted before
                            // leaving the screen, so other event subscribers can react to the
                            // removal.
                            PermissionResultPoster.postResult(new EventMessage(308, device.physical_id));
                            returnToMainAndFinish();
                        } else {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(errCode));
                        }
                    }
                };
                // Groups are deleted through deleteGroup with the whole item; owned and shared
                // devices are both deleted by physical id. An item that is none of these sends no
                // request, so the callback never runs.
                DeviceManager manager = DeviceManager.getInstance();
                if (device.isGroup()) {
                    manager.deleteGroup(device, callback);
                } else if (device.isOwned()) {
                    manager.deleteDevice(device.physical_id, callback);
                } else if (device.isShared()) {
                    manager.deleteDevice(device.physical_id, callback);
                }
            }
        }
    }

    /**
     * Fetches the ContactDao singleton on first use and keeps it in the field after that.
     */
    private ContactDao getManager() {
        if (manager == null) {
            manager = ContactDao.getInstance();
        }
        return manager;
    }

    private void returnToMainAndFinish() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops any activities above
        // it, instead of stacking a new copy; finish then closes this screen's host.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void bindDeviceInfo() {
        String name = device.device_name;
        // Long names are cut to fit, e.g. a 30-character name becomes its first 22 characters plus
        // "...", 25 in all; names of 25 characters or fewer are shown whole.
        if (name.length() > 25) {
            name = name.substring(0, 22) + "...";
        }
        deviceNameView.setText(name);
        deviceIdView.setText(String.format(context.getString(R.string.device_setting_device_id), device.physical_id));
        // The icon URL is built from the device model, with the session token added by UrlUtils.
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(device.device_model)), deviceIconView);
    }

    private void showSharedFrom(String from) {
        String format = String.format(context.getString(R.string.txt_home_dev_item_share_from), from);
        Logger.logInfo("format font = " + format);
        SpannableString content = new SpannableString(format);
        // lastIndexOf locates the inserted sender text so only that part is colored blue; if it is
        // not found, the whole text keeps the default color.
        int index = format.lastIndexOf(from);
        if (index != -1) {
            content.setSpan(new ForegroundColorSpan(context.getResources()
                    .getColor(R.color.text_color_blue)), index, index + from.length(), 0);
        }
        shareInfoView.setText(content);
    }

    protected void computePermissions() {
        // Devices of type 2 get no permissions, so both values stay zero and initViews hides the
        // grid.
        if (device.type() == 2) {
            return;
        }
        // Each permission sets its own bit and adds one to the count, e.g. only "rb" and
        // "lighting" give flags 0x21 and count 2.
        if (device.hasPermission("rb")) {
            permissionFlags |= 0x1;
            permissionCount++;
        }
        if (device.hasPermission("rotation")) {
            permissionFlags |= 0x2;
            permissionCount++;
        }
        if (device.hasPermission("pb")) {
            permissionFlags |= 0x4;
            permissionCount++;
        }
        if (device.hasPermission("vdownload")) {
            permissionFlags |= 0x8;
            permissionCount++;
        }
        if (device.hasPermission("answering")) {
            permissionFlags |= 0x10;
            permissionCount++;
        }

        if (device.hasPermission("lighting")) {
            permissionFlags |= 0x20;
            permissionCount++;
        }

        if (device.hasPermission("temperature")) {
            permissionFlags |= 0x40;
            permissionCount++;
        }

        if (device.hasPermission("humidity")) {
            permissionFlags |= 0x80;
            permissionCount++;
        }

        if (device.hasPermission("bluetooth")) {
            permissionFlags |= 0x100;
            permissionCount++;
        }
    }

    @Override
    protected void loadSharedFrom(Bundle savedInstanceState) {
        // The sender email is shown right away, then replaced below once the owner's contact
        // lookup answers.
        showSharedFrom(device.from_email);
        if (getManager() != null) {
            getManager().lookupContact(device.owner_id, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo contact) {
                    // The lookup answers later, so a fragment that is no longer alive must not
                    // touch its views.
                    if (!isAlive()) {
                        return;
                    }
                    String text = device.from_email;
                    // Without a matching contact the email stays; otherwise the contact's display
                    // name replaces it.
                    if (contact != null) {
                        text = contact.showName();
                    }
                    showSharedFrom(text);
                }
            });
        }
    }

    @Override
    protected void initViews() {
        // The shared toolbar is made transparent and untitled for this screen.
        findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
        setTitle("");
        shareInfoView = (TextView) findView(R.id.tv_share_info);
        itemsGrid = (GridView) findView(R.id.items_conatiner);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView) findView(R.id.iv_device_icon);
        sharePermissionView = (TextView) findView(R.id.tv_share_info_permission);

        // Permissions must be computed before the adapter is built, since the adapter is made from
        // the flags and count.
        computePermissions();
        if (permissionFlags == 0) {
            itemsGrid.setVisibility(View.GONE);
        } else {
            adapter = new SettingItemAdapter(getContext(), permissionFlags,
                    permissionCount);
            itemsGrid.setAdapter(adapter);
            itemsGrid.setOnItemClickListener(this);
            itemsGrid.setVisibility(View.VISIBLE);
        }


        bindDeviceInfo();
        // permissionCount is zero exactly when permissionFlags is zero, so the permission label
        // hides together with the grid.
        if (permissionCount == 0) {
            sharePermissionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options menu is enabled so the delete action appears; the device comes from the
        // arguments.
        setRetainInstanceState(false);
        setHasOptionsMenu(true);
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete action is always shown as an icon in the action bar instead of in the
        // overflow.
        menu.add(0, OPTION_MENU_DELETE, 0, getString(R.string.txt_title_device_setting_general)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is only created and set as listener when flags are non-zero, so clicks only
        // arrive once it exists.
        switch (adapter.getItemType(position)) {
            case ITEM_TYPE_MESSAGE: {
                Intent schedule_i = new Intent(context, ScheduleActivity.class);
                schedule_i.putExtra("extra_device_id", device.physical_id);
                // The schedule screen gets the device id and schedule type 8.
                schedule_i.putExtra("schedule_type", 8);
                startActivity(schedule_i);
            }
            break;
            case ITEM_TYPE_LIGHT: {
                String deviceId = device.physical_id;
                // A type 8 device with a bound lamp opens light control for the bound device's id
                // instead of its own.
                if (device.type() == 8 && device.hasBindDLampDevice()) {
                    deviceId = device.getBindDeviceId();
                }
                Intent intent = new Intent(context, LightControlActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                startActivity(intent);
            }
            break;
            case ITEM_TYPE_TEMPR:
                Intent schedule_i = new Intent(context, TemperatureActivity.class);
                schedule_i.putExtra("extra_device_id", device.physical_id);
                startActivity(schedule_i);
                break;
            case ITEM_TYPE_HUMID:
                Intent intent = new Intent(context, HumidActivity.class);
                intent.putExtra("extra_device_id", device.physical_id);
                startActivity(intent);
                break;
            case ITEM_TYPE_BLUETOOTH:
                // Type 7 devices use the pivot bluetooth screen; every other type uses the general
                // bluetooth settings screen.
                if (device.type() == 7) {
                    pushFragment(PivotBluetoothFragment.newInstance(device));
                } else {
                    pushFragment(PtBluetoothSettingFragment.newInstance(device));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OPTION_MENU_DELETE) {
            showDeleteDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The delete item is made visible each time the menu is prepared.
        menu.findItem(OPTION_MENU_DELETE).setVisible(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with no parent, so the root's layout parameters are not taken from a container.
        return inflater.inflate(R.layout.fragment_set_shared_set, null);
    }

}
