/*
 * Holds one picture's id and its three URL variants, which default to empty text; fromJsonObj
 * delegates to Nson.fromJson and turns any exception into false.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * 图片信息封装类
 */
public class PictureItem extends SerializableItem {
    private static final long serialVersionUID = 1L;

    public String picture_id;
    public String url = "";
    public String small_url = "";
    public String big_url = "";

    public static PictureItem createFromJson(JSONObject json) {
        return SerializableItem.createFromJson(PictureItem.class, json);
    }

    public PictureItem() {
    }

    public PictureItem(String picId) {
        picture_id = picId;
    }

    /**
     * Fills all four fields from the arguments; null links stay null rather than falling back to
     * the empty defaults.
     */
    public PictureItem(String picId, String link, String small_url, String big_url) {
        picture_id = picId;
        url = link;
        this.small_url = small_url;
        this.big_url = big_url;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
