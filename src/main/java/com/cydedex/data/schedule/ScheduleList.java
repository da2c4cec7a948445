/*
 * Wraps the list of schedule items; items stays null until setItems runs.
 */
package com.cydedex.data.schedule;

import java.util.List;

public class ScheduleList {
    private List<ScheduleItem> items;

    public List<ScheduleItem> getItems() {
        return items;
    }

    public void setItems(List<ScheduleItem> items) {
        this.items = items;
    }
}
