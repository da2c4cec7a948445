/*
 * Plain mutable holder for a position, three lists of string-keyed maps and three Long-to-Integer
 * count maps; no method reads or combines the fields, so all logic lives in the callers.
 */
package com.cydedex.data.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceExtra {


    private int position;
    /**
     * The three list fields stay null until their setter runs, unlike the count maps below.
     */
    private List<Map<String,String>> stringMapList;
    private List<Map<String,Integer>> intMapList;
    private List<Map<String,Integer>> intMapListAlt;
    /**
     * The count maps start as empty HashMaps and their getters return the same instance, so
     * callers fill them in place; timeCounts and idCounts have no setter and can only change that
     * way.
     */
    private Map<Long,Integer> timeCounts = new HashMap<>();
    private Map<Long,Integer> idCounts = new HashMap<>();
    private Map<Long,Integer> statusCounts = new HashMap<>();


    public void setIntMapListAlt(List<Map<String, Integer>> intMapListAlt) {
        this.intMapListAlt = intMapListAlt;
    }

    public Map<Long, Integer> getStatusCounts() {
        return statusCounts;
    }

    /**
     * Replaces the map outright, so a reference taken earlier from getStatusCounts keeps pointing
     * at the old map.
     */
    public void setStatusCounts(Map<Long, Integer> statusCounts) {
        this.statusCounts = statusCounts;
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<Map<String, String>> getStringMapList() {
        return stringMapList;
    }

    public void setIntMapList(List<Map<String, Integer>> intMapList) {
        this.intMapList = intMapList;
    }

    public List<Map<String, Integer>> getIntMapList() {
        return intMapList;
    }

    public Map<Long, Integer> getTimeCounts() {
        return timeCounts;
    }

    public void setStringMapList(List<Map<String, String>> stringMapList) {
        this.stringMapList = stringMapList;
    }

    public Map<Long, Integer> getIdCounts() {
        return idCounts;
    }
}
