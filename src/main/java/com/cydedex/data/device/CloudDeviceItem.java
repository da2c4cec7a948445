package com.cydedex.data.device;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * Cloud Device Item
 */
public class CloudDeviceItem extends SerializableItem
{
	private static final long serialVersionUID = 1L;

	/** No Cloud Service Type */
	public static final int CLOUD_SERVICE_TYPE_NONE = 0;
	/** Not Subscribed */
	public static final int CLOUD_USING_STATUS_NOT_SUBSCRIBE = 0;
	/** Free Service trial period */
	public static final int CLOUD_USING_STATUS_FREE_TRIALING = 1;
	/** Free Service completed period */
	public static final int CLOUD_USING_STATUS_FREE_DEADLINE = 2;

	/** Buy Cloud Service Successfully */
	public static final int CLOUD_USING_STATUS_HAS_BOUGHT = 3;
	/** Subscribe Cloud Service */
	public static final int CLOUD_USING_STATUS_CHARGE_SUBCVRIBED = 4;

	/** Cancel Cloud Service Subscription */
	public static final int CLOUD_USING_STATUS_CHARGE_CANCEL_SUBCVRIBE = 5;
	/** Pay Cloud Bill Failed */
	public static final int CLOUD_BILL_PAY_FAIL = 6;
	/** Cloud Service End */
	public static final int CLOUD_USING_STATUS_CHARGE_END = 7;

	/*************************************************************************
	 * Service Type
	 ************************************************************************/
	public static final int CLOUD_SERVICE_TYPE_7_DAY = 1;
	/**
	 * Values for the service type. A value of 0 is CLOUD_SERVICE_TYPE_NONE, which is declared
	 * above.
	 */
	public static final int CLOUD_SERVICE_TYPE_30_DAY = 2;

	/** Cloud-paying type NONE */
	public static final int CLOUD_SERVICE_PAY_TYPE_NONE = 0;
	/** Cloud-paying type  Month */
	public static final int CLOUD_SERVICE_PAY_TYPE_MONTH = 1;
	/** Cloud-paying type  Year */
	public static final int CLOUD_SERVICE_PAY_TYPE_YEAR = 2;

	/** Cloud-paying Operation Type  Add */
	public static final int CLOUD_SERVICE_OPERATION_ADD = 1;
	/** Cloud-paying Operation Type  Modify */
	public static final int CLOUD_SERVICE_OPERATION_MODIFY = 2;

	public String physical_id = "";
	public String device_name = "";
	public int support_cvr;
	public int device_type;
	public int status;
	public int pay_type;
	public String pic_url = "";
	public int id;
	public String message = "";
	public long next_time;
	public long start_time;
	public long end_time;
	public int free_period;
	public int type;
	public int channel_id;
	/** Charge Cloud Pending */
	public int pending;
	public int hint;

	/**
	 * creat CloudDeviceItem by json data
	 * @param obj json data
	 * @return CloudDeviceItem instance
	 */
	public static CloudDeviceItem createFromJson(JSONObject obj)
	{
		return SerializableItem.createFromJson(CloudDeviceItem.class, obj);
	}

	/**
	 * Get Data by json data
	 * @param obj json data
	 */
	@Override
	public boolean fromJsonObj(JSONObject obj) {
		// Parse errors are printed and returned as false. Fields keep their declared defaults,
		// such as empty strings, unless Nson sets them.
		try {
			Nson.fromJson(this, obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public JSONObject toJsonObj()
	{
		// Starting from the parent's JSON means that if Nson throws, the parent's result is
		// returned instead of null.
		JSONObject obj = super.toJsonObj();
		try {
			obj = Nson.toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

}
