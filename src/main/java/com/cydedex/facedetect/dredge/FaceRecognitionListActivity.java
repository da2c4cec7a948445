/*
 * Lists the devices handed over by the face-recognition screen and lets the user switch face
 * recognition on each one. The list arrives as an intent extra and feeds
 * UnregisteredDeviceAdapter. A switch change sends the device's physical_id and new value to the
 * server. On success it posts event 410 so the summary screen updates its own copy, then updates
 * this list and shows a toast. Tapping a row's subscribe button opens a formatted URL for that
 * device.
 */
package com.cydedex.facedetect.dredge;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.FaceSearchResponse.FaceSearchData.FaceDevice;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.recycle.MyRecyclerView;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FaceRecognitionListActivity extends BaseActivity2 {

    private List<FaceDevice> unregisteredDevices = new ArrayList<>();
    private MyRecyclerView recyclerView;
    private UnregisteredDeviceAdapter adapter;
    private LinearLayout emptyLayout, haveLayout;
    private Dialog loadingDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_recognition_list);
        setTitle(R.string.txt_face_recognition_supported_devices);

        // Reads the list under the same key FaceRecognitionFragment writes; a null or empty list
        // shows the empty layout in initView.
        unregisteredDevices = (List<FaceDevice>) getIntent().getSerializableExtra("extra_un_registered_list");

        initView();
    }

    private void initView() {
        emptyLayout = (LinearLayout) findViewById(R.id.llt_no);
        haveLayout = (LinearLayout) findViewById(R.id.llt_have);
        recyclerView = (MyRecyclerView) findViewById(R.id.lv_face_recognition_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The layout id is passed to BaseRecyclerView as the row layout, and SwitchCallback
        // receives each row's toggles.
        adapter = new UnregisteredDeviceAdapter(mContext, unregisteredDevices, new SwitchCallback(), R.layout.item_face_recognition_un_reister);
        adapter.setClickListener(new ItemClickListener());
        recyclerView.setAdapter(adapter);
        // Only the empty case changes visibility; otherwise both layouts keep the states set in
        // the layout file.
        if (unregisteredDevices == null || unregisteredDevices.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            haveLayout.setVisibility(View.GONE);
        }
    }

    private class SwitchCallback implements UnregisteredDeviceAdapter.SwitchListener {

        @Override
        public void onSwitchChanged(final int position, final int check) {
            // The callback dismisses the dialog captured here, not whatever loadingDialog holds
            // when the response lands.
            final Dialog requestDialog = DialogHelper.createDefaultLoadingDialog(FaceRecognitionListActivity.this);
            loadingDialog = requestDialog;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("physical_id", unregisteredDevices.get(position).getPhysical_id());
            params.put("faceswitch", check);
            DeviceApi.requestCustom(ApiUrls.HostType.HOST_TYPE_AI, ApiUrls.faceSwitchPath, params, new RequestManager.HttpResultListener() {
                @Override
                public void onHttpResult(int responceCode, JSONObject result) {
                    requestDialog.dismiss();
                    if (ResponseUtils.isSuccess(responceCode)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("POSITION", position);
                        bundle.putInt("CHECK", check);
                        // The fragment applies POSITION to its own device list, which holds the
                        // devices in the order this list was built from.
                        PermissionResultPoster.postResult(new EventMessage(410, bundle));
                        unregisteredDevices.get(position).setFaceswitch(check);
                        // check 1 shows the enabled message; any other value shows the disabled
                        // one.
                        if (check == 1) {
                            AppUtils.showShortToastRes(R.string.txt_face_recognition_enabled);
                        } else {
                            AppUtils.showShortToastRes(R.string.txt_face_recognition_disabled);
                        }
                    } else {
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(responceCode));
                    }
                }
            });

        }
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the row index stored on the clicked view under this tag key.
            int pos = (Integer) v.getTag(R.string.recyclerview_position);

            BrowserLauncher.openFormattedUrl(mContext, unregisteredDevices.get(pos).getPhysical_id());
        }
    }
}
