/*
 * Turns the stored area_data JSON text into an AreaInfo holding four-point areas. getAreaInfo
 * parses the outer array and skips empty inner arrays. It hands each nonempty inner array to
 * crateArea, which reads the first four point objects into Nodes and wraps them in an
 * AreaInfo.Area.
 */
package com.cydedex.support.widget.cropper.util;

import android.util.Log;

import com.cydedex.support.widget.cropper.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaBean {

    private String addition;

    private String result;

    private List<Data> data;

    public List<Data> getList() {
        return data;
    }

    public static class Data implements Serializable {
        private String id;
        private String create_time;
        /** JSON array of areas, each an array of point objects with "x" and "y". */
        private String area_data;
        private String area_type;


        /**
         * Reads only indices 0 to 3, so entries after the fourth are ignored. A point whose
         * object, x or y lookup throws is silently left out. Coordinates are narrowed from double
         * to float.
         */
        public AreaInfo.Area crateArea(JSONArray json) {

            List<Node> nodes = new ArrayList<>();
            for (int j = 0; j < 4; j++) {
                try {
                    JSONObject jsonPoint = json.getJSONObject(j);
                    double x = jsonPoint.getDouble("x");
                    double y = jsonPoint.getDouble("y");
                    nodes.add(new Node((float) x, (float) y));
                }catch (Exception e){

                }
            }
            AreaInfo.Area data = new AreaInfo.Area();
            data.setList(nodes);
            return data;
        }

        public AreaInfo getAreaInfo(){
            AreaInfo data = new AreaInfo();
            try {
                List<AreaInfo.Area> nodes = new ArrayList<>();
                // If the text is not a JSON array, or any later step throws, the catch returns an
                // AreaInfo with no area list, because setAreaList runs only after the loop. For
                // example, [[p0,p1,p2,p3],[]] yields a list of one Area.
                JSONArray json = new JSONArray(area_data);
                Log.e("aaa","ARRAY   " + json.length());
                for(int i  = 0;i < json.length(); i++){

                    JSONArray areaData = (JSONArray) json.get(i);

                    if(areaData.length() >0){

                        Log.e("aaa","ARRAY_" + i + " 有   "+ areaData);
                        AreaInfo.Area area = crateArea(areaData);
                        nodes.add(area);
                    }else {
                        Log.e("aaa","ARRAY_" + i + " 无   " + areaData);
                    }

                }
                data.setAreaList(nodes);
            }catch (Exception e){

            }

            return data;
        }

        public String getAreaString() {
            return area_data;
        }
    }
}
