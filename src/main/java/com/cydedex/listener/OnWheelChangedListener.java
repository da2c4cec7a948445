package com.cydedex.listener;

import com.cydedex.support.widget.LightWheelView;

/**
 * Wheel changed listener interface.
 */
public interface OnWheelChangedListener {

    /**
     * Callback method to be invoked when current item changed
     *  
     * @param wheel 	the wheel view whose state has changed
     * @param nWheelNo 	the wheel number
     * @param oldIndex 	the old index of the wheel
     * @param newIndex 	the new index of the wheel
     */
    void onWheelChanged(LightWheelView wheel, int nWheelNo, int oldIndex, int newIndex);
}
