package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;

import org.json.JSONObject;

/**
 * Holds one intro page entry: its position, title, description, an image_type flag
 * (IMAGE_TYPE_LOCALE 0 or IMAGE_TYPE_NET 1) and a url string. fromJsonObj parses nothing and
 * always returns false, so JSON loading reports failure.
 */
public class IntroduceItem extends SerializableItem {
	public int index;
	public String title;
	public String desc;
	public int image_type;
	public String url;
	
	public static final int IMAGE_TYPE_LOCALE = 0;
	public static final int IMAGE_TYPE_NET = 1;

	public IntroduceItem(int _index, String _title, String _desc, int _image_type, String _url) {
		index = _index;
		title = _title;
		desc = _desc;
		image_type = _image_type;
		url = _url;
	}
	
	@Override
	public boolean fromJsonObj(JSONObject object) {
		return false;
	}

}
