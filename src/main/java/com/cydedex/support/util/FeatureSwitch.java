/*
 * Holds one switch that is hard-wired on: isEnabled returns true for every caller.
 */
package com.cydedex.support.util;

public final class FeatureSwitch {
    
    public static boolean isEnabled() {
        return true;
    }
    
}
