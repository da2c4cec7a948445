/*
 * One device category parsed from JSON: its class_value and class_name, plus a PublicDeviceItem
 * for each entry in "list", each tagged with this category's type and name. orderIndex is set
 * separately through setOrderIndex.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.data.device.PublicDeviceItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyItemBean extends SerializableItem {
    public int type;
    public String typeName = "";
    public int orderIndex;

    public ArrayList<PublicDeviceItem> mDevices = new ArrayList<>();
    @Override
    public boolean fromJsonObj(JSONObject jsonobj) {
        try {
            type = jsonobj.getInt("class_value");
            typeName = jsonobj.getString("class_name");

            // Devices are appended, so parsing twice duplicates them; a missing key or bad entry
            // returns false and keeps the devices added before the error.
            JSONArray devlist= jsonobj.getJSONArray("list");
            for (int i = 0; i < devlist.length(); i++) {
                JSONObject item=devlist.getJSONObject(i);

                PublicDeviceItem deviceitem = PublicDeviceItem.createFromJson(item);
                deviceitem.setTypeValue(type, typeName);
                mDevices.add(deviceitem);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setOrderIndex(int oderIndex) {
        this.orderIndex = oderIndex;
    }
}
