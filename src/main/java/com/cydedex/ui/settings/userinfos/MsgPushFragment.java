/*
 * Shows one switch bound to the "run_after_exit" flag in CommonPrefs and writes the flag each time
 * the switch changes. The switch starts on when the flag was never saved. initViews binds the item
 * and its switch before initData sets the state and the listener.
 */
package com.cydedex.ui.settings.userinfos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 消息推送页面
 */

public class MsgPushFragment extends BaseFragment2 {

    private TextTextItemView pushSwitchItem;
    private LoadingSwitch pushSwitch;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.title_msg_push);

        boolean init_state = CommonPrefs.getBoolean("run_after_exit", true);
        int state = init_state ? 1 : 0 ;
        // The state is set through the item view, while the listener sits on the switch the item
        // holds; 1 means on.
        pushSwitchItem.setSwitchState(state);
        pushSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int checkedState) {
                CommonPrefs.putBoolean("run_after_exit",checkedState == 1);
            }
        });
    }

    @Override
    protected void initViews() {
        pushSwitchItem = (TextTextItemView) findViewById(R.id.item_msg_push_switch);
        pushSwitch = pushSwitchItem.getLoadingSwitchView();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_fragment_msg_push_manage, null);
    }

}
