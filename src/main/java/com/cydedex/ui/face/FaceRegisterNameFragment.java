/*
 * Lets the user attach a face photo to a new name or to a person already registered, and sends it
 * to the server. loadRegisteredFaces fills a grid with existing people, and typing a name or
 * picking a person enables the complete button. On complete, onClick branches on faceData.flag and
 * on whether a person is picked, and calls one of four FaceApi requests. For flag 0 the request
 * only starts registration: timeoutHandler shows an error after 10 seconds unless EventMessage 330
 * reaches handleResponse first, which stops the timer and, on an OK result, posts 331 and closes.
 * The other paths close as soon as their last callback succeeds.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.face.adapter.RegisteredFaceAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceRegisterNameFragment extends BaseFragment2 implements View.OnClickListener, RegisteredFaceAdapter.OnItemSelectedListener {

    /**
     * Built from the server response and indexed by selectedIndex; it stays null when the response
     * carries no member list.
     */
    private List<RegisteredFaceItem> registeredFaces;

    private View completeButton;
    private InputEditTextView nameInput;
    private GridView nameGrid;
    private RegisteredFaceAdapter nameAdapter;
    /**
     * -1 means no registered person is picked; a picked person takes priority over a typed name in
     * onClick.
     */
    private int selectedIndex = -1;

    /**
     * Read from the arguments in onCreate; onClick reads its flag directly, so the arguments must
     * hold "extra_argument_face_un_register_data".
     */
    private FaceUnRegisterData faceData = null;

    private Dialog loadingDialog;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_face_register_name, null);
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadRegisteredFaces();
    }

    /**
     * 检验姓名是否合法
     * @return
     */
    private boolean isNameFilled(EditText editText) {
        // Whitespace counts as empty: "  " trims to "" and gives false.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * 加载已注册人脸的名字列表
     */
    private void loadRegisteredFaces() {
        // The query uses type 2. The list is rebuilt only when the response has member data, and
        // the adapter is set only when isListEmpty reports entries, so a failed query leaves the
        // grid as it was.
        FaceApi.queryFaceStatus(2, new FaceApi.FaceQueryCallback() {
            @Override
            public void onResult(int index, FaceSearchResponse response) {
                // The response is null unless the query succeeded.
                if (response != null && response.getData() != null && response.getData().getRegfacemember() != null) {
                    registeredFaces = new ArrayList<>();
                    for (FaceSearchResponse.FaceSearchData.RegisteredFace face : response.getData().getRegfacemember()) {
                        RegisteredFaceItem item = new RegisteredFaceItem();
                        item.people_id = face.getPeople_id();
                        item.face_name = face.getFace_name();
                        item.photo_url = face.getPhoto_url();
                        registeredFaces.add(item);
                    }
                }
                if(!SystemUtils.isListEmpty(registeredFaces)) {
                    nameAdapter = new RegisteredFaceAdapter(mContext, registeredFaces, false);
                    nameGrid.setAdapter(nameAdapter);
                    // The selection listener is attached to the new adapter so that picks reach
                    // onItemSelected.
                    nameAdapter.setOnItemSelectedListener(FaceRegisterNameFragment.this);
                }
            }
        });

    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_face_recognition_register);
        nameInput = (InputEditTextView) findView(R.id.face_register_name);
        nameInput.addTextChangedListener(nameTextWatcher);
        nameGrid = (GridView) findView(R.id.gv_face_name);
        completeButton = findView(R.id.tv_face_register_select_complete);
        completeButton.setOnClickListener(this);
    }

    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button state is recomputed after every edit, so it follows the current text.
            updateCompleteButton();
        }
    };

    public boolean updateCompleteButton() {
        // The button is off only when the name is blank and no person is picked; either one alone
        // turns it on. Example: the name "Ann" with no pick enables it.
        if(!isNameFilled(nameInput.getEditText()) && selectedIndex == -1) {
            completeButton.setEnabled(false);
            return false;
        }

        completeButton.setEnabled(true);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_face_register_select_complete: {
                // The dialog created here is dismissed by whichever callback, timeout or response
                // ends the request.
                loadingDialog = DialogHelper.createDefaultLoadingDialog(mContext);
                // Flag 0 comes from local registration, where img_url holds a local file path.
                final int flag = faceData.flag;
                if(flag == 0) {
                    if(selectedIndex != -1) {
                        // The image is added to the picked person; success only starts the 10
                        // second wait for the 330 confirmation, and the dialog stays up meanwhile.
                        FaceApi.uploadNewImage(registeredFaces.get(selectedIndex).people_id, faceData.img_url, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errorCode) {
                                if (ResponseUtils.isSuccess(errorCode)) {
                                    timeoutHandler.sendEmptyMessageDelayed(1, 10000L);
                                } else {
                                    loadingDialog.dismiss();
                                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
                                }
                            }
                        });
                    } else {
                        FaceApi.uploadFaceImage(flag, nameInput.getText().toString(), faceData.img_url, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errorCode) {
                                if (ResponseUtils.isSuccess(errorCode)) {
                                    // RESULT_OK is set as soon as this upload call succeeds,
                                    // before the 330 confirmation arrives; no other branch sets
                                    // it.
                                    setResult(Activity.RESULT_OK);
                                    timeoutHandler.sendEmptyMessageDelayed(1, 10000L);
                                } else {
                                    loadingDialog.dismiss();
                                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
                                }
                            }
                        });
                    }
                } else {
                    // A non-zero flag means img_url points to an image on the server.
                    if (selectedIndex != -1) {
                        final RegisteredFaceItem item = registeredFaces.get(selectedIndex);
                        // uploadFaceSnapshot takes a local path, so the remote image is first
                        // downloaded, with the token added to its URL, into a fixed temp file
                        // under the face cache.
                        final String descPath = CacheFileUtils.getDirPath("/cydedex/face/") + "temp";
                        ImageLoader.loadImage(UrlUtils.buildUrlWithToken(faceData.img_url), descPath, new OnSaveListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (!success) {
                                    loadingDialog.dismiss();
                                    AppUtils.showShortToast(AppUtils.getStringById(R.string.errcode_default_tip));
                                    return;
                                }
                                FaceApi.uploadFaceSnapshot(item.people_id, descPath, new HttpCallbacks.ResultCallback() {
                                    @Override
                                    public void onResult(int errorCode) {
                                        if (ResponseUtils.isSuccess(errorCode)) {
                                            // Once the snapshot is stored, status 1 is set on
                                            // face_id, and the screen closes whatever code comes
                                            // back.
                                            FaceApi.setPeopleStatus(1, faceData.face_id, new HttpCallbacks.ResultCallback() {
                                                @Override
                                                public void onResult(int code) {
                                                    loadingDialog.dismiss();
                                                    finishActivity();
                                                }
                                            });
                                        } else {
                                            loadingDialog.dismiss();
                                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
                                        }
                                        // The temp file is deleted after the upload callback, on
                                        // both success and error.
                                        CacheFileUtils.deleteFileAt(descPath);
                                    }
                                });
                            }
                        });
                    } else {
                        // With no person picked, the existing face record is updated with the
                        // typed name.
                        FaceApi.updateFaceImage(flag, faceData.face_id, faceData.img_url, nameInput.getText().toString(), new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errorCode) {
                                if (ResponseUtils.isSuccess(errorCode)) {
                                    loadingDialog.dismiss();
                                    finishActivity();
                                } else {
                                    loadingDialog.dismiss();
                                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
                                }
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faceData = (FaceUnRegisterData) serializeFromArguments("extra_argument_face_un_register_data");
    }

    @Override
    public void onItemSelected(int position, boolean checked) {
        // Unchecking any item clears the pick, and checking one stores its position.
        selectedIndex = checked ? position : -1;
        updateCompleteButton();
    }

    /**
     * 用于保存待注册人脸数据
     */
    public static class FaceUnRegisterData implements Serializable {
        /**
         * The class is Serializable so it can travel as an Intent extra and as a fragment
         * argument.
         */
        public FaceUnRegisterData(String faceId, String imageUrl, int flag) {
            this.face_id = faceId;
            this.img_url = imageUrl;
            this.flag = flag;
        }

        public String face_id;

        public String img_url;

        /**
         * 0 为未注册的新图片
         */
        public int flag;
    }

    /**
     * Event 330 ends the flag 0 wait. It dismisses loadingDialog, which expects a complete click
     * to have created it, and reads the "result" string of the JSON response.
     */
    @Override
    protected void handleResponse(EventMessage message) {
        switch (message.what) {
            case 330: {
                loadingDialog.dismiss();
                JSONObject response = (JSONObject)message.obj;
                try {
                    if(ResponseUtils.isOk(response.getString("result"))) {
                        // The timer is removed on both outcomes, so no timeout toast follows this
                        // response.
                        timeoutHandler.removeMessages(1);
                        // Event 331 is posted for other listeners before this screen closes.
                        PermissionResultPoster.postResult(new EventMessage(331));
                        finishActivity();
                    } else {
                        timeoutHandler.removeMessages(1);
                        AppUtils.showShortToast(AppUtils.getStringById(R.string.errcode_default_tip));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Message 1 is the 10 second timeout queued after a successful flag 0 upload; it only
     * dismisses the dialog and shows an error, leaving the screen open.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                loadingDialog.dismiss();
                AppUtils.showShortToast(AppUtils.getStringById(R.string.errcode_default_tip));
            }
        }
    };
}
