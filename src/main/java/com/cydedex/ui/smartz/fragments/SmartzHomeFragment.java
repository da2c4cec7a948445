/*
 * Builds the home screen, which shows either a guide view (no devices) or a device summary with up
 * to four device icons. It also shows an alert line with a red dot and six info blocks that each
 * open a title/content dialog. initViewsAndEvents binds the views, sets the welcome text, wires
 * the clicks, and starts an alarm query and a device load; onResume repeats the alarm query.
 * hasDevices decides where the add buttons lead, and resumed gates device-load results. The
 * "key_alarm_id" preference remembers the first alarm id seen so the dot appears only when that id
 * changes.
 */
package com.cydedex.ui.smartz.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.UserInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.itemview.PhotoView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.smartz.SessionState;
import com.cydedex.ui.smartz.datepicker.TitleContentDialog;
import com.cydedex.n.preference.UserPrefs;

import java.util.List;

public class SmartzHomeFragment extends BaseFragment2 implements View.OnClickListener {

    public static SmartzHomeFragment newInstance() {
        return new SmartzHomeFragment();
    }

    // 引导页 无设备
    private View emptyView;
    // 首页 有设备
    private View deviceListView;
    // 添加设备
    private TextView addDeviceText;
    // 报警
    private TextView alertText;
    /**
     * Shows "welcome" alone or "welcome, <username>"; set once in initViewsAndEvents.
     */
    private TextView welcomeText;
    /**
     * Red dot beside the alert text. It is visible only when the first alarm's id differs from the
     * stored "key_alarm_id", or when nothing is stored yet.
     */
    private ImageView alertDot;

    /**
     * Four icon slots for the device summary; devices after the fourth in the list are never
     * shown.
     */
    private PhotoView devicePhoto0, devicePhoto1, devicePhoto2, devicePhoto3;


    /**
     * Written by onDevicesLoaded and onDevicesStored and read when the add buttons are clicked. It stays false
     * until a non-empty list has been loaded.
     */
    boolean hasDevices = false;

    /**
     * Passes the same arguments, including 5, as the add buttons use when hasDevices is false.
     */
    public void startAddDevice() {
        AddDeviceActivity.start(this, hostActivity, 5);
    }

    @Override
    protected void initViewsAndEvents() {

        Log.e("aaa", "============================================  initViewsAndEvents");

        // These fields must be bound before the queries below start, because their callbacks write
        // into these views.
        emptyView = findView(R.id.view_A);
        deviceListView = findView(R.id.view_B);
        addDeviceText = (TextView) findView(R.id.mTv_add);
        alertText = (TextView) findView(R.id.mTv_alert);
        welcomeText = (TextView) findView(R.id.mTv_name);
        alertDot = (ImageView) findView(R.id.mIvRed);
        devicePhoto0 = (PhotoView) findView(R.id.mPv0);
        devicePhoto1 = (PhotoView) findView(R.id.mPv1);
        devicePhoto2 = (PhotoView) findView(R.id.mPv2);
        devicePhoto3 = (PhotoView) findView(R.id.mPv3);


        // titles and contents are parallel arrays of six entries. Index i of each is paired with
        // block_i in onClick, so reordering either array changes which dialog a block opens.
        titles = new String[]{getResources().getString(R.string.txt_fragmenta_title0), getResources().getString(R.string.txt_fragmenta_title1),
                getResources().getString(R.string.txt_fragmenta_title2), getResources().getString(R.string.txt_fragmenta_title3),
                getResources().getString(R.string.txt_fragmenta_title4), getResources().getString(R.string.txt_fragmenta_title5)
        };
        contents = new String[]{getResources().getString(R.string.txt_fragmenta_content0), getResources().getString(R.string.txt_fragmenta_content1),
                getResources().getString(R.string.txt_fragmenta_content2), getResources().getString(R.string.txt_fragmenta_content3),
                getResources().getString(R.string.txt_fragmenta_content4), getResources().getString(R.string.txt_fragmenta_content5),
        };

        // Starts from the welcome_user resource as a fallback name and replaces it with the
        // logged-in user's name when that name is non-empty. For username "u1" the text becomes
        // the welcome string followed by ", u1". The else branch is reached only if the fallback
        // resource itself is empty.
        String userName = getResources().getString(R.string.txt_activity_welcome_user);
        UserInfo userInfo = LoginManager.getLoginInfoLazy().user;
        if (null != userInfo && !TextUtils.isEmpty(userInfo.username)) {
            userName = userInfo.username;
        }
        if (!TextUtils.isEmpty(userName)) {
            userName = getResources().getString(R.string.txt_activity_welcome) + ", " + userName;
            welcomeText.setText(userName);
        } else {
            welcomeText.setText(getResources().getString(R.string.txt_activity_welcome));
        }

        // All six blocks go to this fragment's onClick(View), which picks the dialog by view id.
        findView(R.id.block_0).setOnClickListener(this);
        findView(R.id.block_1).setOnClickListener(this);
        findView(R.id.block_2).setOnClickListener(this);
        findView(R.id.block_3).setOnClickListener(this);
        findView(R.id.block_4).setOnClickListener(this);
        findView(R.id.block_5).setOnClickListener(this);
        // With devices loaded, this opens MainActivity; otherwise it opens AddDeviceActivity. The
        // icon below repeats this logic, so change both together.
        findView(R.id.mTv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasDevices) {
                    startActivity(new Intent(SmartzHomeFragment.this.getContext(), MainActivity.class));
                } else {
                    AddDeviceActivity.start(SmartzHomeFragment.this, hostActivity, 5);
                }
            }
        });
        findView(R.id.mIv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasDevices) {
                    startActivity(new Intent(SmartzHomeFragment.this.getContext(), MainActivity.class));
                } else {
                    AddDeviceActivity.start(SmartzHomeFragment.this, hostActivity, 5);
                }
            }
        });

        // Tapping the device summary always opens MainActivity, whatever hasDevices holds.
        findView(R.id.view_B).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SmartzHomeFragment.this.getContext(), MainActivity.class));
            }
        });

        findView(R.id.mTv_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("aaa", "alert================  ");


                // Sets the shared SessionState.sessionFlag to 999 and passes fragment_index 1 to
                // MainActivity before starting it.
                SessionState.sessionFlag = 999;
                Intent intent = new Intent(SmartzHomeFragment.this.getContext(), MainActivity.class);
                intent.putExtra("fragment_index", 1);
                startActivity(intent);

                // Resets the text to "no new alert" right after launching. The dot is left as it
                // is until the next alarm query.
                alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
            }
        });


        // First alarm query. onResume runs the same logic, so any change here must be made there
        // too.
        AlarmManager.getInstance().queryAllAlarmsSorted(new AlarmManager.OnAlarmListResultListener() {
            @Override
            public void onAlarmListResult(int requestID, List<AlarmItem> data, int status) {
                // The result can arrive after the fragment is gone; touching views or resources
                // then is skipped.
                if (!isAlive()) {
                    return;
                }
                // A null list and an empty list end the same way: "no new alert" text and a hidden
                // dot.
                if (data == null) {
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    alertDot.setVisibility(View.GONE);
                } else if (data.isEmpty()) {
                    alertDot.setVisibility(View.GONE);
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                } else {
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_alert));

                    // An empty stored id shows the dot. Otherwise the dot is hidden when the stored
                    // id equals the id of element 0 and shown when they differ. For example,
                    // stored "a" with newest "b" shows it, and stored "b" with newest "b" hides
                    // it.
                    String prevID = UserPrefs.getPrefs().getString("key_alarm_id", "");
                    String newID = data.get(0).id;

                    if (TextUtils.isEmpty(prevID)) {
                        alertDot.setVisibility(View.VISIBLE);
                    } else {
                        if (prevID.contentEquals(newID)) {
                            alertDot.setVisibility(View.GONE);
                        } else {
                            alertDot.setVisibility(View.VISIBLE);
                        }
                    }
                    // Stores element 0's id after every non-empty result. With nothing stored and
                    // first id "b", the dot shows and "b" is saved. The next query (e.g. onResume)
                    // with first id "b" hides the dot.
                    UserPrefs.getPrefs().putString("key_alarm_id", data.get(0).id);
                }
            }
        });


        // Both callbacks update the same views; onDevicesLoaded also sets hasDevices to false for
        // null or empty lists, while onDevicesStored does not.
        DeviceManager.getInstance().loadDeviceList(new DeviceManager.DeviceCollectionCallback() {
            @Override
            public void onDevicesLoaded(int requestID, boolean successful, List<DeviceItem> devices) {
                if (!isAlive()) {
                    return;
                }
                // Results that arrive while the fragment is paused are dropped; onDevicesStored
                // has no such check.
                if (!resumed) {
                    return;
                }
                // A null or empty list shows the guide view, sets the label to "add new devices"
                // and marks hasDevices false, so the add buttons open AddDeviceActivity.
                if (devices == null) {
                    Log.e("aaa", "================  refreshDevices  A");
                    emptyView.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                    addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    hasDevices = false;
                    return;
                }
                if (devices.isEmpty()) {
                    Log.e("aaa", "================  refreshDevices  B");
                    emptyView.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                    addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    hasDevices = false;
                    return;
                }
                // From here the list has at least one device, so the label switches to the device
                // list and the add buttons open MainActivity.
                hasDevices = true;
                addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_device_list));

                emptyView.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);
                // The list size picks how many slots are visible. For 2 devices, slots 0 and 1
                // show and slots 2 and 3 are hidden. For 6 devices, all four show the icons of
                // devices 0 to 3.
                if (devices.size() == 1) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.GONE);
                    devicePhoto2.setVisibility(View.GONE);
                    devicePhoto3.setVisibility(View.GONE);
                    // Each icon URL comes from the device's device_model via ApiUrls.getIconUrl
                    // and is then passed through UrlUtils.buildUrlWithToken before loading.
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                } else if (devices.size() == 2) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.VISIBLE);
                    devicePhoto2.setVisibility(View.GONE);
                    devicePhoto3.setVisibility(View.GONE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto1, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(1).device_model)));
                } else if (devices.size() == 3) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.VISIBLE);
                    devicePhoto2.setVisibility(View.VISIBLE);
                    devicePhoto3.setVisibility(View.GONE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto1, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(1).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto2, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(2).device_model)));
                } else if (devices.size() >= 4) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.VISIBLE);
                    devicePhoto2.setVisibility(View.VISIBLE);
                    devicePhoto3.setVisibility(View.VISIBLE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto1, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(1).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto2, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(2).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto3, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(3).device_model)));
                }
            }

            @Override
            public void onDevicesStored(boolean successful, List<DeviceItem> devices) {
                if (!isAlive()) {
                    return;
                }
                // For null or empty lists this branch leaves hasDevices unchanged, so an earlier
                // true value stays true and the add buttons keep opening MainActivity.
                if (devices == null) {
                    emptyView.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                    addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    return;
                }
                if (devices.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                    addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    return;
                }
                hasDevices = true;
                addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_device_list));

                emptyView.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);

                // Same slot layout and icon loading as in onDevicesLoaded.
                if (devices.size() == 1) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.GONE);
                    devicePhoto2.setVisibility(View.GONE);
                    devicePhoto3.setVisibility(View.GONE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                } else if (devices.size() == 2) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.VISIBLE);
                    devicePhoto2.setVisibility(View.GONE);
                    devicePhoto3.setVisibility(View.GONE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto1, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(1).device_model)));
                } else if (devices.size() == 3) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.VISIBLE);
                    devicePhoto2.setVisibility(View.VISIBLE);
                    devicePhoto3.setVisibility(View.GONE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto1, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(1).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto2, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(2).device_model)));
                } else if (devices.size() >= 4) {
                    devicePhoto0.setVisibility(View.VISIBLE);
                    devicePhoto1.setVisibility(View.VISIBLE);
                    devicePhoto2.setVisibility(View.VISIBLE);
                    devicePhoto3.setVisibility(View.VISIBLE);
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto0, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(0).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto1, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(1).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto2, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(2).device_model)));
                    com.facebook.fresco.helper.ImageLoader.setViewImage(devicePhoto3, UrlUtils.buildUrlWithToken(ApiUrls.getIconUrl(devices.get(3).device_model)));
                }
            }
        });
    }

    /**
     * Null until initViewsAndEvents fills them; onClick indexes into them by block.
     */
    String[] titles = null;
    String[] contents = null;

    @Override
    public void onClick(View v) {
        // Only the six block views are registered with this listener, so each click that reaches
        // here matches one case and sets dialog.
        Dialog dialog = null;
        switch (v.getId()) {
            case R.id.block_0:
                dialog = new TitleContentDialog(getContext(), titles[0], contents[0]);
                break;
            case R.id.block_1:
                dialog = new TitleContentDialog(getContext(), titles[1], contents[1]);
                break;
            case R.id.block_2:
                dialog = new TitleContentDialog(getContext(), titles[2], contents[2]);
                break;
            case R.id.block_3:
                dialog = new TitleContentDialog(getContext(), titles[3], contents[3]);
                break;
            case R.id.block_4:
                dialog = new TitleContentDialog(getContext(), titles[4], contents[4]);
                break;
            case R.id.block_5:
                dialog = new TitleContentDialog(getContext(), titles[5], contents[5]);
                break;
            default:
                break;
        }
        // Cancelable lets the back key close the info dialog.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * True between onResume and onPause; onDevicesLoaded reads it to ignore results while the
     * fragment is not in the foreground.
     */
    boolean resumed = false;

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that device results arriving while paused are ignored.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Re-runs the alarm query on every resume so the alert text and dot are refreshed after
        // returning from other screens. Because the previous query stored the first id, an
        // unchanged first alarm now hides the dot.
        AlarmManager.getInstance().queryAllAlarmsSorted(new AlarmManager.OnAlarmListResultListener() {
            @Override
            public void onAlarmListResult(int requestID, List<AlarmItem> data, int status) {
                if (!isAlive()) {
                    return;
                }
                if (data == null) {
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    alertDot.setVisibility(View.GONE);
                } else if (data.isEmpty()) {
                    alertDot.setVisibility(View.GONE);
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                } else {


                    alertText.setText(getResources().getString(R.string.txt_fragmenta_alert));

                    // Same comparison as the first query: nothing stored shows the dot, an equal
                    // first id hides it, and a different one shows it.
                    String prevID = UserPrefs.getPrefs().getString("key_alarm_id", "");
                    String newID = data.get(0).id;

                    if (TextUtils.isEmpty(prevID)) {
                        alertDot.setVisibility(View.VISIBLE);
                    } else {
                        if (prevID.contentEquals(newID)) {
                            alertDot.setVisibility(View.GONE);
                        } else {
                            alertDot.setVisibility(View.VISIBLE);
                        }
                    }


                    // Saves the first id so the next query compares against it.
                    UserPrefs.getPrefs().putString("key_alarm_id", data.get(0).id);


                }
            }
        });

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflating with a null parent means the layout's root layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_a, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }
}
