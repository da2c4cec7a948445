/*
 * Answers whether a feature index belongs to a fixed set of fifteen values by direct comparison;
 * any other index, including a negative one, yields false.
 */
package com.cydedex.capability;

public class CapabilityChecker {

    /** Returns true if the given feature index is one of the supported ones. */
    public static boolean isFeatureSupported(int featureIndex) {
        // Short-circuit chain: evaluation stops at the first matching value.
        return featureIndex == 9
                || featureIndex == 10
                || featureIndex == 11
                || featureIndex == 12
                || featureIndex == 13
                || featureIndex == 17
                || featureIndex == 18
                || featureIndex == 20
                || featureIndex == 21
                || featureIndex == 24
                || featureIndex == 25
                || featureIndex == 28
                || featureIndex == 29
                || featureIndex == 32
                || featureIndex == 33;
    }

}
