/*
 * Holds a result string, a list of date strings and an addition string, filled from JSON by Nson;
 * a parse failure is printed, logged with the class name, and reported as false.
 */
package com.cydedex.data;

import android.os.Parcel;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.Nson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CloudVaildDay extends ParcelableItem {
    public String result;
    public ArrayList<String> data;    // 日期列表
    public String addition;


    @Override
    public boolean fromJsonObj(JSONObject jsonobj) {

        try {

            Nson.fromJson(this, jsonobj);
        } catch (Exception e) {

            e.printStackTrace();
            Logger.logInfo(getClass().getSimpleName() + ":" + e.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
