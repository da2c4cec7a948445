/*
 * Pairs one alarm with a selection flag that starts unchecked.
 */
package com.cydedex.ui.event.detail.alarm;

import com.cydedex.data.AlarmItem;

public class AlarmItemHolder {
    public boolean checked = false;
    AlarmItem alarmItem;

    public AlarmItemHolder(AlarmItem alarmItem) {
        this.alarmItem = alarmItem;
    }
}
