/*
 * A serializable alarm or event message, filled from JSON by Nson, with create_time converted from
 * seconds to milliseconds. compareTo sorts items from newest to oldest. Display text comes from
 * the numeric type: getDescribe maps type codes to localized strings, adding accessory names,
 * water-sensor level text, or recognized face names for some codes. getUrl prefers a face image
 * for type 34 and otherwise returns image_url. The start and end of a video, as seconds of the
 * day, are read lazily from fixed character positions in video_file_name and cached.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.SerializableItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.SystemUtils;
import com.obvelix.nson.Nson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AlarmItem extends SerializableItem implements Comparable<AlarmItem> {
    private static final long serialVersionUID = 1L;

    public static final int VIEW_MODE_DEFAULT = 0;
    public static final int VIEW_MODE_ALERT = 1;
    public static final int VIEW_MODE_CLOUD_PLAY_BACK = 2;

    // 视频状态, 默认值为 -1， 表示非视频
    public static final int VIDEO_STATUS_RECORDING = 0;
    public static final int VIDEO_STATUS_FAILED = 2;
    public static final int VIDEO_STATUS_SUCCESSED = 1;
    public static final int VIDEO_STATUS_NOT_VIDEO = -1;

    // 图片尺寸类型，1为原图，3为小图
    public static final int ORIGINAL_IMAGE = 1;
    public static final int SMALL_IMAGE = 3;

    // 消息ID
    public String id;
    // 告警通道索引(从0开始)
    public int channel = 0;

    // 告警视频(图片)标示
    public int type = 0;
    // 告警状态描述 -1 无描述
    public int analysetype = -1;
    // 告警人ID
    public String recog_person = null;
    // 以下为视频报警
    public long video_file_size = 0;
    /**
     * Milliseconds once fromJsonObj has run, since it multiplies the JSON seconds by 1000;
     * compareTo orders by this value.
     */
    public long create_time = 0;
    public long timestamp = 0;
    public String video_file_name = null;
    public String video_url = null;
    public String video_file_url = null;
    public String locale_video_file_path = null;
    public int view_mode = 0;
    public int cloud_playback = 0;
    /**
     * Starts as VIDEO_STATUS_NOT_VIDEO until JSON supplies a status.
     */
    public int video_status = VIDEO_STATUS_NOT_VIDEO;

    public int no_read_urgent = 0;//看是否是紧急消息

    //水位等级: 大于0 表示当前水位(1到5)，-1 表示溢出报警，0 表示水位正常
    public int water_level = 0;
    public int water_trend = -1; // 水位变化趋势 0 表示上升，1 表示下降 -1不存在





    /**
     * 子设备标识，app需要在本地拿子设备名字映射
     */
    public String passive_id;

    // 消息是主消息，还是副消息，判断标识
    public int is_main = -1;
    // 子消息关联的主消息ID
    public String main_id = null;

    //已读或未读标记
    public int if_read = 0;

    //视频aes key
    public String aes_key = null;


    // 告警视频(图片)来源设备用户id
    public String from_user_id;
    // 告警视频(图片)来源设备名称
    public String from_username;
    // 告警视频(图片)来源设备id
    public String from_id;

    public int video_last = 0;

    public String finger_id;

    public String moving_object = null;

    public int view_type = 0;

    // 陌生人列表
    public ArrayList<StrangerFace> stranger_list = new ArrayList<>();
    // 熟人列表
    public ArrayList<PeopleFace> people_list = new ArrayList<>();
    public ArrayList<String> orig_url = new ArrayList<>();

    /**
     * Defaults to an empty string, which imageCount still counts as one image because it checks
     * only for null.
     */
    public String image_url = "";
    public int image_size = 0;

    /**
     * 0 means not parsed yet, so a real value of 0 is parsed again on every call.
     */
    private int mVideoBeginTime = 0;
    private int mVideoEndTime = 0;

    public static AlarmItem createFromJson(JSONObject jsonobj) {
        return SerializableItem.createFromJson(AlarmItem.class, jsonobj);
    }

    public boolean isMainMsg() {
        return is_main == 1;
    }

    public int videoEndTime() {
        if (isVideo() && mVideoEndTime == 0) {
            try {
                String shortName = CacheFileUtils.getFileName(video_file_name);
                // Characters 23-25, 25-27 and 27-29 of the short file name are hours, minutes and
                // seconds; for example, "12", "35", "00" give 12*3600+35*60+0 = 45300. On any
                // parse error the stack trace is printed, the value stays 0, and the next call
                // tries again.
                mVideoEndTime = Integer.valueOf(shortName.substring(23, 25)) * 3600 + Integer.valueOf(shortName.substring(25, 27)) * 60 + Integer.valueOf(shortName.substring(27, 29));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoEndTime;
    }

    public int videoBeginTime() {
        if (isVideo() && mVideoBeginTime == 0) {
            try {
                String shortName = CacheFileUtils.getFileName(video_file_name);
                // The same hours, minutes and seconds parsing as videoEndTime, but from characters
                // 16-18, 18-20 and 20-22.
                mVideoBeginTime = Integer.valueOf(shortName.substring(16, 18)) * 3600 + Integer.valueOf(shortName.substring(18, 20)) * 60 + Integer.valueOf(shortName.substring(20, 22));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoBeginTime;
    }

    public int getVideoTime() {
        // Length in seconds; for example, begin 45000 and end 45300 give 300. It is 0 when neither
        // time could be parsed.
        return videoEndTime() - videoBeginTime();
    }

    /**
     * A level above 0 builds "level label, trend word, level text": trend 0 adds the rise word, 1
     * the drop word, and any other value adds nothing between the spaces. Levels 1-5 have their
     * own text. -1 gives the overflow text, 0 the normal text, and any other negative value an
     * empty string.
     */
    private String getWaterSensorDescribe(int _waterLevel, int _waterTrend) {
        Resources resources = AppUtils.getResources();
        StringBuilder describe = new StringBuilder();
        if (_waterLevel > 0) {
            describe.append(resources.getString(R.string.water_sensor_water_level));
            describe.append(" ");
            switch (_waterTrend) {
                case 0:
                    describe.append(resources.getString(R.string.water_sensor_word_rise));
                    break;
                case 1:
                    describe.append(resources.getString(R.string.water_sensor_word_drop));
            }
            describe.append(" ");
            switch (_waterLevel) {
                case 1:
                    describe.append(resources.getString(R.string.water_sensor_level_1));
                    break;
                case 2:
                    describe.append(resources.getString(R.string.water_sensor_level_2));
                    break;
                case 3:
                    describe.append(resources.getString(R.string.water_sensor_level_3));
                    break;
                case 4:
                    describe.append(resources.getString(R.string.water_sensor_level_4));
                    break;
                case 5:
                    describe.append(resources.getString(R.string.water_sensor_level_5));
                    break;
            }
        } else if (_waterLevel == -1) {
            describe.append(resources.getString(R.string.water_sensor_overflow_alarm));
        } else if (_waterLevel == 0) {
            describe.append(resources.getString(R.string.water_sensor_normal));
        }

        return describe.toString();
    }

    public int imageCount() {
        return (image_url != null) ? 1 : 0;
    }

    public String getUrl(int index) {
        return getUrl(index, 0);
    }

    public String getUrl(int index, int size) {
        // For type 34, the first stranger's face URL wins, then the first non-empty URL of the
        // first known person; otherwise, and for every other type, image_url is returned.
        if (type == 34) {
            if (!SystemUtils.isListEmpty(stranger_list)) {
                return stranger_list.get(0).face_url;
            } else if (!SystemUtils.isListEmpty(people_list)) {
                PeopleFace peopleFace = people_list.get(0);
                if (!SystemUtils.isListEmpty(peopleFace.face_url)) {
                    String url = peopleFace.face_url.get(0);
                    if (!SystemUtils.isNullOrEmpty(url)) {
                        return url;
                    }
                }
            }
        }

        return image_url;
    }

    public class StrangerFace implements Serializable {
        private static final long serialVersionUID = 1L;
        public String face_url;
        public String face_id;
    }

    public class PeopleFace implements Serializable {
        private static final long serialVersionUID = 1L;
        public String people_id;
        public String face_name;
        public List<String> face_url;
    }

    @Override
    public String toString() {
        return "id = " + id + " video_last = " + video_last + " video_status = " + video_status + " view_mode = " + view_mode
                + " cloud_playback = " + cloud_playback + " is_main = " + is_main;
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonobj) {

        try {
            Nson.fromJson(this, jsonobj);
            // Nson fills the fields first, then create_time is overwritten in milliseconds. If
            // create_time is missing, the method returns false, but the fields Nson already set
            // stay on the object.
            create_time = jsonobj.getLong("create_time") * 1000;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }


    public String getDeviceName(final DeviceItem deviceItem) {
        String name = AppUtils.getStringById(R.string.txt_Device);
        // Types 12 and 13 use the accessory name. For device types 1 and 30, a channel label is
        // added with a 1-based number, so channel 0 shows as 1. With no device, the generic device
        // string is kept.
        switch (type) {
            case 12:
            case 13:
                name = getAccessoryName(deviceItem);
                break;
            default:
                if (deviceItem != null) {
                    if (deviceItem.type() == 1 || deviceItem.type() == 30) {
                        name = deviceItem.device_name + "-" + AppUtils.getStringFormatted(R.string.txt_nvr_alarm_channel, String.valueOf(channel + 1));
                    } else {
                        name = deviceItem.device_name;
                    }
                }
                break;
        }

        return name;
    }

    public String getUpdateFlag() {
        switch (type) {
            // Types 0, 16 and 26 get the motion flag text; every other type gets the default.
            case 0:
            case 16:
            case 26:
                return AppUtils.getStringById(R.string.txt_update_flag_motion);
        }

        return AppUtils.getStringById(R.string.txt_update_flag_default);
    }

    /**
     * 获取消息的状态选项
     */
    public String getDescribe(final DeviceItem deviceItem) {
        Resources resources = AppUtils.getResources();
        // Any type not listed falls through to the motion text at the end.
        switch (type) {
            case 4:
                return resources.getString(R.string.txt_events_alert_io);
            case 5:
                return resources.getString(R.string.txt_events_alert_video);
            case 8:
                return resources.getString(R.string.txt_events_alert_sound);
            case 0:
                return resources.getString(R.string.txt_events_alert_move);
            case 10:
                return resources.getString(R.string.txt_events_alert_missed);
            case 11:
                return resources.getString(R.string.txt_events_alert_calling);
            case 7:
                return resources.getString(R.string.txt_events_alert_answer);
            case 13:
                return resources.getString(R.string.txt_events_alert_door_closed);
            case 12:
                return resources.getString(R.string.txt_events_alert_door_opened);
            case 17:
                return resources.getString(R.string.txt_events_alert_smoke);
            case 18:
                return resources.getString(R.string.txt_events_alert_combustible_gas);
            case 24:
                return getAccessoryName(deviceItem) + " " + resources.getString(R.string.txt_events_alert_buzzer_open);
            case 25:
                return getAccessoryName(deviceItem) + " " + resources.getString(R.string.txt_events_alert_buzzer_close);
            case 20:
                return resources.getString(R.string.txt_events_alert_home_mode);
            case 21:
                return resources.getString(R.string.txt_events_alert_away_mode);
            case 22:
                return resources.getString(R.string.txt_events_alert_sleep_mode);
            case 23:
                return resources.getString(R.string.txt_events_alert_custom_mode);
            case 26:
                return getAccessoryName(deviceItem) + " " + resources.getString(R.string.txt_events_alert_pir_activated);
            case 9:
                return resources.getString(R.string.txt_events_alert_baby_cry);
            case 19:
                return resources.getString(R.string.txt_events_alert_emergency_button);
            case 27:
                return getAccessoryName(deviceItem) + " " + resources.getString(R.string.txt_events_alert_remote_controller_activated);
            case 39:
                return resources.getString(R.string.txt_events_alert_smartlock_locked);
            case 38:
                return resources.getString(R.string.txt_events_alert_smartlock_unlocked);
            case 34:
                // Strangers take priority. One or two known people give their names joined by
                // commas in the format string, for example "A,B"; three or more give the
                // multiple-people text; with no faces at all, the motion text is used.
                if (!SystemUtils.isListEmpty(stranger_list)) {
                    return resources.getString(R.string.txt_events_alert_face_unknown);
                } else if (!SystemUtils.isListEmpty(people_list)) {
                    String faces = "";
                    if (people_list.size() <= 2) {
                        for (PeopleFace face : people_list) {
                            faces += face.face_name;
                            faces += ",";
                        }

                        if (!TextUtils.isEmpty(faces)) {
                            // Removes the trailing comma added after the last name.
                            faces = faces.substring(0, faces.length() - 1);
                        }
                        return String.format(resources.getString(R.string.txt_events_alert_face_1_to_2_seen), faces);
                    }
                    return resources.getString(R.string.txt_events_alert_face_multiple_seen);
                }
                return resources.getString(R.string.txt_events_alert_move);
            case 28:
                return getWaterSensorDescribe(water_level, water_trend);
        }

        return resources.getString(R.string.txt_events_alert_move);
    }

    public String getAccessoryAlertName(final DeviceItem deviceItem) {
        switch (type) {
            case 12:
            case 13:
                return getAccessoryName(deviceItem);
        }

        return "";
    }

    public String getAccessoryName(final DeviceItem deviceItem) {
        String name = AppUtils.getStringById(R.string.txt_Device);
        if (deviceItem != null) {
            // The accessory name is looked up by passive_id only when the device's extended field
            // 23 is valid; otherwise the generic device string is returned.
            if (deviceItem.isExtendValid(23, false)) {
                name = deviceItem.getAccessoryName(passive_id);
            }
        }

        return name;
    }

    public boolean isVideo() {
        // Video-ness depends on video_url, while the begin and end time parsers read
        // video_file_name.
        return !TextUtils.isEmpty(video_url);
    }

    /**
     * 消息排序时间比较，按时间从新到旧排列
     *
     * @param another 被比较的消息
     */
    @Override
    public int compareTo(AlarmItem another) {
        // Compares another against this, which reverses the natural order: an item with
        // create_time 2000 sorts before one with 1000.
        return (Long.valueOf(another.create_time)).compareTo(this.create_time);
    }
}
