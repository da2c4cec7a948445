/*
 * Answers the confirmation dialog that CheckedListener opens when a type 7 switch is turned on,
 * either reporting that change or undoing it.
 */
package com.cydedex.ui.setting.adapter;

import android.content.DialogInterface;

class AlarmConfirmListener implements DialogInterface.OnClickListener {
    final CheckedListener checkedListener;
    final int state;
    AlarmConfirmListener(CheckedListener listener,int state){
        checkedListener=listener;
        this.state=state;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which==DialogInterface.BUTTON_POSITIVE){
            checkedListener.adapter.switchListener.onSwitchChanged(checkedListener.position,state);
        }
        else{
            // Any button other than the positive one lands here. Clearing alarmReady makes
            // CheckedListener ignore its next type 7 change, so flipping the switch back is not
            // reported.
            checkedListener.adapter.alarmReady = false;
            checkedListener.itemView.getLoadingSwitchView().toggle();
        }
    }
}
