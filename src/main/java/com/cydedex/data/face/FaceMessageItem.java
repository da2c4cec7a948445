/*
 * Holds one face-message record whose public fields are filled from a JSONObject by the Nson
 * library. The static factory named in the class annotation forwards to the inherited generic
 * createFromJson, and fromJsonObj does the field mapping into this instance.
 */
package com.cydedex.data.face;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class FaceMessageItem extends SerializableItem {

    public String id;

    public String device_name;

    public String physical_id;

    /**
     * Starts as the string "[]" instead of null.
     */
    public String img_url = "[]";

    public String type;

    public int create_time;

    public static FaceMessageItem createFromJson(JSONObject jsonObj) {
        return createFromJson(FaceMessageItem.class, jsonObj);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        // Any exception from Nson is caught and printed, and false is returned instead of the
        // exception propagating.
        boolean ret = true;
        try {
            Nson.fromJson(this, jsonObj);
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }
}
