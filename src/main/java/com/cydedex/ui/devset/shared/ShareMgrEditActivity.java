/*
 * Edit screen for a device's sharing list, hosting a SharingMgrFragment created with true and
 * seeded with the shared_list extra. The left toolbar button closes without a result. The right
 * one sends the ids from getSharingList(true) to DeviceApi.getDeviceByIds. On success it returns
 * getSharingList(false) as the result and closes.
 */
package com.cydedex.ui.devset.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.ToolbarActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;

import java.io.Serializable;
import java.util.List;

public class ShareMgrEditActivity extends ToolbarActivity {
    private DeviceItem deviceItem;

    protected SharingMgrFragment sharingFragment;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle instate) {
        setContentView(R.layout.activity_container_save_cancel);
        setTitle(R.string.title_devset_share_manager);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        List<SharingInfo> sharedList = (List<SharingInfo>) getIntent().getSerializableExtra("shared_list");
        showSharingFragment(sharedList);

        showCustomToolbar();
    }

    private void showSharingFragment(List<SharingInfo> list) {
        sharingFragment = SharingMgrFragment.newInstance(deviceItem, true);
        // The list is handed over before the transaction runs, while the fragment is not yet
        // attached.
        sharingFragment.setSharingList(list);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 4097 is the value of FragmentTransaction.TRANSIT_FRAGMENT_OPEN.
        transaction.setTransition(4097);
        transaction.replace(R.id.fragment_content, sharingFragment);
        transaction.commit();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick()
    {
        // Ids are joined with '-' and the trailing dash removed, e.g. ids 12 and 34 become 12-34.
        // The list is non-empty here, so deleteCharAt always has a character to drop.
        List<SharingInfo> result = sharingFragment.getSharingList(true);
        if(!SystemUtils.isListEmpty(result)) {
            StringBuilder sb = new StringBuilder();
            for (SharingInfo info : result) {
                sb.append(info.id + "-");
            }
            sb.deleteCharAt(sb.length() - 1);
            final Dialog dlg = DialogHelper.createDefaultLoadingDialog(this);


            DeviceApi.getDeviceByIds(sb.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    // The dialog is dismissed before the result check; on failure the screen stays
                    // open and shows the server's error message.
                    dlg.dismiss();
                    if (ResponseUtils.isSuccess(result)) {
                        Intent intent = new Intent();
                        intent.putExtra("result", (Serializable) sharingFragment.getSharingList(false));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                    }
                }
            });
        } else {
            // An empty list closes the screen without calling the server or setting a result.
            finish();
        }
    }

    @Override
    public void setRightEnabled(boolean enabled) {
        super.setRightEnabled(enabled);
    }
}
