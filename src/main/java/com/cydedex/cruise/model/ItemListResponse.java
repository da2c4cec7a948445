/*
 * Serializable holder for an item-list response: a list of ItemInfo records plus result and
 * addition strings, with only the list exposed.
 */
package com.cydedex.cruise.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemListResponse implements Serializable {

    private ArrayList<ItemInfo> data;

    public ArrayList<ItemInfo> getData() {
        return data;
    }

    private String result;
    private String addition;


    public static class ItemInfo implements Serializable {
        public String pp_id;
        public String pp_name;
        public String pp_index;
        public String pp_coord;
        public String pp_img_url;
        public String create_time;
        /**
         * Starts unselected for every record.
         */
        public boolean isSelect=false;
    }

}
