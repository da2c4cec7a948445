/*
 * Builds a video clip entry from JSON and derives its display fields. Nson fills the stored
 * fields, then fromJsonObj scales the start time, joins base URLs with file names, and fills the
 * formatted length and date strings.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.TimeUtils;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONObject;

/**
 * 视频片段元素
 */
public class VideoClipItem extends SerializableItem
{
	private static final long serialVersionUID = 1L;

	/**文件视频id*/
	public long clip_id;
	/**视频名称*/
	public String clip_name;
	/**视频开始时间*/
	public long start_time;
	/**视频时长, 单位:秒*/
	public int time_length;
	/**视频标题*/
	public String description;
	/**视频地址*/
	public String video_file_url;
	/**视频的文件名*/
	public String video_file_name;
	/**封面图路径*/
	public String picture_file_url;
	/**封面图文件名*/
	public String picture_file_name;
	/**视频所属设备id*/
	public String physical_id;
	/**视频所属用户id*/
	public String user_id;

	/**封面完整地址*/
	@ExcluderAnnotation
	public String full_pic_url;
	/**视频完整地址*/
	@ExcluderAnnotation
	public String full_video_url;
	/**视频格式时间*/
	@ExcluderAnnotation
	public String format_time_date;
	/**视频格式时长*/
	@ExcluderAnnotation
	public String format_time_length;

	public static VideoClipItem createFromJsonObj(JSONObject json) {
		return SerializableItem.createFromJson(VideoClipItem.class,json);
	}

	@Override
	public boolean fromJsonObj(JSONObject json)
	{
		try
		{
			Nson.fromJson(this, json);
			// Scales start_time by 1000 before formatting, e.g. 1500000000 becomes 1500000000000;
			// the later date format reads this scaled value.
			start_time *= 1000;

			full_pic_url = picture_file_url + picture_file_name;
			full_video_url = video_file_url + video_file_name;

			// Length must be formatted before the date, because formatTimeDate appends
			// format_time_length; in the other order the date would end in "null".
			formatTimeLength(this);
			formatTimeDate(this);
			return true;
		} catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}

	/**将时长转换为需要显示的格式*/
	public static void formatTimeLength(VideoClipItem item)
	{
		// Minutes and seconds, e.g. 125 gives 02'05" and 3725 gives 62'05"; hours are not split
		// out.
		item.format_time_length = String.format("%02d'%02d\"", item.time_length / 60, item.time_length % 60);
	}

	/**将时间戳转换为需要显示的格式，并附上格式化后的时长*/
	public static void formatTimeDate(VideoClipItem item)
	{
		item.format_time_date = TimeUtils.formatLocal("M/d/yyyy hh:mm:ss a", item.start_time) + " / " + item.format_time_length;
	}
}
