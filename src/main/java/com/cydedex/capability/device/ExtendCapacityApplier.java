/*
 * Adds setting items, visible switches and switch states to a device from its extend capacities,
 * its type, build flags and several raw state fields. applyCapacities runs independent checks in a
 * fixed order and hands the accessory-derived bits to applyPassiveCapacities for type 1.
 * capacity_setting_switch marks a switch as present, while capacity_setting_switch_status holds
 * its state in the same bit position. Some states are only ever set, while the device_pilot,
 * package_motion and siren_switch states are also cleared when their field is not 1.
 */
package com.cydedex.capability.device;

import com.cydedex.AppConfig;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

public class ExtendCapacityApplier {

    /**
     * Applies the setting items and switches derived from the device's extend capacities.
     */
    public static boolean applyCapacities(DeviceItem item) {
        if(item.isExtendValid(16, false)) {
            item.capacity_setting_switch |= 0x2L;
            if(item.isMuteon()) {
                item.capacity_setting_switch_status |= 0x2L;
            }
        }
        if(item.isExtendValid(17, false)) {
            item.capacity_setting_item |= 0x20000L;
        }
        // The 0x10 switch needs extend 19 valid with flag false, extend 2 not valid with flag
        // true, and a type other than 36; its state is set only when nightvision is exactly 1.
        if(item.isExtendValid(19, false) &&
                ((!item.isExtendValid(2, true)) && (item.type() != 36))) {
            item.capacity_setting_switch |= 0x10L;
            if(item.nightvision == 1) {
                item.capacity_setting_switch_status |= 0x10L;
            }
        }
        if(item.isExtendValid(20, false)) {
            item.capacity_setting_switch |= 0x4L;
            // Only an imageflip of 3 sets the state; any other value leaves the bit as it was.
            if(item.imageflip == 3) {
                item.capacity_setting_switch_status |= 0x4L;
            }
        }
        if(item.isExtendValid(25, false)) {
            item.capacity_setting_item |= 0x4L;
        }
        if(item.isExtendValid(28, false)) {
            item.capacity_setting_item |= 0x20L;
            item.capacity_setting_switch |= 0x1L;
            if(item.isNightLightOn()) {
                item.capacity_setting_switch_status |= 0x1L;
            }
        }

        if(item.type() == 1) {
            applyPassiveCapacities(item);
        }
        else {
            // Because of the else-if, 0x2000 takes precedence and 0x1000 is set only when extend
            // 17 with flag true is not valid; the passive path can set both from different
            // accessories.
            if(item.isExtendValid(17, true)) {
                item.capacity_setting_item |= 0x2000L;
            }
            else if(item.isExtendValid(1, true)) {
                item.capacity_setting_item |= 0x1000L;
            }
            if(item.isExtendValid(2, true)) {
                item.capacity_setting_item |= 0x8000L;
            }
        }

        // Type 36 always gets bit 35 (0x800000000L) and bit 23 and shows the 0x40 switch; the
        // state bit is forced to match device_pilot == 1 in both directions.
        if(item.type() == 36) {
            if(item.isExtendValid(19, true)) {
                item.capacity_setting_item |= 0x8000L;
            }
            item.capacity_setting_item |= 0x800000000L;
            item.capacity_setting_item |= 0x800000L;
            item.capacity_setting_switch |= 0x40L;
            if (item.device_pilot == 1) {
                item.capacity_setting_switch_status |= 0x40L;
            }
            else {
                item.capacity_setting_switch_status &= ~0x40L;
            }
        }
        // In the extra-capacity build, types 35 and 37 get bit 36 unconditionally; outside it,
        // type 37 can still gain bit 36 through extend 31 below.
        if(AppConfig.isExtraCapacityBuild()) {
            if (item.type() == 35) {
                item.capacity_setting_item |= 0x1000000000L;
            }
            if (item.type() == 37) {
                item.capacity_setting_item |= 0x1000000000L;
            }
        }

        if (item.type() == 37) {
            if(item.isExtendValid(31, true)) {
                item.capacity_setting_item |= 0x1000000000L;
            }
            item.capacity_setting_item |= 0x2000000000L;
            // device_capacities must be non-null whenever the type is 37 or the extra-capacity
            // build is on, since contains is called on it directly.
            if (item.device_capacities.contains("55")) {
                item.capacity_setting_switch |= 0x40L;
            }
            if(item.device_pilot == 1) {
                item.capacity_setting_switch_status |= 0x40L;
            }else {
                item.capacity_setting_switch_status &= ~0x40L;
            }
        }

        // Any nonzero if_cvr shows the 0x100 switch, whose state mirrors package_motion == 1.
        if (item.if_cvr != 0) {
            item.capacity_setting_switch |= 0x100L;
            if(item.package_motion == 1) {
                item.capacity_setting_switch_status |= 0x100L;
            }else {
                item.capacity_setting_switch_status &= ~0x100L;
            }
        }

        if (AppConfig.isExtraCapacityBuild()) {
            if (item.device_capacities.contains("58")) {
                item.capacity_setting_item |= 0x4000000000L;
            }

            // For a type 37 device with capability "55", this applies the same 0x40 rule as above,
            // with the same outcome.
            if (item.device_capacities.contains("55")) {
                item.capacity_setting_switch |= 0x40L;
                if (item.device_pilot == 1) {
                    item.capacity_setting_switch_status |= 0x40L;
                } else {
                    item.capacity_setting_switch_status &= ~0x40L;
                }
            }
            if (item.device_capacities.contains("59")) {
                item.capacity_setting_switch |= 0x80L;
                if (item.siren_switch == 1) {
                    item.capacity_setting_switch_status |= 0x80L;
                } else {
                    item.capacity_setting_switch_status &= ~0x80L;
                }
            }
        }

        return true;
    }

    /** Sets each item bit at most once, from the first passive device that supports it. */
    private static void applyPassiveCapacities(DeviceItem item) {
        // A null or empty list sets none of the three bits; otherwise each bit is set if any
        // accessory qualifies, as ORing a set bit again changes nothing.
        if (item.passive_device != null && item.passive_device.size() > 0) {
            boolean findBatterySettings = false;
            boolean findChargeSettings = false;
            boolean findSirenSettings = false;
            for (int i = 0; i < item.passive_device.size(); i++) {
                AccessItem passiveItem = item.passive_device.get(i);
                if (!findBatterySettings && passiveItem.isExtendValid(1, true)) {
                    item.capacity_setting_item |= 0x1000L;
                    findBatterySettings = true;
                }
                if (!findChargeSettings && passiveItem.isExtendValid(2, true)) {
                    item.capacity_setting_item |= 0x8000L;
                    findChargeSettings = true;
                }
                if (!findSirenSettings && passiveItem.isExtendValid(17, true)) {
                    item.capacity_setting_item |= 0x2000L;
                    findSirenSettings = true;
                }
            }
        }
    }
}
