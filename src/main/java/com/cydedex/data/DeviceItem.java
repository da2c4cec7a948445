/*
 * Models one device of a user's account as a mutable record that is built from JSON and written
 * back to JSON. createDevice picks a concrete subclass from the numeric type. fromJson reads the
 * id and type, builds the instance and fills it through parseJson. parseJson sets the common
 * fields, then passes the same object to the share, version and settings readers and finally to
 * the subclass hook updateFromJson. toJson writes the keys that parseJson reads, in the same
 * groups, and ends with buildDetailJson. Permission and snapshot URL strings are parsed lazily
 * into cached maps, and the update paths clear those maps.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.support.utils.AesUtils;
import com.cydedex.support.utils.NetworkUtils;
import com.cydedex.support.utils.ReasonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceItem extends JsonModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys read from each channel's object in the image_url array. getImageField keeps only these,
	 * so its resolution argument must be one of them to get a result.
	 */
	public static final String[] channelKeys = {"1","2","3"};

	/**
	 * create device item instance
	 * 
	 * @param physical_id	physical id
	 * @param type			device type
	 * @return				device item instance
	 */
	public static DeviceItem createDevice(String physical_id, int type) {
		// Types 0-2 share one class, as do 3 and 8, and 15 and 16; 65535 marks a group. Any other
		// type, including the -1 that fromJson passes when no id key is found, leaves item null,
		// so callers must check the result.
		DeviceItem item = null;
		switch (type) {
		case 0:
		case 1:
		case 2:
			item = new IpcDevice(physical_id, type);
			break;
		case 3:
		case 8:
			item = new ChildDeviceItem(physical_id, type);
			break;
		case 6:
			item = new DlampDeviceItem(physical_id);
			break;
		case 7:
			item = new DeviceItem2(physical_id);
			break;
		case 14:
			item = new ReadOnlyDeviceItem(physical_id);
			break;
		case 15:
		case 16:
			item = new DeviceRecord(physical_id, type);
			break;
		case 65535:
			item = new DeviceGroup(physical_id);
			break;
		default:
			break;
		}
		return item;
	}

	/**
	 * parse device item from json
	 * 
	 * @param json	json object
	 * @return		device item instance
	 */
	public static DeviceItem fromJson(JSONObject json) {
		DeviceItem item = null;
		try {
			String physical_id = null;
			int type = -1;
			// A record keyed by physical_id carries its own device_type, while one keyed only by
			// gid is treated as a group (65535). If neither key exists, createDevice gets a null
			// id and type -1 and returns null.
			if (json.has("physical_id")) {
				physical_id = json.getString("physical_id"); 
				type = json.getInt("device_type");
			} else if (json.has("gid")) {
				physical_id = json.getString("gid");
				type = 65535;
			}
			item = createDevice(physical_id, type);
			if (item != null) {
				// An exception while reading the id or type, or while constructing, is caught
				// below and leaves item null. parseJson catches its own exceptions, so a partly
				// filled item is still returned.
				item.parseJson(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/** device physical id */
	public final String physicalId;

	/** nickname defined by user */
	public String deviceName = "";

	/** device's time zone */
	public String timeZone = "";

	/** device's channel count */
	public int channelCount = 1;

	/** create time */
	public long createTime = 0;

	/**
	 * Together with physicalId this fixes the identity used by equals, hashCode and isGroup. Being
	 * final, it cannot change after construction.
	 */
	protected final int deviceType;

	/**
	 * device online flag
	 * 0: offline
	 */
	public int online = 0;

	/**
	 * device power flag
	 * 0: power off
	 */
	public int on = 0;

	/** image urls */
	public String imageUrls = "[]";

	/** no read num */
	public int unreadNum = 0;

	/** share id */
	public int id = 0;

	/** owner flag */
	public int isOwner = 1;

	/** owner id */
	public String ownerId = "";

	/** device owner email */
	public String fromEmail = "";

	/** share flag */
	public int shareOn = 1;

	/** device's permission */
	public String permission = "";

	/** device's description from owner */
	public String shareDesc = "";

	/** device version, separated by semicolon */
	public String deviceVersion = "";

	/** device's last verson */
	public String lastVersion = "";

	/** device's update url */
	public String updateUrl = "";

	/** device's update description */
	public String updateDescription = "";

	/**
	 * device's force upgrade flag
	 * 0: not force update
	 */
	public int forceUpgrade = 0;

	/** extend capacity */
	public int extendCapacity = 0;

	/**
	 * notifications on/off
	 * 0: off
	 */
	public int notifications = 1;

	/** notification on/off */
	public int notification = 1;

	/** schedule flags */
	public int scheduleFlags = 0;

	/**
	 * mute flag
	 * 0: unmute (default)
	 */
	public int mute = 0;

	/** night vision flag */
	public int nightVision = 1;

	/** image flip flag */
	public int imageFlip = 0;

	/** live video flag */
	public int liveVideoOn = 0;

	/** device status */
	public int status = 1;

	/** device model */
	public String model = "";
	
	/** enable cvr */
	public int cvrEnabled = 0;
	
	/** cvr period */
	public int cvrPeriod = 0;

	/** upnp ip */
	public String upnpIp = "";

	/** upnp port */
	public int upnpPort = 0;

	/** device mac */
	public String mac = "";

	/** gateway ip */
	public String gatewayIp = "";

	/** gateway mac */
	public String gatewayMac = "";

	/** aes key */
	public String aesKey = "";

	/** child devices */
	public ArrayList<AccessItem> passiveDevices = null;

	/** hub id */
	public String hubId = "";

	/** is new device or not */
	public int isNewFlag = 0; 

	/** type of NVR */
	 public int nvrType = 0;

	 /** cached image urls per channel, parsed from imageUrls */
	 private ArrayList<HashMap<String, String>> imageMaps = null;

	 /** share permission map */
	 private HashMap<String, Integer> permissionMap = null;

	 /**
	  * constructor, need physical_id and device_type
	  */
	 public DeviceItem(String physical_id, int type) {
		 super();
		 // Both identity fields are set only here. All other fields keep their defaults until
		 // parseJson or an update method runs.
		 this.physicalId = physical_id;
		 this.deviceType  = type;
	 }

	 /**
	  * get device's detail data
	  * 
	  * @return detail data
	  */
	 public String toDetailString() {
		 // Holds only what the subclass writes in buildDetailJson, starting from an empty object,
		 // unlike toJson, which adds every base field first.
		 return buildDetailJson(new JSONObject()).toString();
	 }

	 /**
	  * last part of the semicolon separated device version
	  * 
	  * @return current version
	  */
	 public String getCurrentVersion() {
		 // Example: deviceVersion "hw1;fw2;3.1" gives "3.1". A value with no semicolon is returned
		 // whole, and an empty value gives null.
		 if (!TextUtils.isEmpty(deviceVersion)) {
			 String[] vers = deviceVersion.split(";");
			 if (vers != null && vers.length > 0) {
				 return vers[vers.length - 1];
			 }
		 }
		 return null;
	 }

	public int getChannelCount() {
		// A stored count of 0 or below, such as a device_channel of 0, is reported as one channel.
		return channelCount > 0 ? channelCount : 1;
	}

	/**
	 * whether a newer version with update url is known
	 */
	public boolean hasUpdate() {
		// Both the target version and its URL must be non-empty. applyPendingVersion clears them,
		// after which this returns false.
		return !TextUtils.isEmpty(lastVersion) && !TextUtils.isEmpty(updateUrl);
	}

	/**
	 * share flag on or not,  value 1 means ON
	 */
	public boolean isShareOn() {
		return this.shareOn == 1;
	}

	/**
	 * whether owner flag is 5
	 */
	public boolean isSharedPending() {
		// isOwner doubles as a role code read by the accessors below: 1 owner, 0 not owner, 2
		// guest, 5 pending share.
		return isOwner == 5;
	}

	/**
	 * whether have the share right
	 */
	public boolean hasPermission(String key) {
		// Only an exact level of 1 grants the right. A missing key or an empty permission string
		// gives -1, and so false.
		return getPermissionLevel(key) == 1;
	}

	/**
	 * equal or not,  should has the same device_type and physical_id
	 */
	@Override
	public boolean equals(Object o) {
		// Equality ignores every mutable field, so two snapshots of the same device compare equal.
		if (o == null || !(o instanceof DeviceItem)) {
			return false;
		}
		DeviceItem device = (DeviceItem) o;
		if (this.deviceType != device.deviceType) {
			return false;
		}
		return this.physicalId.equals(device.physicalId);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals checks, so equal devices hash alike; a null id
		// contributes 0.
		return 31 * deviceType + (physicalId != null ? physicalId.hashCode() : 0);
	}

	/**
	 * get share right permission
	 */
	public int getPermissionLevel(String key) {
		// The permission string is a JSON object mapping keys to integer levels and is parsed once
		// into permissionMap. With {"a":1,"b":0}, key "a" gives 1, "b" gives 0 and "c" gives -1.
		// updateShareInfo nulls the map when a new string arrives, so the next call rebuilds it.
		if (permissionMap == null && !TextUtils.isEmpty(permission)) {
			try {
				JSONObject json = new JSONObject(permission);
				permissionMap = new HashMap<String, Integer>();
				for(Iterator<String> it = json.keys(); it.hasNext();){
					String str_key = it.next();
					Integer str_val = json.getInt(str_key);
					permissionMap.put(str_key, str_val);
				}
			} catch (Exception e) {

			}
		}
		if (permissionMap != null && permissionMap.containsKey(key)) {
			return permissionMap.get(key);
		}
		return -1;
	}

	/**
	 * get address of snapshot
	 * 
	 * @param channel_id	channel id  0, 1, ...
	 * @param resolution	image resolution
	 * @return				address of snapshot
	 */
	public String getImageField(int channel_id, String resolution) {
		String result = null;
		try {
			// The imageUrls array is turned once into one map per channel holding the values of
			// keys "1", "2" and "3". Example: [{"1":"a","2":"b","3":"c"}] gives getImageField(0,
			// "2") = "b". parseJson drops this cache whenever a new image_url arrives.
			if (imageMaps == null && imageUrls != null) {
				imageMaps = new ArrayList<HashMap<String,String>>();
				JSONArray chArray = new JSONArray(imageUrls);
				for (int index = 0; index < chArray.length(); index++) {
					JSONObject chObject = chArray.getJSONObject(index);
					HashMap<String, String> imageMap = new HashMap<String, String>();
					for (String value : channelKeys) {
						imageMap.put(value, chObject.getString(value));
					}
					imageMaps.add(imageMap);
				}
			}
			if (imageMaps != null) {
				// channel_id is a list index. A channel past the array's end throws, is caught
				// below and yields null, as does an entry lacking one of the three keys.
				HashMap<String, String> ch_map = imageMaps.get(channel_id);
				result = ch_map.get(resolution);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * whether online or not
	 * 
	 * non-zero means online,  0 means offline
	 */
	public boolean isOnline() {
		return online != 0;
	}

	@Override
	public boolean parseJson(JSONObject json) {
		boolean isSucceeded = false;
		try {
			// Each key is applied only when present, so a partial payload leaves the other fields
			// at their earlier values.
			if (json.has("device_name")) {
				deviceName = json.getString("device_name"); 
			}
			if (json.has("time_zone")) {
				timeZone = json.getString("time_zone");
			}
			if (json.has("device_channel")) {
				channelCount = json.getInt("device_channel");
			}
			if (json.has("create_time")) {
				createTime = json.getLong("create_time");
			}
			if  (json.has("device_online")) {
				online = json.getInt("device_online");
			}
			if (json.has("device_on")) {
				on = json.getInt("device_on");
			}
			if (json.has("image_url")) {
				// Kept as the array's string form so toJson can rebuild the array. The per-channel
				// cache is dropped so getImageField re-parses the new list.
				imageUrls = json.getJSONArray("image_url").toString();
				imageMaps = null;
			}
			if (json.has("no_read_num")) {
				unreadNum = json.getInt("no_read_num");
			}

			// The share, version and settings readers run on the same object and catch their own
			// errors. A failure in one does not stop the others and does not change the result,
			// which comes only from the subclass's updateFromJson.
			updateShareInfo(json);
			updateVersionInfo(json);
			updateSettings(json);

			isSucceeded = updateFromJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSucceeded;
	}

	@Override
	public JSONObject toJson() {
		// Starts from whatever the superclass returns, then adds physical_id and device_type,
		// which fromJson needs to pick the subclass again.
		JSONObject json = super.toJson();

		try {
			json.put("physical_id", physicalId);
			json.put("device_type", deviceType);
			json.put("device_name", deviceName);
			json.put("time_zone", timeZone);
			json.put("device_channel", channelCount);
			json.put("create_time", createTime);
			json.put("device_online", online);
			json.put("device_on", on);
			if (imageUrls != null) {
				// image_url is written as a real array, not a string, matching how parseJson reads
				// it with getJSONArray.
				json.put("image_url", new JSONArray(imageUrls));
			}
			json.put("no_read_num", unreadNum);

			putShareInfo(json);
			putVersionInfo(json);
			putSettings(json);

			// The subclass adds its own keys last to the same object. A JSONException in the base
			// puts makes the method return null instead of a partial object.
			return buildDetailJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;	
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public abstract JSONObject buildDetailJson(JSONObject json);
	 
	public abstract boolean updateFromJson(JSONObject json);

	/**
	 * update device detail from json string
	 */
	public boolean updateFromString(String json_str) {
		try {
			// Only the subclass part is updated. Base, share, version and settings fields are left
			// alone, unlike in parseJson.
			return updateFromJson(new JSONObject(json_str));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	 
	/**
	 * update share info
	 */
	 public boolean updateShareInfoFromString(String json_str) {
		 try {
			 JSONObject json = new JSONObject(json_str);
			 return updateShareInfo(json);
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 return false;
	 }
	 
	 /**
	  * get share info string
	  * @return share info string
	  */
	 public String toShareJsonString() {
		 return putShareInfo(new JSONObject()).toString();
	 }
	 
	 /**
	  * put share info to json
	  */
	 public JSONObject putShareInfo(JSONObject json) {
		 try {
			 // Writes the same keys that updateShareInfo reads. permission goes out as its raw
			 // string, not as the parsed map.
			 json.put("id", id);
			 json.put("is_owner", isOwner);
			 json.put("owner_id", ownerId);
			 json.put("from_email", fromEmail);
			 json.put("share_on", shareOn);
			 json.put("permission", permission);
			 json.put("share_desc", shareDesc);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return json;
	 }
	 
	 /**
	  * update share info
	  * 
	  * @param json share info
	  * @return true if success,  otherwise false
	  */
	 public boolean updateShareInfo(JSONObject json) {
		 try {
			 // A share id is taken only while id is still 0, so once set it is kept even if later
			 // payloads carry another id.
			 if (id == 0 && json.has("id")) {
				 id = json.getInt("id");
			 }

			 if (json.has("is_owner")) {
				 isOwner = json.getInt("is_owner");
			 }

			 if (json.has("owner_id")) {
				 ownerId = json.getString("owner_id");
			 }

			 if (json.has("from_email")) {
				 fromEmail = json.getString("from_email");
			 }

			 if (json.has("share_on")) {
				 shareOn = json.getInt("share_on");
			 }

			 if (json.has("permission")) {
				 permission = json.getString("permission");
				 // Forces getPermissionLevel to rebuild its map from the new string.
				 permissionMap = null;
			 }

			 if (json.has("share_desc")) {
				 shareDesc = json.getString("share_desc");
			 }
			 return true;
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return false;
	 }
	 
	 /**
	  * update version info
	  * 
	  * @param json_str
	  */
	 public boolean updateVersionFromString(String json_str) {
		 try{
			 JSONObject json = new JSONObject(json_str);
			 return updateVersionInfo(json);
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 return false;
	 }
	 
	 /**
	  * get version info from json
	  * @return json string
	  */
	 public String toVersionJsonString() {
		 return putVersionInfo(new JSONObject()).toString();
	 }
	 
	 /**
	  * put version info to json
	  */
	 public JSONObject putVersionInfo(JSONObject json) {
		 try {
			 json.put("device_version", deviceVersion);
			 json.put("last_version", lastVersion);
			 json.put("update_url", updateUrl);
			 json.put("update_description", updateDescription);
			 json.put("force_upgrade", forceUpgrade);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return json;
	 }
	 
	 /**
	  * update version info
	  * 
	  * @param json		json object
	  */
	 public boolean updateVersionInfo(JSONObject json) {
		 try {
			 if (json.has("device_version")) {
				 deviceVersion = json.getString("device_version");
			 }
			 if (json.has("last_version")) {
				 lastVersion = json.getString("last_version");
			 }
			 if (json.has("update_url")) {
				 updateUrl = json.getString("update_url");
			 }
			 if (json.has("update_description")) {
				 updateDescription = json.getString("update_description");
			 }
			 if (json.has("force_upgrade")) {
				 forceUpgrade = json.getInt("force_upgrade"); 
			 }
			 return true;
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return false;
	 }
	 
	 /**
	  * device schedule flag on or not
	  */
	 public boolean isScheduleOn() {
		 // Only bit 1 (value 2) counts: scheduleFlags 3 gives true, 1 gives false.
		 return ((scheduleFlags & 2) != 0);
	 }

	 public boolean isNotOwner() {
		 // Not the opposite of isOwner(): a guest (2) or a pending share (5) is neither.
		 return isOwner == 0;
	 }

	 /**
	  * get extend capacity
	  * 
	  * @param flag    capacity index
	  * @return        capacity on or not
	  */
	 public boolean hasCapability(int flag) {
		 // flag is a bit index into extendCapacity. With extendCapacity 5 (binary 101), flags 0
		 // and 2 are set and flag 1 is not. Java masks an int shift count to its low five bits, so
		 // flag 32 tests the same bit as flag 0.
		 return ((1 << flag) & extendCapacity) != 0;
	 }

	 /**
	  * mute flag on or not,  0 means unmute
	  */
	 public boolean isMuted() {
		 return mute != 0;
	 }

	 public boolean isStateAbnormal() {
		 // True when capability bit 0 or bit 1 is missing, or when on and status are both
		 // non-zero. Example: extendCapacity 3, on 1, status 0 gives false; the same with status 1
		 // gives true.
		 return  (!hasCapability(0) || !hasCapability(1)) || ((on != 0) && (status != 0));
	 }

	 /**
	  * notifications on/off
	  */
	 public boolean isNotificationsOn() {
		 return notifications != 0;
	 }

	 /**
	  * notification on/off
	  */
	 public boolean isNotificationOn() {
		 return notification != 0; 
	 }

	 /**
	  * force to upgrate
	  */
	 public boolean isForceUpgrade() {
		 return forceUpgrade != 0;
	 }

	 /**
	  * apply new version in advance, turn latest version info to current
	  */
	 public boolean applyPendingVersion() {
		 if (hasUpdate()) {
			 if (!TextUtils.isEmpty(deviceVersion) && deviceVersion.contains(";")) {
				 StringBuilder new_ver = new StringBuilder(deviceVersion);
				 // Only the segment after the last semicolon is replaced: "hw1;fw2;1.0" with
				 // lastVersion "2.0" becomes "hw1;fw2;2.0", which getCurrentVersion then reports.
				 new_ver.replace(deviceVersion.lastIndexOf(";") + 1, deviceVersion.length(), lastVersion);
				 deviceVersion = new_ver.toString();
			 } else {
				 // Without a semicolon, the whole version string becomes lastVersion.
				 deviceVersion = lastVersion;
			 }
			 // Clearing these makes hasUpdate false, so the same update is not applied twice;
			 // forceUpgrade keeps its value.
			 lastVersion = "";
			 updateUrl = "";
			 updateDescription = "";

			 return true;
		 }
		 return false;
	 }

	 /**
	  * get settings to string
	  */
	 public String toSettingsJsonString() {
		 return putSettings(new JSONObject()).toString();
	 }

	 public JSONObject putSettings(JSONObject json) {
		 try {
			 json.put("device_extend_capacity", extendCapacity);
			 json.put("notifications", notifications);
			 json.put("notification", notification);
			 json.put("device_schedule", scheduleFlags);
			 // The key is sent only in encrypted form, under dev_aes_cipher. updateSettings
			 // reverses this with AesUtils.decrypt when no plain aes_key is present. If encryption
			 // fails, the key is simply omitted.
			 if (!TextUtils.isEmpty(aesKey)) {
				try {
					json.put("dev_aes_cipher", AesUtils.encrypt(aesKey));
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }

			 // This inner block catches its own errors. A failing put stops the keys after it, but
			 // the object built so far is still returned.
			 try {
				 json.put("mute", mute);
				 json.put("nightvision", nightVision);
				 json.put("imageflip", imageFlip);
				 json.put("livevideo_on", liveVideoOn);
				 json.put("device_status", status);
				 json.put("device_model", model);
				 json.put("if_cvr", cvrEnabled);
				 json.put("period", cvrPeriod);
				 json.put("upnp_ip", upnpIp);
				 json.put("upnp_port", upnpPort);
				 json.put("device_mac", mac);
				 json.put("gateway_ip", gatewayIp);
				 json.put("gateway_mac", gatewayMac);

				 // passive_device is written only when the list exists, matching updateSettings,
				 // which resets the list to null when the key is absent.
				 if(passiveDevices != null) {
					 json.put("passive_device", ReasonParser.toJsonArray(passiveDevices));
				 }
				 
				 json.put("hub_id", hubId);
				 json.put("is_new", isNewFlag);
				 json.put("nvr_type", nvrType);
				 
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 } catch (JSONException e) {
			 e.printStackTrace();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }

		 return json;
	 }

	 public boolean updateSettingsFromString(String json) {
		 try {
			 return updateSettings(new JSONObject(json));
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 return false;
	 }

	 public boolean updateSettings(JSONObject json) {

		 try {
			 if (json.has("device_extend_capacity")) {
				 extendCapacity = json.getInt("device_extend_capacity");
			 }
			 if (json.has("notifications")) {
				 notifications = json.getInt("notifications");
			 }
			 if (json.has("notification")) {
				 notification = json.getInt("notification");
			 }
			 if (json.has("device_schedule")) {
				 scheduleFlags = json.getInt("device_schedule");
			 }
			 if (json.has("aes_key")) {
				 aesKey = json.getString("aes_key");
				 // A literal "null" string, in any letter case, is stored as an empty key, so
				 // putSettings will not encrypt and send it.
				 if (aesKey.equalsIgnoreCase("null")) {
                     aesKey = "";
                 }
			 } else if (json.has("dev_aes_cipher")) {
				 try {
					aesKey = AesUtils.decrypt(json.getString("dev_aes_cipher"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }

			 if (json.has("mute")) {
				 mute = json.getInt("mute");
			 }
			 if (json.has("nightvision")) {
				 nightVision = json.getInt("nightvision");
			 }
			 if (json.has("imageflip")) {
				 imageFlip = json.getInt("imageflip");
			 }
			 if (json.has("livevideo_on")) {
				 liveVideoOn = json.getInt("livevideo_on");
			 }
			 if (json.has("device_status")) {
				 status = json.getInt("device_status");
			 }
			 if (json.has("device_model")) {
				 model = json.getString("device_model");
			 }
			 if (json.has("if_cvr")) {
				 cvrEnabled = json.getInt("if_cvr");
			 }
			 if (json.has("period")) {
				 cvrPeriod = json.getInt("period");
			 }

			 try {
				 // upnp_ip is read without a has() check, so when it is missing the exception also
				 // skips the port, and both keep their earlier values.
				 upnpIp = json.getString("upnp_ip");
				 if (json.has("upnp_port")) {
					// The port is read as a string: "8080" becomes 8080 and an empty string resets
					// it to 0. A non-numeric value throws, leaving the port unchanged after upnpIp
					// has already been set.
					String upnpPortStr = json.getString("upnp_port");
					if (TextUtils.isEmpty(upnpPortStr)) {
						upnpPort = 0;
					} else {
						upnpPort = Integer.parseInt(upnpPortStr);
					}
				 }
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 try {
				 // Each of these small try blocks keeps a missing key from aborting the rest of
				 // the settings update.
				 mac = json.getString("device_mac");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 try {
				 // If gateway_ip exists but gateway_mac does not, only the IP is updated.
				 gatewayIp = json.getString("gateway_ip");
				 gatewayMac = json.getString("gateway_mac");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }

			 // Unlike the other keys, a missing passive_device clears the list instead of keeping
			 // the old one.
			 if(json.has("passive_device")){
				 passiveDevices = ReasonParser.parseList(json, "passive_device", AccessItem.class);
			 } else {
				 passiveDevices = null;
			 }
			 
			 if (json.has("hub_id")) {
				hubId = json.getString("hub_id"); 
			 }

			 if (json.has("is_new")) {
				isNewFlag = json.getInt("is_new");
			 }

			 if (json.has("nvr_type")) {
				 nvrType = json.getInt("nvr_type");
			 }
			 
			 return true;
		 } catch (JSONException e) {
			 e.printStackTrace();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return false;
	 }


	 /**
	  * resolve alias to the name of the matching passive device
	  */
	 public String resolveAlias(String alias) {
		 // A null alias becomes "Device". Otherwise the alias is compared with each passive
		 // device's id, and the first match's name is returned. With no list or no match, the
		 // alias comes back unchanged.
		 if (alias != null) {
			
			 boolean isNameExist = false;
			 String passiveName = "Device";
			 
			 if(!NetworkUtils.isEmpty(passiveDevices)) {
				 for (AccessItem item : passiveDevices) {
					 isNameExist = NetworkUtils.isEqual(alias, item.id);
					 if (isNameExist) {
						 passiveName = item.name;
						 break;
					 }
				 }
			 }
			 
			 if (isNameExist) {
				 alias = passiveName;
			 }
		 } else {
			 alias = "Device";
		 }
		 return alias;
	 }
	 
	 public int getDeviceType() {
		 return deviceType;
	 }

	 public boolean isGroup() {
		 // 65535 is the type that createDevice maps to DeviceGroup and that fromJson assigns to
		 // gid-keyed records.
		 return deviceType == 65535;
	 }

	 public boolean isOwner() {
		 return isOwner == 1;
	 }

	 /**
	  * guest flag or not
	  */
	 public boolean isGuest() {
		 return isOwner == 2;
	 }

	 public boolean isNew() {
		return isNewFlag == 1;
	 }
	 
	 public int getCvrPeriod() {
		 // The stored period counts only when cvrEnabled is exactly 1. Otherwise 0 is reported,
		 // whatever cvrPeriod holds.
		 return cvrEnabled == 1 ? cvrPeriod : 0;
	 }
}
