/*
 * Pages through alarm images and offers download and delete actions from the menu. initView must
 * run before initData, which reads the extras, narrows the alarm list, attaches the adapter, and
 * sets the initial page, menu state and bar style. updateMenuState turns device ownership and
 * capability into the canDelete and canDownload flags that onPrepareOptionsMenu applies, and it
 * reruns on each page change. Video saving goes through saveImage: progress callbacks are posted
 * to a handler, which updates one shared progress dialog, and downloadState tells the dialog
 * buttons which phase is current.
 */
package com.cydedex.ui.event.detail.image;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.event.status.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlarmDetailImageActivity extends BaseActivity2 implements LazyViewPager.OnPageChangeListener {
    /**
     * updateStatusBar flips between these two values on each call; getBackgroundStyle exposes the
     * current one.
     */
    public enum BackgroundStyle {
        BLACK,
        WHITE
    }

    private LazyViewPager viewPager;
    /**
     * Page to open first; an index past the list end falls back to 0.
     */
    private int initialIndex;
    private ImagePagerAdapter adapter;
    private List<AlarmItem> alarmList;
    private AlarmManager alarmFileManager;
    private BackgroundStyle backgroundStyle = BackgroundStyle.BLACK;
    /**
     * These flags are written by updateMenuState and read by onPrepareOptionsMenu; both start
     * hidden.
     */
    private boolean canDelete = false;
    private boolean canDownload = false;
    /**
     * May stay null: the async lookup in initData sets it only when the device is found, and menu
     * logic then falls back to each alarm's own device.
     */
    private DeviceItem deviceItem;

    /**
     * The device lookup here runs asynchronously, so the updateMenuState call below may still see
     * a null deviceItem and use the per-alarm lookup instead.
     */
    private void initData() {
        alarmFileManager = AlarmManager.getInstance();
        initialIndex = getIntFromExtra("extra_select_index", 0);
        alarmList = (List<AlarmItem>) getSerializeFromExtra("extra_alarm_list");

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        if (deviceItem == null) {
            String deviceId = getStringFromExtra("extra_device_id");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem item) {
                        if (item != null) {
                            deviceItem = item;
                        }
                    }
                });
            }
        }

        if (alarmList != null) {

            if (initialIndex >= alarmList.size()) {
                initialIndex = 0;
            }

            // 获取当前图片ID
            AlarmItem alarmItem = alarmList.get(initialIndex);

            // Every alarm whose id differs from the selected one is removed, so the pager keeps
            // only the selected alarm and any entries sharing its id. Example: five alarms opened
            // at index 3 leave one item.
            List<AlarmItem> removeList = new ArrayList<AlarmItem>();
            for (int i = 0; i < alarmList.size(); i++) {
                if (!alarmList.get(i).id.equals(alarmItem.id)) {
                    removeList.add(alarmList.get(i));
                }
            }

            if (!SystemUtils.isListEmpty(removeList)) {
                for (AlarmItem item : removeList) {
                    alarmList.remove(item);
                }
            }

            adapter = new ImagePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            // Rechecked because filtering shrinks the list. In the example above, index 3 with
            // size 1 becomes 0.
            if (initialIndex >= alarmList.size()) {
                initialIndex = 0;
            }
            viewPager.setCurrentItem(initialIndex, false);
            updateMenuState(alarmList.get(initialIndex));
            // This first call switches the default BLACK style to WHITE and shows the action bar.
            updateStatusBar();
        }
    }

    /**
     * 初始化控件
     *
     */
    private void initView() {
        // 初始化ViewPager
        viewPager = (LazyViewPager) findViewById(R.id.view_pager);
        // Pages are spaced by the x4 dimension, and this activity receives page-change callbacks.
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.x4));
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * The dialog is shared between saveImage, its button handler and the download callbacks. It is
     * reset to null whenever it is dismissed, so the next save builds a fresh one.
     */
    private ProgressDialog progressDialog = null;
    private DownloadStatus downloadState = DownloadStatus.COMPLETE;
    private CancellableTask downloadTask = null;
    /**
     * With force false, an already-saved file only produces a toast. The retry button calls back
     * in with force true to skip that check. Each call starts a new download and overwrites
     * downloadTask.
     */
    private void saveImage(final String imageUrl, boolean force) {

        if (!force && VideoFileManager.isPhotoExists(this, imageUrl)) {
            AppUtils.showShortToastRes(R.string.tip_save_image_already);
        } else {
            if (progressDialog == null) {
                progressDialog = DialogHelper.createDownloadProgressDialog(this, false,  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.btn_cancel) {
                            // Cancel acts by phase: while downloading it cancels the task, and
                            // after a failure it removes the photo file for this URL. In other
                            // states the dialog stays open.
                            if (downloadState == DownloadStatus.DOWNLOADING) {
                                downloadTask.cancel();
                                progressDialog.dismiss();
                                progressDialog = null;
                            } else if (downloadState == DownloadStatus.FAILED) {
                                VideoFileManager.deletePhotoFile(imageUrl);
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if (view.getId() == R.id.btn_ok) {
                            progressDialog.setTitle(AppUtils.getStringById(R.string.txt_download_downloading));
                            saveImage(imageUrl, true);
                        }
                    }
                });
            }
            downloadState = DownloadStatus.DOWNLOADING;
            downloadTask = VideoFileManager.downloadPhoto(this, imageUrl, downloadListener);
        }
    }

    private final int messageType = 1;
    /**
     * Runs on the download's callback thread, so progress is posted to the handler rather than
     * written to the dialog here.
     */
    private RequestLoader.ProgressCallback downloadListener = new RequestLoader.ProgressCallback() {
        @Override
        public void onProgress(long totalSize, long completedSize) {
            Message msg = Message.obtain();
            msg.what = messageType;
            msg.obj = DownloadStatus.DOWNLOADING;
            if (0 < totalSize) {
                // The multiplication is done in long before the cast. For example, 512 of 2048
                // bytes gives 51200 / 2048 = 25 percent. A size of zero or less reports 0 to avoid
                // dividing by zero.
                msg.arg1 = (int) (completedSize * 100 / totalSize);
            } else {
                msg.arg1 = 0;
            }
            handler.sendMessage(msg);
        }

        @Override
        public void onFileResult(int responseCode, File resultFile) {
            if (ResponseUtils.isSuccess(responseCode) && resultFile != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AppUtils.showCenteredToastRes(R.string.tip_save_image_success);
            } else {
                // A failure leaves the dialog open with a failed title and marks the state FAILED,
                // which switches the cancel button to deleting the file.
                if (progressDialog != null && progressDialog.isShowing()) {
                    downloadState = DownloadStatus.FAILED;
                    progressDialog.setTitle(AppUtils.getStringById(R.string.txt_download_failed));
                }
            }
        }
    };

    /**
     * Each progress message also resets downloadState to DOWNLOADING. The dialog bar is updated
     * only while the dialog is showing.
     */
    private final Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == messageType) {
                downloadState = (DownloadStatus) msg.obj;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(msg.arg1);
                }
            }
        }
    };

    /**
     * Only the first returned id is used. Before removal, the pager moves to the next page, or to
     * the previous one when the deleted item is last; a single-item list closes the activity.
     * Example: three items, deleting index 2 moves to 1, removal leaves two, and the final page is
     * min(2, 1) = 1. An id not in the list changes nothing.
     */
    private void deleteImage(AlarmItem item) {
        alarmFileManager.deleteAlarm(item, new AlarmManager.OnAlarmIdsResultListener() {
            @Override
            public void onResult(int resultCode, List<String> list) {

                if (ResponseUtils.isSuccess(resultCode) && !SystemUtils.isListEmpty(list)) {

                    int position = -1;
                    String deletedId = list.get(0);
                    for (int i = 0; i < alarmList.size(); i++) {
                        if (deletedId.equals(alarmList.get(i).id)) {
                            position = i;
                            break;
                        }
                    }

                    if (position >= 0) {

                        if (position != alarmList.size() - 1 && alarmList.size() > 1) {
                            viewPager.setCurrentItem(position + 1, false);
                        } else {
                            if (alarmList.size() == 1) {
                                finish();
                                return;
                            }
                            viewPager.setCurrentItem(position - 1, false);
                        }
                        alarmList.remove(position);
                        // notifyDataSetChanged together with getItemPosition returning -2 makes
                        // the pager rebuild its pages after the removal.
                        adapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(Math.min(position, alarmList.size() - 1), false);
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    private void confirmDelete() {

        // The item is captured when the dialog opens, so the positive button deletes it even if
        // the page changes meanwhile.
        final AlarmItem item = alarmList.get(viewPager.getCurrentItem());
        DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteImage(item);
                }
            }
        };
        DialogHelper.createResourceDialogWithButtons(this, item.isVideo() ? R.string.txt_events_delete_video : R.string.txt_events_delete_image, R.string.cancel, R.string.delete, deleteClickListener);
    }

    /**
     * Image position inside a multi-image alarm, set via setImageIndex. downloadImage treats
     * values above 5 as 0.
     */
    private int imageIndex = 0;

    private void downloadImage() {
        String imageUrl;
        AlarmItem item = alarmList.get(viewPager.getCurrentItem());
        int index = imageIndex;
        if(imageIndex > 5){
            index = 0;
        }
        if(item.isVideo()){
            final String tmpUrl = item.video_url;
            // Video saving runs only on this path. The alarm's own device must be owned or grant
            // "vdownload" before saveImage is called.
            if(this.deviceItem == null || this.deviceItem.isGroup()){
                DeviceManager.getInstance().getDeviceAsync(item.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem device) {
                        if(device != null){
                            if(device.isOwned() || device.hasPermission("vdownload")){
                                saveImage(tmpUrl, false);
                            }else{
                                AppUtils.showLongToastRes(R.string.tip_status_video_download_limited);
                            }
                        }
                    }
                });
            }
        }else{

            List<String> imageList = new ArrayList<>();

            // Multi-image alarms: the already-saved check uses only the image at index. All images
            // are then saved, and the toast reports failure if any save failed.
            if(item.imageCount() > 1){
                imageUrl = item.getUrl(1, index);
                for(int i = 0; i < item.imageCount(); i++){
                    imageList.add(item.getUrl(1, i));
                }

                if(alarmFileManager.isImageSaved(this, imageUrl)){
                    AppUtils.showShortToastRes(R.string.tip_save_image_already);
                }else{
                    boolean saved = true;
                    for(String i : imageList){
                        // &= evaluates both sides, so every image is still saved after an earlier
                        // failure, and saved ends false if any save failed.
                        saved &= alarmFileManager.saveImageToGallery(i, this);
                    }

                    if(saved){
                        AppUtils.showShortToastRes(R.string.tip_save_image_success);
                    }else{
                        AppUtils.showShortToastRes(R.string.tip_save_image_failed);
                    }
                }
            }else{
                imageUrl = item.getUrl(1);
                if(alarmFileManager.isImageSaved(this, imageUrl)){
                    AppUtils.showShortToastRes(R.string.tip_save_image_already);
                }else{
                    if(alarmFileManager.saveImageToGallery(imageUrl, this)){
                        AppUtils.showShortToastRes(R.string.tip_save_image_success);
                    }else{
                        AppUtils.showShortToastRes(R.string.tip_save_image_failed);
                    }
                }
            }
        }
    }

    /**
     * When deviceItem is null or a group, flags come from the alarm's own device, otherwise from
     * deviceItem: delete for owners, download for non-video alarms with capacity 0 valid. Invalidating the
     * menu reruns onPrepareOptionsMenu.
     */
    public void updateMenuState(final AlarmItem alarmItem) {
        if(this.deviceItem == null || this.deviceItem.isGroup()) {
            DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        canDelete = deviceItem.isOwned();
                        canDownload = !alarmItem.isVideo() && deviceItem.isFuncCapacityValid(0);
                        // The lookup completes later, so the menu is refreshed here rather than by
                        // the caller.
                        supportInvalidateOptionsMenu();
                    }
                }
            });
        } else {
            canDelete = this.deviceItem.isOwned();
            canDownload = !alarmItem.isVideo() && this.deviceItem.isFuncCapacityValid(0);
            supportInvalidateOptionsMenu();
        }
    }

    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    public BackgroundStyle getBackgroundStyle() {
        return backgroundStyle;
    }

    /**
     * Toggles between two looks. From BLACK it shows the action bar with a white background, and
     * from WHITE it hides the bar with a black one. The status bar color then follows the bar's
     * visibility.
     */
    public void updateStatusBar() {
        boolean isHalfApp = this.backgroundStyle != BackgroundStyle.WHITE;

        if (isHalfApp) {
            getSupportActionBar().show();
            backgroundStyle = BackgroundStyle.WHITE;
        } else {
            getSupportActionBar().hide();
            backgroundStyle = BackgroundStyle.BLACK;
        }

        int color = getResources().getColor(isHalfApp ? R.color.white : R.color.black);
        viewPager.setBackgroundColor(color);

        if (getSupportActionBar().isShowing()) {
            mImmersionBar.statusBarColor(R.color.statusbar_color).init();
        } else {
            mImmersionBar.statusBarColor(R.color.black).init();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_detail_image);
        setTitle(R.string.title_events_alert_detail);
        initView();
        initData();
    }

    private class ImagePagerAdapter extends LazyBaseViewPagerAdapter {

        /**
         * Records the fragment currently shown by the pager; it is updated by setPrimaryItem.
         */
        public AlarmImageFragment primaryFragment;

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AlarmImageFragment getItem(int position) {
            AlarmItem alarmItem = alarmList.get(position);
            return AlarmImageFragment.newInstance(alarmItem);
        }
        
        @Override
        public int getCount() {
            if (alarmList != null) {
                return alarmList.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 matches ViewPager's POSITION_NONE, so no page keeps its position after a data
            // change and each page is recreated from alarmList.
            return -2;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            primaryFragment = ((AlarmImageFragment) object);
            super.setPrimaryItem(container, position, object);
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageSelected(int position) {
        // Menu flags are recomputed for each newly selected alarm.
        updateMenuState(alarmList.get(position));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 4 is download and id 3 is delete. onOptionsItemSelected and onPrepareOptionsMenu
        // use the same ids.
        menu.add(0, 4, 0, getString(R.string.download)).setIcon(R.drawable.menu_alertpic_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 3, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 4:
                // Without the permission, only a request is made and nothing is downloaded; the
                // user must tap again once the permission is granted.
                if (PermissionUtils.hasPermissions(this, 2)) {
                    downloadImage();
                    return true;
                } else {
                    PermissionUtils.requestActivityPermissionsByMask(this, 2, 1);
                }
                break;
            case 3:
                confirmDelete();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the flags from the latest updateMenuState result.
        menu.findItem(4).setVisible(canDownload);
        menu.findItem(3).setVisible(canDelete);
        return super.onPrepareOptionsMenu(menu);
    }
}
