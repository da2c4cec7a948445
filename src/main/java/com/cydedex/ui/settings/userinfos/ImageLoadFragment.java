/*
 * Settings screen for two image-loading preferences stored in ImagePrefs. initViews must run first
 * to bind the item views, because initData reads them to show the saved default type and the
 * not-on-Wi-Fi switch state and to attach the listeners. Choosing from the list dialog or flipping
 * the switch writes straight to ImagePrefs, with no confirm step.
 */
package com.cydedex.ui.settings.userinfos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.ImagePrefs;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 图片加载设置页
 */

public class ImageLoadFragment extends BaseFragment2 implements View.OnClickListener {
    private TextTextItemView imageTypeItem;
    private TextTextItemView notWifiItem;
    private LoadingSwitch notWifiSwitch;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.setting_image_load);

        // The stored int is an index into the image_load_default_type array. With nothing saved it
        // is 3, so the fourth entry is shown.
        imageTypeItem.setValueText(getResources().getStringArray(R.array.image_load_default_type)[ImagePrefs.getInt("default_image_load_type", 3)]);
        imageTypeItem.setOnClickListener(this);
        // The switch uses ints, 1 for on and 0 for off. With no stored value it starts on.
        int state = ImagePrefs.getBoolean("load_image_not_wifi", true) ? 1 : 0;
        notWifiSwitch.setSwitchState(state);
        notWifiSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int checkedState) {
                ImagePrefs.setBoolean("load_image_not_wifi", checkedState == 1);
            }
        });
    }

    @Override
    protected void initViews() {
        imageTypeItem = (TextTextItemView) findViewById(R.id.item_image_load_type);
        notWifiItem = (TextTextItemView) findViewById(R.id.item_image_load_not_wifi);
        notWifiSwitch = notWifiItem.getLoadingSwitchView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_image_load_type:
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.setting_image_load_default_type)
                        .setItems(getResources().getStringArray(R.array.image_load_default_type), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position in the same array, so the saved
                                // index and the shown label stay in step.
                                ImagePrefs.setInt("default_image_load_type",which);
                                imageTypeItem.setValueText(getResources().getStringArray(R.array.image_load_default_type)[which]);
                            }
                        })
                        .create().show();
                break;

            default:
                break;
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_fragment_image_load, null);
    }

}
