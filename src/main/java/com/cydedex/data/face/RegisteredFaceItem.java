/*
 * Data holder for one registered face, filled from a JSON object: createFromJson passes this class
 * to the inherited generic factory, and fromJsonObj lets Nson fill the public fields.
 */
package com.cydedex.data.face;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class RegisteredFaceItem extends SerializableItem {

    /** 人脸id */
    public String people_id;
    /** 人脸姓名 */
    public String face_name;
    /** 人脸图片链接 */
    public String photo_url;
    public String face_url;

    public static RegisteredFaceItem createFromJson(JSONObject obj){
        return createFromJson(RegisteredFaceItem.class,obj);
    }

    /**
     * Returns true once Nson.fromJson finishes without throwing; any exception is printed and
     * reported as false.
     */
    @Override
    public boolean fromJsonObj(JSONObject jsonData) {
        try {
            Nson.fromJson(this, jsonData);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
