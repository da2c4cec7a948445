/*
 * Callback that receives a tick carrying a number of seconds.
 */
package com.cydedex.ui.media.callback;

public interface CallbackListener {
    void onTick(int second);

}
