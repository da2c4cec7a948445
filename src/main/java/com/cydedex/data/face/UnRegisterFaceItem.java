/*
 * Holds an unregistered face whose face_url field carries a JSON array of image links as text,
 * filled from JSON by Nson. getFaceSize and getFaceUrl share a lazily built faceList: whichever
 * runs first parses face_url once, and both then read that cached list.
 */
package com.cydedex.data.face;

import com.cydedex.data.base.SerializableItem;
import com.cydedex.support.util.SystemUtils;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class UnRegisterFaceItem extends SerializableItem{

    /*** FACE_ID
     */
    public String face_id = "";
    /*** 未注册人脸链接
     */
    public String face_url = "[]";

    /**
     * Parsed form of face_url; stays null until the first size or URL lookup and is not rebuilt
     * afterwards, so a later change to face_url is not picked up.
     */
    private List<String> faceList = null;

    public static UnRegisterFaceItem createFromJson(JSONObject obj){
        return createFromJson(UnRegisterFaceItem.class,obj);
    }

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

    /**
     * Returns the number of cached links; with the default "[]" the array parses empty and 0 comes
     * back, and a JSONException is printed and also gives 0.
     */
    public int getFaceSize() {
        try {
            if (faceList == null) {
                if (face_url != null) {
                    faceList = new ArrayList<>();
                    // If parsing throws partway, faceList keeps the links added so far, and later
                    // calls use them without parsing again.
                    JSONArray jsonArray = new JSONArray(face_url);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        String url = jsonArray.getString(i);
                        faceList.add(url);
                    }
                }
            }
            if (!SystemUtils.isListEmpty(faceList)) {
                return faceList.size();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getFaceUrl(int position) {
        try {
            if (faceList == null) {
                if (face_url != null) {
                    faceList = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(face_url);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        String url = jsonArray.getString(i);
                        faceList.add(url);
                    }
                }
            }
            // A position at or past the end returns null, e.g. position 2 on a two-link list.
            if (!SystemUtils.isListEmpty(faceList) && position < faceList.size()) {
                return faceList.get(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
