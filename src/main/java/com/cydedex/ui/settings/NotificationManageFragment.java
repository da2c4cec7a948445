/*
 * Settings screen for notifications: a master switch plus sound, vibrate and light switches kept
 * in local preferences, and four AI detection switches (people, animal, vehicle, other) synced
 * with the server. bindViews looks up the views, wires every switch to checkedListener, disables
 * the AI switches and then calls setupSubscription. setupSubscription enables the AI switches and
 * loads their server values only when some device has if_cvr 1 or 2. initData reads the local
 * preferences into the switches, so it depends on the views bound by bindViews. Sound, vibrate and
 * light share one int bit mask under "notification_alert_action", while the four AI states are
 * cached in int fields that mirror the switches and are sent together whenever one changes; on
 * Smartz builds a subscription prompt is also shown whose text and target depend on the account's
 * cloud status.
 */
package com.cydedex.ui.settings;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.LoginManager;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.service.NotificationHelper;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the LoadingSwitch.OnSwitchListener through onSwitchClick, which flips the local
 * notification switches itself.
 */
public class NotificationManageFragment extends BaseFragment2 implements LoadingSwitch.OnSwitchListener {

    /**
     * Rows for vibrate, sound and light; each row holds the LoadingSwitch that bindViews takes
     * from it.
     */
    private TextTextItemView vibrateItem;
    private TextTextItemView soundItem;
    private TextTextItemView lightItem;

    /**
     * notificationSwitch is the master toggle; soundSwitch, vibrateSwitch and lightSwitch each
     * stand for one bit of the notification_alert_action mask, with state 1 meaning on and 0 off.
     */
    private LoadingSwitch notificationSwitch;
    private LoadingSwitch soundSwitch;
    private LoadingSwitch vibrateSwitch;
    private LoadingSwitch lightSwitch;

    /**
     * Shown only while the master switch is on and hidden otherwise.
     */
    private LinearLayout subContainer;

    /**
     * Rows and switches for the four AI detection types; the switches stay disabled until
     * setupSubscription finds a device with if_cvr 1 or 2.
     */
    private TextTextItemView peopleItem;
    private TextTextItemView animalItem;
    private TextTextItemView vehicleItem;
    private TextTextItemView otherItem;
    private LoadingSwitch peopleSwitch;
    private LoadingSwitch animalSwitch;
    private LoadingSwitch vehicleSwitch;
    private LoadingSwitch otherSwitch;
    /**
     * Hint shown next to the disabled AI rows on non-Smartz builds; it is hidden on Smartz builds
     * and whenever the AI rows are enabled.
     */
    private TextView hintView;
    private TextTextItemView notificationItem;
    /**
     * tip is the underlined subscription prompt and leadLayout its clickable container; both are
     * changed only on Smartz builds.
     */
    private TextView tip;
    private LinearLayout leadLayout;

    /**
     * Applies local preferences to the switches; it dereferences the switch fields, so bindViews
     * must have run first. A missing dose_show_notification counts as on, which also makes the sub
     * container visible.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.setting_notification_manager);

        boolean isOpenNotify = UserPrefs.getBoolean("dose_show_notification", true);
        notificationSwitch.setState(isOpenNotify ? 1 : 0);
        subContainer.setVisibility(isOpenNotify ? View.VISIBLE : View.GONE);

        // An unset mask defaults to 0xFFFFFFFF with every bit set, so sound, vibrate and lights
        // all start on. Each switch shows one bit: with Notification.DEFAULT_VIBRATE being 2, a
        // stored mask of 5 gives 5 & 2 = 0, so vibrate starts off while sound (1) and lights (4)
        // start on.
        int action = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
        soundSwitch.setState((action & Notification.DEFAULT_SOUND) != 0 ? 1 : 0);
        vibrateSwitch.setState((action & Notification.DEFAULT_VIBRATE) != 0 ? 1 : 0);
        lightSwitch.setState((action & Notification.DEFAULT_LIGHTS) != 0 ? 1 : 0);
    }

    /**
     * Order matters here: setAiItemsEnabled touches the AI switches and hintView, and
     * setupSubscription uses tip, leadLayout and the AI switches, so both are called only after
     * those fields are assigned.
     */
    @Override
    protected void bindViews() {
        notificationItem = (TextTextItemView) findView(R.id.item_notification);
        soundItem = (TextTextItemView) findView(R.id.item_notification_mgr_sound);
        vibrateItem = (TextTextItemView) findView(R.id.item_notification_mgr_vibrate);
        lightItem = (TextTextItemView) findView(R.id.item_notification_mgr_light);

        peopleItem = (TextTextItemView) findView(R.id.item_ai_people);
        animalItem = (TextTextItemView) findView(R.id.item_ai_animal);
        vehicleItem = (TextTextItemView) findView(R.id.item_ai_vehicles);
        otherItem = (TextTextItemView) findView(R.id.item_ai_other);
        hintView = (TextView) findView(R.id.tv_hint);
        tip = (TextView) findView(R.id.mTvTip);
        leadLayout = (LinearLayout) findView(R.id.mLL_lead);

        peopleItem.getValueView().setTextColor(Color.GRAY);

        // The switch controls live inside the row views, so each row must be found before its
        // switch is taken from it.
        notificationSwitch = notificationItem.getLoadingSwitchView();
        soundSwitch = soundItem.getLoadingSwitchView();
        vibrateSwitch = vibrateItem.getLoadingSwitchView();
        lightSwitch = lightItem.getLoadingSwitchView();

        peopleSwitch = peopleItem.getLoadingSwitchView();
        vehicleSwitch = vehicleItem.getLoadingSwitchView();
        animalSwitch = animalItem.getLoadingSwitchView();
        otherSwitch = otherItem.getLoadingSwitchView();

        // AI switches start disabled with grey labels; only the device query in setupSubscription
        // can enable them.
        setAiItemsEnabled(false);

        subContainer = (LinearLayout) findView(R.id.item_notification_sub_container);

        // All eight switches share checkedListener, which tells them apart by comparing the
        // reported view with each field.
        notificationSwitch.setOnCheckedChangedListener(checkedListener);
        soundSwitch.setOnCheckedChangedListener(checkedListener);
        vibrateSwitch.setOnCheckedChangedListener(checkedListener);
        lightSwitch.setOnCheckedChangedListener(checkedListener);

        peopleSwitch.setOnCheckedChangedListener(checkedListener);
        vehicleSwitch.setOnCheckedChangedListener(checkedListener);
        animalSwitch.setOnCheckedChangedListener(checkedListener);
        otherSwitch.setOnCheckedChangedListener(checkedListener);

        setupSubscription();
    }

    /**
     * Handles state changes from any of the eight switches, with state 1 meaning on. Local
     * switches write their preference at once; AI switches update the cached state fields and push
     * all four values to the server.
     */
    LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int state) {
            boolean isOpen = state == 1;
            // Raised for every change, whatever the switch, and even when an AI branch below
            // returns early.
            NotificationHelper.needNewChannel = true;

            if (view == notificationSwitch) {
                // 显示/隐藏子项设置
                subContainer.setVisibility(isOpen ? View.VISIBLE : View.GONE);
                // 保存开关状态
                UserPrefs.putBoolean("dose_show_notification", isOpen);

            } else if (view == soundSwitch) {
                // Read-modify-write of the shared mask: turning sound off on the default mask
                // gives 0xFFFFFFFF & ~1 = 0xFFFFFFFE, leaving vibrate and lights set, and turning
                // it back on ORs bit 1 in again. The vibrate and light branches do the same for
                // their own bit.
                int mode = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
                mode = isOpen ? (mode | Notification.DEFAULT_SOUND) : (mode & ~Notification.DEFAULT_SOUND);
                UserPrefs.putInt("notification_alert_action", mode);
            } else if (view == vibrateSwitch) {
                int mode = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
                mode = isOpen ? (mode | Notification.DEFAULT_VIBRATE) : (mode & ~Notification.DEFAULT_VIBRATE);
                UserPrefs.putInt("notification_alert_action", mode);
            } else if (view == lightSwitch) {
                int mode = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
                mode = isOpen ? (mode | Notification.DEFAULT_LIGHTS) : (mode & ~Notification.DEFAULT_LIGHTS);
                UserPrefs.putInt("notification_alert_action", mode);
            } else if (view == peopleSwitch) {
                // A report of the value already cached is ignored; because loadAiConfig updates
                // the cached fields before calling setState, any such report coming back through
                // this listener stops here instead of resending the config.
                if (state == peopleState) {
                    return;
                }
                peopleState = state;
                Logger.logInfoWithTag("jb:", "currentState=" + state
                        + " people_motion_state:" + peopleState
                        + " animal_motion_state:" + animalState
                        + " vehicle_motion_state:" + vehicleState
                        + " other_motion_state:" + otherState);
                // At least one AI type must stay on: if this change would turn off the last one,
                // the switch is forced back to 1, the cached state restored, a toast shown and
                // nothing is sent. Example: with only people on, turning people off makes all four
                // 0 and takes this path.
                if (peopleState == 0 && animalState == 0 && vehicleState == 0 && otherState == 0) {
                    AppUtils.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    peopleSwitch.setState(1);
                    peopleState = 1;
                    return;
                }

                // The payload always carries all four states, not only the changed one, so the
                // server receives the whole AI config each time; if a JSONException occurs nothing
                // is sent, but the cached state keeps the new value.
                try {
                    JSONObject jsonPostData = new JSONObject();
                    jsonPostData.put("people_motion", peopleState);
                    jsonPostData.put("animal_motion", animalState);
                    jsonPostData.put("vehicle_motion", vehicleState);
                    jsonPostData.put("other_motion", otherState);
                    Logger.logInfo("jb:" + jsonPostData.toString());
                    saveAiConfig(jsonPostData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (view == animalSwitch) {
                // Same guard, last-one check and four-value payload as the people branch, applied
                // to the animal switch.
                if (state == animalState) {
                    return;
                }
                animalState = state;
                Logger.logInfoWithTag("jb:", "currentState=" + state
                        + " people_motion_state:" + peopleState
                        + " animal_motion_state:" + animalState
                        + " vehicle_motion_state:" + vehicleState
                        + " other_motion_state:" + otherState);
                if (peopleState == 0 && animalState == 0 && vehicleState == 0 && otherState == 0) {
                    AppUtils.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    animalSwitch.setState(1);
                    animalState = 1;
                    return;
                }
                try {
                    JSONObject jsonPostData = new JSONObject();
                    jsonPostData.put("people_motion", peopleState);
                    jsonPostData.put("animal_motion", animalState);
                    jsonPostData.put("vehicle_motion", vehicleState);
                    jsonPostData.put("other_motion", otherState);
                    animalState = state;
                    Logger.logInfo("jb:" + jsonPostData.toString());
                    saveAiConfig(jsonPostData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (view == vehicleSwitch) {
                // Vehicle branch, following the same flow as the people branch.
                if (state == vehicleState) {
                    return;
                }
                vehicleState = state;
                Logger.logInfoWithTag("jb:", "currentState=" + state
                        + " people_motion_state:" + peopleState
                        + " animal_motion_state:" + animalState
                        + " vehicle_motion_state:" + vehicleState
                        + " other_motion_state:" + otherState);
                if (peopleState == 0 && animalState == 0 && vehicleState == 0 && otherState == 0) {
                    AppUtils.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    vehicleSwitch.setState(1);
                    vehicleState = 1;
                    return;
                }
                try {
                    JSONObject jsonPostData = new JSONObject();
                    jsonPostData.put("people_motion", peopleState);
                    jsonPostData.put("animal_motion", animalState);
                    jsonPostData.put("vehicle_motion", vehicleState);
                    jsonPostData.put("other_motion", otherState);
                    vehicleState = state;
                    Logger.logInfo("jb:" + jsonPostData.toString());
                    saveAiConfig(jsonPostData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (view == otherSwitch) {
                // Other branch, following the same flow as the people branch.
                if (state == otherState) {
                    return;
                }
                otherState = state;
                Logger.logInfoWithTag("jb:", "currentState=" + state
                        + " people_motion_state:" + peopleState
                        + " animal_motion_state:" + animalState
                        + " vehicle_motion_state:" + vehicleState
                        + " other_motion_state:" + otherState);
                if (peopleState == 0 && animalState == 0 && vehicleState == 0 && otherState == 0) {
                    AppUtils.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    otherSwitch.setState(1);
                    otherState = 1;
                    return;
                }
                try {
                    JSONObject jsonPostData = new JSONObject();
                    jsonPostData.put("people_motion", peopleState);
                    jsonPostData.put("animal_motion", animalState);
                    jsonPostData.put("vehicle_motion", vehicleState);
                    jsonPostData.put("other_motion", otherState);
                    otherState = state;
                    Logger.logInfo("jb:" + jsonPostData.toString());
                    saveAiConfig(jsonPostData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Click path from LoadingSwitch.OnSwitchListener: it receives the current state and flips it,
     * 1 to 0 and 0 to 1, shows the new state and stores it the same way checkedListener does. Only
     * the master, sound, vibrate and light switches are handled here; any other view just logs its
     * caller.
     */
    @Override
    public void onSwitchClick(View view, int state) {
        int switchState = state == 1 ? 0 : 1;

        if (view == notificationSwitch) {
            notificationSwitch.setState(switchState);
            // 显示/隐藏子项设置
            subContainer.setVisibility(switchState == 0 ? View.GONE : View.VISIBLE);
            // Stored as true only when the new state is 1.
            UserPrefs.putBoolean("dose_show_notification", switchState == 1);
        } else if (view == soundSwitch) {
            soundSwitch.setState(switchState);
            int mode = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
            mode = switchState == 0 ? (mode & ~Notification.DEFAULT_SOUND) : (mode | Notification.DEFAULT_SOUND);
            UserPrefs.putInt("notification_alert_action", mode);
        } else if (view == vibrateSwitch) {
            vibrateSwitch.setState(switchState);
            int mode = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
            mode = switchState == 0 ? (mode & ~Notification.DEFAULT_VIBRATE) : (mode | Notification.DEFAULT_VIBRATE);
            UserPrefs.putInt("notification_alert_action", mode);
        } else if (view == lightSwitch) {
            lightSwitch.setState(switchState);
            int mode = UserPrefs.getInt("notification_alert_action", 0xFFFFFFFF);
            mode = switchState == 0 ? (mode & ~Notification.DEFAULT_LIGHTS) : (mode | Notification.DEFAULT_LIGHTS);
            UserPrefs.putInt("notification_alert_action", mode);
        } else {
            Logger.logInfoWithCaller();
        }
    }

    /**
     * Sets up the subscription prompt on Smartz builds, then on every build decides from the
     * device list whether the AI switches can be used.
     */
    private void setupSubscription() {
        boolean isSmartz = AppConfig.isSmartzBuild();
        if (isSmartz) {
            hintView.setVisibility(View.GONE);
            // setFlags replaces all paint flags, so
            // anti-aliasing has to be set again afterwards.
            tip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tip.getPaint().setAntiAlias(true);
            // Prompt text by cloud status: 0 shows "Start Free trial", -1, -2 and -3 show
            // "Subscribe now", and any other value hides the prompt.
            LoginManager.fetchCloudStatus(new LoginManager.CloudStatusListener() {
                @Override
                public void onRecv(int cloudStatus) {
                    if (cloudStatus == 0) {
                        tip.setText("Start Free trial");
                        leadLayout.setVisibility(View.VISIBLE);
                    } else if (cloudStatus == -1 || cloudStatus == -2 || cloudStatus == -3) {
                        tip.setText("Subscribe now");
                        leadLayout.setVisibility(View.VISIBLE);
                    } else {
                        tip.setText("Subscribe now");
                        leadLayout.setVisibility(View.GONE);
                    }
                }
            });


            leadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The status is read again at click time rather than taken from the fetch
                    // above; statuses other than 0, -1, -2 and -3 make the click do nothing.
                    int status = LoginManager.getCloudStatus();
                    if (status == 0) {
                        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                            @Override
                            public void onResult(List<DeviceItem> items) {
                                // frequent becomes true if any device is not low-power; an empty
                                // list leaves it false.
                                boolean frequent = false;
                                for (DeviceItem deviceItem : items) {
                                    if (!deviceItem.isLowpowerDevice()) {
                                        frequent = true;
                                    }
                                }

                                Intent intent = new Intent(getContext(), SubscribeLeadActivity.class);
                                // cloud_device_key is 0 when a non-low-power device exists and 1
                                // otherwise; for example, two low-power devices give 1.
                                if (frequent) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }

                                // The status is read once more inside the callback, so the trial
                                // flag is 1 only if it is still 0 when the device query returns.
                                intent.putExtra("cloud_trial_key", LoginManager.getCloudStatus() == 0 ? 1 : 0);
                                getContext().startActivity(intent);

                            }
                        });

                    } else if (status == -1 || status == -2 || status == -3) {
                        // Same device check as the status-0 branch, but for these statuses the
                        // trial flag is always 0.
                        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
                            @Override
                            public void onResult(List<DeviceItem> items) {
                                boolean frequent = false;
                                for (DeviceItem deviceItem : items) {
                                    if (!deviceItem.isLowpowerDevice()) {
                                        frequent = true;
                                    }
                                }

                                Intent intent = new Intent(context, SubscribeLeadActivity.class);
                                if (frequent) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }

                                intent.putExtra("cloud_trial_key", 0);
                                context.startActivity(intent);

                            }
                        });

                    }
                }
            });
        }

        // Runs on every build: the AI switches are enabled only if at least one device has if_cvr
        // 1 or 2; otherwise, an empty list included, setAiItemsEnabled(false) is applied again and
        // they stay disabled.
        DeviceManager.getInstance().queryAllDevices(new DeviceManager.DeviceItemsCallback() {
            @Override
            public void onResult(List<DeviceItem> items) {
                boolean hasAliDeviceAuthorized = false;
                for (DeviceItem item : items) {
                    if (item.if_cvr == 1 || item.if_cvr == 2) {
                        hasAliDeviceAuthorized = true;
                        break;
                    }
                }
                setAiItemsEnabled(hasAliDeviceAuthorized);
                if (hasAliDeviceAuthorized) {
                    // Server values are fetched only after enabling, so a disabled screen keeps
                    // the default states of 1.
                    loadAiConfig();
                }
            }
        });
    }

    /**
     * Reads the AI states from the account details under ai_notification and then pushes the
     * cached states to the four switches.
     */
    private void loadAiConfig() {
        LoginManager.fetchAccountDetails(new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonData) {
                if (ResponseUtils.isSuccess(code)) {
                    Logger.logInfo("---getConfigMode:" + jsonData.toString());
                    try {
                        // Each value is cast straight to int; if a key is missing, the
                        // JSONException stops the reads, leaving the fields read before it updated
                        // and the later ones at their previous values.
                        JSONObject aiJsonData = (JSONObject) jsonData.get("ai_notification");
                        peopleState = (int) aiJsonData.get("people_motion");
                        animalState = (int) aiJsonData.get("animal_motion");
                        vehicleState = (int) aiJsonData.get("vehicle_motion");
                        otherState = (int) aiJsonData.get("other_motion");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.logInfo("---get mode fail ---");
                }
                // Runs on success and failure alike, so after a failed request the switches show
                // the cached values, which are 1 unless they were set earlier.
                peopleSwitch.setState(peopleState);
                animalSwitch.setState(animalState);
                vehicleSwitch.setState(vehicleState);
                otherSwitch.setState(otherState);
            }
        });
    }

    /**
     * Sends the four-state JSON string to the server; the result is only logged, so after a
     * failure the switches and cached states keep what the user chose.
     */
    private void saveAiConfig(String str) {
        LoginManager.setAiNotification(str, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonData) {
                if (ResponseUtils.isSuccess(code)) {
                    Logger.logInfo("---set mode ok ---");
                } else {
                    Logger.logInfo("---set mode fail ---");

                }
            }
        });
    }

    /**
     * Turns the AI rows on or off: both the switches and the click-to-toggle on each row. Disabled
     * rows get grey key text and, on non-Smartz builds, the hint is shown; enabled rows get black
     * key text and the hint is hidden.
     */
    private void setAiItemsEnabled(boolean enabled) {
        peopleSwitch.setEnabled(enabled);
        vehicleSwitch.setEnabled(enabled);
        animalSwitch.setEnabled(enabled);
        otherSwitch.setEnabled(enabled);

        peopleItem.setClickForToggle(enabled);
        animalItem.setClickForToggle(enabled);
        vehicleItem.setClickForToggle(enabled);
        otherItem.setClickForToggle(enabled);

        if (!enabled) {
            peopleItem.setKeyTextColor(Color.GRAY);
            animalItem.setKeyTextColor(Color.GRAY);
            vehicleItem.setKeyTextColor(Color.GRAY);
            otherItem.setKeyTextColor(Color.GRAY);
            if (!AppConfig.isSmartzBuild()) {
                hintView.setVisibility(View.VISIBLE);
            }
        } else {
            peopleItem.setKeyTextColor(Color.BLACK);
            animalItem.setKeyTextColor(Color.BLACK);
            vehicleItem.setKeyTextColor(Color.BLACK);
            otherItem.setKeyTextColor(Color.BLACK);
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the layout with no parent, so its root is not attached to the container here.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_fragment_notification_manage, null);
    }

    /**
     * Cached AI states, 1 for on and 0 for off, mirroring the four switches. They start at 1, are
     * replaced by loadAiConfig, and let checkedListener ignore repeated values and build the full
     * four-value payload.
     */
    private int peopleState = 1;
    private int animalState = 1;
    private int vehicleState = 1;
    private int otherState = 1;
}
