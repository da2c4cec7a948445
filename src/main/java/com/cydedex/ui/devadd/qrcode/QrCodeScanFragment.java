/*
 * Runs a camera preview that scans a QR code, plays a beep and vibrates on each decode, and then
 * passes the result to the base class. If the surface survived a pause, onResume opens the camera
 * at once. Otherwise it installs surfaceCallback, and surfaceCreated works out the frame offset
 * and opens the camera. Opening the camera creates a ZXing CaptureActivityHandler that drives
 * decoding through the CaptureCallback methods here. onPause and onDestroyView quit that handler
 * and close the camera, so each resume builds a fresh handler. A two-page tips pager and a link
 * for users who cannot find the code share the screen.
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.CaptureCallback;

import com.google.zxing.view.ViewfinderView;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Scanner QR Code Fragment 新版二维码扫描界面
 */
public class QrCodeScanFragment extends QrAddBaseFragment implements CaptureCallback {

    private ArrayList<View>     tipViews;

    private ViewPager           viewPager;
    private ImageView           indicator0;
    private ImageView           indicator1;

    /**
     * Set again on each resume: sound is on only when the ringer mode is normal, and vibration is
     * always on.
     */
    private boolean             soundOn;
    private boolean             vibrateOn;

    private SurfaceView         scannerView;
    private TextView            cannotFindQrcodeText;
    private MediaPlayer         mediaPlayer;
    private com.google.zxing.decoding.CaptureActivityHandler         captureHandler;
    private Vector<BarcodeFormat>         decodeFormats;
    private String              characterSet;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
     * the camera now and waiting for the callback, and surfaceCreated uses it to run its setup
     * only once.
     */
    private boolean             surfaceReady;

    private ViewfinderView      viewfinderView;
    private LinearLayout tipsLayout;
    /**
     * Top-left offset of the scan frame. It is computed in surfaceCreated and reused when onResume
     * reopens the camera on a surface that still exists.
     */
    private int previewTop;
    private int previewLeft;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        /** {@inheritDoc} */
        @Override
        public void onCompletion(MediaPlayer player) {
            // Rewinds after each play, so the next start in playBeepAndVibrate replays the beep
            // from the beginning.
            player.seekTo(0);
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        /** {@inheritDoc} */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!surfaceReady) {
                int[] tipsLocation = new int[2];
                tipsLayout.getLocationOnScreen(tipsLocation);
                Logger.logInfo(tipsLocation[0] + ", " +tipsLocation[1]);

                int[] scannerLocation = new int[2];
                getTitleBarView().getLocationOnScreen(scannerLocation);

                Logger.logInfo(scannerLocation[0] + ", " + scannerLocation[1]);

                // The frame is 11/16 of the screen width wide and 8/16 of it tall, centred
                // horizontally. Vertically it is centred in the gap between the title bar height
                // and the top of the tips layout. Example: width 1080, title bar 150 and tips top
                // 1500 give a 742 by 540 frame, previewLeft (1080 - 742) / 2 = 169, and previewTop
                // 150 + (1500 - 150 - 540) / 2 = 555.
                int containWidth = DisplayUtils.getScreenWidth(activity) * 11 / 16;
                int containHeight = DisplayUtils.getScreenWidth(activity) * 8 / 16;

                previewLeft = (DisplayUtils.getScreenWidth(activity) - containWidth) / 2;
                previewTop = getTitleBarView().getHeight() +
                         (tipsLocation[1] - getTitleBarView().getHeight() - containHeight) / 2;

                surfaceReady = true;
                initCamera(holder, previewLeft, previewTop);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        /** {@inheritDoc} */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so the next onResume installs the callback again and waits for a new
            // surface.
            surfaceReady = false;
        }
    };

    public static QrCodeScanFragment newInstance(StatusInfo statusInfo) {
        QrCodeScanFragment fragment = new QrCodeScanFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Initialize beep sound.
     */
    private void initBeep() {
        // Builds the player at most once, and only when sound is on. Audio is routed to the music
        // stream, so the volume keys adjust the beep.
        if (soundOn && mediaPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed once the player has its data source. If setting the
                // source or preparing throws IOException, the player is dropped and scans stay
                // silent.
                file.close();
                mediaPlayer.setVolume(0.8F, 0.8F);
                mediaPlayer.prepare();
            } catch (IOException exception) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Initialize camera.
     *
     * @param holder The surface object that holds camera preview.
     */
    private void initCamera(SurfaceHolder holder, int x, int y) {
        try {
            // An IOException or a RuntimeException from opening the camera returns early without
            // creating a capture handler, which leaves getHandler returning null.
            CameraManager.get().openDriver(holder, x, y);
        } catch (IOException exception) {
            return;
        } catch (RuntimeException exception) {
            return;
        }

        // Reused while it exists. onPause and onDestroyView set it to null, so the next open
        // builds a new one from decodeFormats and characterSet, which this class only ever sets to
        // null.
        if (captureHandler == null) {
            captureHandler = new com.google.zxing.decoding.CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * Play scanner beep and vibrate.
     */
    private void playBeepAndVibrate() {
        // The beep needs both the sound flag and a successfully prepared player; the vibration
        // lasts 200 ms.
        if (soundOn && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateOn) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        playBeepAndVibrate();
        super.handleDecode(rawResult, barcode);
    }

    /** {@inheritDoc} */
    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /** {@inheritDoc} */
    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /** {@inheritDoc} */
    @Override
    public Handler getHandler() {
        return captureHandler;
    }


    /** {@inheritDoc} */
    @Override
    protected void initViews() {
        setTitle(R.string.add_product);
        tipsLayout = (LinearLayout) findView(R.id.ll_tips);
        scannerView = (SurfaceView) findView(R.id.scanner_view);
        cannotFindQrcodeText = (TextView) findView(R.id.tv_cannot_find_qrcode);
        cannotFindQrcodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two build checks both open the troubleshooting page. Every other build resets
                // add_mode to 1, is_support_5G to 0 and product_url to empty in the shared
                // statusInfo, then goes to TurnOffSilentFragment.
                if (AppConfig.isMainBuild() || AppConfig.isGlobalBuild()) {
                    startFragment(FindTroubleFragment.newInstance(statusInfo), true);
                } else if (AppConfig.isTroubleshootBuild()) {
                    startFragment(FindTroubleFragment.newInstance(statusInfo), true);
                } else {
                    statusInfo.add_mode = 1;
                    statusInfo.is_support_5G = 0;
                    statusInfo.product_url = "";
                    startFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
                }
            }
        });
        tipViews = new ArrayList<View>();

        tipViews.add(LayoutInflater.from(activity)
                .inflate(R.layout.devadd_view_qrcode_v2_tips_0, null));
        tipViews.add(LayoutInflater.from(activity)
                .inflate(R.layout.devadd_view_qrcode_v2_tips_1, null));

        indicator0 = (ImageView) findView(R.id.iv_indicator_0);
        indicator1 = (ImageView) findView(R.id.iv_indicator_1);

        indicator0.setSelected(true);
        indicator1.setSelected(false);

        viewPager = (ViewPager) findView(R.id.view_pager);
        viewPager.setAdapter(new ScanTipsAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // There are only two pages, so any position other than 0 selects the second dot.
                if (position == 0) {
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicator0.setSelected(false);
                    indicator1.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Called here, ahead of the CameraManager.get() calls in initCamera, onPause and
        // onDestroyView.
        CameraManager.init(CydedexApp.getContext());

        viewfinderView = (ViewfinderView) findView(R.id.viewfinder_content);

        surfaceReady = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (captureHandler != null) {
            // Both teardown paths stop decoding before closing the camera driver. This one also
            // frees the beep player, which initBeep would otherwise keep and reuse.
            captureHandler.quitSynchronously();
            captureHandler = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        CameraManager.get().closeDriver();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        // The beep player is not released here, so initBeep keeps the existing one on the next
        // resume.
        CameraManager.get().closeDriver();
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceHolder surfaceHolder = scannerView.getHolder();
        if (surfaceReady) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder, previewLeft, previewTop);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // The next capture handler created receives a null format list and a null character set.
        decodeFormats = null;
        characterSet = null;

        soundOn = true;
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate ringer mode the beep is off: initBeep skips creating a player, and
        // playBeepAndVibrate skips playing one.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            soundOn = false;
        }

        initBeep();

        vibrateOn = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /** {@inheritDoc} */
    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    /** {@inheritDoc} */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan, null);
    }

    /**
     * Hands out the prebuilt tip views themselves, so instantiateItem and destroyItem add and
     * remove the same instance, and isViewFromObject compares by identity.
     */
    private class ScanTipsAdapter extends PagerAdapter {

        /** {@inheritDoc} */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tipViews.get(position));
        }

        @Override
        public int getCount() {
            return tipViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tipViews.get(position));
            return tipViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
