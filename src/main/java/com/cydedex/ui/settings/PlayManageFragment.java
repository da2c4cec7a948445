/*
 * Playback settings screen with one switch that controls use of the gyroscope, stored as the
 * use_gyroscope player preference. bindViews takes the switch from its row and attaches
 * gyroListener; initData, which needs that switch bound, shows the stored value, defaulting to on.
 */
package com.cydedex.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.PlayerPrefs;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 播放管理
 */

public class PlayManageFragment extends BaseFragment2 implements LoadingSwitch.OnSwitchListener {

    private TextTextItemView gyroItem;

    private LoadingSwitch gyroSwitch;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.setting_play_mgr);

        boolean isUseGyro = PlayerPrefs.getBoolean("use_gyroscope", true);
        gyroSwitch.setState(isUseGyro ? 1 : 0);
    }

    @Override
    protected void bindViews() {
        gyroItem = (TextTextItemView) findView(R.id.item_gyro);

        gyroSwitch = gyroItem.getLoadingSwitchView();

        gyroSwitch.setOnCheckedChangedListener(gyroListener);
    }

    /**
     * Stores every reported change of the gyroscope switch; state 1 stores true and any other
     * state false.
     */
    LoadingSwitch.OnCheckedChangedListener gyroListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int state) {
            boolean toSetChecked = state == 1;
            if (view == gyroSwitch) {
                PlayerPrefs.setBoolean("use_gyroscope", toSetChecked);
            }
        }
    };

    /**
     * Click path: flips the given state (1 becomes 0, 0 becomes 1), shows it and stores true only
     * when the new state is 1.
     */
    @Override
    public void onSwitchClick(View view, int state) {
        int switchState = state == 1 ? 0 : 1;
        if (view == gyroSwitch) {
            gyroSwitch.setState(switchState);
            PlayerPrefs.setBoolean("use_gyroscope", switchState == 1);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_fragment_play_manage, null);
    }
}
