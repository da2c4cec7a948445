/*
 * Reacts to a row's switch in SwitchSettingAdapter. A switch of type 7 or 8 turned to state 1
 * first goes through a confirmation dialog, and every other change goes straight to the adapter's
 * OnSwitchChangeListener with the row position. The adapter's alarmReady and packageReady flags
 * are shared with AlarmConfirmListener and PackageConfirmListener, which clear them before
 * reverting a declined change.
 */
package com.cydedex.ui.setting.adapter;

import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

class CheckedListener implements LoadingSwitch.OnCheckedChangedListener{
    final SwitchSettingAdapter adapter;
    final int position;
    final TextTextItemView itemView;

    /**
     * Keeps the row view so that a dialog listener can later flip that row's switch back.
     */
    CheckedListener(SwitchSettingAdapter adpter, int position, TextTextItemView itemView){
        adapter=adpter;
        this.position=position;
        this.itemView=itemView;
    }

    @Override
    public void onCheckedChanged(View v, final int currentState)
    {
        // a toggle made programmatically after a cancelled dialog is swallowed once
        if(!adapter.alarmReady&& adapter.getItemType(position)==7){
            adapter.alarmReady=true;
            return;
        }
        // The same one-shot skip as above, for type 8, driven by packageReady.
        if(!adapter.packageReady&& adapter.getItemType(position)==8){
            adapter.packageReady=true;
            return;
        }
        Logger.logInfoWithTag( "SwitchAdaper","----currentState:"+currentState);
        // Only turning the switch on (state 1) asks for confirmation; turning it off is reported
        // immediately.
        if(adapter.getItemType(position)==7){
            if(currentState==1){
                // AlarmConfirmListener receives the dialog result and reports currentState only
                // when the positive button is pressed.
                DialogHelper.createTitledTextDialog(adapter.context, adapter.context.getResources().getString(R.string.txt_setting_item_alarm_dialog_title),
                        adapter.context.getResources().getString(R.string.cancel), adapter.context.getResources().getString(R.string.txt_setting_item_alarm_dialog_on), new AlarmConfirmListener(this,currentState));
            }
            else
                adapter.switchListener.onSwitchChanged(position,currentState);
        }
        else if(adapter.getItemType(position)==8){
            if(currentState==1){
                // The package dialog has its own title but reuses the alarm dialog's confirm
                // label; PackageConfirmListener handles the result.
                DialogHelper.createTitledTextDialog(adapter.context, adapter.context.getResources().getString(R.string.txt_setting_item_package_dialog_title),
                        adapter.context.getResources().getString(R.string.cancel), adapter.context.getResources().getString(R.string.txt_setting_item_alarm_dialog_on), new PackageConfirmListener(this,currentState));
            }
            else
                adapter.switchListener.onSwitchChanged(position,currentState);
        }
        else
            adapter.switchListener.onSwitchChanged(position,currentState);
    }
}
