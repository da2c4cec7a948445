package com.cydedex.data.device;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * CloudStatus
 */
public class CloudStatus extends SerializableItem
{
	private static final long serialVersionUID = 1L;

	/** Cloud Service. */
	public int type;
	/** Total Day. */
	public int day;
	/** The Cloud Service Information  */
	public String template;
	/** The Physical Ids */
	public ArrayList<String> pid = new ArrayList<String>();

	/**
	 * get CloudStatus instance by json data
	 * @param obj json data
	 * @return CloudStatus instance
	 */
	public static CloudStatus createFromJson(JSONObject obj)
	{
		return SerializableItem.createFromJson(CloudStatus.class, obj);
	}

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// Parse errors are printed and returned as false. pid is created as an empty list, not
		// null, before any parsing happens.
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
