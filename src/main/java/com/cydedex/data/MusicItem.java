package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * A background music track offered for video clips.
 */
public class MusicItem extends SerializableItem
{
	private static final long serialVersionUID = 1L;

	/** Track name, also the name of the downloaded mp3. */
	public String name;
	/** Track file address. */
	public String music;
	/** Cover image address. */
	public String photo;
	/** Length of the track, shown through TimeUtils.formatMinutes. */
	public int time_duration;

	public static MusicItem createFromJsonObj(JSONObject json) {
		return SerializableItem.createFromJson(MusicItem.class, json);
	}

	@Override
	public boolean fromJsonObj(JSONObject json)
	{
		try
		{
			Nson.fromJson(this, json);
			return true;
		} catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
