package com.cydedex.data;

/**
 * A device's battery_level number. LOW and EMPTY are 2 and 3, the values that count as low, and
 * -1 marks a device that reports no battery.
 */
public enum BatteryLevel {
    UNSUPPORT(-1),
    FULL(0),
    HIGH_80(1),
    LOW(2),
    EMPTY(3),
    HIGH_75(4),
    HIGH_50(5);

    private final int value;

    BatteryLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static BatteryLevel valueOf(int value) {
        for (BatteryLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return UNSUPPORT;
    }
}
