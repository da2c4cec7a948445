/*
 * Backs a list or grid of alarm events: it keeps a filtered list of alarm items, builds row views
 * in getView and fills them in bindViewHolder, where the device description arrives asynchronously
 * and the thumbnail is loaded by URL. Row buttons save an alarm photo, start clip playback over a
 * span taken from the alarm sequence, or open a delete confirmation through DeleteClickListener
 * and DeleteConfirmListener that ends in deleteItem. A target item is looked for while rows are
 * drawn, and once found its row is highlighted and shows the actions that alertType allows. The
 * layout is chosen from viewMode when a row view is first inflated.
 */
package com.cydedex.ui.event.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.ResponseUtils;
import com.cydedex.media.MediaUtils;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.MediaUploader;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.util.VideoFileManager;
import com.cydedex.ui.media.ClipPlayFragment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class AlarmListAdapter2 extends BaseAdapter {
    /**
     * Package-visible so DeleteClickListener can build its confirmation dialog with it.
     */
    Context context;
    private LayoutInflater inflater;

    /**
     * Fetched lazily on the first list-mode bind.
     */
    private DeviceManager deviceManager;
    /**
     * Holds whichever device the latest getDeviceAsync callback delivered, from any row; the clip
     * playback click reads its id, name and offset.
     */
    private DeviceItem deviceItem;
    // 2 selects the grid layout, anything else the list layout
    private int viewMode = 1;
    private AlarmManager alarmManager = null;
    private List<AlarmItem> alarmItems = new ArrayList<AlarmItem>();
    /**
     * 1 shows download and delete on the target row; 0 shows motion icons on every list row.
     */
    private int alertType = 0;
    /**
     * Used only to find a clip's end time: the entry just before an alarm's entry supplies that
     * end.
     */
    private List<AlarmItem> alarmSequence = new ArrayList<AlarmItem>();
    private boolean needOsd = false;
    // stored as position + 1; -1 while the target item is not found yet
    private int targetPosition = -1;
    private AlarmItem targetItem;

    /**
     * Holds the most recent photo download started by saveImage.
     */
    private CancellableTask downloadTask;


    /**
     * Grid rows fill only thumbnail and timeText, list rows fill everything but timeText, so the
     * null checks in getView tell the two layouts apart.
     */
    private class ViewHolder {
        public ImageView thumbnail = null;
        public TextView timeText = null;
        public TextView typeText = null;
        public TextView descText = null;
        public ImageView downloadButton = null;
        public ImageView motionIcon = null;
        public LinearLayout deleteLayout = null;
        public LinearLayout motionLayout = null;
        public LinearLayout downloadLayout = null;
    }

    /**
     * The row is removed only when the callback reports success with a non-empty id list;
     * otherwise a failure toast is shown and the list stays unchanged.
     */
    final void deleteItem(AlarmItem alarmItem, final int itemPos) {
        alarmManager.deleteAlarm(alarmItem, new AlarmManager.OnAlarmIdsResultListener() {

            @Override
            public void onResult(int code, List<String> ids) {
                if (!ResponseUtils.isSuccess(code) || SystemUtils.isListEmpty(ids)) {
                    AppUtils.showShortToastRes(R.string.tip_delete_failed);
                } else {
                    alarmItems.remove(alarmItem);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * With show false, an existing local copy of the photo stops the download; with show true the
     * photo is always downloaded again.
     */
    private void saveImage(boolean show, AlarmItem alarmItem) {
        if(!show && VideoFileManager.isPhotoExists(context, alarmItem.video_url)) {
            AppUtils.showShortToastRes(R.string.tip_save_image_already);
        } else {
            // Progress is ignored; on success the file is handed to MediaUploader for the current
            // user, and the toast text depends on MediaUtils.canCache().
            downloadTask = VideoFileManager.downloadPhotoFile(context, alarmItem.video_url, alarmItem.from_id, 1, new RequestLoader.ProgressCallback() {
                @Override
                public void onProgress(long progress, long total) {

                }

                @Override
                public void onFileResult(int rspcode, File file) {
                    if (ResponseUtils.isSuccess(rspcode) && file != null) {
                        MediaUploader.getInstance().uploadFile(file.getAbsolutePath(), TransferState.currentUser);
                        AppUtils.showShortToastRes(MediaUtils.canCache() ?
                                R.string.tip_save_image_success_new_netdisk : R.string.tip_save_image_success_new);
                    } else {
                        AppUtils.showShortToast("download fail");
                    }
                }
            });
        }
    }

    /**
     * filterAlarmItems fills alarmItems before the caches exist; it does not use them.
     */
    public AlarmListAdapter2(Context context, List<AlarmItem> items, AlarmItem targetItem) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        alarmManager = AlarmManager.getInstance();
        this.targetItem = targetItem;
        filterAlarmItems(items);
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        pendingItems = new ArrayList<AlarmManager.OnImageLoadListener>();
    }

    /**
     * Same as the three-argument constructor, with alertType set last.
     */
    public AlarmListAdapter2(Context context, List<AlarmItem> items, AlarmItem targetItem, int alertType) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        alarmManager = AlarmManager.getInstance();
        this.targetItem = targetItem;
        filterAlarmItems(items);
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        pendingItems = new ArrayList<AlarmManager.OnImageLoadListener>();
        this.alertType = alertType;
    }

    /**
     * Appends without clearing. Types 11, 24 and 25 are dropped; of the rest, view_mode 2 is kept
     * whatever cloud_playback holds, and view_mode 0 is kept only with cloud_playback 1 or 2, so
     * view_mode 0 with cloud_playback 0 is dropped.
     */
    public void filterAlarmItems(List<AlarmItem> items) {
        if (!SystemUtils.isListEmpty(items)) {
            for (AlarmItem item : items) {
                if (item.type == 11
                    || item.type == 24
                    || item.type == 25) {
                } else {
                    if ((item.view_mode == 0 && (item.cloud_playback == 1 || item.cloud_playback == 2))
                        || item.view_mode == 2) {
                        alarmItems.add(item);
                    }
                }
            }
        }
    }
    /**
     * Grid rows show only the time; list rows also request the device so the type text can be
     * described for it.
     */
    public void bindViewHolder(ViewHolder holder, final AlarmItem alarmItem) {
        if (viewMode == 2) {
            holder.timeText.setText(String.format("%s",
                        TimeUtils.formatGmtValue("hh:mm:ss a",alarmItem.create_time)));
        } else {
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }

            if (deviceManager != null) {
                // The tag marks which alarm this recycled row currently shows, so a late device
                // callback for an earlier alarm does not overwrite the text.
                holder.typeText.setTag(alarmItem);
                deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem item) {
                        deviceItem = item;
                        if (holder.typeText.getTag() == alarmItem) {
                            holder.typeText.setText(alarmItem.getDescribe(item));
                        }

                    }
                });
            }
            // The pattern gives 12-hour time with an AM/PM marker.
            holder.descText.setText(String.format("%s", TimeUtils.formatGmtValue("hh:mm:ss a",alarmItem.create_time)));
        }

        String url;

        // image_url may hold a JSON array of images; keep the first one
        if (alarmItem.image_url.startsWith("[")) {
            // A malformed string or an empty array, where get(0) throws, is swallowed and the raw
            // image_url is kept.
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<AlarmListAdapter.ImageInfo>>() { }.getType();
                List<AlarmListAdapter.ImageInfo> items = gson.fromJson(alarmItem.image_url, type);
                AlarmListAdapter.ImageInfo item = items.get(0);
                // Overwriting the field means later binds of the same item skip the JSON parse.
                alarmItem.image_url = item.image_url;
            } catch (Exception e) {}
        }

        url = alarmItem.getUrl(3);
        // The token is appended before the URL goes to the Fresco image loader.
        url = UrlUtils.buildUrlWithToken(url);
        ImageLoader.setViewImage(holder.thumbnail, url);
    }

    private HashMap<String, SoftReference<Bitmap>> bitmapCache = null;
    private List<AlarmManager.OnImageLoadListener> pendingItems = null;

    /**
     * Recycles every cached bitmap that its soft reference still holds, then clears both
     * collections and sets them to null.
     */
    public void releaseResources() {
        if (pendingItems != null) {
            for (AlarmManager.OnImageLoadListener loader : pendingItems) {
            }
            pendingItems.clear();
            pendingItems = null;
        }

        if (bitmapCache != null) {
            Iterator iterator = bitmapCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SoftReference<Bitmap>> entry = (Map.Entry<String, SoftReference<Bitmap>>)iterator.next();
                Bitmap bitmap = entry.getValue().get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    /**
     * Unlike filterAlarmItems, only the type is checked here; view_mode and cloud_playback are
     * not.
     */
    public void appendAlarmItems(List<AlarmItem> alarmItems) {
        if (!SystemUtils.isListEmpty(alarmItems)) {
            for (AlarmItem item : alarmItems) {
                if (item.type != 11
                    && item.type != 24
                    && item.type != 25) {
                    this.alarmItems.add(item);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return this.alarmItems != null ? this.alarmItems.size() : 0;
    }

    @Override
    public AlarmItem getItem(int position) {
        return this.alarmItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns -1 for an empty list or a position past the end; negative positions come back
     * unchanged.
     */
    public int validatePosition(int position) {
        return (SystemUtils.isListEmpty(this.alarmItems) || position >= this.alarmItems.size()) ? -1 : position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated only when no recycled view is offered; recycled views reuse the
        // holder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            if (viewMode == 2) {
                convertView = inflater.inflate(R.layout.item_layout_play_alert_grid, parent, false);
                holder.timeText = (TextView)convertView.findViewById(R.id.iv_alarm_time);
            } else {
                convertView = inflater.inflate(R.layout.item_layout_play_alert_list, parent, false);
                holder.typeText = (TextView)convertView.findViewById(R.id.tv_alarm_type);
                holder.descText = (TextView)convertView.findViewById(R.id.tv_alarm_desc);
                holder.downloadButton = (ImageView) convertView.findViewById(R.id.iv_alert_download);
                holder.motionIcon = (ImageView) convertView.findViewById(R.id.iv_alert_motion);
                holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.ll_alert_delete);
                holder.motionLayout = (LinearLayout) convertView.findViewById(R.id.ll_alert_motion);
                holder.downloadLayout = (LinearLayout) convertView.findViewById(R.id.ll_download);
            }
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.iv_alarm_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Rebuilt on every bind because a recycled row may now show a different position.
        if (null != holder.downloadButton) {
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfoWithTag("sam","pos:"+position);
                AlarmItem alarmItem = getItem(position);
                // view_type 0 saves the photo; view_type 3 plays a clip; other view types do
                // nothing on click.
                if(alarmItem.view_type == 0) {
                    saveImage(false, alarmItem);
                } else if(alarmItem.view_type == 3) {
                    long startTime = alarmItem.create_time;
                    // without a newer alert in the sequence, play 20 minutes
                    long endTime = 0, alertTime = 20 * 60 * 1000;
                    int sequencePos = -1;
                    // Finds the alarm in the sequence by id; an alarm with a null id is never
                    // found.
                    for (int i = 0; i < alarmSequence.size(); i++) {
                        if (alarmItem.id != null && alarmItem.id.equals(alarmSequence.get(i).id)) {
                            sequencePos = i;
                            break;
                        }
                    }
                    // Example: an alarm at sequence index 2 created at 1,000,000 ms, whose index 1
                    // entry was created at 1,045,000 ms, gets a 45 s clip; at index 0 or not found
                    // (-1) the span is 1,200,000 ms, which gives 1200 s.
                    endTime = sequencePos > 0 ? alarmSequence.get(sequencePos - 1).create_time : startTime + alertTime;
                    int duration = (int)((endTime - startTime) / 1000);

                    Logger.logInfo("startTime:" + startTime + " endTime-startTime:" + duration + " need osd:" + needOsd);
                    // Playback needs a device already loaded by some list-mode bind.
                    if(null != deviceItem) {
                        ClipPlayFragment.startFromAlert(
                                context,
                                deviceItem.physical_id,
                                deviceItem.device_name,
                                startTime,
                                deviceItem.offset_seconds * 1000L,
                                duration,
                                needOsd,
                                true);
                    } else {
                        Logger.logInfo("mDeviceItem==null");
                    }
                }
            }
        });
        }

        // Captures this bind's position so the dialog deletes the row that was clicked.
        if (null != holder.deleteLayout) {
            holder.deleteLayout.setOnClickListener(new DeleteClickListener(this,position));
        }


        // The search runs only until the first match; after that targetPosition is no longer -1
        // and rows are not compared.
        if(null != targetItem && -1 == targetPosition) {
            AlarmItem item = getAlarmItem(position);
            if(targetItem.id.equals(item.id)) {
                Logger.logInfo("--get-target---");
                targetPosition = position + 1;
            }
        }

        // With targetPosition still -1 no row matches, since position is never -2.
        if(targetPosition - 1 == position) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.pink_2));
            if(null != holder.downloadButton) {
                Logger.logInfo("mAlertType:" + alertType + "  view_type:" + getItem(position).view_type + " cloud:" + getItem(position).cloud_playback);
                // alertType 1 shows download and delete; otherwise only view_type 3 alarms show
                // the download action.
                if(alertType == 1) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.motionLayout.setVisibility(View.GONE);
                } else {
                    if(getItem(position).view_type == 3) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadLayout.setVisibility(View.VISIBLE);
                        holder.deleteLayout.setVisibility(View.GONE);
                    } else {
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.deleteLayout.setVisibility(View.GONE);
                    }
                }

            }
        } else {
            // Recycled views may carry the highlight and buttons of a former target row, so both
            // are reset here.
            convertView.setBackgroundColor(Color.WHITE);
            if(null != holder.downloadButton) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
            }
        }

        // Maps the moving_object text to an icon; empty or unrecognised values fall back to the
        // generic detection icon.
        if(0 == alertType && null != holder.motionIcon) {
            holder.motionIcon.setVisibility(View.VISIBLE);
            holder.motionLayout.setVisibility(View.VISIBLE);
            String movingObjectString = getItem(position).moving_object;
            Logger.logInfo("----movingtype:" + movingObjectString);
            if (!TextUtils.isEmpty(movingObjectString)) {
                if (movingObjectString.equals("People")) {
                    holder.motionIcon.setImageResource(R.drawable.icon_people_detected);
                } else if (movingObjectString.equals("Vehicle")) {
                    holder.motionIcon.setImageResource(R.drawable.icon_car_detected);
                } else if (movingObjectString.equals("Animal")) {
                    holder.motionIcon.setImageResource(R.drawable.icon_pets_detected);
                } else if (movingObjectString.equals("Package")) {
                    holder.motionIcon.setImageResource(R.drawable.icon_alert_package);
                } else {
                    holder.motionIcon.setImageResource(R.drawable.icon_alert_detected);
                }
            } else {
                holder.motionIcon.setImageResource(R.drawable.icon_alert_detected);
            }
        }

        bindViewHolder(holder, this.getItem(position));

        return convertView;
    }

    /**
     * Clears and refills with the type-only filter of appendAlarmItems.
     */
    public void replaceAlarmItems(List<AlarmItem> alarmItems) {
        this.alarmItems.clear();
        appendAlarmItems(alarmItems);
    }

    /**
     * Clears and refills with the full filter of filterAlarmItems.
     */
    public void setAlarmItems(List<AlarmItem> alarmItems) {
        this.alarmItems.clear();
        filterAlarmItems(alarmItems);
    }

    /**
     * Takes the position + 1 form that getView compares against; -1 restarts the target search on
     * the next draw.
     */
    public void setTargetPosition(int position) {
        this.targetPosition = position;
    }


    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not seen here.
     */
    public void setAlarmSequence(List alarmSequenceList){
        if(alarmSequence.isEmpty()){
            alarmSequence.addAll(alarmSequenceList);
        }else{
            alarmSequence.clear();
            alarmSequence = new ArrayList<AlarmItem>();
            alarmSequence.addAll(alarmSequenceList);
        }
    }

    /**
     * Returns null for an empty list or an index out of range instead of throwing.
     */
    public AlarmItem getAlarmItem(int index) {
        AlarmItem alarmItem = null;
        if (!SystemUtils.isListEmpty(this.alarmItems)
            && index >= 0 && index < this.alarmItems.size()) {
            alarmItem = this.alarmItems.get(index);
        }
        return alarmItem;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Returns null when there are no items; otherwise a new list holding the same AlarmItem
     * objects.
     */
    public List<AlarmItem> copyAlarmItems() {
        List<AlarmItem> duplicate = null;
        if (!SystemUtils.isListEmpty(alarmItems)) {
            duplicate = new ArrayList<AlarmItem>();
            for (AlarmItem item : alarmItems) {
                duplicate.add(item);
            }
        }
        return duplicate;
    }

    public void setNeedOsd(boolean flag) {
        needOsd = flag;
    }

}
