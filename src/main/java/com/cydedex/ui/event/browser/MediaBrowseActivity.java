/*
 * Shows a list of media items full screen, one ViewPager page per item, under either a picture
 * control bar or a video control bar depending on the item on screen. onCreate reads the list and
 * start index from the saved state or the intent, drops items whose mType is 3, then initView and
 * setupPager wire the views to a MediaPagerAdapter; each page change goes through
 * updateForPosition. Every button acts on the item at the pager's current position: saving a
 * picture, deleting after a confirm dialog, driving the VideoBrowseFragment player, or converting
 * a video to MP4 with ClientCore while a VideoConvertObserver registered on ServerEngine waits for
 * the result. Each observer is tracked in convertObservers so onDestroy can unregister it.
 */
package com.cydedex.ui.event.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.session.MediaDao;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.UrlUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaBrowseActivity extends BaseActivity2 implements View.OnClickListener {

    private ViewGroup pictureControlBar;
    private ViewGroup videoControlBar;
    private ImageButton pictureSaveButton;
    private ImageButton pictureDeleteButton;
    private ImageButton playButton;
    private ImageButton snapshotButton;
    private ImageButton audioButton;
    private ImageButton videoSaveButton;
    private ImageButton videoDeleteButton;
    private ViewPager viewPager;
    private MediaPagerAdapter pagerAdapter;
    private List<MediaItem> mediaList;
    /**
     * Fragment of the page last selected, kept so its player can be paused when another page is
     * selected. updateForPosition sets it, and onFragmentActivated fills it only while it is still
     * null.
     */
    private Fragment currentFragment = null;
    /**
     * Each VideoConvertObserver adds itself here in its constructor. Entries are not removed when
     * an observer unregisters itself, so the list can still hold finished observers until
     * onDestroy clears it.
     */
    private final List<VideoConvertObserver> convertObservers = new ArrayList<VideoConvertObserver>();

    /**
     * Attached to every VideoBrowseFragment in onFragmentActivated and detached in
     * onFragmentReleased, so only live video pages drive the shared video buttons.
     */
    private VideoBrowseFragment.ProgressListener playbackListener = new VideoBrowseFragment.ProgressListener() {
        @Override
        public void onProgress(int state, int type) {
            // type 1 updates the playback controls, type 2 the audio button
            switch (type) {
                // States 3, 1 and 6 show the pause icon and enable snapshot and audio. States 5,
                // 4, 0 and 2 show the play icon and disable both. Any other state leaves the
                // buttons as they are.
                case 1: {
                    switch (state) {
                        case 3:
                        case 1:
                        case 6: {
                            playButton.setImageResource(R.drawable.media_play_pause);
                            snapshotButton.setEnabled(true);
                            audioButton.setEnabled(true);
                            break;
                        }

                        case 5:
                        case 4:
                        case 0:
                        case 2: {
                            playButton.setImageResource(R.drawable.media_play_play);
                            snapshotButton.setEnabled(false);
                            audioButton.setEnabled(false);
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                case 2: {
                    // Only state 3 selects the sound-on icon; every other state selects sound-off.
                    audioButton.setImageResource(state == 3 ? R.drawable.media_play_sound_on
                            : R.drawable.media_play_sound_off);
                    break;
                }

                default:
                    break;
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // initView looks views up with findViewById, so this layout has to be in place before
        // onCreate reaches initView.
        setContentView(R.layout.activity_video_browse);
        setTitle(R.string.title_browser_image);
    }

    /**
     * Binds the views from the layout and sends all seven buttons to this activity's onClick,
     * which tells them apart by view id.
     */
    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager_container);
        pictureControlBar = (ViewGroup) findViewById(R.id.picture_control_bar);
        videoControlBar = (ViewGroup) findViewById(R.id.video_control_bar);
        pictureSaveButton = (ImageButton) findViewById(R.id.picture_btn_save);
        pictureDeleteButton = (ImageButton) findViewById(R.id.picture_btn_delete);

        playButton = (ImageButton) findViewById(R.id.video_btn_play);
        snapshotButton = (ImageButton) findViewById(R.id.video_btn_snapshot);
        audioButton = (ImageButton) findViewById(R.id.video_btn_audio);
        videoSaveButton = (ImageButton) findViewById(R.id.video_btn_save);
        videoDeleteButton = (ImageButton) findViewById(R.id.video_btn_delete);

        // Keeps one page alive on each side, so the adapter's fragment map normally holds the
        // current page and its neighbours.
        viewPager.setOffscreenPageLimit(1);

        pictureSaveButton.setOnClickListener(this);
        pictureDeleteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        videoSaveButton.setOnClickListener(this);
        videoDeleteButton.setOnClickListener(this);
    }

    /**
     * Must run after initView, because it uses viewPager. mediaList may be null here, in which
     * case the adapter reports zero pages.
     */
    private void setupPager(int initPosition) {
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setMediaList(mediaList);
        pagerAdapter.setListener(new FragmentPageListener());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int scrollState) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateForPosition(position);
            }
        });
        // On a new adapter the pager already sits at position 0, so setCurrentItem(0) does not
        // fire onPageSelected. The explicit call below sets the title and control bar for that
        // first page instead.
        viewPager.setCurrentItem(initPosition);

        if (initPosition <= 0) {
            updateForPosition(initPosition);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while browsing; onDestroy clears both flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = null;

        int selectIndex = 0;
        List<MediaItem> resultList = null;

        if ((intent = getIntent()) != null && intent.hasExtra("media_list")) {
            resultList = (List<MediaItem>) intent.getSerializableExtra("media_list");
            selectIndex = intent.getIntExtra("select_index", 0);
        }

        // When the saved state holds a list, it replaces the one from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("media_list")) {
            resultList = (List<MediaItem>) savedInstanceState.getSerializable("media_list");
            selectIndex = savedInstanceState.getInt("select_index", 0);
        }

        if (resultList != null) {
            // skip items of type 3 and shift the selected index accordingly
            int recorderPos = selectIndex;
            for (int i = 0; i < resultList.size(); i++) {
                MediaItem item = resultList.get(i);
                if (item.mType != 3) {
                    // Created lazily, so mediaList stays null when the list is empty or every item
                    // has type 3. setupPager then gets zero pages and onClick returns at once.
                    if (mediaList == null) {
                        mediaList = new ArrayList<MediaItem>();
                    }

                    mediaList.add(item);
                } else if (i <= selectIndex && recorderPos > 0) {
                    recorderPos--;
                }
            }

            selectIndex = recorderPos;
        }

        initView();
        setupPager(selectIndex);
    }

    /**
     * Pauses the old fragment before currentFragment is replaced. Otherwise the previous video
     * would keep playing off screen. getFragment returns null for a page that is not yet
     * instantiated; onFragmentActivated then fills currentFragment later.
     */
    public void updateForPosition(int position) {
        // pause previous player
        if (currentFragment != null && currentFragment instanceof VideoBrowseFragment) {
            ((VideoBrowseFragment) currentFragment).pausePlayer();
        }

        if (pagerAdapter != null) {
            this.currentFragment = pagerAdapter.getFragment(position);
        }

        // Guards calls made before the list exists and calls with a position past the end.
        if (mediaList == null || position >= mediaList.size()) {
            return;
        }

        MediaItem bean = mediaList.get(position);

        if (bean.isVideo()) {
            setTitle(R.string.title_browser_video);
        } else {
            setTitle(R.string.title_browser_image);
        }
        // Swaps the bars only when the one needed is hidden, so moving between two items of the
        // same kind leaves the bars untouched.
        if (bean.isVideo() && videoControlBar.getVisibility() != View.VISIBLE) {
            pictureControlBar.setVisibility(View.GONE);
            videoControlBar.setVisibility(View.VISIBLE);
        } else if (!bean.isVideo() && pictureControlBar.getVisibility() != View.VISIBLE) {
            videoControlBar.setVisibility(View.GONE);
            pictureControlBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every case below indexes mediaList with the pager's current item, so an empty or missing
        // list stops all buttons here.
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }

        switch (v.getId()) {
            case R.id.picture_btn_save: {
                // Without permission mask 2 this requests it, using request code 1, and stops.
                // onRequestPermissionsResult does not resume the save, so the user taps again once
                // permission is granted.
                if (!PermissionUtils.hasPermissions(this, 2)) {
                    PermissionUtils.requestActivityPermissionsByMask(this, 2, 1);
                    break;
                }

                final MediaItem bean = mediaList.get(viewPager.getCurrentItem());
                if (!bean.isVideo()) {
                    Logger.logError("bean.mPicture=" + bean.mPicture);
                    // A picture that CacheFileUtils already reports as saved only gets the
                    // "already saved" toast.
                    if (CacheFileUtils.hasPhoto(this, bean.mPicture)) {
                        AppUtils.showShortToastRes(R.string.tip_save_image_already);
                    } else {
                        if (TextUtils.isEmpty(bean.mPicture)) {
                            return;
                        }
                        // The file name is the MD5 of the picture path plus ".jpg", so the same
                        // source always maps to the same file under /cydedex/photo/. If that file
                        // exists, the branch below is skipped and no toast is shown.
                        String fileName = CryptoUtil.md5(bean.mPicture) + ".jpg";
                        final String filePath = CacheFileUtils.getDirPath("/cydedex/photo/") + fileName;
                        final File imageFile = new File(filePath);
                        if (!imageFile.exists()) {
                            // ImageLoader fetches the picture from its file URL and writes it to
                            // filePath, then reports through onResult.
                            ImageLoader.loadImage(UrlUtils.toFileUrl(bean.mPicture), filePath, new OnSaveListener() {
                                @Override
                                public void onResult(final boolean isOk) {
                                    // Posting to the clicked view runs the toast and broadcast on
                                    // the UI thread, whatever thread onResult arrives on. The scan
                                    // broadcast is sent whether or not isOk is true.
                                    v.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            AppUtils.showShortToastRes(isOk ? R.string.tip_save_image_success
                                                    : R.string.tip_save_image_failed);
                                            try {
                                                Uri uri = Uri.parse("file://" + filePath);
                                                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                sendBroadcast(scannerIntent);
                                            } catch (Exception ex) {}
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
                break;
            }

            case R.id.picture_btn_delete:
            // Both delete buttons share this branch; only the dialog text depends on whether the
            // item is a video.
            case R.id.video_btn_delete: {
                final MediaItem bean = mediaList.get(viewPager.getCurrentItem());
                if (bean == null) {
                    return;
                }

                int msgId = R.string.txt_events_delete_image;
                if (bean.isVideo()) {
                    msgId = R.string.txt_events_delete_video;
                }

                DialogHelper.createResourceDialogWithButtons(this, msgId, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive ("delete") button acts; cancel just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MediaDao dao = MediaDao.getInstance();
                            if (dao != null) {
                                dao.saveMedia(bean, new BaseDaoManager.OnSimpleResultListener() {
                                    @Override
                                    public void onResult(boolean isOk) {
                                        if (isOk) {
                                            // The item is looked up again by identity, because its
                                            // position is found only when the callback runs.
                                            int position = mediaList.indexOf(bean);
                                            mediaList.remove(position);
                                            if (pagerAdapter != null) {
                                                // Removing an item shifts every later position, so
                                                // the cached position map is dropped.
                                                // getItemPosition then returns POSITION_NONE for
                                                // every existing fragment, and notifyDataSetChanged
                                                // rebuilds all pages from the shortened list.
                                                pagerAdapter.clearFragments();
                                                // Deleting the last remaining item closes the
                                                // browser.
                                                if (mediaList.isEmpty()) {
                                                    pagerAdapter.notifyDataSetChanged();
                                                    finish();
                                                } else {
                                                    if (position == viewPager.getCurrentItem()) {
                                                        // When the removed item was the one on screen, the
                                                        // bars and title are refreshed for the item that
                                                        // takes its place. Example: three items, current
                                                        // index 2 is deleted, the size becomes 2, position
                                                        // equals size, so index 1 is used.
                                                        updateForPosition(position == mediaList.size() ? position - 1 : position);
                                                    }
                                                    pagerAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                break;
            }

            case R.id.video_btn_play: {
                // Does nothing unless the current page is a live VideoBrowseFragment; picture
                // pages and pages not yet instantiated are ignored.
                Fragment temp = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (temp != null && temp instanceof VideoBrowseFragment) {
                    VideoBrowseFragment fragment = (VideoBrowseFragment) temp;
                    Logger.logInfoMessage("MediaBrowserActivity -- state = " + fragment.getPlaybackState());
                    fragment.onPlayClicked();
                }
                break;
            }

            case R.id.video_btn_snapshot: {
                if (!PermissionUtils.hasPermissions(this, 2)) {
                    PermissionUtils.requestActivityPermissionsByMask(this, 2, 2);
                    break;
                }

                // The enabled state comes from playbackListener, so snapshots happen only in
                // playback states that enabled this button.
                if (!snapshotButton.isEnabled()) {
                    return;
                }
                Fragment temp = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (temp != null && temp instanceof VideoBrowseFragment) {
                    VideoBrowseFragment fragment = (VideoBrowseFragment) temp;
                    fragment.takeSnapshot();
                }
                break;
            }

            case R.id.video_btn_audio: {
                // Like snapshot, this is gated by the enabled state that playbackListener sets.
                if (!audioButton.isEnabled()) {
                    return;
                }
                Fragment temp = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (temp != null && temp instanceof VideoBrowseFragment) {
                    VideoBrowseFragment fragment = (VideoBrowseFragment) temp;
                    fragment.togglePlay();
                }
                break;
            }

            case R.id.video_btn_save: {
                // Uses request code 2, the same code as snapshot.
                if (!PermissionUtils.hasPermissions(this, 2)) {
                    PermissionUtils.requestActivityPermissionsByMask(this, 2, 2);
                    break;
                }

                final MediaItem bean = mediaList.get(viewPager.getCurrentItem());
                if (!bean.isVideo()) {
                    break;
                }

                DeviceManager manager = DeviceManager.getInstance();
                if (manager != null) {
                    // The device is loaded asynchronously by mDevId, and one of three paths is
                    // chosen. A device with a non-empty hub_id goes to convertVideo, which judges
                    // permission on the hub. A device that is not owned and lacks "vdownload" gets
                    // a toast. Anything else, including a null device, converts directly.
                    manager.getDeviceAsync(bean.mDevId, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDeviceLoaded(DeviceItem item) {
                            if (item != null && !TextUtils.isEmpty(item.hub_id)) {
                                convertVideo(item.hub_id, bean);
                            } else if (item != null && !item.isOwned() && !item.hasPermission("vdownload")) {
                                AppUtils.showShortToastRes(R.string.tip_status_video_download_limited);
                            } else {
                                String h264FilePath = bean.mVideo;
                                Logger.logInfoWithTag("h624FilePath", "h624FilePath:" + h264FilePath);
                                String timeString = "";
                                // Takes the name between the last "/" and the extension. Example:
                                // "/x/clip01.h264" gives "clip01", and the output is "clip01.mp4"
                                // in the photo directory. With no "/" in the path, lastIndexOf
                                // gives -1 and the name starts at 0.
                                if (h264FilePath.endsWith("h265")) {
                                    timeString = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265"));
                                } else {
                                    timeString = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264"));
                                }
                                String mp4FilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + timeString + ".mp4";
                                File file = new File(mp4FilePath);
                                // An existing MP4 with that name counts as already saved, and no
                                // conversion starts.
                                if (file.exists()) {
                                    AppUtils.showShortToastRes(R.string.tip_save_image_already);
                                } else {
                                    // Kept disabled until the observer's onEvent enables it again,
                                    // so a second tap cannot start another conversion first.
                                    videoSaveButton.setEnabled(false);
                                    String mP4FilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + timeString + ".mp4";
                                    // The observer is registered before H264ToMP4 starts, so it is
                                    // in place when the result event arrives.
                                    ServerEngine.getInstance().addObserver(new VideoConvertObserver(mP4FilePath));
                                    ClientCore.H264ToMP4(bean.mVideo, mP4FilePath);
                                }
                            }
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same conversion as the direct path, but download permission is judged on the hub device.
     * Names ending in ".h265" or ".h264" are handled as in the direct path.
     */
    private void convertVideo(String hubId, final MediaItem bean) {
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.getDeviceAsync(hubId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    // A null hub device falls through to the conversion, as in the direct path.
                    if (item != null && !item.isOwned() && !item.hasPermission("vdownload")) {
                        AppUtils.showShortToastRes(R.string.tip_status_video_download_limited);
                    } else {
                        videoSaveButton.setEnabled(false);

                        String h264FilePath = bean.mVideo;
                        // Ends the name at ".h265" when the path ends with "h265", otherwise at
                        // ".h264".
                        String timeString = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(h264FilePath.endsWith("h265") ? ".h265" : ".h264"));
                        String mP4FilePath = CacheFileUtils.getDirPath("/cydedex/photo/") + timeString + ".mp4";
                        ServerEngine.getInstance().addObserver(new VideoConvertObserver(mP4FilePath));
                        ClientCore.H264ToMP4(bean.mVideo, mP4FilePath);
                    }
                }
            });
        }
    }

    /**
     * Matches a success event to its own conversion by comparing file_path with outputPath,
     * ignoring case, and unregisters on that match or on any failure event. Failure events are not
     * matched to a path.
     */
    class VideoConvertObserver implements GlobalObserver.OnServerObserver {

        /**
         * Full path of the MP4 this observer waits for; compared with the file_path of each
         * success event.
         */
        String outputPath = null;

        /**
         * Adding itself to convertObservers lets onDestroy unregister it. Registering it with
         * ServerEngine is left to the caller.
         */
        public VideoConvertObserver(String path) {
            this.outputPath = path;
            convertObservers.add(this);
        }

        @Override
        public void onEvent(ZEventCode event, String payload) {
            switch (event) {
                case Z_H264_TO_MP4_OK: {
                    String filePath = JsonUtil.getString(payload, "file_path");
                    if (outputPath.equalsIgnoreCase(filePath)) {
                        ServerEngine.getInstance().removeObserver(this);
                        // The media scanner broadcast lets the new MP4 be indexed as a media file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
                        AppUtils.showShortToastRes(R.string.device_updating_downloaded);
                    } else {
                        AppUtils.showShortToastRes(R.string.txt_download_failed);
                    }
                    break;
                }

                case Z_H264_TO_MP4_FAILED: {
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtils.showShortToastRes(R.string.txt_download_failed);
                    break;
                }

                default :
                    break;
            }
            // Runs for every event this observer receives, whichever code it carries, so the first
            // event delivered enables the save button again.
            videoSaveButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the window flags added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Unregisters every tracked observer, including any still waiting for a conversion, so
        // none runs after the activity is gone.
        for (VideoConvertObserver observer : convertObservers) {
            ServerEngine.getInstance().removeObserver(observer);
        }
        convertObservers.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_DENIED) {
                continue;
            }
        }
    }

    /**
     * Receives the adapter's page lifecycle and ties each video page to the shared playback
     * buttons.
     */
    class FragmentPageListener implements MediaPagerAdapter.FragmentListener {

        @Override
        public void onFragmentReleased(Fragment fragment, int position) {
            if (fragment != null && fragment instanceof VideoBrowseFragment) {
                VideoBrowseFragment player = (VideoBrowseFragment) fragment;
                // Pausing and clearing the listener stops a released page from playing or changing
                // the shared buttons.
                player.pausePlayer();
                player.clearListener();
            }
        }

        @Override
        public void onFragmentActivated(Fragment fragment, int position) {
            if (fragment != null) {
                if (fragment instanceof VideoBrowseFragment) {
                    VideoBrowseFragment player = (VideoBrowseFragment) fragment;
                    // The controls start disabled, and playbackListener enables them once the
                    // player reports a matching state.
                    player.setListener(playbackListener);
                    playButton.setSelected(false);
                    snapshotButton.setEnabled(false);
                    audioButton.setEnabled(false);
                }

                // Covers the first page, when updateForPosition ran before the page's fragment
                // existed and left currentFragment null.
                if (currentFragment == null) {
                    currentFragment = fragment;
                }
            }
        }
    }

    /**
     * Wraps the single item in an ArrayList, so it reaches onCreate through the same "media_list"
     * extra as startWithList.
     */
    public static void startSingle(Context context, MediaItem bean, int position) {
        ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
        mediaList.add(bean);

        Intent intent = new Intent(context, MediaBrowseActivity.class);
        intent.putExtra("media_list", mediaList);
        intent.putExtra("select_index", position);
        context.startActivity(intent);
    }

    public static void startWithList(Context context, List<MediaItem> mediaList, int position) {
        Intent intent = new Intent(context, MediaBrowseActivity.class);
        // The cast throws ClassCastException unless the list's runtime class is Serializable, as
        // ArrayList is.
        intent.putExtra("media_list", (Serializable) mediaList);
        intent.putExtra("select_index", position);
        context.startActivity(intent);
    }
}
