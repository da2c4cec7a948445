/*
 * Runs the update screen for one device and moves it through five panels: checking, update
 * available, updating, success and failed. showState hides every panel, shows the one for the
 * requested state and records that state in the state field. changeState is package-visible and is
 * not called inside this class; it decides which transitions redraw the screen, applies the new
 * version on success, and keeps a Timer running only while the state is UPDATING. stateFromCode
 * turns a numeric status into a state. updateProgress turns successive percent samples into a
 * remaining-time estimate and, at 100%, into a rebooting line with cycling dots. onStart registers
 * a state callback each time the screen becomes visible, and onStop and onDestroy cancel the
 * timer.
 */
package com.cydedex.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.device.DeviceManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.net.ImageUrlBuilder;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * It will check device update and start version change routine too.
 * You should finish change before leaving.
 *
 */
public class UpdateDeviceActivity extends ActbarActivity implements View.OnClickListener {

    /**
     * Period in milliseconds between RefreshTask runs. updateProgress multiplies by 5 when it
     * estimates time, which matches this 5-second spacing between samples.
     */
    private final static int REFRESH_INTERVAL    = 5000;
    /**
     * updateProgress estimates time below this percent; at or above it, it shows the rebooting
     * display instead.
     */
    private final static int PROGRESS_MAX         = 100;

    /**
     * Set in onCreate. If onCreate cannot find a device it finishes first, so every view method
     * below can assume this is non-null.
     */
    private DeviceItem device;

    private ViewGroup checkingLayout;
    private ImageView deviceIcon;
    private TextView nameText;
    private TextView versionText;
    private ViewGroup availableLayout;
    private TextView newVersionText;
    private TextView actionHintText;
    private TextView descriptionText;
    private ViewGroup updatingLayout;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView statusTitleText;
    private TextView remainingTimeText;
    private TextView statusText;
    private TextView hintText;
    private ViewGroup resultLayout;
    private TextView resultText;
    LoadingBtn actionButton;

    private Timer refreshTimer;
    /**
     * Created lazily by startTimer and then reused for the rest of the activity's life.
     */
    Handler handler;

    private ImageLoader imageLoader;

    /**
     * Version shown as the current one. It starts as device.getCurrentVersion() and is replaced by
     * device.lastVersion when changeState receives UPDATE_SUCC.
     */
    private String versionName = "";
    /**
     * Last state drawn by showState. changeState compares against it to decide whether a new
     * report should redraw the screen.
     */
    UpdateState state = UpdateState.UPDATE_CHECK_START;

    /**
     * Previous progress sample, used as the baseline for the rate in updateProgress. showState
     * resets it to 0 on entering UPDATING.
     */
    private int lastPercent = 0;
    /**
     * Number of ticks at 100%. Taken modulo 6, it drives the one-to-six-dot cycle in the rebooting
     * text.
     */
    private int dotCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Look the device up by the intent id first. Only if the manager returns nothing, fall
        // back to the copy stored by onSaveInstanceState.
        device = DeviceManager.getDevice(getIntentExtraId());
        if (device == null && savedInstanceState != null) {
            device = (DeviceItem)savedInstanceState.getSerializable("savedInstanceState_deviceitem");
        }
        // With no device there is nothing to show. Returning before setContentView means no view
        // code runs against a null device.
        if (device == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_upgrade_detail);

        // Must be assigned before initViews, which prints versionName into versionText.
        versionName = device.getCurrentVersion();

        setTitle(R.string.title_uprgade_device);

        initViews();
        // Only draws the checking panel. The real status arrives later through queryStatus, which
        // onStart calls.
        startCheck();
    }

    /**
     * Safe to call repeatedly. Clearing the reference matters because a cancelled java.util.Timer
     * cannot schedule again, and startTimer only creates a new Timer when this field is null.
     */
    private void cancelTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void initViews() {
        checkingLayout = (ViewGroup)findViewById( R.id.checking_layout );
        deviceIcon = (ImageView)findViewById( R.id.imgview_icon );
        nameText = (TextView)findViewById( R.id.text_name );
        versionText = (TextView)findViewById( R.id.text_version );
        availableLayout = (ViewGroup)findViewById( R.id.available_layout);
        newVersionText = (TextView)findViewById( R.id.text_new_ver );
        actionHintText = (TextView)findViewById( R.id.text_action_hint );
        descriptionText = (TextView)findViewById( R.id.text_description );
        updatingLayout = (ViewGroup)findViewById( R.id.updating_layout );
        progressBar = (ProgressBar)findViewById( R.id.progress );
        percentText = (TextView)findViewById( R.id.text_percent );
        statusTitleText = (TextView)findViewById( R.id.text_status_title );
        remainingTimeText = (TextView)findViewById( R.id.text_remaining_time);
        statusText = (TextView)findViewById( R.id.text_status );
        hintText = (TextView)findViewById( R.id.text_hint );
        resultLayout = (ViewGroup)findViewById( R.id.result_layout );
        resultText = (TextView)findViewById( R.id.text_result );
        actionButton = (LoadingBtn)findViewById( R.id.button_action );
        actionButton.setOnClickListener(this);

        // Lets a long update description scroll inside its own TextView.
        descriptionText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Must exist before loadDeviceIcon on the next line uses it.
        imageLoader = new ImageLoader(120 ,120);
        loadDeviceIcon(deviceIcon, device);
        nameText.setText(device.deviceName);
        versionText.setText(getResources().getString(R.string.device_info_version)+": "+versionName);
    }

    /**
     * The parameter shadows the field. The field is written only at the end, after the matching
     * panel is drawn.
     */
    private void showState(UpdateState state) {
        hideAllLayouts();

        switch (state) {
        // For states not listed here every panel stays hidden, but the state is still recorded
        // below.
        default:
            break;
        case UPDATE_CHECK_START:
            checkingLayout.setVisibility(View.VISIBLE);
            break;
        case UPDATE_AVAIABLE:
            availableLayout.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            // With no update available, the button is disabled and the "new version" line repeats
            // the current version. actionHintText is left as it was in this branch.
            if (device.hasUpdate() == false) {
                newVersionText.setText(getResources().getString(R.string.update_new_version) + ": " + versionName);
                actionButton.setEnabled(false);
            }
            else {
                newVersionText.setText(getResources().getString(R.string.update_new_version) + ": " + device.lastVersion);
                actionButton.setEnabled(true);
                String s = getResources().getString(R.string.update_available);
                actionHintText.setText(s);
            }
            descriptionText.setText(device.updateDescription);
            break;
        case UPDATING:
            updatingLayout.setVisibility(View.VISIBLE);
            statusTitleText.setText(R.string.update_status_start);
            statusTitleText.setTextColor(getResources().getColor(R.color.blue));
            // Fixed starting estimate. It stays until updateProgress sees a sample higher than the
            // previous one.
            String s = "12 "+getResources().getString(R.string.minutes);
            remainingTimeText.setText(s);
            remainingTimeText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.update_status_updating);
            statusText.setTextColor(getResources().getColor(R.color.holo_blue_light));
            hintText.setText(getResources().getString(R.string.update_alert_nonpower));
            // Resetting the baseline means the first sample is measured from 0. For example, a
            // first report of 10% gives a delta of 10.
            lastPercent = 0;
            dotCount = 0;
            progressBar.setProgress(0);
            percentText.setText("0%");
            break;
        case UPDATE_SUCC:
            // changeState has already set versionName to device.lastVersion, so the header now
            // shows the new version.
            String s0 = getResources().getString(R.string.device_info_version)+": "+versionName;
            versionText.setText(s0);
            resultLayout.setVisibility(View.VISIBLE);
            resultText.setText(R.string.success);
            Drawable successDrawable = getResources().getDrawable(R.drawable.icon_upgrade_success);
            // setCompoundDrawables draws nothing useful without bounds, so they are set from the
            // drawable's minimum size.
            successDrawable.setBounds(0, 0, successDrawable.getMinimumWidth(), successDrawable.getMinimumHeight());
            resultText.setCompoundDrawables(null, null, null, successDrawable);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.done);
            break;
        case UPDATE_FAILED:
            resultLayout.setVisibility(View.VISIBLE);
            resultText.setText(R.string.failed);
            Drawable failDrawable = getResources().getDrawable(R.drawable.icon_upgrade_fail);
            failDrawable.setBounds(0, 0, failDrawable.getMinimumWidth(), failDrawable.getMinimumHeight());
            resultText.setCompoundDrawables(null, null, null, failDrawable);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.retry);
            break;
        }

        this.state = state;
    }

    private void startCheck() {
        showState(UpdateState.UPDATE_CHECK_START);
    }

    /**
     * Maps 0 to success, 1 to updating, 2 to failed and 3 to available. Any other code, such as 7,
     * gives UPDATE_CHECK_START; changeState then only cancels the timer and leaves the screen as
     * it is.
     */
    final UpdateState stateFromCode(int code) {
        switch (code) {
        default:
            return UpdateState.UPDATE_CHECK_START;
        case 0:
            return UpdateState.UPDATE_SUCC;
        case 1:
            return UpdateState.UPDATING;
        case 2:
            return UpdateState.UPDATE_FAILED;
        case 3:
            return UpdateState.UPDATE_AVAIABLE;
        }
    }

    /**
     * The action button is hidden too, so each showState branch that needs it must make it visible
     * again.
     */
    private void hideAllLayouts() {
        checkingLayout.setVisibility(View.GONE);
        availableLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * The timer rule runs first: the timer is on only for UPDATING. Repeated UPDATING reports
     * reuse the running timer, because startTimer skips creation when one exists.
     */
    final void changeState(UpdateState newState) {
        if (newState==UpdateState.UPDATING) {
            startTimer();
        }
        else {
            cancelTimer();
        }

        switch (newState) {
        default:
            break;
        // Always redrawn, so a fresh "available" report replaces whatever panel is showing.
        case UPDATE_AVAIABLE:
            showState( newState );
            break;
        case UPDATING:
            // Redraw only on first entry. showState resets the progress bar and lastPercent to 0,
            // which would wipe progress on every repeated report.
            if (state!=UpdateState.UPDATING) {
                showState( newState );
            }
            break;
        case UPDATE_SUCC:
            // The version is applied and saved on every success report. The success panel only
            // replaces the updating panel; a success reported during checking updates versionName
            // but leaves the checking panel on screen.
            versionName = device.lastVersion;
            device.applyPendingVersion();
            DeviceManager.getInstance().updateDevice(device, 512, null);
            if (state == UpdateState.UPDATING) {
                showState( newState );
            }
            break;
        case UPDATE_FAILED:
            // A failure during an update shows the failed panel. A failure reported in any other
            // state shows the available panel instead, so the user can start the update again.
            if (state == UpdateState.UPDATING) {
                showState( newState );
            }
            else {
                showState(UpdateState.UPDATE_AVAIABLE);
            }
            break;
        }

    }

    /**
     * Each call creates and registers a new DeviceStateCallback for this device's physicalId.
     * onStart calls it every time the activity becomes visible.
     */
    final void queryStatus() {
        DeviceStateCallback callback = new DeviceStateCallback(this);
        DeviceManager.getInstance().registerStateCallback(device.physicalId, callback);
    }

    /**
     * Does not change state itself. The screen stays on the available panel until changeState is
     * called with UPDATING.
     */
    private void startUpgrade() {
        UpgradeCallback callback = new UpgradeCallback(this);
        DeviceManager.getInstance().upgradeDevice(device.physicalId, device.lastVersion, device.updateUrl, callback);
    }

    //////////////////////////////////////////////////////////////////////////
    // Timers & Progress for updating                                       //
    //////////////////////////////////////////////////////////////////////////

    @SuppressLint("HandlerLeak")
    private void startTimer() {
        if (handler == null) {
            handler = new TimerHandler(this);
        }
        // Only one timer at a time, so repeated UPDATING reports do not stack RefreshTask
        // instances. The first run comes after 1 second, then every REFRESH_INTERVAL.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            TimerTask task = new RefreshTask(this);
            // Refresh every 5 seconds, starting after 1 second
            refreshTimer.schedule(task, 1000, REFRESH_INTERVAL);
        }
    }

    /**
     * Remaining time is the number of intervals left at the current rate, times 5 seconds. Going
     * from 20 to 30 gives 70/10 = 7, times 5 = 35 seconds. Going from 40 to 42 gives 58/2 = 29,
     * times 5 = 145, which prints as 145/60 = 2 minutes by integer division.
     */
    void updateProgress(int percent) {
        progressBar.setProgress(percent);
        percentText.setText(percent+"%");
        if (percent < PROGRESS_MAX) {
            int deltaPercent = percent - lastPercent;
            // A sample equal to or below the previous one keeps the old estimate. lastPercent
            // still moves to the new sample.
            if (deltaPercent > 0) {
                float r = (PROGRESS_MAX-percent) * 1.0f / deltaPercent;
                int remaining = (int)(r*5);
                String description;
                if (remaining > 60) {
                    description = remaining/60 + " " + getResources().getString(R.string.minutes);
                }
                else {
                    description = remaining + " " + getResources().getString(R.string.about_second);
                }
                remainingTimeText.setText(description);
            }
            lastPercent = percent;
        }
        else {
            remainingTimeText.setVisibility(View.GONE);
            statusTitleText.setText(R.string.update_status_done);
            statusTitleText.setTextColor(getResources().getColor(R.color.holo_blue_light));
            statusText.setTextColor(getResources().getColor(R.color.blue));

            String text;
            if (dotCount % 6 == 0) {
                text = getResources().getString(R.string.update_status_rebooting) + " .";
            }
            else {
                text = statusText.getText()+".";
            }
            dotCount++;

            statusText.setText(text);
        }
    }

    /**
     * First sets a bundled image for the known type codes; other types keep whatever image the
     * view already had. It then asks imageLoader for a remote icon, keyed by model, or by the
     * numeric type when model is empty. UpgradeListActivity has the same logic.
     */
    protected void loadDeviceIcon(ImageView iconImgV, DeviceItem device) {
        switch (device.getDeviceType()) {
        default:
            break;
        case 0:
            iconImgV.setImageResource(2130837784);
            break;
        case 1:
            iconImgV.setImageResource(2130837786);
            break;
        case 2:
            iconImgV.setImageResource(2130837783);
            break;
        case 3:
        case 8:
            iconImgV.setImageResource(2130837782);
            break;
        case 6:
        case 14:
            iconImgV.setImageResource(2130837785);
            break;
        case 7:
            iconImgV.setImageResource(2130837787);
            break;
        }

        if (!NetworkUtils.isEmpty(device.model)) {
            imageLoader.display(ImageUrlBuilder.buildUrl(device.model), iconImgV);
        }
        else {
            imageLoader.display(ImageUrlBuilder.buildUrl(Integer.toString(device.getDeviceType())), iconImgV);
        }
    }

    @Override
    public void onBackPressed() {
        // While updating, leaving needs confirmation. What happens after the user answers is up to
        // BackPressDialogListener.
        if (state == UpdateState.UPDATING) {
            //show a dialog to confirm quit
            DialogUtils.showConfirmDialog(this, R.string.dialog_quit_upgrading, R.string.cancel, R.string.ok, new BackPressDialogListener(this));
        }
        else {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        // What the button does depends on the state. In the available state it starts the upgrade,
        // or shows an offline toast if the device is offline. After success it closes the screen.
        // After failure it goes back to the checking panel; startCheck only redraws and sends no
        // query.
        case R.id.button_action:
            if (state == UpdateState.UPDATE_AVAIABLE) {
                if (!device.isOnline()) {
                    ToastUtils.showToast(this, R.string.dev_off_line);
                }
                else {
                    startUpgrade();
                }
            }
            else if (state == UpdateState.UPDATE_SUCC) {
                this.finish();
            }
            else if (state == UpdateState.UPDATE_FAILED) {
                this.startCheck();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops RefreshTask so it does not keep running after the activity is destroyed.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate recover the device if the manager lookup returns null.
        outState.putSerializable("savedInstanceState_deviceitem", device);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returning from the background, so the status is queried
        // again.
        queryStatus();
    }

    @Override
    protected void onStop() {
        // The timer stops while the screen is hidden. It restarts only when changeState is called
        // with UPDATING again.
        cancelTimer();
        super.onStop();
    }

}
