/*
 * Shows the face-recognition summary screen: a row with the number of supported devices, a grid of
 * registered face portraits, and a button counting faces not yet registered. initViews binds the
 * views and attaches PortraitAdapter to the shared members list. initData then fetches everything
 * in one request, and the parsed FaceSearchResponse refills devices and members and decides which
 * views are visible. Taps open the device list or the registration screen, and bus events from
 * other screens patch a portrait, hide the add button, reload, or update a device's switch.
 */
package com.cydedex.facedetect.dredge;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.data.FaceSearchResponse.FaceSearchData.FaceDevice;
import com.cydedex.data.FaceSearchResponse.FaceSearchData.RegisteredFace;
import com.cydedex.face.FaceProfileFragment;
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FaceRecognitionFragment extends BaseFragment2 implements View.OnClickListener {

    private TextTextItemView deviceItemView;
    /**
     * Refilled from each response; its order is the order handed to the device list screen, whose
     * POSITION values in event 410 index back into it.
     */
    private List<FaceDevice> devices = new ArrayList<FaceDevice>();
    private GridView portraitGrid;
    private FaceSearchResponse faceResponse;
    /**
     * The same list object is handed to PortraitAdapter, so it is cleared and refilled in place
     * rather than replaced, which keeps the adapter's data in step.
     */
    private List<RegisteredFace> members = new ArrayList<FaceSearchResponse.FaceSearchData.RegisteredFace>();
    private LoadingBtn addButton;
    /**
     * Side length in pixels of each square grid cell, a quarter of the screen width, e.g. 270 on a
     * 1080-pixel-wide screen.
     */
    private int portraitSize;
    private PortraitAdapter portraitAdapter;
    private LinearLayout emptyLayout;
    private Dialog loadingDialog;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // devices is still empty here, so this shows a count of 0 with the singular string until
        // the response replaces it.
        deviceItemView.setValueText(String.format(getResources().getString(R.string.txt_face_recognition_device_num_1), devices.size()));
        loadFaceData();
    }

    private void loadFaceData() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(getActivity());
        // The callback dismisses this local copy, so a later call that replaces loadingDialog does
        // not change which dialog each response closes.
        final Dialog dialog = loadingDialog;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("flag", 7);
        DeviceApi.requestCustom(ApiUrls.HostType.HOST_TYPE_AI, ApiUrls.faceRecognitionPath, params, new RequestManager.HttpResultListener() {
            @Override
            public void onHttpResult(int responceCode, JSONObject result) {
                dialog.dismiss();
                if (ResponseUtils.isSuccess(responceCode)) {
                    // The JSON result is turned back into a string and parsed by Gson into the
                    // response model.
                    faceResponse = new Gson().fromJson(result.toString(), FaceSearchResponse.class);
                    devices.clear();
                    devices.addAll(faceResponse.getData().getDevlist());
                    // The plural format is chosen only for more than one device, so 0 and 1 both
                    // use the singular string.
                    deviceItemView.setValueText(String.format(getResources().getString(devices.size() > 1 ? R.string.txt_face_recognition_device_num : R.string.txt_face_recognition_device_num_1), devices.size()));
                    members.clear();
                    List<RegisteredFace> reg = faceResponse.getData().getRegfacemember();
                    // A missing or empty registered list shows the empty layout instead of the
                    // grid; members stays cleared in that case.
                    if (reg != null && reg.size() > 0) {
                        portraitGrid.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        members.addAll(reg);
                        portraitAdapter.notifyDataSetChanged();
                    } else {
                        portraitGrid.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    // The add button appears only when unregistered faces exist, and its label
                    // carries their count.
                    if (faceResponse.getData().getNoregfacemember() != null && faceResponse.getData().getNoregfacemember().size() != 0) {
                        addButton.setVisibility(View.VISIBLE);
                        addButton.setText(String.format(getResources().getString(R.string.txt_face_recognition_unknown), faceResponse.getData().getNoregfacemember().size()));
                    } else {
                        addButton.setVisibility(View.GONE);
                    }

                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(responceCode));
                }
            }


        });
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_face_recognition);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.rl_empty_content);
        deviceItemView = (TextTextItemView) rootView.findViewById(R.id.item_face_recognition);
        deviceItemView.setOnClickListener(this);
        portraitGrid = (GridView) findViewById(R.id.mGvPortrait);
        addButton = (LoadingBtn) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        portraitSize = DisplayUtils.getScreenWidth(getContext()) / 4;

        portraitAdapter = new PortraitAdapter(members);
        portraitGrid.setAdapter(portraitAdapter);
    }

    private void openDeviceList() {
        Intent intent = new Intent(mContext, FaceRecognitionListActivity.class);
        // The list goes out as a Serializable extra under the key the list activity reads back.
        intent.putExtra("extra_un_registered_list", (Serializable) devices);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_face_recognition:
                openDeviceList();
                break;

            case R.id.btn_add:
                // Does nothing until a successful load has set faceResponse; the whole response
                // goes to the registration screen.
                if (faceResponse != null) {
                    Intent intent = new Intent(getActivity(), FaceDectectAddActivity.class);
                    intent.putExtra("data", faceResponse);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_face_recognition, null);
    }

    class PortraitHolder {
        SimpleDraweeView portraitView;
        TextView nameView;
        LinearLayout root;
    }

    class PortraitAdapter extends BaseAdapter {

        private List<RegisteredFace> members;

        public PortraitAdapter(List<RegisteredFace> m) {
            members = m;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            PortraitHolder holder = null;
            // A recycled convertView already carries its holder in the tag, so findViewById runs
            // only when a cell is inflated.
            if (convertView == null) {
                holder = new PortraitHolder();
                view = View.inflate(getActivity(), R.layout.item_face_dectecd_know, null);
                holder.portraitView = (SimpleDraweeView) view.findViewById(R.id.mIv_portrait);
                holder.nameView = (TextView) view.findViewById(R.id.mTv_name);
                holder.root = (LinearLayout) view.findViewById(R.id.root);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PortraitHolder) view.getTag();
            }
            // Every bound cell, new or recycled, is resized to the square cell size.
            ViewGroup.LayoutParams params = holder.root.getLayoutParams();
            params.width = portraitSize;
            params.height = portraitSize;
            holder.root.setLayoutParams(params);
            final RegisteredFace face = members.get(position);
            holder.nameView.setText(face.getFace_name());
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(face.getPhoto_url()), holder.portraitView, 100, 100);
            // The listener captures this row's face and opens FaceProfileFragment inside
            // StandardActivity2 with the face as "device_item".
            holder.portraitView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, StandardActivity2.class);
                    intent.putExtra("extra_fragment", FaceProfileFragment.class);
                    intent.putExtra("device_item", face);
                    mContext.startActivity(intent);

                }
            });
            return view;
        }

    }


    @Override
    protected boolean isEventEnabled() {
        return true;
    }

    @Override
    protected void onMessageEvent(EventMessage event) {
        super.onMessageEvent(event);
        // 407 carries an updated RegisteredFace: the first member with the same people_id takes
        // its new photo URL, then the grid redraws.
        if (event.what == 407) {
            RegisteredFace face = (RegisteredFace) event.obj;
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getPeople_id().equals(face.getPeople_id())) {
                    members.get(i).setPhoto_url(face.getPhoto_url());
                    break;
                }
            }
            portraitAdapter.notifyDataSetChanged();
        } else if (event.what == 409) {
            // 409 empties the unregistered-face list in the cached response and hides the add
            // button.
            faceResponse.getData().getNoregfacemember().clear();
            addButton.setVisibility(View.GONE);
        } else if (event.what == 408 || event.what == 414) {
            // 408 and 414 both refetch the whole screen.
            loadFaceData();
        } else if (event.what == 410) {
            // 410 is posted by FaceRecognitionListActivity after a switch change succeeds;
            // POSITION indexes devices in the order passed to that screen and CHECK is the new
            // switch value.
            Bundle bundle = (Bundle) event.obj;
            int position = bundle.getInt("POSITION", 0);
            int check = bundle.getInt("CHECK");
            devices.get(position).setFaceswitch(check);
        }
    }
}
