/*
 * Holds alarm events for a list view as rows grouped by calendar day, and builds each row's views.
 * Each AlarmItem is wrapped in a ListItem that carries its formatted date and grouping flags.
 * addAlarms appends new alarms, drops certain alarm types and duplicate ids, and marks where each
 * date group starts and ends. getView inflates or reuses a row and hands it to bindItem, which
 * sets the video icon and date header right away. The rest of the row is filled once DeviceManager
 * returns the alarm's device. In selectable mode a shared set of selected alarms drives the type
 * icon, which then acts as a checkbox.
 */
package com.cydedex.ui.event.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UrlUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class AlarmListAdapter extends BaseAdapter
{
    private AlarmManager appSettings = null;

    private Context context = null;
    private LayoutInflater inflater = null;
    private boolean selectable; // whether allowed check box select
    /**
     * Created only in selectable mode and null otherwise; every method that touches it checks
     * selectable first.
     */
    private Set<AlarmItem> selectedAlarms = null;
    /**
     * One entry per visible row, in display order, so adapter positions index straight into this
     * list.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * Fetched lazily on the first bind rather than in the constructor.
     */
    private DeviceManager deviceManager;

    public AlarmListAdapter(Context context)
    {
        // Starts with no rows and with selection turned off.
        this(context, null, false);
    }

    public AlarmListAdapter(Context context, List<AlarmItem> alarms, boolean selectable)
    {
        super();

        this.context = context;
        this.selectable = selectable;
        inflater = LayoutInflater.from(context);
        appSettings = AlarmManager.getInstance();

        // The selection set exists only when selection is enabled, which keeps getSelectedAlarms
        // returning null for read-only lists.
        if (this.selectable)
        {
            selectedAlarms = new HashSet<>();
        }
        addAlarms(alarms);
    }

    /**
     * Returns the date text of the current last row, or null when there are no rows; a null makes
     * the first appended alarm always start a new date group, since equals(null) is false.
     */
    private String getLastDate()
    {
        if (!SystemUtils.isListEmpty(items))
        {
            return items.get(items.size() - 1).dateText;
        }
        return null;
    }

    /**
     * Checks the bounds and returns null for a bad position, unlike getItem, which would throw.
     */
    public AlarmItem getAlarm(int position)
    {
        if (!SystemUtils.isListEmpty(items))
        {
            if (position >= 0 && position < items.size())
            {
                return items.get(position).alarm;
            }
        }
        return null;
    }

    /**
     * Clears the selection along with the rows, so alarms that are no longer listed don't stay
     * selected; like addAlarms, it leaves notifyDataSetChanged to the caller.
     */
    public void setAlarms(List<AlarmItem> alarms)
    {
        items.clear();
        if (selectable)
        {
            selectedAlarms.clear();
        }
        addAlarms(alarms);
    }

    /**
     * Returns how many incoming alarms were skipped because their id was already listed; skipped
     * types are not counted. The id check runs only until the first new alarm is met. For example,
     * with rows [a, b] and input [b, c, b], the first b counts as 1, c is added, and the second b
     * is then added without any check, so the result is 1.
     */
    public int addAlarms(List<AlarmItem> alarms)
    {
        int failedCount = 0;
        if (!SystemUtils.isListEmpty(alarms))
        {
            // Grouping continues from the last existing row, so a page appended on the same day
            // joins that day's group instead of repeating its header.
            String lastDateText = getLastDate();
            // once an alarm not yet in the list is found, the following ones are added without checking
            boolean shouldAdd = false;
            for (AlarmItem alarm : alarms)
            {

                // Alarms of these type values never get a row and do not count toward the returned
                // total.
                if (alarm.type == 11
                        || alarm.type == 24
                        || alarm.type == 25
                        || alarm.type == 31
                        || alarm.type == 32
                        || alarm.type == 33)
                    continue;

                ListItem newItem = null;
                if (!shouldAdd)
                {
                    boolean hasSameId = false;
                    // Scans from the newest row backwards, doing a linear search for each incoming
                    // alarm.
                    for (int i = items.size() - 1; i >= 0; i--)
                    {
                        //Check if id is same
                        if (items.get(i).alarm.id.equals(alarm.id))
                        {
                            failedCount++;
                            hasSameId = true;
                            break;
                        }
                    }

                    // Once this becomes true it stays true, because this block is skipped for
                    // every alarm after it.
                    shouldAdd = !hasSameId;
                }

                if (shouldAdd)
                {
                    newItem = new ListItem(alarm);
                    // A change of date starts a group: the previous last row is marked as a group
                    // end and the new row shows the date header. For example, with the last row on
                    // day D1 and input dated D1 and then D2, the D1 alarm gets no header, while
                    // the D2 alarm gets a header and closes the D1 group.
                    if (!newItem.dateText.equals(lastDateText))
                    {
                        if (!SystemUtils.isListEmpty(items) && items.size() > 0)
                        {
                            items.get(items.size() - 1).isGroupEnd = true;
                        }

                        newItem.showDate = true;
                        newItem.isNewGroup = true;
                        lastDateText = newItem.dateText;
                    }
                }

                // newItem is still null when the id matched an existing row, so this check must
                // stay.
                if (shouldAdd)
                {
                    items.add(newItem);
                }
            }
        }
        return failedCount;
    }

    /**
     * Returns null, not an empty list, when there are no rows.
     */
    public List<AlarmItem> getAlarms()
    {
        List<AlarmItem> alarms = null;
        if (!SystemUtils.isListEmpty(items))
        {
            alarms = new ArrayList<>();
            for (ListItem item : items)
            {
                alarms.add(item.alarm);
            }
        }
        return alarms;
    }

    /**
     * Looks up each id again after every removal, so earlier removals never leave a stale
     * position. Notifies the view only once, after all removals.
     */
    public void removeByIds(List<String> ids)
    {
        if (!SystemUtils.isListEmpty(items) && !SystemUtils.isListEmpty(ids))
        {

            int pos;
            for (String id : ids)
            {
                pos = indexOfId(id);
                if (pos >= 0)
                {
                    ListItem item = items.get(pos);
                    if (selectable)
                    {
                        selectedAlarms.remove(item.alarm);
                    }
                    // If the removed row carried the date header, the next row takes it over so
                    // the header doesn't disappear. The next row gets it whether or not its date
                    // is the same.
                    if (item.showDate && (pos + 1) < items.size())
                    {
                        items.get(pos + 1).showDate = true;
                    }
                    items.remove(pos);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search that returns the first row whose alarm id matches, or -1 when the id is empty
     * or not found.
     */
    public int indexOfId(String id)
    {
        if (!TextUtils.isEmpty(id))
        {
            for (int i = 0, n = items.size(); i < n; i++)
            {
                AlarmItem alarm = items.get(i).alarm;
                if (id.equals(alarm.id))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Works as a toggle based on counts. With 3 rows and 3 selected, it clears the selection; with
     * 3 rows and 2 selected, it selects all 3.
     */
    public void toggleSelectAll()
    {
        if (!selectable)
        {
            return;
        }

        if (selectedAlarms.size() == getCount()) // remove all selected
        {
            selectedAlarms.clear();
            notifyDataSetChanged();
        } else // select all
        {
            if (!SystemUtils.isListEmpty(items))
            {
                selectedAlarms.clear();
                for (ListItem item : items)
                {
                    selectedAlarms.add(item.alarm);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides from the icon's selected state rather than from set membership, and updates that
     * view directly without notifyDataSetChanged. It needs the ViewHolder tag that getView sets;
     * any exception, such as a view without the tag or a bad position, is caught and printed.
     */
    public void toggleSelection(View view, int position)
    {
        if (!selectable)
        {
            return;
        }
        try
        {
            ListItem item = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder.alarmTypeIcon.isSelected())
            {
                selectedAlarms.remove(item.alarm);
                holder.alarmTypeIcon.setSelected(false);
            } else
            {
                selectedAlarms.add(item.alarm);
                holder.alarmTypeIcon.setSelected(true);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the adapter's own set, so changes made by the caller affect the rows; returns null
     * in read-only mode.
     */
    public Set<AlarmItem> getSelectedAlarms()
    {
        return selectable ? selectedAlarms : null;
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public ListItem getItem(int position)
    {
        // Throws IndexOutOfBoundsException for a bad position; use getAlarm for a checked lookup.
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is the id, so ids shift whenever rows are added or removed.
        return position;
    }

    /**
     * Caches the row's child views; it is stored as the tag on the row view and read back when
     * that view is reused.
     */
    private class ViewHolder {

        public RelativeLayout container = null;
        public ImageView videoIcon = null;
        public ImageView alarmTypeIcon = null;
        public ImageView cloudTypeIcon = null;
        public SimpleDraweeView imageView = null;
        public View timelineUpper = null;
        public View timelineUnder = null;

        public View underline = null;

        public TextView typeText  = null;
        public TextView descText  = null;
        public TextView dateText  = null;

        public TextView updateFlagText = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // A recycled view keeps its holder, so findViewById runs only when a row is first
        // inflated.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_layout_alarm, parent, false);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_alarm);
            holder.alarmTypeIcon = (ImageView) convertView.findViewById(R.id.alarm_type_icon);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.iv_alarm_image);
            holder.videoIcon = (ImageView) convertView.findViewById(R.id.iv_video_icon);
            holder.cloudTypeIcon = (ImageView) convertView.findViewById(R.id.alarm_cloud_type);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_alarm_type);
            holder.descText = (TextView) convertView.findViewById(R.id.tv_alarm_desc);
            holder.updateFlagText = (TextView) convertView.findViewById(R.id.tv_update_flag);
            holder.timelineUpper = convertView.findViewById(R.id.timeline_upper);
            holder.timelineUnder = convertView.findViewById(R.id.timeline_under);
            holder.underline = convertView.findViewById(R.id.alert_underline);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background depends on the row's place: top shape for the first row, bottom shape for
        // the last, side shape for the rest. A single row gets the top shape, because the first
        // branch wins.
        if (position == 0)
        {
            holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
        } else if (position == getCount() - 1)
        {
            holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
        } else
        {
            holder.container.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
        }

        ListItem item = getItem(position);
        bindItem(holder, item);
        return convertView;
    }

    /**
     * Sets the video icon and date header at once; everything that needs the device is set in the
     * callback. The image view is tagged with this alarm, and the callback compares tags by
     * identity, so a reply that arrives after the view was reused for another alarm is ignored.
     */
    public void bindItem(final ViewHolder holder, final ListItem listItem) {
        if (listItem.alarm.isVideo() || listItem.alarm.cloud_playback == 1) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }

        if (listItem.showDate) {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(listItem.dateText);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        holder.imageView.setTag(listItem.alarm);
        deviceManager.getDeviceAsync(listItem.alarm.from_id, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                if (holder.imageView.getTag() != listItem.alarm) {
                    return;
                }
                boolean showUpdateFlag = false;
                String passive_name = "";
                // If several access items have this physical id and device type 29, the last one
                // in the list supplies the name.
                if (deviceItem.passive_device != null) {
                    for (AccessItem accessItem : deviceItem.passive_device) {
                        if (accessItem.physical_id.contentEquals(listItem.alarm.passive_id) && accessItem.device_type == 29) {
                            passive_name = accessItem.device_name;
                        }
                    }
                }
                holder.typeText.setText(listItem.alarm.getDescribe(deviceItem));
                // The description is the create time as "hh:mm:ss a" followed by a name: the
                // passive device name if found, otherwise the alarm's own device name, otherwise
                // the device's name.
                if (TextUtils.isEmpty(passive_name)) {
                    if (!TextUtils.isEmpty(listItem.alarm.getDeviceName(deviceItem))) {
                        holder.descText.setText(String.format("%s - %s", TimeUtils.formatGmtValue("hh:mm:ss a", listItem.alarm.create_time), listItem.alarm.getDeviceName(deviceItem)));
                    } else {
                        holder.descText.setText(String.format("%s - %s", TimeUtils.formatGmtValue("hh:mm:ss a", listItem.alarm.create_time), deviceItem.getDeviceName()));
                    }
                } else {
                    holder.descText.setText(String.format("%s - %s", TimeUtils.formatGmtValue("hh:mm:ss a", listItem.alarm.create_time), passive_name));
                }

                holder.typeText.setText(listItem.alarm.getDescribe(deviceItem));
                // With a video URL, or with cloud_playback other than 1, a cloud icon appears only
                // for cloud_playback 2. Otherwise the icon follows cloudPeriod, and only periods 7
                // and 30 set showUpdateFlag. For example, cloud_playback 1 with no video URL and
                // period 30 shows the 30-day icon, and the unread flag is then hidden.
                if (!TextUtils.isEmpty(listItem.alarm.video_url) || listItem.alarm.cloud_playback != 1) {
                    if (listItem.alarm.cloud_playback == 2) {
                        holder.cloudTypeIcon.setVisibility(View.VISIBLE);
                        holder.cloudTypeIcon.setImageResource(R.drawable.cloud_expire);
                    } else {
                        holder.cloudTypeIcon.setVisibility(View.GONE);
                    }
                    showUpdateFlag = false;
                } else {
                    if (deviceItem.cloudPeriod() == 7) {
                        holder.cloudTypeIcon.setVisibility(View.VISIBLE);
                        holder.cloudTypeIcon.setImageResource(R.drawable.alarm_cloud_7_day);
                        showUpdateFlag = true;
                    } else if (deviceItem.cloudPeriod() == 30) {
                        holder.cloudTypeIcon.setVisibility(View.VISIBLE);
                        holder.cloudTypeIcon.setImageResource(R.drawable.alarm_cloud_30_day);
                        showUpdateFlag = true;
                    } else if (deviceItem.cloudPeriod() == 60) {
                        holder.cloudTypeIcon.setVisibility(View.VISIBLE);
                        holder.cloudTypeIcon.setImageResource(R.drawable.alarm_cloud_60_day);
                        showUpdateFlag = false;
                    } else if (deviceItem.cloudPeriod() == 61) {
                        holder.cloudTypeIcon.setVisibility(View.VISIBLE);
                        holder.cloudTypeIcon.setImageResource(R.drawable.alarm_cloud_60_day_new);
                        showUpdateFlag = false;
                    } else {
                        holder.cloudTypeIcon.setVisibility(View.GONE);
                        showUpdateFlag = false;
                    }
                }

                Logger.logInfo("image count = " + listItem.alarm.imageCount() + " -- url = " + listItem.alarm.getUrl(3));
                // set alarm image
                if (listItem.alarm.imageCount() <= 0) {
                    if (listItem.alarm.type == 12 || listItem.alarm.type == 13) {
                        holder.imageView.setImageResource(R.drawable.default_access_alarm);
                    } else {
                        holder.imageView.setImageResource(R.drawable.default_bg); // set
                        // default
                        // image
                    }
                } else {
                    // image_url may hold a JSON array of ImageInfo. The first entry's URL is
                    // written back into the alarm, so later binds of the same alarm skip parsing.
                    // If parsing fails, the error is ignored and the field stays as it was.
                    if (listItem.alarm.image_url.startsWith("[")) {
                        try {
                            Type type = new TypeToken<ArrayList<ImageInfo>>() {
                            }.getType();
                            Gson gson = new Gson();
                            List<ImageInfo> rr = gson.fromJson(listItem.alarm.image_url, type);
                            listItem.alarm.image_url = rr.get(0).image_url;
                        } catch (Exception e) {
                        }
                    }
                    holder.imageView.setTag(listItem.alarm);
                    // The placeholder shows until Fresco finishes loading the real image.
                    if (listItem.alarm.type == 12 || listItem.alarm.type == 13) {
                        holder.imageView.setImageResource(R.drawable.default_access_alarm);
                    } else {
                        holder.imageView.setImageResource(R.drawable.default_bg); // set
                        // default
                        // image
                    }
                    // A new drawee hierarchy with 4dp rounded corners is built and set on every
                    // bind.
                    RoundingParams roundingParams = new RoundingParams();
                    roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 4));
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).build();
                    hierarchy.setRoundingParams(roundingParams);
                    // The URL gets a token from UrlUtils and is loaded at 178 by 100 through the
                    // Fresco helper.
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(listItem.alarm.getUrl(3)), holder.imageView, 178, 100);
                    holder.imageView.setHierarchy(hierarchy);
                }

                // The unread flag and the type icon are set only once the device has loaded.
                updateFlag(holder.updateFlagText, listItem.alarm, showUpdateFlag);
                setTypeIcon(holder.alarmTypeIcon, listItem.alarm);
            }
        });

    }

    /**
     * The flag shows only when is_main is 1, if_read is 0, cloudExpired is false, cloud_playback
     * is not 2, and the adapter is not selectable. In the global build the accent color is applied
     * first, and night mode may then replace it.
     */
    private void updateFlag(TextView flagView, AlarmItem alarm, boolean cloudExpired)
    {
        if (AppConfig.isCydedexGlobalBuild())
        {
            flagView.setTextColor(context.getResources().getColor(R.color.color_accent));
        }
        if (alarm.is_main == 1)
        {
            if (alarm.if_read == 0 && !cloudExpired && alarm.cloud_playback != 2)
            {
                flagView.setVisibility(View.VISIBLE);
                // The default case sets the motion text and, in night mode, a night color. Types
                // 0, 16 and 26 only change the color in night mode and keep the existing text.
                switch (alarm.type)
                {
                    default:
                        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                            flagView.setTextColor(context.getResources().getColor(R.color.text_color_yellow_green_1));
                            flagView.setText(R.string.txt_update_flag_motion);
                        } else
                            flagView.setText(R.string.txt_update_flag_motion);
                        break;
                    case 0:
                    case 16:
                    case 26:
                        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                            flagView.setTextColor(context.getResources().getColor(R.color.text_color_yellow_green_1));
                        }
                        break;
                }
            } else
            {
                flagView.setVisibility(View.GONE);
            }
        } else
        {
            flagView.setVisibility(View.GONE);
        }

        // Selection mode hides the flag in every case, whatever was decided above.
        if (selectable)
        {
            flagView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps levels -1 through 5 to their drawables; any other value leaves the icon unchanged.
     */
    private void setWaterLevelIcon(ImageView icon, int level) {
        switch (level) {
            case -1:
                icon.setImageResource(R.drawable.alert_water_overflow);
                break;
            case 0:
                icon.setImageResource(R.drawable.alert_water_level_0);
                break;
            case 1:
                icon.setImageResource(R.drawable.alert_water_level_1);
                break;
            case 2:
                icon.setImageResource(R.drawable.alert_water_level_2);
                break;
            case 3:
                icon.setImageResource(R.drawable.alert_water_level_3);
                break;
            case 4:
                icon.setImageResource(R.drawable.alert_water_level_4);
                break;
            case 5:
                icon.setImageResource(R.drawable.alert_water_level_5);
                break;
        }
    }

    /**
     * In selection mode the icon shows the selection drawable, and its selected state is read from
     * the set, so reused rows match the selection. Otherwise the icon is set to GONE, but its
     * image is still chosen by alarm type, with a generic drawable for unlisted types.
     */
    private void setTypeIcon(ImageView icon, AlarmItem alarm)
    {
        if (selectable) {
            icon.setImageResource(R.drawable.alarm_select);
            icon.setSelected(selectedAlarms.contains(alarm));
        } else {
            icon.setVisibility(View.GONE);
            switch (alarm.type) {
                case 0:
                case 16:
                case 26:
                    icon.setImageResource(R.drawable.alert_motion);
                    break;
                case 7:
                    icon.setImageResource(R.drawable.alert_db_answer);
                    break;
                case 34:
                    icon.setImageResource(R.drawable.alert_face_recognition);
                    break;
                case 9:
                    icon.setImageResource(R.drawable.alert_baby_cring);
                    break;
                case 10:
                    icon.setImageResource(R.drawable.alert_db_refuse);
                    break;
                case 12:
                    icon.setImageResource(R.drawable.alert_dr_open);
                    break;
                case 13:
                    icon.setImageResource(R.drawable.alert_dr_close);
                    break;
                case 38:
                    icon.setImageResource(R.drawable.icon_alarm_smartlock_unlock);
                    break;
                case 39:
                    icon.setImageResource(R.drawable.icon_alarm_smartlock_lock);
                    break;
                case 17:
                    icon.setImageResource(R.drawable.alert_smoke);
                    break;
                case 18:
                    icon.setImageResource(R.drawable.alert_gas);
                    break;
                case 19:
                    icon.setImageResource(R.drawable.alert_emergency_button);
                    break;
                case 20:
                    icon.setImageResource(R.drawable.alert_mode_home);
                    break;
                case 21:
                    icon.setImageResource(R.drawable.alert_mode_away);
                    break;
                case 22:
                    icon.setImageResource(R.drawable.alert_mode_sleep);
                    break;
                case 24:
                    icon.setImageResource(R.drawable.alert_sound_light);
                    break;
                case 25:
                    icon.setImageResource(R.drawable.alert_buzzer_close);
                    break;
                case 27:
                    icon.setImageResource(R.drawable.alert_remoter);
                    break;
                case 28:
                    // Type 28 picks its drawable from water_level instead of using a fixed one.
                    setWaterLevelIcon(icon, alarm.water_level);
                    break;
                default:
                    icon.setImageResource(R.drawable.alert_other);
                    break;
            }
        }
    }

    /**
     * The row model. dateText is create_time formatted as "MMM dd, yyyy", and addAlarms compares
     * these strings, so two alarms are in the same group exactly when this text matches. showDate
     * turns on the header, and addAlarms sets the group flags.
     */
    private class ListItem {

        public ListItem(AlarmItem alarm)
        {
            this.alarm = alarm;
            dateText = TimeUtils.formatGmtValue("MMM dd, yyyy", alarm.create_time);
        }

        public AlarmItem alarm = null;
        public String dateText = null;
        public boolean showDate = false;
        public boolean isNewGroup = false;
        public boolean isGroupEnd = false;
    }

    /**
     * The Gson target for each element of a JSON array stored in image_url; the field names match
     * the JSON keys.
     */
    public class ImageInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        public int image_size;
        public String image_url;
    }

}
