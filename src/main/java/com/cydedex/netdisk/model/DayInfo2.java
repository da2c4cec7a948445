/*
 * Counts increments for one day label from 0; with no getters, values show only through toString
 * or package access.
 */
package com.cydedex.netdisk.model;

public class DayInfo2 {
    String day = "";
    int count = 0;
    public DayInfo2(String day){
        super();
        this.day = day;
    }
    public void increment(){
        count ++;
    }

    @Override
    public String toString() {
        return "DayInfo{" +
                "day='" + day + '\'' +
                ", count=" + count +
                '}';
    }
}
