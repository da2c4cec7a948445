/*
 * Lets the user take or pick a face photo, crop it and check it for a face before registering it.
 * The source dialog leads to openCamera, which asks for the camera permission first if it is
 * missing, or to the photo picker. Each result comes back to onActivityResult, goes through
 * cropPhoto, and the cropped file is handed to detectFace. detectFace runs the detector on a
 * worker thread and posts message 1 (face found) or 2 (failure) to handler, which updates the
 * result views on the main thread. A found face enables the next button, which opens the name
 * screen and closes this activity once that screen returns RESULT_OK.
 */
package com.cydedex.ui.face;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.selsavel.SeetaFace;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.actionsheet.PhotoSourceDialog;
import com.cydedex.ui.activity.StandardActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FaceRegisterLocalActivity extends BaseActivity2 implements View.OnClickListener {

    private ImageView addButton;
    private View detectionLayout;
    private SimpleDraweeView faceImage;
    private ImageView resultImage;
    private TextView resultText;
    private Button nextButton;

    /**
     * 待检测人脸的照片uri
     */
    private Uri photoUri;


    /**
     * 选择图片来源Fragment
     */
    private PhotoSourceDialog pictureSelectFragment;

    /**
     * 拍照输出uri
     */
    private Uri cameraOutputUri;

    /**
     * 裁剪输出uri
     */
    private Uri cropOutputUri;

    /**
     * Index 0 of the source dialog is the camera and 1 the gallery picker; without the camera
     * permission the request goes out with code 1 and the camera opens from
     * onRequestPermissionsResult instead.
     */
    private PhotoSourceDialog.PhotoSourceListener pictureSelectListener = new PhotoSourceDialog.PhotoSourceListener() {
        @Override
        public void onSourceSelected(int index) {
            switch (index) {
                case 0:
                    if(PermissionUtils.isCameraGranted(FaceRegisterLocalActivity.this)) {
                        openCamera();
                    } else {
                        PermissionUtils.requestCameraFromActivity(FaceRegisterLocalActivity.this, 1);
                    }
                    break;
                case 1:
                    openPhotoPicker();
                    break;
            }
        }
    };

    /**
     * The handler is created with the activity on the main thread, so the detection thread updates
     * views only by sending it messages: 1 means a face was found, 2 means the image could not be
     * loaded or held no face.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    resultImage.setVisibility(View.VISIBLE);
                    resultText.setVisibility(View.VISIBLE);
                    resultImage.setImageResource(R.drawable.face_detection_ok);
                    resultText.setText(R.string.txt_face_detection_ok);
                    // The next button is turned on here; case 2 leaves it as it was.
                    nextButton.setEnabled(true);
                    break;
                case 2:
                    dismissProgress();
                    resultImage.setVisibility(View.VISIBLE);
                    resultText.setVisibility(View.VISIBLE);
                    resultImage.setImageResource(R.drawable.face_detection_fail);
                    resultText.setText(R.string.txt_face_detection_fail);
                    break;
            }
        }
    };
    /**
     * 打开拍照界面
     */
    private void openCamera() {
        // When no app can handle the capture intent, resolveActivity returns null and nothing
        // happens.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // The capture file is created up front with a timestamp name, so the camera app writes
            // into a path this activity already knows.
            File file = new File(CacheFileUtils.buildFacePath("" + System.currentTimeMillis()));

            try {
                if (file.exists()) {
                    file.delete();
                }
                File parentDir = file.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Below API 24 a file Uri can be handed to another app directly; from 24 on it must be
            // a FileProvider content Uri with the "com.cydedex.provider" authority.
            // cameraOutputUri keeps the file Uri in both cases so its path can be read and deleted
            // later.
            if (Build.VERSION.SDK_INT < 24) {
                cameraOutputUri = Uri.fromFile(file);
                takePhotoIntent.putExtra("orientation", 0);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            } else {
                cameraOutputUri = Uri.fromFile(file);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(FaceRegisterLocalActivity.this, "com.cydedex.provider", file));
            }
            // The camera returns no image data; the result arrives as request 2 and the photo is
            // read from cameraOutputUri.
            startActivityForResult(takePhotoIntent, 2);
        }
    }

    /**
     * 裁剪照片
     * @param uri
     */
    private void cropPhoto(Uri uri) {
        // The system crop action is asked for a 1:1 region scaled to 300 by 300 pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Build.VERSION.SDK_INT < 24 ? uri : FileProvider.getUriForFile(FaceRegisterLocalActivity.this, "com.cydedex.provider", new File(uri.getPath())), "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // With return-data false the crop app writes the image to the EXTRA_OUTPUT location
        // instead of putting a bitmap in the result Intent.
        intent.putExtra("return-data", false);
        String outputPath = CacheFileUtils.buildFacePath("" + System.currentTimeMillis());
        cropOutputUri = Uri.fromFile(new File(outputPath));
        Uri outputUri = Build.VERSION.SDK_INT < 24 ? cropOutputUri : FileProvider.getUriForFile(FaceRegisterLocalActivity.this, "com.cydedex.provider", new File(outputPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The ClipData with read and write grant flags lets the crop app open the content Uri for
        // writing; a Uri placed only in an extra carries no grant.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 3);
    }

    private Dialog progressDialog;

    /**
     * The field is cleared after dismissing, so later calls do nothing until detectFace creates a
     * new dialog.
     */
    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_register_local);
        setTitle(R.string.txt_face_recognition_register);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // The picker returns a list of paths under "result"; only the first is used,
                // turned into a file Uri, and an empty list is ignored.
                if(resultCode == RESULT_OK && data != null && data.hasExtra("result")) {
                    List<String> pathList = (List<String>) data.getSerializableExtra("result");
                    if(SystemUtils.isListEmpty(pathList)) {
                        return;
                    }
                    onPhotoSelected(Uri.parse(UrlUtils.toFileUrl(pathList.get(0))), 2);
                }
                break;
            case 2:
                // The captured photo is read from cameraOutputUri, which openCamera set before
                // starting the camera.
                if(resultCode == RESULT_OK && cameraOutputUri != null) {
                    onPhotoSelected(cameraOutputUri, 1);
                }
                break;
            case 3:
                // When a camera capture exists, it is deleted as soon as the crop step returns,
                // whether or not cropping succeeded.
                if(cameraOutputUri != null) {
                    CacheFileUtils.deleteFileAt(cameraOutputUri.getPath());
                }
                if(resultCode == RESULT_OK && cropOutputUri != null) {
                    // The cropped image is read from the output location given to the crop activity.
                    photoUri = cropOutputUri;
                    detectFace(photoUri);
                }
                break;
            case 4:
                // Request 4 takes an already prepared image from "extra_result_uri" and goes
                // straight to detection, with no cropping.
                if(resultCode == RESULT_OK && data != null && data.hasExtra("extra_result_uri")) {
                    photoUri = data.getParcelableExtra("extra_result_uri");
                    detectFace(photoUri);
                }
                break;
            case 5:
                // RESULT_OK from the name screen means registration went through, so this activity
                // closes as well.
                if(resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        addButton = (ImageView) findViewById(R.id.iv_add);
        addButton.setOnClickListener(this);
        detectionLayout = findViewById(R.id.ll_detection);
        faceImage = (SimpleDraweeView) findViewById(R.id.iv_face);
        resultImage = (ImageView) findViewById(R.id.iv_detection_result);
        resultText = (TextView) findViewById(R.id.tv_detection_result);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    /**
     * 处理照片命令
     */
    private void showPictureSelect() {
        pictureSelectFragment = new PhotoSourceDialog();
        pictureSelectFragment.setListener(pictureSelectListener);
        pictureSelectFragment.setCancelable(true);
        pictureSelectFragment.show(getSupportFragmentManager(), "FacePictureSelectFragment");
    }

    private void startFaceRegister() {
        Intent it = new Intent(this, StandardActivity.class);
        FaceRegisterNameFragment.FaceUnRegisterData registerData;
        // Flag 0 with a null face id tells FaceRegisterNameFragment the photo is a new local
        // image, given by its file path.
        registerData = new FaceRegisterNameFragment.FaceUnRegisterData(null, photoUri.getPath(), 0);
        it.putExtra("extra_fragment", FaceRegisterNameFragment.class);
        it.putExtra("extra_argument_face_un_register_data", registerData);
        startActivityForResult(it, 5);
    }

    /**
     * 选择了图片后
     * @param photoUri
     * @param source
     */
    private void onPhotoSelected(Uri photoUri, int source) {
        // Photos from the camera (source 1) and from the picker (source 2) go through the same
        // crop step.
        cropPhoto(photoUri);
    }

    private void openPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(FaceRegisterLocalActivity.this);
        // The picker asks for one photo and hides its own camera entry, because the source dialog
        // already offers the camera.
        intent.setPhotoCount(1);
        intent.setShowCamera(false);
        startActivityForResult(intent, 1);
    }

    private void detectFace(final Uri uri) {
        // The add button is swapped for the detection area and the photo is shown before detection
        // starts; the loading dialog stays up until the handler dismisses it.
        detectionLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        Logger.logError("photoUri:" + uri.getPath());
        ImageLoader.setViewImage(uri, faceImage);
        progressDialog = DialogHelper.createDefaultLoadingDialog(FaceRegisterLocalActivity.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding and detection run off the main thread; a file that cannot be decoded is
                // reported as message 2.
                Bitmap sourceBitmap = SystemUtils.loadBitmap(uri.getPath());
                if(sourceBitmap == null) {
                    handler.sendEmptyMessage(2);
                    return;
                }
                String modelDir = CacheFileUtils.getDirPath("/cydedex/download/");
                String modelPath = modelDir + "/seeta_fd_frontal_v1_0.bin";
                // The model is copied from assets into the download directory when it is missing,
                // because SeetaFace.init takes a file path.
                CacheFileUtils.copyAssetIfMissing(FaceRegisterLocalActivity.this, "seeta_fd_frontal_v1_0.bin", modelPath);
                long startTime = System.currentTimeMillis();
                // init, detection and unInit run together for every photo, so each detection sets
                // up and releases the detector on its own.
                SeetaFace.init(modelPath);
                String faceList = SeetaFace.faceDetection(sourceBitmap);
                SeetaFace.unInit();
                Logger.logError("cost time:" + (System.currentTimeMillis() - startTime) + "ms");
                // An empty detection result counts as no face; any non-empty string counts as
                // found.
                if(TextUtils.isEmpty(faceList)) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                showPictureSelect();
                break;
            case R.id.btn_next:
                startFaceRegister();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 opens the camera, and only if the permission is now granted; a
        // denial leaves the screen unchanged.
        if(requestCode == 1 && PermissionUtils.isCameraGranted(FaceRegisterLocalActivity.this)) {
            openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Messages still queued for the handler when the activity is destroyed are dropped, so
        // they do not reach the views.
        handler.removeCallbacksAndMessages(null);
    }
}
