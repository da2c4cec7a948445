/*
 * Holds one irrigation alarm record parsed from JSON, with its creation time, optional video
 * details and lists of image URLs. After the field mapping, create_time is rescaled to
 * milliseconds, and the comma-separated lists in the "image_url" object fill orig_url and
 * small_url. Video start and end times are read from fixed character positions in the video file
 * name and cached. getUrl and imageCount give indexed access to the two URL lists.
 */
package com.cydedex.data;

import android.content.Context;
import android.text.TextUtils;

import com.cydedex.data.base.BaseJsonModel;
import com.cydedex.support.util.FileLog;
import com.obvelix.nson.Nson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationAlarmItem extends BaseJsonModel {

    private static final long serialVersionUID = 1;

    public static final int VIEW_MODE_DEFAULT = 0;           /*视图显示为默认模式*/
    public static final int VIEW_MODE_ALERT = 1;             /*视图显示为告警模式*/
    public static final int VIEW_MODE_CLOUD_PLAY_BACK = 2;   /*视图显示为回看模式*/

    public static final int VIDEO_STATUS_NOT_VIDEO = -1;     /*不是视频*/
    public static final int VIDEO_STATUS_RECORDING = 0;      /*视频正在录制*/
    public static final int VIDEO_STATUS_SUCCESSED = 1;      /*视频录制成功*/
    public static final int VIDEO_STATUS_FAILED = 2;         /*视频录制失败*/

    /**
     * These values double as the keys "1" and "3" inside the "image_url" object and as the index
     * argument of getUrl.
     */
    public static final int ORIGINAL_IMAGE = 1;
    public static final int SMALL_IMAGE = 3;

    public String id;
    public String from_id;
    public String passive_id;
    public int channel = 0;
    public int type = 0;
    public int analysetype = -1;
    public long create_time;
    public long video_file_size = 0;
    public String video_file_name = null;
    public String video_file_url = null;

    public int view_mode = VIEW_MODE_DEFAULT;

    public int cloud_playback = 0;
    /**
     * The starting value -1 equals VIDEO_STATUS_NOT_VIDEO.
     */
    public int video_status = -1;
    public int no_read_urgent = 0;
    public int water_level = 0;
    public int water_trend = -1;
    public int watering_time = 10;           /***灌溉总时间*/

    public String pipe_info = "";

    public ArrayList<String> orig_url = new ArrayList<String>();
    public ArrayList<String> small_url = new ArrayList<String>();


    public static IrrigationAlarmItem createFromJson(JSONObject jobj) {
        return createFromJson(IrrigationAlarmItem.class, jobj);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            // The JSON value is in seconds and is stored in milliseconds, so 12 becomes 12000; a
            // missing "create_time" makes the whole parse return false.
            create_time = json.getLong("create_time") * 1000;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Image parsing runs after the failure returns above, so a missing or malformed
        // "image_url" still yields true; if the small list fails, orig_url keeps what was already
        // added.
        try {
            JSONObject image_obj = json.getJSONObject("image_url");

            String orig_string = image_obj.getString(String.valueOf(ORIGINAL_IMAGE));
            // Text with commas becomes one entry per piece; text without commas, even an empty
            // string, becomes a single entry.
            if (orig_string.contains(",")) {
                String[] urls = orig_string.split(",");
                for (int i = 0; i < urls.length; i++) {
                    orig_url.add(urls[i]);
                }
            } else {
                orig_url.add(orig_string);
            }

            String small_string = image_obj.getString(String.valueOf(SMALL_IMAGE));
            if (small_string.contains(",")) {
                String[] urls = small_string.split(",");
                for (int i = 0; i < urls.length; i++) {
                    small_url.add(urls[i]);
                }
            } else {
                small_url.add(small_string);
            }
        } catch (Exception e) {
            // 图片地址缺失或格式不对时仍视为解析成功
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Difference in seconds; an end earlier than the start gives a negative value, and an item
     * that is not a video gives 0.
     */
    public int getVideoTime() {
        return videoEndTime() - videoBeginTime();
    }

    private int mVideoBeginTime = 0;
    private int mVideoEndTime = 0;

    /**
     * Characters 16 to 21 of the file name are read as HHMMSS and turned into seconds since
     * midnight, e.g. "083015" gives 30615. The result is cached, but 0 means "not yet read", so a
     * time of 00:00:00 or a failed parse is retried on every call.
     */
    public int videoBeginTime() {
        if (isVideo() && mVideoBeginTime == 0) {
            try {
                String temp = FileLog.getFileName(video_file_name);
                String hour = temp.substring(16, 18);
                String minute = temp.substring(18, 20);
                String second = temp.substring(20, 22);
                mVideoBeginTime = Integer.valueOf(hour) * 60 * 60 + Integer.valueOf(minute) * 60 + Integer.valueOf(second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoBeginTime;
    }

    /**
     * Same as videoBeginTime, using characters 23 to 28 of the file name.
     */
    public int videoEndTime() {
        if (isVideo() && mVideoEndTime == 0) {
            try {
                String temp = FileLog.getFileName(video_file_name);
                String hour = temp.substring(23, 25);
                String minute = temp.substring(25, 27);
                String second = temp.substring(27, 29);
                mVideoEndTime = Integer.valueOf(hour) * 60 * 60 + Integer.valueOf(minute) * 60 + Integer.valueOf(second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mVideoEndTime;
    }

    public boolean isVideo() {
        return !TextUtils.isEmpty(video_file_url);
    }

    public String getUrl(int index) {
        return getUrl(index, 0);
    }

    /**
     * index picks the list and which picks the entry; any other index returns null, and a which
     * outside the list throws IndexOutOfBoundsException.
     */
    public String getUrl(int index, int which) {
        String ret = null;
        if (index == SMALL_IMAGE) {
            ret = small_url.get(which);
        } else if (index == ORIGINAL_IMAGE) {
            ret = orig_url.get(which);
        }

        return ret;
    }

    /**
     * The smaller of the two sizes, so any which below it is valid for both lists.
     */
    public int imageCount() {
        return Math.min(orig_url.size(), small_url.size());
    }

    public String getDescribe(Context context) {
        String describe_key;

        // Built from watering_time alone, e.g. the default 10 gives "Watering for 10mins"; the
        // context is not read.
        describe_key = "Watering for " + watering_time + "mins";
        return describe_key;
    }
}
