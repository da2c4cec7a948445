/*
 * Callback that receives the action flags and messages a control view reports.
 */
package com.cydedex.ui.media.callback;

import android.os.Message;

public interface ActionListener {
    void onItemSelected(int action);
    void onMessage(int what, Message msg);
}
