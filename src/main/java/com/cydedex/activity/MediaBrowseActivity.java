/*
 * Pages through a list of photos and videos taken from the launching intent or from saved state,
 * with one fragment per item made by MediaPagerAdapter through MediaFragmentCreator. Each page
 * change runs updateForPosition, which stops video in the previous fragment and switches the title
 * and the photo or video control bar to match the new item. Button clicks act on the item at the
 * pager's current position: save, delete after confirmation, play, pause, switch picture, or
 * convert a video for download. mediaListener is registered with PhotoManager in onCreate and
 * removed in onDestroy.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.draralia.ClientCore;
import com.cydedex.R;
import com.cydedex.adapter.MediaPagerAdapter;
import com.cydedex.control.MediaChangeListener;
import com.cydedex.control.PhotoManager;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.fragment.PlayStateListener;
import com.cydedex.fragment.VideoPlayFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ToastUtils;

import java.util.List;

public class MediaBrowseActivity extends ActbarActivity implements View.OnClickListener {

    private ViewGroup photoControls;

    private ViewGroup videoControls;

    private ImageButton saveButton;

    private ImageButton deleteButton;

    ImageButton playButton;

    private ImageButton pauseButton;

    ImageButton switchButton;

    ImageButton downloadButton;

    private ImageButton removeButton;

    ViewPager viewPager;

    MediaPagerAdapter pagerAdapter;

    List<MediaItem> mediaItems;

    PhotoManager mediaManager;

    /**
     * Fragment of the last selected page; updateForPosition stops its video before moving to
     * another page.
     */
    Fragment currentFragment = null;

    PlayStateListener fragmentCallback = new PlayStateHandler(this);

    /**
     * Created once per activity, so the same instance that onCreate adds can be removed in
     * onDestroy.
     */
    MediaChangeListener mediaListener = new MediaChangeHandler(this);

    private void bindViews() {
        viewPager = (ViewPager)findViewById(R.id.view_pager);

        photoControls = (ViewGroup)findViewById(R.id.view_photo_controls);
        videoControls = (ViewGroup)findViewById(R.id.view_video_controls);

        saveButton = (ImageButton)findViewById(R.id.img_save_photo);
        deleteButton = (ImageButton)findViewById(R.id.img_delete_photo);

        playButton = (ImageButton)findViewById(R.id.img_play);
        pauseButton = (ImageButton)findViewById(R.id.img_pause);
        switchButton = (ImageButton)findViewById(R.id.img_switch_pic);
        downloadButton = (ImageButton)findViewById(R.id.img_download);
        removeButton = (ImageButton)findViewById(R.id.img_delete_video);

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    /**
     * Must run after bindViews, which sets viewPager. Example: startIndex 0 needs the manual
     * updateForPosition call below, while startIndex 2 gets its update from onPageSelected.
     */
    private void setupPager(int startIndex) {
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setItems(mediaItems);
        pagerAdapter.setFragmentCreator(new MediaFragmentCreator(this));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateForPosition(position);
            }
        });
        viewPager.setCurrentItem(startIndex);

        // setCurrentItem(0) 不会触发 onPageSelected
        if (startIndex <= 0) {
            updateForPosition(startIndex);
        }
    }

    /**
     * Stops the old video fragment before currentFragment is replaced. An out-of-range position or
     * a null list still stops the video and updates currentFragment, but leaves the title and
     * controls unchanged.
     */
    public void updateForPosition(int position) {

        if (currentFragment != null && currentFragment instanceof VideoPlayFragment) {
            VideoPlayFragment fragment = (VideoPlayFragment) currentFragment;
            fragment.stop();
        }

        if (pagerAdapter != null)
            currentFragment = pagerAdapter.getFragment(position);

        if (mediaItems != null && position < mediaItems.size()) {
            MediaItem item = mediaItems.get(position);

            if (item.isVideo()) {
                setTitle(R.string.title_video_browser);
            } else {
                setTitle(R.string.title_image_browser);
            }

            // A bar is swapped only when the needed one is hidden, so moving between two items of
            // the same kind changes nothing here. Example: going from a video to a photo, the
            // photo bar is hidden, so the video bar is hidden and the photo bar shown.
            if (item.isVideo() && videoControls.getVisibility() != View.VISIBLE) {
                photoControls.setVisibility(View.GONE);
                videoControls.setVisibility(View.VISIBLE);
            } else if (!item.isVideo() && photoControls.getVisibility() != View.VISIBLE) {
                videoControls.setVisibility(View.GONE);
                photoControls.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With a null or empty list every button does nothing, which also keeps the get calls
        // below within range.
        if (mediaItems == null || mediaItems.isEmpty()) {
            return;
        }

        saveButton = (ImageButton)findViewById(R.id.img_save_photo);
        deleteButton = (ImageButton)findViewById(R.id.img_delete_photo);
        pauseButton = (ImageButton)findViewById(R.id.img_pause);
        playButton = (ImageButton)findViewById(R.id.img_play);
        removeButton = (ImageButton)findViewById(R.id.img_delete_video);

        switch (v.getId()) {
        case R.id.img_save_photo:
            MediaItem photo = mediaItems.get(viewPager.getCurrentItem());
            if (!photo.isVideo()) {
                // Saving tries the camera location first and falls back to the album; the toast
                // says which one worked or that both failed. Videos are skipped.
                boolean savedInCamera = ImageLoader.saveToCamera(this, photo.filePath);

                if (savedInCamera) {
                    ToastUtils.showToast(this, R.string.str_image_saved);
                } else if (ImageLoader.saveToAlbum(this, photo.filePath)) {
                    ToastUtils.showToast(this, R.string.str_image_saved_for_all);
                } else {
                    ToastUtils.showToast(this, R.string.str_save_image_failed);
                }
            }
            break;
        // Both delete buttons share one path: a confirm dialog whose text depends on the item
        // type, with the item passed to DeleteMediaListener.
        case R.id.img_delete_photo:
        case R.id.img_delete_video:
            MediaItem media = mediaItems.get(viewPager.getCurrentItem());
            if (media != null) {
                DialogUtils.showConfirmDialog(this, media.isVideo() ? R.string.msg_delete_selected_video : R.string.msg_delete_selected_image, R.string.txt_cancel, R.string.txt_delete, new DeleteMediaListener(this, media));
            }
            break;

        // Play, pause and switch take effect only when the current page's fragment is a
        // VideoPlayFragment; otherwise the click is ignored.
        case R.id.img_play: {
            Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof VideoPlayFragment) {
                VideoPlayFragment videoFragment = (VideoPlayFragment) fragment;
                videoFragment.play();
            }
            break;
        }

        case R.id.img_pause: {
            Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof VideoPlayFragment) {
                VideoPlayFragment videoFragment = (VideoPlayFragment) fragment;
                videoFragment.pause();
            }
            break;
        }

        case R.id.img_switch_pic: {
            Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof VideoPlayFragment) {
                VideoPlayFragment videoFragment = (VideoPlayFragment) fragment;
                videoFragment.switchPicture();
            }
            break;
        }

        case R.id.img_download: {
            MediaItem photo1 = mediaItems.get(viewPager.getCurrentItem());
            if (photo1.isVideo()) {
                DeviceItem device = DeviceManager.getDevice(photo1.deviceId);
                // Download is refused only for a known device the user does not own and that lacks
                // the vdownload permission; an unknown device (null) or an owned one goes ahead.
                if (device != null && !device.isOwner() && !device.hasPermission("vdownload")) {
                    ToastUtils.showToast(this, R.string.msg_no_permission_to_download_video);
                } else {
                    // Disabled before the conversion starts, so it cannot be tapped again
                    // meanwhile; the task listener is added before the H264toMP4 call.
                    downloadButton.setEnabled(false);

                    ServerEngine.getInstance().addTaskListener(new VideoConvertListener(this, photo1.videoPath));
                    ClientCore.H264toMP4(photo1.videoPath);
                }
            }
            break;
        }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_browser);

        setTitle(R.string.title_image_browser);

        mediaManager = PhotoManager.getInstance();

        mediaManager.addListener(mediaListener);

        // Keeps the screen on while media is browsed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int startIndex = 0;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("media_list")) {
            mediaItems = (List<MediaItem>)intent.getSerializableExtra("media_list");
            startIndex = intent.getIntExtra("select_index", 0);
        }

        // Saved state, when present, overrides the intent's list and index; if neither has a list,
        // mediaItems stays null and setItems receives null.
        if (savedInstanceState != null && savedInstanceState.containsKey("media_list")) {
            mediaItems = (List<MediaItem>)savedInstanceState.getSerializable("media_list");

            startIndex = savedInstanceState.getInt("select_index", 0);
        }

        // bindViews must run before setupPager, which uses viewPager.
        bindViews();
        setupPager(startIndex);

    }

    @Override
    protected void onDestroy() {
        mediaManager.removeListener(mediaListener);
        super.onDestroy();
    }

}
