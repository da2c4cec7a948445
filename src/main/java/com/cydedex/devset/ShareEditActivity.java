/*
 * Shows a ShareFragment in edit mode, filled with the share list that ShareMgrActivity passed in,
 * and on save removes the shares the fragment returns. The removal is one ChartApi.removeShares
 * call that carries the joined share ids, with a loading dialog handed to RemoveShareListener.
 * When there is nothing to remove, the screen just closes.
 */
package com.cydedex.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.cydedex.R;
import com.cydedex.activity.SaveCancelActivity;
import com.cydedex.api.ChartApi;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ShareInfo;
import com.cydedex.support.utils.DialogUtils;
import com.cydedex.support.utils.NetworkUtils;

import java.util.List;

public class ShareEditActivity extends SaveCancelActivity {

    protected ShareFragment shareFragment;
    
    private DeviceItem deviceItem;

    private void initFragment(List<ShareInfo> list) {
        shareFragment = ShareFragment.newInstance(deviceItem, true);
        shareFragment.setShareList(list);
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.content, shareFragment);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_default);
        setTitle(R.string.device_share);
        
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        initFragment((List<ShareInfo>) getIntent().getSerializableExtra("shared_list"));
    }

    @Override
    protected void onRBtnPressed(View v) {
        // Share ids are joined with '-' and the trailing dash is removed; for example, ids 12 and
        // 34 give "12-34-" and then "12-34". The deleteCharAt call relies on the emptiness check
        // above, which guarantees at least one character.
        List<ShareInfo> list = shareFragment.getShareList(true);
        
        if (NetworkUtils.isEmpty(list)) {
            finish();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ShareInfo info : list) {
            sb.append(info.shareId + "-");
        }
        sb.deleteCharAt(sb.length() - 1);
        final Dialog dialog = DialogUtils.showLoading (this);
        ChartApi.removeShares(sb.toString(), new RemoveShareListener (this, dialog));
    }

}
