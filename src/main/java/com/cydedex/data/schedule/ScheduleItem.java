/*
 * Plain mutable record for one schedule entry, filled field by field from a server reply and read
 * back when ScheduleManager rebuilds schedule JSON.
 */
package com.cydedex.data.schedule;

public class ScheduleItem {

    /**
     * Copied from repeat_day as an int; this class does not check its range.
     */
    private int repeatDay;
    private String onAt;
    private String offAt;
    private String flag;
    private String scheduleOwnerId;
    private String scheduleUserId;
    private String scheduleId;
    private int isLimit;
    /**
     * Enabled state as an int, sent back as use_on by ScheduleManager's JSON builders.
     */
    private int useOn;

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Flips 0 to 1 and any other value to 0, so 1 becomes 0 and 2 also becomes 0.
     */
    public void toggleUseOn() {
        if (this.useOn == 0) {
            this.useOn = 1;
        } else {
            this.useOn = 0;
        }
    }

    public void setScheduleOwnerId(String scheduleOwnerId) {
        this.scheduleOwnerId = scheduleOwnerId;
    }

    public void setScheduleUserId(String scheduleUserId) {
        this.scheduleUserId = scheduleUserId;
    }

    public void setOnAt(String onAt) {
        this.onAt = onAt;
    }

    public int getRepeatDay() {
        return repeatDay;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setOffAt(String offAt) {
        this.offAt = offAt;
    }

    public String getOnAt() {
        return onAt;
    }

    public void setIsLimit(int isLimit) {
        this.isLimit = isLimit;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getOffAt() {
        return offAt;
    }

    public void setUseOn(int useOn) {
        this.useOn = useOn;
    }

    public void setRepeatDay(int repeatDay) {
        this.repeatDay = repeatDay;
    }

    public int getUseOn() {
        return useOn;
    }
}
