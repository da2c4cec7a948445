/*
 * Builds a device's capability bit masks from its type, its extend capacities, its ownership and
 * cloud-recording fields, and its passive accessories. computeCapacities first ORs in
 * type-specific bits through a switch, then adds bits from extend checks that apply across types,
 * and hands the accessory-based bits to applyPassiveAccessCapacities for type 1. Every step before
 * filtering only sets bits, so any bits already present on the item are kept. The last step,
 * applyCustomFilters, may clear bits according to the app-wide custom configuration, so it must
 * run after everything else to override them.
 */
package com.cydedex.capability.device;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

public class DeviceCapacityInitializer {

    /**
     * Computes the capacity flags of the device from its type and extend capacities.
     */
    public static boolean computeCapacities(DeviceItem item) {
        // Each case ORs fixed masks into device_capacity_func and capacity_setting_item; an
        // unlisted type, such as 4 or 5, falls to default and gains nothing here, but can still
        // pick up bits from the checks after the switch.
        switch (item.type()) {
            // Types 0, 1, 22, 23 and 35 all receive the same pair: function bit 0x1 and setting
            // bit 0.
            case 0:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                break;
            case 1:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                break;
            // Type 2 gets the function bit only; setting bit 0 is not added for it.
            case 2:
                item.device_capacity_func |= 0x1L;
                break;
            case 3:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x400L;
                item.capacity_setting_item |= 0x800L;
                // The switch mask records that the 0x8 switch exists, while the status mask
                // carries its state; status is only ORed here, so a status bit already set stays
                // set even when isChimeon is false.
                item.capacity_setting_switch |= 0x8L;
                if(item.isChimeon()) {
                    item.capacity_setting_switch_status |= 0x8L;
                }
                break;
            case 6:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x200L;
                item.capacity_setting_item |= 0x400000L;
                item.capacity_setting_item |= 0x40000L;
                break;
            case 7:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x80000L;
                item.capacity_setting_item |= 0x100000L;
                break;
            case 8:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x400L;
                item.capacity_setting_item |= 0x800L;
                item.capacity_setting_switch |= 0x8L;
                if(item.isChimeon()) {
                    item.capacity_setting_switch_status |= 0x8L;
                }
                // With a bound lamp device, type 8 adds type 6's three lamp bits to type 3's set,
                // for example capacity_setting_item gains 0x1|0x200|0x400|0x800|0x40000|0x400000 =
                // 0x440E01.
                if (item.hasBindDLampDevice()) {
                    item.capacity_setting_item |= 0x200L;
                    item.capacity_setting_item |= 0x400000L;
                    item.capacity_setting_item |= 0x40000L;
                }
                break;
            case 14:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x200L;
                item.capacity_setting_item |= 0x40000L;
                item.capacity_setting_item |= 0x10000L;
                break;
            // Types 15 and 16 use function bit 0x2 instead of 0x1, and add setting bits 0, 4 and
            // 8.
            case 15:
                item.device_capacity_func |= 0x2L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x10L;
                item.capacity_setting_item |= 0x100L;
                break;
            case 16:
                item.device_capacity_func |= 0x2L;
                item.capacity_setting_item |= 0x1L;
                item.capacity_setting_item |= 0x10L;
                item.capacity_setting_item |= 0x100L;
                // 0x40 (bit 6) is added only when extend 15 with flag true is not valid; the later
                // 0x80 step uses the same condition, so a type 16 device gains exactly one of 0x40
                // and 0x80 from these two steps.
                if (!item.isExtendValid(15, true)) {
                    item.capacity_setting_item |= 0x40L;
                }
                break;
            case 19:
                // Type 19 sets bits 26 through 30 plus bit 0, and no function bit.
                item.capacity_setting_item |= 0x4000000L;
                item.capacity_setting_item |= 0x8000000L;
                item.capacity_setting_item |= 0x10000000L;
                item.capacity_setting_item |= 0x20000000L;
                item.capacity_setting_item |= 0x40000000L;
                item.capacity_setting_item |= 0x1L;
                break;
            case 22:
            case 23:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                break;
            // Type 30 is the only case that sets both function bits 0x1 and 0x2; the L suffix on
            // 0x80000000L matters, since as an int literal that value is negative and would
            // sign-extend, setting bits 31 through 63.
            case 30:
                item.device_capacity_func |= 0x1L;
                item.device_capacity_func |= 0x2L;
                item.capacity_setting_item |= 0x80000000L;
                item.capacity_setting_item |= 0x1L;
                break;
            // Type 31 gains bits 15 and 16 but not bit 0.
            case 31:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x10000L;
                item.capacity_setting_item |= 0x8000L;
                break;
            case 35:
                item.device_capacity_func |= 0x1L;
                item.capacity_setting_item |= 0x1L;
                break;
            // Types 36 and 37 get bit 0 only when the item is owned, and no function bit from this
            // switch.
            case 36:
                if (item.isOwned()) {
                    item.capacity_setting_item |= 0x1L;
                }
                break;
            case 37:
                if (item.isOwned()) {
                    item.capacity_setting_item |= 0x1L;
                }
                break;
            default:
                break;
        }

        // Function bit 0x4 requires both support_cvr and if_cvr to equal exactly 1; any other
        // value, such as 2, leaves it unset.
        if (item.support_cvr == 1) {
            if (item.if_cvr == 1) {
                item.device_capacity_func |= 0x4L;
            }
        }

        // The 0x20 switch is added only when extend 22 is valid and microwave_switch is not -1; a
        // value of -1 suppresses the switch entirely, and its status follows isDetecton.
        if(item.isExtendValid(22, false)) {
            if(item.microwave_switch != -1) {
                item.capacity_setting_switch |= 0x20L;
                if(item.isDetecton()) {
                    item.capacity_setting_switch_status |= 0x20L;
                }
            }
        }
        // Bit 1 (0x2) is withheld when device_type is 30 or type() is 1 or 2, even with extend 23
        // valid.
        if(item.isExtendValid(23, false) &&
           item.device_type != 30 &&
           item.type() != 1 &&
           item.type() != 2) {
            item.capacity_setting_item |= 0x2L;
        }
        if(item.isExtendValid(26, false)) {
            // Bit 21.
            item.capacity_setting_item |= 0x200000L;
        }

        if(item.isExtendValid(15, true)) {
            // Bit 7; see the type 16 case for its counterpart 0x40.
            item.capacity_setting_item |= 0x80L;
        }

        if(item.isExtendValid(16, true)) {
            // Bit 3.
            item.capacity_setting_item |= 0x8L;
        }

        // Type 1 takes bits 14, 23 and 24 from its passive accessories rather than from its own
        // extends; every other type checks its own extends for the same three bits.
        if(item.type() == 1) {
            applyPassiveAccessCapacities(item);
        }else {
            // Bit 14 needs both extend 2 and extend 11 valid with flag false on the item itself.
            if (item.isExtendValid(2, false) &&
                    item.isExtendValid(11, false)) {
                item.capacity_setting_item |= 0x4000L;
            }
            // Bit 23 is skipped for type 30 even when extend 7 is valid.
            if (item.isExtendValid(7, true) &&
                    item.type() != 30) {
                item.capacity_setting_item |= 0x800000L;
            }
            if (item.isExtendValid(14, true)) {
                item.capacity_setting_item |= 0x1000000L;
            }
        }

        // Bit 16 from cloud-recording support is added only for owned items; types 14 and 31
        // already received it from the switch regardless of ownership.
        if(item.isOwned()) {
            if (item.support_cvr == 1) {
                    item.capacity_setting_item |= 0x10000L;
            }
        }

        // Must stay last: it clears bits set by every step above, so any step moved after it would
        // escape the custom configuration.
        applyCustomFilters(item);

        return true;
    }

    /** Clears the setting items that the custom configuration does not need. */
    private static void applyCustomFilters(DeviceItem item) {
        // Outside the variant build the filter is skipped and all computed bits remain.
        if (!AppConfig.isVariantConst()) {
            return;
        }

        // In the variant build CydedexApp.customItem and its dev_setting are dereferenced
        // directly, so both must be set before computeCapacities runs; each setting that
        // CustomItem.isNeeded rejects clears one bit, whose number is the shift amount, so bit 10
        // means mask 0x400.
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.share_mgr)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 0);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.smart_access)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 1);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.preset_setting)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 2);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.motion_trace)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 3);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.signal_strength)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 4);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_light_setting)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 5);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.buzzer_setting)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 6);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.door_chime)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 7);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.network_state)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 8);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.light_schedule)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 9);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.ring_alert)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 10);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.voice_msg)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 11);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.detection_area)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 12);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.detection_setting)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 13);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.sound_detection)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 14);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_vision)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 15);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.cloud_service)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 16);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.storage_mgr)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 17);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.light_control)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 18);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.temperature)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 19);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.humidity)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 20);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.blue_tooth)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 21);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_vision_schedule)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 22);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.device_volume)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 23);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.frame_rate)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 24);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.motion_clip_length)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 25);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.thermostat_schedule)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 26);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.z_smart)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 27);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.temp_protect)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 28);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.usage_data)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 29);
        }
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.back_light_adjust)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 30);
        }
        // Bit 32 (0x100000000L) is cleared for power_management; bit 31 and the bits above 32 have
        // no check here.
        if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.power_management)) {
            item.capacity_setting_item = clearBit(item.capacity_setting_item, 32);
        }
    }

    /**
     * Clears one bit by ANDing with the inverted mask; for example clearBit(0x401, 10) returns
     * 0x1, and a bit that is already clear leaves the value unchanged.
     */
    private static long clearBit(long value, int bit) {
        // The shift must start from 1L: an int 1 shifted by 32 would wrap to bit 0, so
        // power_management would clear bit 0 instead.
        return value & ~(1L << bit);
    }

    /** Sets each item bit at most once, from the first passive device that supports it. */
    private static void applyPassiveAccessCapacities(DeviceItem item) {
        // A null or empty accessory list leaves all three bits unset.
        if (item.passive_device != null && item.passive_device.size() > 0) {
            boolean findMicroLight = false;
            boolean findPlayAudio = false;
            boolean findCruise = false;
            // Each found flag only skips further checks once its bit is set; because ORing a set
            // bit again changes nothing, the result is the same as setting each bit if any
            // accessory qualifies.
            for (int i = 0; i < item.passive_device.size(); i++) {
                AccessItem passiveItem = item.passive_device.get(i);
                // Extends 2 and 11 must both be valid on the same accessory; one accessory with 2
                // and another with 11 does not qualify.
                if (!findMicroLight && passiveItem.isExtendValid(2, false)
                        && passiveItem.isExtendValid(11, false)) {
                    item.capacity_setting_item |= 0x4000L;
                    findMicroLight = true;
                }
                if (!findPlayAudio && passiveItem.isExtendValid(14, true)) {
                    item.capacity_setting_item |= 0x1000000L;
                    findPlayAudio = true;
                }
                if (!findCruise && passiveItem.isExtendValid(7, true)) {
                    item.capacity_setting_item |= 0x800000L;
                    findCruise = true;
                }
            }
        }
    }
}
