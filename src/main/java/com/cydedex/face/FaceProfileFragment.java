/*
 * Shows one registered face profile with its photo, name and a three-column grid of face image
 * URLs. The user can replace the photo, rename the profile, delete selected face images, or delete
 * the whole profile. The profile object is read from the arguments in onCreate and must be set
 * before initViews uses it. A camera capture (request 2) is cropped by the system (request 1) and
 * then uploaded by uploadProfilePhoto; a picker choice (request 8888) opens an image crop
 * fragment, and onMessage uploads any file path delivered as event 24. The adapter and the click
 * handler share selectedFaceUrls, selectedCount, suppressCheckEvents and editMode, and both server
 * deletions share one lazily built loading dialog.
 */
package com.cydedex.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks.ResultCallback;
import com.cydedex.data.FaceSearchResponse.FaceSearchData.RegisteredFace;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.settings.userinfos.ImageCropFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人脸档案界面
 */
public class FaceProfileFragment extends BaseFragment2 implements View.OnClickListener {

    private SimpleDraweeView faceImage;
    private TextView editText;
    private TextView deleteText;
    private RecyclerView recyclerView;
    private FaceProfileAdapter faceAdapter;
    private FaceProfilePopupWindow popupWindow;
    private RegisteredFace faceItem;
    private TextTextItemView nameItem;
    private TextView titleText;
    private TextView saveText;
    /**
     * The camera and crop intents receive cameraUri, which is a FileProvider content URI on API
     * 24+ and a file URI below that. photoFileUri is a file URI for the same cache file on every
     * level, and its path is what gets uploaded.
     */
    private Uri cameraUri;
    private Uri photoFileUri;
    /**
     * Controls checkbox visibility in the adapter. It changes together with the Edit/Cancel label
     * of editText, which onBindViewHolder also reads.
     */
    private boolean editMode = false;
    /**
     * Filled by checkbox callbacks and sent as a JSON array when the delete button is pressed.
     */
    private List<String> selectedFaceUrls = new ArrayList<String>();  // 要删除的人脸图像
    /**
     * initViews replaces this with the profile's own list, and the adapter holds that same object,
     * so removals here show in the grid after notifyDataSetChanged.
     */
    private List<String> faceUrls = new ArrayList<String>(); //当前人脸URL集合
    private TextView instanceCountText;

    //popwindow按钮监听器
    private View.OnClickListener photoOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                //择照片点击事件
                case R.id.ll_choose_photo:
                    Logger.logInfoWithTag("taylor", "----ll_choose_photo----");

                    // Bit 0 of the mask is tested for camera and bit 2 for storage. If either bit
                    // is set, a permission request with code 1 is made, and
                    // onRequestPermissionsResult opens the picker if all grants succeed. If
                    // neither bit is set, the picker opens at once.
                    int permissionMask = PermissionUtils.getPermissionMask(getContext());
                    final boolean hasCameraPermission = (permissionMask & 1) != 0;
                    final boolean hasStoragePermssion = (permissionMask & 1 << 2) != 0;

                    if (hasCameraPermission && hasStoragePermssion) {
                        PermissionUtils.requestAllPermissions(getActivity(), 1);
                    } else if (hasCameraPermission) {
                        PermissionUtils.requestCameraFromActivity(getActivity(), 1);
                    } else if(hasStoragePermssion) {
                        PermissionUtils.requestStorageFromActivity(getActivity(), 1);
                    } else { //all permission have got.
                        openPhotoPicker();
                    }

                    break;
                //拍照点击事件
                case R.id.ll_take_photo:
                    Logger.logInfoWithTag("taylor", "----ll_take_photo----");
                    // The camera writes the full image into the cache file from createCameraFile.
                    // Result code 2 then makes onActivityResult crop that file.
                    final Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(intentTakePhoto, 2);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */
    private void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
        // A null URI is only logged. The crop works in place because the source URI is also the
        // output, so in the camera flow the cropped JPEG overwrites the cache file that case 1 of
        // onActivityResult uploads.
        if (uri == null) {
            Logger.logError("The uri is not exist.");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        //Android 7.0
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24+ the URI is a content URI, so the read and write grants let the crop app
            // open and overwrite it.
            intent.setDataAndType(uri, "image/*");
            //设置输出文件路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            //给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            //该Intent的Action是"com.android.camera.action.CROP"即打开系统自带的图片裁剪页面
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.putExtra("crop", "true");
        // 这两项为裁剪框的比例.
        intent.putExtra("aspectX", 1);// 输出是X方向的比例
        intent.putExtra("aspectY", 1);
        // 这两项为要输出的大小
        intent.putExtra("outputX", outputX);// 输出X方向的像素
        intent.putExtra("outputY", outputY);// 输出Y方向的像素
        // With return-data false, no bitmap comes back in the result intent; the image exists only
        // at the output URI.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", "JPEG");// 返回格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, requestCode);

    }

    /**
     * 删除此人脸档案
     *
     * @param people_id
     */
    private void deleteFace(String people_id) {
        // Status 0 is sent for this people_id. On success event 414 is posted (the face list
        // reloads) and this deleted profile's page closes; on failure only a toast appears.
        boolean ret = FaceApi.setPeopleStatus(0, people_id, new ResultCallback() {
            @Override
            public void onResult(int result) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ResponseUtils.isSuccess(result)) {
                    EventMessage eventMessage = new EventMessage();
                    eventMessage.what = 414;
                    PermissionResultPoster.postResult(eventMessage);
                    navigateBack();
                } else {
                    AppUtils.showShortToastRes(R.string.txt_facedectect_personal_profile_delete_fail);
                }
            }

        });

        // The dialog is shown only if the request was actually issued. It is created once and then
        // reused by deleteFaces.
        if (ret) {
            if (loadingDialog == null) {
                loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
            }
            loadingDialog.show();
        }
    }

    /**
     * 跳转到图片多选界面，这里进行选择图片
     */
    private void openPhotoPicker() {
        // Allows one photo and shows a camera tile. The chosen paths come back under request code
        // 8888 as a list in the extra named result.
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        intent.setPhotoCount(1); // 设置选择图片个数
        intent.setShowCamera(true); // 是否显示拍照

        startActivityForResult(intent, 8888);
    }

    /**
     * Makes sure FaceHeadPic.jpg exists in the external cache dir, creating an empty file if
     * needed; a failed create is only printed. It runs at the end of initViews, so both URIs are
     * set before the popup can be opened.
     */
    private void createCameraFile() {
        File cameraFile;
        cameraFile = new File(getActivity().getExternalCacheDir() + "/FaceHeadPic.jpg");
        if (!cameraFile.exists()) {
            try {
                cameraFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= 24) {
            cameraUri = FileProvider.getUriForFile(getActivity(), AppUtils.getPackageName() + ".provider", cameraFile);
            photoFileUri = Uri.fromFile(cameraFile);
        } else {
            photoFileUri = cameraUri = Uri.fromFile(cameraFile);
        }
    }

    private void uploadProfilePhoto(String people_id, final String filePath) {
        // On success, the header shows the local file only if it exists and is non-empty. The
        // server's url field is then stored in faceItem and event 407 is posted with the item. A
        // JSON failure is printed after the local image is already displayed.
        FaceApi.uploadNewPhoto(people_id, filePath, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {

                if (ResponseUtils.isSuccess(result)) {
                    AppUtils.showShortToastRes(R.string.txt_facedectect_personal_profile_uploadpthoto_sucess);
                    //更新头像
                    File tempFileMini = new File(filePath);
                    if (tempFileMini.exists() && tempFileMini.length() != 0) {
                        faceImage.setImageURI(Uri.fromFile(tempFileMini));
                        try {
                            String iconUrl = response.getString("url");
                            faceItem.setPhoto_url(iconUrl);

                            EventMessage eventMessage = new EventMessage();
                            eventMessage.what = 407;
                            eventMessage.obj = faceItem;
                            PermissionResultPoster.postResult(eventMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.txt_facedectect_personal_profile_uploadpthoto_fail);

                }
            }

        });
    }

    //删除选中的人脸图像
    public void deleteFaces(String deleteUrlJsonStr) {
        // deleteUrlJsonStr is the JSON array of URLs built in onClick. The loading dialog is shown
        // only when the request was issued, and the callback dismisses it.
        boolean ret = FaceApi.detectFaceUrl(deleteUrlJsonStr, new ResultCallback() {

            @Override
            public void onResult(int result) {
                //关闭loading dialog
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ResponseUtils.isSuccess(result)) {
                    AppUtils.showShortToastRes(R.string.txt_facedectect_personal_profile_delete_sucess);
                    //删除成功，更新人脸列表
                    faceUrls.removeAll(selectedFaceUrls);
                    faceAdapter.notifyDataSetChanged();

                    selectedCount = 0;
                    selectedFaceUrls.clear();
                    // Any size up to 1, including 0, uses the singular word.
                    instanceCountText.setText(faceUrls.size() + (faceUrls.size() <= 1 ? " instance" : " instances"));
                    if (selectedCount <= 1)
                        deleteText.setText("Delete " + selectedCount + " face");
                    else
                        deleteText.setText("Delete " + selectedCount + " faces");

                    EventMessage eventMessage = new EventMessage();
                    eventMessage.what = 414;
                    PermissionResultPoster.postResult(eventMessage);
                } else {
                    AppUtils.showShortToastRes(R.string.txt_facedectect_personal_profile_delete_fail);
                }

            }

        });

        if (ret) {
            if (loadingDialog == null) {
                loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
            }
            loadingDialog.show();
        }
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findView(R.id.common_toolbar_title);
        saveText = (TextView) findView(R.id.text_save);
        nameItem = (TextTextItemView) findView(R.id.tti_name);
        instanceCountText = (TextView) findView(R.id.tv_instance);
        deleteText = (TextView) findView(R.id.tv_delete);
        faceImage = (SimpleDraweeView) findView(R.id.sd_face);
        recyclerView = (RecyclerView) findView(R.id.face_recyclerview);
        editText = (TextView) findView(R.id.tv_edit);

        deleteText.setOnClickListener(this);//为删除控件设置点击监听
        saveText.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        // faceItem must already be set by onCreate, because calling its getters on null throws.
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faceItem.getPhoto_url()), faceImage, 100, 100);
        nameItem.setOnClickListener(this);
        // From here on, faceUrls and the adapter's list are the same object as the profile's list.
        faceUrls = faceItem.getFace_url();
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        titleText.setText(R.string.txt_facedectect_personal_profile_title);
        // The toolbar's save text becomes the red profile-delete action, and onClick asks for
        // confirmation before calling deleteFace.
        saveText.setText(R.string.txt_facedectect_personal_profile_delete);
        saveText.setTextColor(Color.RED);
        nameItem.setValueText(faceItem.getFace_name());
        if (faceUrls.size() <= 1) {
            instanceCountText.setText(faceUrls.size() + " instance");
        } else {
            instanceCountText.setText(faceUrls.size() + " instances");
        }


        editText.setOnClickListener(FaceProfileFragment.this);

        faceAdapter = new FaceProfileAdapter(faceUrls, getContext());
        recyclerView.setAdapter(faceAdapter);

        // Creates the camera file last, so cameraUri and photoFileUri exist before any photo
        // option can run.
        createCameraFile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            // Defaults to the camera file. A returned intent with a data URI replaces it with that
            // URI.
            Uri image_uri = cameraUri;

            if (data != null && data.getData() != null) {
                image_uri = data.getData();
                data.getParcelableExtra("data");
            }

            // Request codes used here: 2 is the camera, 1 is the crop that follows it, 8888 is the
            // picker, and 8 is the name editor.
            switch (requestCode) {
                case 1:
                    // photoFileUri stays a file URI on all API levels, so its path points at the
                    // cache file the crop has overwritten.
                    uploadProfilePhoto(faceItem.getPeople_id(), photoFileUri.getPath());
                    break;
                //选择图片
                case 8888:
                    if (data != null && data.hasExtra("result")) {
                        List<String> photos = (List<String>) data.getSerializableExtra("result");

                        // Only the first path is used, which matches the picker's limit of one
                        // photo.
                        startFragment(ImageCropFragment.newInstance(photos.get(0)));
                    }
                    break;
                //拍照
                case 2:
                    // image_uri is the camera file unless the camera app returned a data URI. The
                    // 300x300 crop result comes back as request 1.
                    cropImage(image_uri, 300, 300, 1);
                    break;
                case 8:
                    //编辑姓名
                    // 不删，而是覆盖老的数据
                    String newName = data.getStringExtra("result");
                    nameItem.setValueText(newName);
                    faceItem.setFace_name(newName);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * 人脸列表适配器
     */
    public class FaceProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<String> faceUrls;
        private Context context;

        public FaceProfileAdapter(List<String> urls, Context context) {
            // Keeps the list object it was given, so removals made by the fragment change what the
            // grid shows.
            this.faceUrls = urls;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return faceUrls.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            FaceProfileViewHolder faceHolder = (FaceProfileViewHolder) holder;

            //为每一个界面填充数据
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faceUrls.get(position)), faceHolder.faceImage, 100, 100);
            faceHolder.checkBox.setVisibility((editMode ? View.VISIBLE : View.INVISIBLE));
            // While the label reads Cancel, each bound checkbox is unchecked. suppressCheckEvents
            // stops a listener left on a recycled holder from counting that reset as a user
            // uncheck.
            if (editText.getText().toString().equals("Cancel")) {
                suppressCheckEvents = true;
                faceHolder.checkBox.setChecked(false);
            }

            faceHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking appends the URL and raises the count. For example, checking a
                    // second face shows "Delete 2 faces".
                    if (isChecked) {
                        selectedFaceUrls.add(faceUrls.get(position));
                        selectedCount++;
                        deleteText.setVisibility(View.VISIBLE);
                        if (selectedCount <= 1)
                            deleteText.setText("Delete " + selectedCount + " face");
                        else
                            deleteText.setText("Delete " + selectedCount + " faces");

                    } else {
                        if (suppressCheckEvents)
                            return;
                        selectedCount--;
                        deleteText.setVisibility(View.VISIBLE);
                        if (selectedCount <= 1)
                            deleteText.setText("Delete " + selectedCount + " face");
                        else
                            deleteText.setText("Delete " + selectedCount + " faces");
                        // Unchecking removes every selected entry equal to this position's URL, so
                        // duplicates of the same URL all go.
                        List<String> selectedTempUrls = new ArrayList<String>();
                        for (String url : selectedFaceUrls) {
                            if (url.equals(faceUrls.get(position)))
                                selectedTempUrls.add(url);
                        }
                        selectedFaceUrls.removeAll(selectedTempUrls);
                    }

                }

            });

            // The flag is cleared after the new listener is attached, so later real unchecks do
            // update the count.
            suppressCheckEvents = false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FaceProfileViewHolder(View.inflate(getActivity(), R.layout.item_face_dectecd_profile, null));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Looks up the item's image, checkbox and root layout once for each inflated item view.
         */
        private class FaceProfileViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView faceImage;
            private CheckBox checkBox;
            private RelativeLayout rootLayout;

            public FaceProfileViewHolder(View itemView) {
                super(itemView);

                this.faceImage = (SimpleDraweeView) itemView.findViewById(R.id.simpleDV);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.cb);
                this.rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlroot);

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //为人头像设置点击监听
            case R.id.sd_face:
                // Builds a new popup on each tap and anchors it bottom-centre on the root layout.
                // Its two photo buttons route to photoOptionListener.
                popupWindow = new FaceProfilePopupWindow(getContext(), photoOptionListener);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAtLocation((View) findView(R.id.ll_face_profile), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.text_save:
                // Only the positive button deletes the profile; any other choice does nothing.
                DialogHelper.createMessageDialogWithButtons(getContext(), "Confirm delete this face?", R.string.cancel, R.string.delete, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteFace(faceItem.getPeople_id());
                        }
                    }
                });
                break;
            case R.id.tti_name:
                Bundle bundle = new Bundle();
                bundle.putSerializable("face_item", faceItem);
                startFragmentForResult(EditNameFragment.class, bundle, 8);
                break;
            //义删除按钮的点击事件
            case R.id.tv_delete:
                // Refuses when the selection covers every face, for example 3 of 3, so the profile
                // keeps at least one image.
                if (selectedFaceUrls.size() >= faceUrls.size()) {
                    AppUtils.showCenteredToast("keep at least one instance");

                } else {
                    JSONArray jsonArray = new JSONArray();
                    for (String url : selectedFaceUrls) {
                        jsonArray.put(url);
                    }
                    deleteFaces(jsonArray.toString());
                }
                break;
            //为编辑控件设置点击监听
            case R.id.tv_edit:
                // The label text holds the mode: "Edit" enters selection mode, and any other text
                // leaves it.
                if (editText.getText().toString().equals("Edit")) {
                    editText.setText("Cancel");
                    editMode = true;
                    faceAdapter.notifyDataSetChanged();
                } else {
                    editText.setText("Edit");
                    editMode = false;
                    deleteText.setVisibility(View.GONE);
                    faceAdapter.notifyDataSetChanged();
                    // Leaving edit mode hides the delete button and resets the counter and selection.
                    selectedCount = 0;
                    selectedFaceUrls.clear();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the profile serialized under device_item, which initViews relies on.
        faceItem = (RegisteredFace) serializeFromArguments("device_item");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case 1:
                // Opens the picker only if no grant is denied. An empty grant array counts as all
                // granted.
                boolean all_permission_ok = true;
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        all_permission_ok = false;
                    }
                }
                if (all_permission_ok) openPhotoPicker();
                break;
            default:break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_facedect_personal_profile, container, false);
    }

    @Override
    protected void onMessage(EventMessage message) {
        switch (message.what) {
            case 24:
                // Event 24 carries a local file path as obj, which is uploaded as the new profile
                // photo.
                uploadProfilePhoto(faceItem.getPeople_id(), (String)message.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean shouldRegisterEvents() {
        // Registering for events is what lets onMessage receive event 24.
        return true;
    }

     /**
      * Number of checked faces shown in the delete label. It is reset together with
      * selectedFaceUrls after a deletion or when edit mode is left.
      */
     private int selectedCount = 0;
    private boolean suppressCheckEvents = false;
    /**
     * Loading dialog shared by deleteFace and deleteFaces; it is created on first use and
     * dismissed by their callbacks.
     */
    Dialog loadingDialog = null;
}
