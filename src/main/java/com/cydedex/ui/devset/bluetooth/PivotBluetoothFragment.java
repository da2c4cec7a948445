/*
 * Shows an animated hand that double-taps a tip image, and lets the user switch the device from
 * the arguments into Bluetooth pairing mode, either from the setting text or by double-tapping the
 * tip. A single-thread scheduler runs blinkTask repeatedly, which posts a message to animHandler
 * so the four-step hand animation starts on the handler's thread. The animation callbacks swap the
 * tip drawable to mimic presses. Both entry points go through findDevice, which checks that the
 * device is reachable; startPivotBluetooth then asks the device to configure itself and, on
 * success, stops the animation and opens the system Bluetooth settings. The loading dialog created
 * in findDevice is shared by these steps and cancelled on each exit path.
 */
package com.cydedex.ui.devset.bluetooth;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PivotBluetoothFragment extends BaseFragment2 implements AnimatorSet.AnimatorListener {
    private TextView settingText;
    private ImageView handImage;
    private ImageView tipImage;

    /**
     * Time of the previous ACTION_DOWN on the tip image, used to detect a second tap within 1000
     * ms.
     */
    private long lastTouchTime = 0;
    /**
     * Delay before the first animation run; periodMs is the gap between the end of one run of
     * blinkTask and the start of the next.
     */
    private final long initialDelayMs = 1000;
    private final long periodMs = 2000;

    private ScheduledThreadPoolExecutor scheduler;

    private ObjectAnimator tapUpAnim;
    private ObjectAnimator tapDownAnim;
    private ObjectAnimator handUpAnim;
    private ObjectAnimator handDownAnim;

    /**
     * Vertical translation in pixels where the hand rests (start) and where it presses (end); the
     * tap animators move between handEndY and handEndY - 10.
     */
    private int handStartY = 70;
    private int handEndY = 100;

    private DeviceItem deviceItem = null;

    private DeviceSearcher bluetoothRequest = null;

    /**
     * Guards findDevice so repeated taps do not start overlapping reachability checks; it is reset
     * only when a result arrives while the fragment is active.
     */
    private boolean searching = false;

    private Dialog loadingDialog;

    /**
     * Runs on the scheduler's worker thread, so it only posts message 1 and never touches views
     * directly.
     */
    private TimerTask blinkTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            animHandler.sendMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler animHandler = new Handler(){
        // Builds a new AnimatorSet for each message because the four animators are shared fields;
        // one run takes 400 + 50 + 50 + 400 = 900 ms, which fits inside the 2000 ms delay between
        // runs.
        @Override
        public void dispatchMessage(Message msg) {
            int what = msg.what;
            if(what == 1){
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(handDownAnim, tapUpAnim, tapDownAnim, handUpAnim);
                animatorSet.start();
            }
        }
    };

    public static PivotBluetoothFragment newInstance(DeviceItem item) {
        PivotBluetoothFragment fragment = new PivotBluetoothFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Cancels the loading dialog before leaving, so it does not stay open behind the settings
     * screen.
     */
    private void openBluetoothSettings(){
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }

        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Must run after handImage is found, because each animator targets that view's translationY;
     * all four report to this fragment's onAnimationEnd.
     */
    private void initAnimations(){
        handDownAnim = ObjectAnimator.ofFloat(handImage, "translationY", (float) handStartY,
                (float) handEndY).setDuration(400);

        tapUpAnim =  ObjectAnimator.ofFloat(handImage, "translationY", (float) handEndY,
                (float) handEndY - 10).setDuration(50);

        tapDownAnim = ObjectAnimator.ofFloat(handImage, "translationY", (float) handEndY - 10,
                (float) handEndY).setDuration(50);

        handUpAnim = ObjectAnimator.ofFloat(handImage, "translationY", (float) handEndY,
                (float) handStartY).setDuration(400);

        handDownAnim.addListener(this);
        tapUpAnim.addListener(this);
        tapDownAnim.addListener(this);
        handUpAnim.addListener(this);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The end of handDown and of tapDown leaves the tip pressed, and the end of tapUp and of
        // handUp leaves it normal, so one run shows pressed, released, pressed, released, like a
        // double tap.
        if(animation.equals(handDownAnim) || animation.equals(tapDownAnim)) {
            tipImage.setImageResource(R.drawable.devset_bluetooth_tip_clicked);
        } else if(animation.equals(tapUpAnim) || animation.equals(handUpAnim)){
            tipImage.setImageResource(R.drawable.devset_bluetooth_tip_normal);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Reuses the loading dialog from findDevice and changes only its message. On success the
     * scheduler is shut down and the hand hidden before Bluetooth settings open; on failure the
     * dialog is closed and a toast names the device.
     */
    private void startPivotBluetooth(){
        if(loadingDialog!= null) {
            TextView textView = loadingDialog.findViewById(R.id.tv_message);
            textView.setText(R.string.txt_bluetooth_starting_device);
        }

        bluetoothRequest = new DeviceSearcher();
        bluetoothRequest.configureDeviceLan(deviceItem.physical_id, new DeviceSearcher.JsonResultListener() {
            @Override
            public void onLanConfig(int status, JSONObject json) {
                // Results can arrive after the fragment has left the screen, so nothing is touched
                // unless isActive() reports true.
                if (!isActive()){
                    return;
                }

                if(ResponseUtils.isSuccess(status)) {
                    stopBlinking();
                    handImage.setVisibility(View.GONE);
                    openBluetoothSettings();
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    AppUtils.showShortToast(getString(R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name));
                }
            }
        });
    }

    /**
     * Opens the loading dialog and asks DeviceSearcher whether the device exists. A success status
     * together with success true continues to startPivotBluetooth; anything else closes the dialog
     * and shows the not-in-LAN message.
     */
    private void findDevice(){
        if(!searching) {
            searching = true;
            loadingDialog = DialogHelper.createLoadingDialog(getContext(), R.string.txt_bluetooth_finding_device);

            bluetoothRequest = new DeviceSearcher();
            bluetoothRequest.checkDeviceExists(deviceItem.physical_id, new DeviceSearcher.StatusListener() {
                @Override
                public void onExistResult(int status, boolean success) {
                    if (!isActive()){
                        return;
                    }
                    searching = false;

                    if(ResponseUtils.isSuccess(status) && success) {
                        startPivotBluetooth();
                    }  else {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        DialogHelper.createResourceDialogDefault(getContext(), R.string.txt_not_in_lan,  R.string.ok);
                    }
                }
            });
        }
    }

    private void startBlinking(){
        // A scheduler shut down by stopBlinking cannot accept tasks again, so a new single-thread
        // one is created in that case.
        if(scheduler == null || scheduler.isShutdown()){
            scheduler = new ScheduledThreadPoolExecutor(1);
        }

        if(scheduler != null) {
            // Fixed delay rather than fixed rate: each run is timed from the end of the previous
            // one, first after 1000 ms, then every 2000 ms.
            scheduler.scheduleWithFixedDelay(blinkTask, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * shutdownNow cancels queued runs of blinkTask; an animation that has already started plays to
     * its end.
     */
    private void stopBlinking(){
        if(scheduler != null) {
            scheduler.shutdownNow();
        }
    }


    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    protected void initViews() {
        final int screenWidth = DisplayUtils.getScreenWidth(activity);

        settingText = (TextView) findView(R.id.tv_bluetooth_setting);
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findDevice();
            }
        });

        tipImage = (ImageView) findView(R.id.iv_bluetooth_tip);
        tipImage.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // touchX is converted to window coordinates by adding the view's window x, while
                // touchY stays relative to the view's top.
                int[] touchloc = new int[2];
                v.getLocationInWindow(touchloc);

                int action = event.getAction();
                boolean clickable = false;
                float touchX = touchloc[0] + event.getX();
                float touchY = 0 + event.getY();
                if(action == MotionEvent.ACTION_DOWN){
                    long currentTime = System.currentTimeMillis();

                    // a second tap within one second near the centre of the tip starts the search
                    if (currentTime - lastTouchTime < 1000){
                        // With a 1080-pixel screen the centre is 540, so only window x strictly
                        // between 290 and 790 passes; for example x 700 gives 540 - 700 = -160.
                        if((screenWidth/2 - touchX) > -250 && (screenWidth/2 - touchX < 250)){
                            if(touchY > 0 && touchY < 250){
                                findDevice();
                            }
                        }
                    }

                    // Updated on every down, so the one-second window always starts from the most
                    // recent tap, even one outside the target area.
                    lastTouchTime = currentTime;
                }

                // Always false here, so the view does not claim the gesture.
                return clickable;
            }
        });
        handImage = (ImageView) findView(R.id.iv_bluetooth_hand);
        // Places the hand's left edge at the horizontal screen centre, the same centre the tap
        // check uses.
        handImage.setX(screenWidth/2);
        handImage.setY(handStartY);

        initAnimations();
        // Blinking starts as soon as the views and animators exist; onDestroyView stops it.
        startBlinking();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every search reads deviceItem.physical_id and the failure toast reads device_name, so
        // deviceItem must be set here.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_bluetooth_pivot, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Shuts down the scheduler so blinkTask no longer posts to animHandler after the views are
        // gone.
        stopBlinking();
    }
}
