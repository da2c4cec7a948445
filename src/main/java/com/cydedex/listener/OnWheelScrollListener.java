package com.cydedex.listener;

import com.cydedex.support.widget.LightWheelView;

/**
 * Interface definition for a callback to be invoked when wheel scrolling in progress or just finished.
 */
public interface OnWheelScrollListener {

    /**
     * Callback method to be invoked when scrolling started.
     *  
     * @param wheel 	the wheel view which has started scrolling
     */
    void onScrollStarted(LightWheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling is finished
     *  
     * @param wheel the wheel view which has finished scrolling
     */
    void onScrollFinished(LightWheelView wheel);

}
