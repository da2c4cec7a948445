/*
 * Stores a device's image URLs in the "image" table as a JSON array string and parses it lazily
 * into a list of type-to-URL maps. The first getUrl call builds the list and caches it in
 * imageList. fromJsonObj maps fields with Nson and clears the cache, so the next getUrl parses the
 * new image_url. Equality and hashing go by physical_id, and the expand methods leave input
 * unchanged.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片条目
 *
 * 图片类型：
 * type = 1: 默认图片
 */
@DBTableAnnotation(tableName = "image")
public class ImageItem extends SerializableItem {

	private static final long serialVersionUID = 1L;

	public static final String TYPE_DEF = "1";
	
	/**
	 * Each array element must hold a string for every type listed here; a missing key throws
	 * during parsing, and getUrl then returns null.
	 */
	public static final String[] IMG_TYPE_LIST = {TYPE_DEF};
	
	/** 物理ID */
	@DBFieldAnnotation(fieldName = "dev_id", isUnique = true)
	public String physical_id;

	/** 图片的地址数据JSON字符串 */
	@DBFieldAnnotation()
	public String image_url = "[]";

	/**
	 * Cache of the parsed image_url; null means not parsed yet. Assigning image_url directly does
	 * not clear it, while fromJsonObj does.
	 */
	private ArrayList<HashMap<String, String>> imageList = null;

	/**
	 * 获取物理ID
	 */
	public String devId() {
		return physical_id;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ImageItem))
			return false;
		ImageItem compare = (ImageItem) o;
		// Requires physical_id to be non-null on the receiver, or this throws
		// NullPointerException.
		return physical_id.equals(compare.physical_id);
	}

	@Override
	public int hashCode() {
		return physical_id == null ? 0 : physical_id.hashCode();
	}

	/**
	 * If str is not valid JSON, jo stays null and expandFromJson still returns true.
	 */
	public boolean expandFromString(String str) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return expandFromJson(jo);
	}

	public boolean expandFromJson(JSONObject jo) {
		return true;
	}

	public String expandToString() {
		return expandToJson(new JSONObject()).toString();
	}

	public JSONObject expandToJson(JSONObject jo) {
		return jo;
	}

	@Override
	public boolean fromJsonObj(JSONObject jo) {
		try {
			Nson.fromJson(this, jo);
			imageList = null;
			return expandFromJson(jo);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static ImageItem createFromJson(JSONObject jo) {
		return createFromJson(ImageItem.class, jo);
	}

	public String getUrl() {
		return getUrl(0, TYPE_DEF);
	}
	
	@Override
	protected ImageItem clone() {
		// Copies only the two persisted fields; the cache is not copied, so the clone parses on
		// first use.
		ImageItem item = new ImageItem();
		item.physical_id = this.physical_id;
		item.image_url = this.image_url;
		return item;
	}

	public String getUrl(int index, String imgType) {
		try {
			// With image_url null and no cache, imageList stays null and size() throws below,
			// which is caught and returns null. For example, image_url [{"1":"a"}] with getUrl(0,
			// "1") returns "a", and index 1 returns null.
			if (imageList == null && image_url != null) {
				JSONArray json = new JSONArray(image_url);
				imageList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < json.length(); i++) {
					JSONObject jo = json.getJSONObject(i);
					HashMap<String, String> url = new HashMap<String, String>();
					for (String type : IMG_TYPE_LIST) {
						url.put(type, jo.getString(type));
					}
					imageList.add(url);
				}
			}
			// A negative index passes this check, and get then throws, which is caught and returns
			// null.
			if (index < imageList.size()) {
				return imageList.get(index).get(imgType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
