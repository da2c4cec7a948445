/*
 * Shows and edits how one device will behave when a scene mode runs, writing the user's choices
 * straight into the PushAlarmItem passed in. initData reads the mode and the item from the
 * arguments, decides which on/off sections to show from the item's device type, ownership, passive
 * flag and current flags, then seeds each section through its apply method. A click on an on or
 * off row calls the matching apply method, which updates the pair's selection, the summary text
 * and one flag on the shared alarmItem. When the fragment stops, that same item is posted as event
 * 316, carrying whatever the user left selected. The apply methods use the views found in
 * bindViews, so initData and onClick depend on bindViews having run first.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class SceneModeDeviceSwitchFragment extends BaseFragment2 implements View.OnClickListener {

    private TextView modeNameText;

    /**
     * Section containers; initData sets the visibility of each, except notificationView, which it
     * can only hide.
     */
    private View lightView, cameraView, accessView, motionDetectionView, notificationView, shareView;

    /**
     * Summary rows whose value text shows turn on, turn off or no change for the current flag.
     */
    private TextTextItemView lightItem, cameraItem, accessItem, motionDetectionItem, notificationItem, shareItem;

    /**
     * On/off pairs: in each pair at most one row is selected, and both are cleared when the flag
     * is neither 0 nor 1.
     */
    private TextTextItemView lightOnItem, lightOffItem, cameraOnItem, cameraOffItem, accessOnItem, accessOffItem;

    private TextTextItemView motionOnItem, motionOffItem, notificationOnItem, notificationOffItem, shareOnItem, shareOffItem;

    private ModeInfo modeInfo;

    /**
     * Shared by every apply method, which writes its flag back here, and sent as the event payload
     * on stop, so it is the fragment's result.
     */
    private PushAlarmItem alarmItem;

    /**
     * Both objects go into the argument bundle under the keys initData reads back; initData reads
     * fields from each, so callers must pass non-null values.
     */
    public static SceneModeDeviceSwitchFragment newInstance(ModeInfo info, PushAlarmItem alarm_item) {
        SceneModeDeviceSwitchFragment fragment = new SceneModeDeviceSwitchFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_mode_info", info);
        bundle.putParcelable("extra_push_alarm_item", alarm_item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // With a null root the inflater does not attach the view and does not apply the root
        // element's layout_ attributes against a parent.
        return inflater.inflate(R.layout.fragment_scene_mode_dev_switch, null);
    }

    @Override
    protected void bindViews() {
        modeNameText = (TextView) findView(R.id.tv_mode_name);

        cameraView = findView(R.id.item_camera_view);
        cameraItem = (TextTextItemView) findView(R.id.item_camera);
        cameraOnItem = (TextTextItemView) findView(R.id.item_camera_turn_on);
        cameraOffItem = (TextTextItemView) findView(R.id.item_camera_turn_off);
        // Only the on/off rows get this fragment as listener; summary rows and section containers
        // stay inert.
        cameraOnItem.setOnClickListener(this);
        cameraOffItem.setOnClickListener(this);

        lightView = findView(R.id.item_light_view);
        lightItem = (TextTextItemView) findView(R.id.item_light);
        lightOnItem = (TextTextItemView) findView(R.id.item_light_turn_on);
        lightOffItem = (TextTextItemView) findView(R.id.item_light_turn_off);
        lightOnItem.setOnClickListener(this);
        lightOffItem.setOnClickListener(this);

        accessView = findView(R.id.item_access_view);
        accessItem = (TextTextItemView) findView(R.id.item_access);
        accessOnItem = (TextTextItemView) findView(R.id.item_access_turn_on);
        accessOffItem = (TextTextItemView) findView(R.id.item_access_turn_off);
        accessOnItem.setOnClickListener(this);
        accessOffItem.setOnClickListener(this);

        motionDetectionView = findView(R.id.item_motion_detection_view);
        motionDetectionItem = (TextTextItemView) findView(R.id.item_motion_detection);
        motionOnItem = (TextTextItemView) findView(R.id.item_motion_detection_turn_on);
        motionOffItem = (TextTextItemView) findView(R.id.item_motion_detection_turn_off);
        motionOnItem.setOnClickListener(this);
        motionOffItem.setOnClickListener(this);

        notificationView = findView(R.id.item_notification_view);
        notificationItem = (TextTextItemView) findView(R.id.item_notification);
        notificationOnItem = (TextTextItemView) findView(R.id.item_notification_turn_on);
        notificationOffItem = (TextTextItemView) findView(R.id.item_notification_turn_off);
        notificationOnItem.setOnClickListener(this);
        notificationOffItem.setOnClickListener(this);

        shareView = findView(R.id.item_share_view);
        shareItem = (TextTextItemView) findView(R.id.item_share);
        shareOnItem = (TextTextItemView) findView(R.id.item_share_turn_on);
        shareOffItem = (TextTextItemView) findView(R.id.item_share_turn_off);
        shareOnItem.setOnClickListener(this);
        shareOffItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Both arguments must be present, because the lines below read fields from both objects.
        modeInfo = (ModeInfo) parcelableFromArguments("extra_mode_info");
        alarmItem = (PushAlarmItem) parcelableFromArguments("extra_push_alarm_item");
        setTitle(modeInfo.mode_name);
        // The two labels differ only in the trailing word; for example device "Hall" and mode
        // "Away" give "Hall in Away mode" or "Hall in Away".
        if (AppConfig.usesModeSuffix()) {
            modeNameText.setText(alarmItem.device_name + " in " + modeInfo.mode_name + " mode");
        } else {
            modeNameText.setText(alarmItem.device_name + " in " + modeInfo.mode_name);
        }

        // check if light on/off will be shown.
        if (alarmItem.device_type == 6) {
            // The light section appears only for device type 6.
            lightView.setVisibility(View.VISIBLE);
        } else {
            lightView.setVisibility(View.GONE);
        }

        // check if motion detection will be shown.
        if (alarmItem.device_type == 31) {
            // The motion section appears only for device type 31.
            motionDetectionView.setVisibility(View.VISIBLE);
        } else {
            motionDetectionView.setVisibility(View.GONE);
        }

        // check if set device on/off will be shown.
        if (alarmItem.device_type == 36) {
            // Type 36 always hides this section; for any other type it is shown only for an owner
            // whose device_on is not -1, whose type is outside the listed set and whose is_passive
            // is 0. For example owner, device_on 0, type 5, not passive shows it, while the same
            // item with type 3 hides it.
            cameraView.setVisibility(View.GONE);
        } else {
            if (alarmItem.is_owner == 1 && alarmItem.device_on != -1) {
                if (alarmItem.device_type == 6 || alarmItem.device_type == 3 || alarmItem.device_type == 8 ||
                        alarmItem.device_type == 1 || alarmItem.device_type == 30 || alarmItem.device_type == 15 ||
                        alarmItem.device_type == 16 || alarmItem.device_type == 2 || alarmItem.device_type == 19 ||
                        alarmItem.is_passive != 0) {
                    cameraView.setVisibility(View.GONE);
                } else {
                    cameraView.setVisibility(View.VISIBLE);
                }
            } else {
                cameraView.setVisibility(View.GONE);
            }
        }

        // check if access on/off will be shown.
        if (alarmItem.is_owner == 1 && alarmItem.use_on != -1) {
            // Needs an owner with use_on other than -1, and a type outside this set; type 31
            // therefore shows motion detection but never access.
            if (alarmItem.device_type == 20 || alarmItem.device_type == 19 ||
                    alarmItem.device_type == 28 || alarmItem.device_type == 31 ||
                    alarmItem.device_type == 33 || alarmItem.device_type == 32 ||
                    alarmItem.device_type == 25) {
                accessView.setVisibility(View.GONE);
            } else {
                accessView.setVisibility(View.VISIBLE);
            }
        } else {
            accessView.setVisibility(View.GONE);
        }

        // check if notification on/off will be shown.
        if (alarmItem.device_type == 30 || alarmItem.device_type == 15 || alarmItem.device_type == 16 ||
                alarmItem.device_type == 19 || alarmItem.device_type == 2) {
            // Only hiding happens in this block, so for other types the section keeps the
            // visibility it already has.
            notificationView.setVisibility(View.GONE);
        }
        // alarm_push 2 or 3 also hides the section; applyNotificationState later receives that
        // same value, shows no change and stores it back unchanged.
        if (alarmItem.alarm_push == 2 || alarmItem.alarm_push == 3) {
            notificationView.setVisibility(View.GONE);
        }

        // check if share on/off will be shown.
        if (alarmItem.is_owner == 1 && alarmItem.is_passive == 0 && alarmItem.device_type != 31) {
            // Sharing needs an owner, a non-passive device and a type other than 31.
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // Seeds each section from the stored flags; each call writes the same value back, so
        // alarmItem is unchanged until the user clicks.
        applyCameraState(alarmItem.device_on);

        applyAccessState(alarmItem.use_on);

        applyMotionState(alarmItem.motion_detection);

        applyNotificationState(alarmItem.alarm_push);

        applyShareState(alarmItem.share_on);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the twelve rows registered in bindViews: on passes 1 and off
        // passes 0, so from here a flag can only become 0 or 1, never the no-change value.
        switch (v.getId()) {
            case R.id.item_camera_turn_on:
                applyCameraState(1);
                break;
            case R.id.item_camera_turn_off:
                applyCameraState(0);
                break;
            case R.id.item_light_turn_on:
                applyLightState(1);
                break;
            case R.id.item_light_turn_off:
                applyLightState(0);
                break;
            case R.id.item_access_turn_on:
                applyAccessState(1);
                break;
            case R.id.item_access_turn_off:
                applyAccessState(0);
                break;
            case R.id.item_motion_detection_turn_on:
                applyMotionState(1);
                break;
            case R.id.item_motion_detection_turn_off:
                applyMotionState(0);
                break;
            case R.id.item_notification_turn_on:
                applyNotificationState(1);
                break;
            case R.id.item_notification_turn_off:
                applyNotificationState(0);
                break;
            case R.id.item_share_turn_on:
                applyShareState(1);
                break;
            case R.id.item_share_turn_off:
                applyShareState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Flag 1 selects on, 0 selects off, and any other value clears both and shows no change. The
     * flag is stored whatever its value, so a -1 read in initData is sent unchanged in the event.
     */
    private void applyShareState(int flag) {
        if (flag == 1) {
            shareOnItem.setSelect(true);
            shareOffItem.setSelect(false);
            shareItem.setValueText(getString(R.string.status_turn_on));
        }
        else if (flag == 0) {
            shareOffItem.setSelect(true);
            shareOnItem.setSelect(false);
            shareItem.setValueText(getString(R.string.status_turn_off));
        }
        else {
            shareOnItem.setSelect(false);
            shareOffItem.setSelect(false);
            shareItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.share_on = flag;
    }

    /**
     * Same three-way mapping, stored in alarm_push; the values 2 and 3 that hid the section in
     * initData land in the no-change branch.
     */
    private void applyNotificationState(int flag) {
        if (flag == 1) {
            notificationOnItem.setSelect(true);
            notificationOffItem.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_turn_on));
        }
        else if (flag == 0) {
            notificationOffItem.setSelect(true);
            notificationOnItem.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_turn_off));
        }
        else {
            notificationOnItem.setSelect(false);
            notificationOffItem.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.alarm_push = flag;
    }

    /**
     * Same mapping, stored in motion_detection.
     */
    private void applyMotionState(int flag) {
        if (flag == 1) {
            motionOnItem.setSelect(true);
            motionOffItem.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_turn_on));
        }
        else if (flag == 0){
            motionOffItem.setSelect(true);
            motionOnItem.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_turn_off));
        }
        else {
            motionOnItem.setSelect(false);
            motionOffItem.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.motion_detection = flag;
    }

    /**
     * Same mapping, stored in use_on; a -1 from initData leaves both rows unselected.
     */
    private void applyAccessState(int flag) {
        if (flag == 1) {
            accessOnItem.setSelect(true);
            accessOffItem.setSelect(false);
            accessItem.setValueText(getString(R.string.status_turn_on));
        }
        else if (flag == 0) {
            accessOffItem.setSelect(true);
            accessOnItem.setSelect(false);
            accessItem.setValueText(getString(R.string.status_turn_off));
        }
        else {
            accessOnItem.setSelect(false);
            accessOffItem.setSelect(false);
            accessItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.use_on = flag;
    }

    /**
     * Reached only from clicks, because initData does not call it; light_switch keeps its incoming
     * value until the user picks a row.
     */
    private void applyLightState(int flag) {
        if (flag == 1) {
            lightOnItem.setSelect(true);
            lightOffItem.setSelect(false);
            lightItem.setValueText(getString(R.string.status_turn_on));
        }
        else if (flag == 0) {
            lightOffItem.setSelect(true);
            lightOnItem.setSelect(false);
            lightItem.setValueText(getString(R.string.status_turn_off));
        }
        else {
            lightOnItem.setSelect(false);
            lightOffItem.setSelect(false);
            lightItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.light_switch = flag;
    }

    /**
     * Writes device_on, the same field initData reads for visibility, but visibility is worked out
     * only once, so a click does not change which sections are shown.
     */
    private void applyCameraState(int flag) {
        if (flag == 1) {
            cameraOnItem.setSelect(true);
            cameraOffItem.setSelect(false);
            cameraItem.setValueText(getString(R.string.status_turn_on));
        }
        else if (flag == 0){
            cameraOnItem.setSelect(false);
            cameraOffItem.setSelect(true);
            cameraItem.setValueText(getString(R.string.status_turn_off));
        }
        else {
            cameraOnItem.setSelect(false);
            cameraOffItem.setSelect(false);
            cameraItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.device_on = flag;
    }

    @Override
    public void onStop() {
        // Runs on every stop, not only on exit, so the item is posted each time the fragment
        // leaves the screen, holding every click made so far.
        super.onStop();

        sendModeUpdate();
    }

    private void sendModeUpdate() {
        // msg.obj holds the same instance the apply methods wrote into, so receivers see the
        // edited flags.
        EventMessage msg = new EventMessage();
        msg.what = 316;
        msg.obj = alarmItem;
        PermissionResultPoster.postResult(msg);
    }

}
