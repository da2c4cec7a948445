/*
 * Describes one captured photo, video, alert or clip with its file paths, source device, channel,
 * size and capture time. The class is mapped to a "media" table through the DB annotations; only
 * annotated fields such as mTime are columns, while Id, mYmdTime, mSection and screen_type are
 * not. The capturing constructors stamp the current time and pre-format a display date. When given
 * a device version, they also derive screen_type from it. getYmdTime rebuilds the display date
 * from mTime whenever it is missing.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.TimeUtils;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

/**
 * 媒体基本信息
 */
@DBTableAnnotation(tableName = "media")
public class MediaItem extends SerializableItem {
    /**
     * Values for mType; isVideo treats both TYPE_VIDEO and TYPE_CLIP as video.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_ALERT = 2;
    public static final int TYPE_CLIP = 3;  //剪辑

    private static final long serialVersionUID = 1L;

    @DBFieldAnnotation
    public String mName = null;
    @DBFieldAnnotation
    public String mDevId = null;
    /**
     * The only column annotated as unique.
     */
    @DBFieldAnnotation(isUnique = true, notNull = false)
    public String mPicture = null;
    @DBFieldAnnotation(notNull = false)
    public String mVideo = null;
    @DBFieldAnnotation(notNull = false)
    public int mCurrChannel = 0;
    @DBFieldAnnotation(notNull = false)
    public int mChannelNum = 1;
    @DBFieldAnnotation
    public int mSize = 0;
    @DBFieldAnnotation
    public int mType = TYPE_PHOTO;

    /**
     * Defaults to -1 and carries no DB annotation.
     */
    public long Id = -1;
    @DBFieldAnnotation
    public long mTime;
    public String mYmdTime;     //备份数据库屏蔽此字段
    public long mSection;

    public int screen_type = 0;
    public int vType = 0;
    public String device_version;

    public static MediaItem createFromJson(JSONObject json) {
        return SerializableItem.createFromJson(MediaItem.class, json);
    }

    public MediaItem() {
    }

    public MediaItem(int type) {
        mType = type;
    }

    public MediaItem(String picpath, int type, String name) {
        mPicture = picpath;
        mName = name;
        mType = type;
        // Capture time is taken at construction and formatted straight away into mYmdTime.
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);
    }

    public MediaItem(String picpath, int type, String name, String devId, int curCh, int chNum, String version) {
        mPicture = picpath;
        mName = name;
        mDevId = devId;
        mCurrChannel = curCh;
        mChannelNum = chNum;
        mType = type;
        mTime = System.currentTimeMillis();
        setYmdTime(mTime);

        // Runs last and may leave screen_type at 0 when version does not parse.
        setScreenType(version);
    }

    public MediaItem(String picpath, int type, String name, String devId, int curCh, int chNum, String version, int videoType) {
        mPicture = picpath;
        mName = name;
        mDevId = devId;
        mCurrChannel = curCh;
        mChannelNum = chNum;
        mType = type;
        mTime = System.currentTimeMillis();
        vType = videoType;
        setYmdTime(mTime);

        setScreenType(version);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {

        try {
            // Any exception from Nson.fromJson is printed and reported as false; otherwise the
            // method returns true.
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getName() {
        return mName;
    }

    public boolean isAlert() {
        return mType == TYPE_ALERT;
    }

    public long getSection() {
        return mSection;
    }

    public boolean isVideo() {
        return mType == TYPE_VIDEO || mType == TYPE_CLIP ;
    }

    public void setSection(long section) {
        this.mSection = section;
    }

    public void setVideo(String videoPath) {
        this.mVideo = videoPath;
    }

    public void setType(int type) {
        mType = type;
        // Switching to a photo drops any video path; other types keep mVideo.
        if (type == TYPE_PHOTO)
            mVideo = null;
    }

    public void setYmdTime(long time) {
        // Formats time with the pattern "MMM dd, yyyy" through TimeUtils.formatLocal.
        mYmdTime = TimeUtils.formatLocal("MMM dd, yyyy", time);
    }

    public String getYmdTime() {
        // Null or empty date text is rebuilt from mTime on first read.
        if (SystemUtils.isNullOrEmpty(mYmdTime))
            setYmdTime(mTime);
        return mYmdTime;
    }

    private void setScreenType(String version){
        try {
            // device_version is stored before parsing, so it is kept even if the parse below
            // fails.
            device_version = version;
            // A null version, or one with fewer than two dot-separated parts, throws; the
            // exception is swallowed and screen_type stays unchanged.
            String[] array = version.split("\\.");
            // The first part loses its first character before the compare: "x4.6.2" gives "4" and
            // "6", so screen_type becomes 1, while "x4.1.2" gives 0.
            boolean isIpc = array[0].substring(1).trim().equals("4");

            boolean isPanorama = array[1].trim().equals("6");
            screen_type = isIpc && isPanorama ? 1 : 0;
        }catch (Exception e){}
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "mName='" + mName + '\'' +
                ", mDevId='" + mDevId + '\'' +
                ", mPicture='" + mPicture + '\'' +
                ", mVideo='" + mVideo + '\'' +
                ", mCurrChannel=" + mCurrChannel +
                ", mChannelNum=" + mChannelNum +
                ", mSize=" + mSize +
                ", mType=" + mType +
                ", Id=" + Id +
                ", mTime=" + mTime +
                ", mYmdTime='" + mYmdTime + '\'' +
                ", mSection=" + mSection +
                ", screen_type=" + screen_type +
                ", vType=" + vType +
                ", device_version='" + device_version + '\'' +
                '}';
    }
}
