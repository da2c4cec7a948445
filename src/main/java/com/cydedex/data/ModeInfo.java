/*
 * Represents a scene mode as a type number and a name. It also manages the user's list of modes,
 * kept as a JSON array string in UserPrefs under "key_scene_mode_list". Each static method reads
 * that string; addModeInfo and delModeInfo write the whole array back. isSelect is derived on each
 * JSON parse by comparing the mode with "key_current_scene_mode". Instances also travel as
 * Parcelables, carrying only type and name.
 */
package com.cydedex.data;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.n.preference.UserPrefs;
import com.obvelix.nson.Nson;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 情景模式对象
 */
public class ModeInfo extends ParcelableItem implements Serializable {
    public static final int SCENE_MODE_AWAY =   0;//离家模式
    public static final int SCENE_MODE_HOME =   1;//在家模式
    public static final int SCENE_MODE_SLEEP =  2;//睡眠模式
    public static final int SCENE_MODE_GETEUP = 127;//起床模式

    public int mode_type;
    public String mode_name;
    /**
     * Not parcelled, so a ModeInfo read from a Parcel has isSelect false.
     */
    public boolean isSelect = false;

    public static boolean addModeInfo(String name, int mode) {
        String sceneModeList = UserPrefs.getString("key_scene_mode_list", null);
        // Appends only to an existing non-empty list: with no stored list, nothing is written and
        // false is returned. An entry with the same mode is appended again rather than replaced.
        if (!TextUtils.isEmpty(sceneModeList)) {
            try {
                JSONArray array = new JSONArray(sceneModeList);
                JSONObject json = new JSONObject();
                json.put("mode_type", mode);
                json.put("mode_name", name);
                array.put(json);
                UserPrefs.putString("key_scene_mode_list", array.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean delModeInfo(int mode) {
        String sceneModeList = UserPrefs.getString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(sceneModeList)) {
            try {
                JSONArray array = new JSONArray(sceneModeList);
                // Removes only the first entry whose mode_type matches; if none matches, the array
                // is rewritten unchanged and true is still returned.
                for (int i = 0; i < array.length(); i ++) {
                    ModeInfo info = new ModeInfo();
                    info.fromJsonObj(array.getJSONObject(i));
                    if (info.mode_type == mode) {
                        // JSONArray.remove exists only from API level 19, so older releases reach
                        // the array's private values list by reflection and remove the index from
                        // it.
                        if (Build.VERSION.SDK_INT < 19) {
                            Field source = JSONArray.class.getDeclaredField("values");
                            source.setAccessible(true);
                            List src = (List) source.get(array);
                            src.remove(i);
                        } else {
                            array.remove(i);
                        }
                        break;
                    }
                }
                UserPrefs.putString("key_scene_mode_list", array.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static List<ModeInfo> getModeList() {
        // Stays null, not empty, when nothing is stored or the array has no entries; callers must
        // check for null.
        List<ModeInfo> modeList = null;
        String sceneModeList = UserPrefs.getString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(sceneModeList)) {
            try {
                JSONArray array = new JSONArray(sceneModeList);
                for (int i = 0; i < array.length(); i ++) {
                    ModeInfo info = new ModeInfo();
                    // Each entry also gets isSelect set from the current scene mode during this
                    // parse.
                    info.fromJsonObj(array.getJSONObject(i));
                    if (modeList == null)
                        modeList = new ArrayList<ModeInfo>();
                    modeList.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return modeList;
    }

    public ModeInfo() {}

    public ModeInfo(int mode, String name) {
        mode_type = mode;
        mode_name = name;
    }

    public ModeInfo(int mode, String name, boolean select) {
        mode_type = mode;
        mode_name = name;
        isSelect = select;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            // With no stored current mode, the default 0 is used, so SCENE_MODE_AWAY entries count
            // as selected.
            isSelect = mode_type == UserPrefs.getInt("key_current_scene_mode", 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in ModeInfo(Parcel): int first, then string.
        dest.writeInt(mode_type);
        dest.writeString(mode_name);
    }

    protected ModeInfo(Parcel in) {
        mode_type = in.readInt();
        mode_name = in.readString();
    }

    public static final Parcelable.Creator<ModeInfo> CREATOR = new Parcelable.Creator<ModeInfo>() {
        @Override
        public ModeInfo createFromParcel(Parcel source) {
            return new ModeInfo(source);
        }

        @Override
        public ModeInfo[] newArray(int size) {
            return new ModeInfo[size];
        }
    };

}
