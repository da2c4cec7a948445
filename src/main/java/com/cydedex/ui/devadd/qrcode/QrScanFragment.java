/*
 * Runs the camera scan screen and passes each decode to the base-class handler after a beep and a
 * vibration. Once the SurfaceView's surface exists, a preview offset is worked out from the screen
 * width and the gap between the title bar and the tips layout, and the camera driver is opened
 * there. A CaptureActivityHandler is then built with this fragment as its CaptureCallback, which
 * is served by getHandler, getViewfinderView, drawViewfinder and handleDecode. onResume starts the
 * camera, or waits for the surface, while onPause and onDestroyView quit the handler before
 * closing the driver. A two-page ViewPager of tips keeps two indicator images in step with the
 * selected page.
 */
package com.cydedex.ui.devadd.qrcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.google.zxing.view.ViewfinderView;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class QrScanFragment extends QrAddBaseFragment implements com.google.zxing.decoding.CaptureCallback{

    //文本框
    private TextView manualInputView;
    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;

    /**
     * True from surfaceCreated until surfaceDestroyed; it decides whether onResume starts the
     * preview at once or registers surfaceCallback and waits.
     */
    private boolean surfaceReady;

    private ViewPager viewPager;
    private ArrayList<View> tipViews;
    private ImageView indicatorFirst;
    private ImageView indicatorSecond;

    /**
     * Created in startPreview only while null, and nulled in onPause and onDestroyView, so
     * getHandler returns null whenever the camera is closed.
     */
    private com.google.zxing.decoding.CaptureActivityHandler captureHandler;
    /**
     * Reset to null on every onResume and passed unchanged to the handler constructor.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;

    /**
     * Recomputed on every onResume: false unless the ringer mode is normal.
     */
    private boolean beepEnabled;
    private MediaPlayer mediaPlayer;

    private LinearLayout tipsLayout;

    private boolean vibrateEnabled;
    /**
     * Set in surfaceCreated and reused by onResume whenever the surface already exists.
     */
    private int previewX;
    private int previewY;

    /**
     * The StatusInfo is stored in the arguments Bundle under "status_info".
     */
    public static QrScanFragment newInstance(StatusInfo statusInfo){
        QrScanFragment fragment = new QrScanFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the player only once, while beeping is allowed and none exists, so repeated resumes
     * reuse it. Setting the volume-control stream to music lets the hardware volume keys adjust
     * the beep. If loading the raw resource fails, the player is set back to null, so
     * playBeepAndVibrate skips the sound.
     */
    private void prepareBeep(){
        if (beepEnabled && mediaPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * If the driver fails to open with an IOException or RuntimeException, a toast is shown and no
     * handler is created, so no decoding takes place until the preview is started again.
     */
    private void startPreview(SurfaceHolder surfaceHolder, int tx, int ty){
        try {
            com.google.zxing.camera.CameraManager.get().openDriver(surfaceHolder, tx, ty);
        } catch (IOException e) {
            onCameraOpenFailed(e);
            return;
        } catch (RuntimeException e) {
            onCameraOpenFailed(e);
            return;
        }
        if (captureHandler == null) {
            captureHandler = new com.google.zxing.decoding.CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    private void onCameraOpenFailed(Exception e){
        Logger.logInfo("camera open failed: " + e);
        Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_SHORT).show();
    }

    /**
     * Vibrates for 200 ms; vibrateEnabled is set true on every onResume.
     */
    private void playBeepAndVibrate(){
        if (beepEnabled && mediaPlayer != null) {
            mediaPlayer.start();
        }

        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        // Feedback is given before the base class parses the text, so a beep still plays when the
        // text later turns out to be invalid.
        playBeepAndVibrate();
        super.handleDecode(result, barcode);
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.add_product);

        tipsLayout = (LinearLayout)findView(R.id.ll_tips);
        surfaceView = (SurfaceView)findView(R.id.scanner_view);
        manualInputView = (TextView)findView(R.id.tv_manual_input_device_id);
        manualInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(ManualDeviceIdFragment.newInstance(statusInfo), true);
            }
        });

        tipViews = new ArrayList<>();
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_barcode_tips_0, null));
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_barcode_tips_1, null));

        indicatorFirst = (ImageView)findView(R.id.iv_indicator_0);
        indicatorSecond = (ImageView)findView(R.id.iv_indicator_1);

        indicatorFirst.setSelected(true);
        indicatorSecond.setSelected(false);

        viewPager = (ViewPager)findView(R.id.view_pager);
        // The adapter pages over tipViews, which holds exactly two inflated layouts.
        viewPager.setAdapter(new TipsPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 selects the first indicator; any other page, which can only be page 1,
                // selects the second.
                if (i == 0) {
                    indicatorFirst.setSelected(true);
                    indicatorSecond.setSelected(false);
                }
                else {
                    indicatorFirst.setSelected(false);
                    indicatorSecond.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // This runs during view setup, ahead of the CameraManager.get() calls made when the preview starts.
        com.google.zxing.camera.CameraManager.init(CydedexApp.getContext());

        viewfinderView = (ViewfinderView)findView(R.id.viewfinder_content);

        // Cleared so that the first onResume registers surfaceCallback instead of starting a
        // preview without a surface.
        surfaceReady = false;
    }

    /**
     * super first stops any device search. Then the handler is quit before closeDriver, as in
     * onPause, and the beep player is stopped and released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        com.google.zxing.camera.CameraManager.get().closeDriver();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan_bar_code, null);
    }

    @Override
    protected void setupFragment(Bundle args) {

    }

    /**
     * Also called directly by the base-class dialog helpers to stop the camera while a dialog
     * appears.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Tear down the handler before calling closeDriver(). onDestroyView repeats the same order.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }

        com.google.zxing.camera.CameraManager.get().closeDriver();
    }

    /**
     * With a live surface, the preview restarts at the stored offset; otherwise surfaceCreated
     * starts it once the surface exists. Silent or vibrate-only ringer modes turn the beep off
     * before prepareBeep runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (surfaceReady) {
            startPreview(surfaceHolder, previewX, previewY);
        }
        else {
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;
        beepEnabled = true;

        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            beepEnabled = false;
        }
        prepareBeep();

        vibrateEnabled = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The same two View instances are reused across pages, and isViewFromObject compares by
     * identity because instantiateItem returns the view itself.
     */
    private class TipsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tipViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tipViews.get(position));
            return tipViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tipViews.get(position));
        }
    }

    /**
     * Rewinds after each play so the next start() plays the beep from the beginning.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    private SurfaceHolder.Callback surfaceCallback =  new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The offset is computed only once per surface lifetime; surfaceDestroyed clears the
            // flag, so a new surface recomputes it.
            if (!surfaceReady) {
                int tp[] = new int[2];
                tipsLayout.getLocationOnScreen(tp);

                Logger.logInfo(tp[0] + ", " + tp[1]);

                int bp[] = new int[2];
                getTitleBarView().getLocationOnScreen(bp);

                Logger.logInfo(bp[0] + ", " + bp[1]);

                // Both sides come from the screen width. Example: width 1080 gives pw = 11880/16 =
                // 742 and ph = 540, so previewX = (1080-742)/2 = 169.
                int pw = DisplayUtils.getScreenWidth(activity) * 11 / 16;
                int ph = DisplayUtils.getScreenWidth(activity) * 8 / 16;

                previewX = (DisplayUtils.getScreenWidth(activity) - pw) / 2;

                // Centres the preview height in the space between the title bar and the tips
                // layout. Example: title bar height 160 and tips top at 1100 give 160 +
                // (1100-160-540)/2 = 360.
                previewY = getTitleBarView().getHeight() + (tp[1]  - getTitleBarView().getHeight() - ph) / 2;

                // Set before startPreview so a later onResume reuses previewX and previewY instead
                // of waiting for another callback.
                surfaceReady = true;

                startPreview(holder, previewX, previewY);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Makes the next onResume register the callback and wait for a new surface.
            surfaceReady = false;
        }
    };
}
