/*
 * Holds one picker entry built from the region, code and country strings. The sort letter is
 * filled in later by the country picker's sorting step and drives its grouping.
 */
package com.cydedex.ui.activity;

import com.cydedex.data.base.SerializableItem;

import org.json.JSONObject;

public class CountryCodeItem extends SerializableItem {
    //国家地区
    public String mRegion;

    //国家码
    public String mCode;

    //国家名称
    public String mCountry;

    private String sortLetters;  //显示数据拼音的首字母

    private static final long serialVersionUID = 1L;

    public CountryCodeItem(String region, String code, String country) {
        this.mRegion = region;
        this.mCode = code;
        this.mCountry = country;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    /**
     * Returns false without reading the object; entries are built through the constructor.
     */
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        return false;
    }
}
