/*
 * Shows one switch that turns a debug flag on or off, stored in CommonPrefs under
 * "key_is_mode_debug". Opening the screen also sets "key_is_mode_vertify" to true. The switch
 * starts from the stored flag, and each toggle writes the new state back through checkedListener.
 */
package com.cydedex.ui.settings.test;

import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class TestModeActivity extends BaseActivity
{
    private LoadingSwitch testModeSwitch;

    private TextTextItemView testModeItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.test_mode_activity);
        setTitle("测试模式");
        CommonPrefs.putBoolean("key_is_mode_vertify", true);

        testModeItem = (TextTextItemView) findViewById(R.id.item_testmode);

        testModeSwitch = testModeItem.getLoadingSwitchView();
        testModeSwitch.setOnCheckedChangedListener(checkedListener);
        // A stored true maps to switch state 1 and false to 0; a missing key reads as false.
        int state = CommonPrefs.getBoolean("key_is_mode_debug", false) ? 1 : 0;
        testModeSwitch.setSwitchState(state);
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists
     * when initViewsAndEvents registers it.
     */
    private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener()
    {

        @Override
        public void onCheckedChanged(View view, int onOff)
        {
            if (view == testModeSwitch) {
                CommonPrefs.putBoolean("key_is_mode_debug", onOff == 1);
            }
        }
    };
}
