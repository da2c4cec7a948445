/*
 * Shows one sharing recipient's profile and a grid of permission switches for a shared device, and
 * sends each switch change to the server. On start it reads the device and sharing record from the
 * launching intent. From the device type and current permissions it builds bit masks and an item
 * count, which it hands to AuthorityGridAdapter. The adapter calls back into onAuthorityChanged
 * when a switch flips, and each successful change updates the in-memory record and sets it as the
 * activity result. Tapping the live video or answer cell opens the schedule screen, and the header
 * is filled from the record, then from a contact lookup.
 */
package com.cydedex.ui.devset.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.ContactDao;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.devset.schedule.ScheduleActivity;

public class AuthorMgrActivity extends BaseActivity2 implements AdapterView.OnItemClickListener, AuthorityGridAdapter.OnAuthorityToggleListener {

    protected TextView aboutView;
    protected ImageView genderIcon;
    protected SimpleDraweeView photoView;
    protected TextView nameView;

    protected GridView itemsGrid;

    protected SharingInfo sharingInfo;
    protected DeviceItem deviceItem;
    protected AuthorityGridAdapter adapter;


    /**
     * Bit masks indexed by AuthorityGridAdapter type constants: bit 1 << n stands for type n, e.g.
     * 0x20 is TYPE_ANSWER. availableMask marks the items the device offers, permissionMask those
     * currently open, and fixedMask is passed through to the adapter. itemCount always equals the
     * number of bits set in availableMask.
     */
    private int availableMask = 0;
    private int itemCount = 0;
    private int fixedMask = 0;
    private int permissionMask = 0;

    /**
     * Called by the adapter with the toggled LoadingSwitch, its new state and its grid position.
     * The position is mapped to a permission key and sent as a one-field JSON object, e.g. turning
     * playback on sends {"pb":1}; any state other than 1 sends 0.
     */
    @Override
    public void onAuthorityChanged(View itemView, final int state, int position) {
        final LoadingSwitch loadingSwitch = (LoadingSwitch) itemView;
        final String permString = adapter.getPermissionKey(position);
        String params;
        if (state == 1){
            params = "{\"" + permString + "\":1}";  //state == 1 , "OPEN" Setting
        }else {
            params = "{\"" + permString + "\":0}";  //state != 1 , "CLOSE" Setting
        }
        // The switch shows loading until the server answers; on failure cancel is called on it and
        // the local record is left unchanged.
        loadingSwitch.setLoading(true);
        DeviceApi.setSharePermission(sharingInfo.id, params, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                loadingSwitch.setLoading(false);
                // Only a successful response updates the local record. The whole record is set as
                // the activity result, so after each toggle the caller gets the latest
                // permissions, a later success replacing the earlier result.
                if (ResponseUtils.isSuccess(result)) {
                    if (state == 1) {
                        sharingInfo.setPermission(permString, 1);
                    } else {
                        sharingInfo.setPermission(permString, 0);
                    }
                    Intent data = new Intent();
                    data.putExtra("result", sharingInfo);
                    setResult(Activity.RESULT_OK, data);
                } else {
                    loadingSwitch.cancel();
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                }
            }
        });
    }

    /**
     * Only live video and answer cells react to taps: both open ScheduleActivity for this device
     * and share, each with its own schedule type; taps on other types do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        int type = adapter.getItemType(pos);
        if (type == AuthorityGridAdapter.TYPE_LIVE_VIDEO) {
            // Device type 1 gets no live video schedule; the adapter also disables the live video
            // icon for this type.
            if (deviceItem.type() == 1) {
                return;
            }
            Intent intent = new Intent(this, ScheduleActivity.class);
            intent.putExtra("extra_device_id", deviceItem.physical_id);
            intent.putExtra("share_info", sharingInfo);
            intent.putExtra("schedule_type", 4);
            startActivity(intent);
        } else if (type == AuthorityGridAdapter.TYPE_ANSWER) {
            Intent intent = new Intent(this, ScheduleActivity.class);
            intent.putExtra("extra_device_id", deviceItem.physical_id);
            intent.putExtra("share_info", sharingInfo);
            intent.putExtra("schedule_type", 8);
            startActivity(intent);
        }
    }

    /**
     * Both extras must be read before initView, because computeAuthorityFlags reads the device
     * type and the sharing permissions; deviceItem comes through the base class helper while
     * sharingInfo is read from the intent directly.
     */
    @Override
    protected void initViewsAndEvents(Bundle state) {
        setContentView(R.layout.fragment_set_auth_mgr);
        setTitle(R.string.title_people_friend_profile);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        initView();

        loadContactInfo();
    }

    private void initView() {
        photoView = (SimpleDraweeView) findViewById(R.id.iv_user_photo);
        genderIcon = (ImageView) findViewById(R.id.iv_user_gender);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        aboutView = (TextView) findViewById(R.id.tv_what_up);
        itemsGrid = (GridView) findViewById(R.id.items_conatiner);

        // Devices with device_type 19 skip the flags, so itemCount stays 0, the grid is hidden and
        // no adapter is created; onItemClick and onAuthorityChanged then have no grid cells to
        // come from.
        if (deviceItem.device_type != 19) {
            computeAuthorityFlags();
        }
        int capacityItemCount = itemCount;
        if(capacityItemCount == 0)
        {
            Logger.logInfo("capacityItemCount="+capacityItemCount);
            itemsGrid.setVisibility(View.GONE);
        }else {
            adapter = new AuthorityGridAdapter(this, availableMask, itemCount, permissionMask, fixedMask, deviceItem.type(), this);
            itemsGrid.setAdapter(adapter);
            itemsGrid.setOnItemClickListener(this);
            itemsGrid.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adds items one at a time in adapter type order: each block sets its bit, counts the item,
     * and sets the permission bit when the record has that key open. Alarm push is always offered
     * and fixed; types 15 and 16 stop after it (mask 0x01, count 1). A type 14 device gets alarm,
     * live video, rotation, playback, download and lighting: availableMask 0x5F, itemCount 6.
     */
    private void computeAuthorityFlags() {
        // alarm push
        availableMask |= 0x01;
        fixedMask |= 0x01;
        if (sharingInfo.isPermOpen("al")) {
            permissionMask |= 0x01;
        }
        itemCount++;

        if (deviceItem.type() == 15 || deviceItem.type() == 16) {
            return;
        }

        // live Video
        availableMask |= 0x02;
        if (sharingInfo.isPermOpen("rb")) {
            permissionMask |= 0x02;
        }
        itemCount++;

        // rotation
        if (deviceItem.type() == 7
                || deviceItem.type() == 14
        || deviceItem.isExtendValid(9,false)) {
            availableMask |= 0x04;
            if (sharingInfo.isPermOpen("rotation")) {
                permissionMask |= 0x04;
            }
            itemCount++;
        }

        // Playback
        if (deviceItem.type() != 30) {
            availableMask |= 0x08;
            if (sharingInfo.isPermOpen("pb")) {
                permissionMask |= 0x08;
            }
            itemCount++;
        }

        // VideoDownload
        availableMask |= 0x10;
        if (sharingInfo.isPermOpen("vdownload")) {
            permissionMask |= 0x10;
        }
        itemCount++;

        // Answer
        if (deviceItem.type() == 3 || deviceItem.type() == 8) {
            availableMask |= 0x20;
            if (sharingInfo.isPermOpen("answering")) {
                permissionMask |= 0x20;
            }
            fixedMask |= 0x20;
            itemCount++;
        }

        // light control
        boolean lightingFlag = deviceItem.type() == 8 ? deviceItem.getBindDevice() != null && deviceItem.getBindDevice().type() == 6 : deviceItem.type() == 6 || deviceItem.type() == 14;
        if (lightingFlag) {
            availableMask |= 0x40;
            itemCount++;
            if (sharingInfo.isPermOpen("lighting")) {
                permissionMask |= 0x40;
            }
        }
    }

    private ContactDao contactManager;

    /**
     * Fetches the ContactDao singleton once and caches it; a null instance is fetched again on the
     * next call.
     */
    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    /**
     * The fallback name is shown first so the header is filled while the asynchronous lookup by
     * the record's user_id runs. A found contact replaces photo, gender, name and about text; a
     * null result hides the gender icon and reapplies the fallback.
     */
    private void loadContactInfo() {
        showDisplayName();
        if(getContactManager() != null) {
            getContactManager().lookupContact(sharingInfo.user_id, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo contact) {
                    if(contact != null) {
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), photoView);

                        // Gender 1 and 2 pick the two icons; any other value hides the icon.
                        if(contact.gender == 1) {
                            genderIcon.setImageResource(R.drawable.gender_male_icon);
                            genderIcon.setVisibility(View.VISIBLE);
                        } else if(contact.gender == 2) {
                            genderIcon.setImageResource(R.drawable.gender_female_icon);
                            genderIcon.setVisibility(View.VISIBLE);
                        } else {
                            genderIcon.setVisibility(View.GONE);
                        }

                        nameView.setText(contact.showName());
                        aboutView.setText(contact.about);
                    } else {
                        genderIcon.setVisibility(View.GONE);
                        showDisplayName();
                    }
                }
            });
        }
    }

    /**
     * Picks the first non-empty of friend_name and to_email, else to_phone, which is shown even
     * when empty.
     */
    private void showDisplayName() {
        if(!TextUtils.isEmpty(sharingInfo.friend_name)){
            nameView.setText(sharingInfo.friend_name);
        } else if(!TextUtils.isEmpty(sharingInfo.to_email)) {
            nameView.setText(sharingInfo.to_email);
        } else {
            nameView.setText(sharingInfo.to_phone);
        }
    }
}
