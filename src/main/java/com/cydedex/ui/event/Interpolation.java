/*
 * Linear interpolation: fraction 0.25 from 10 to 30 gives 10 + 0.25 × 20 = 15.
 */
package com.cydedex.ui.event;

public class Interpolation {
    public static Float lerp(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }
}
