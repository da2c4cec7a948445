/*
 * Scales a chosen face photo so that its shorter side is 300 pixels, saves it as a new JPEG in the
 * face cache and returns its Uri to the caller. The photo Uri and the source way come in through
 * the extras "extra_photo_uri" and "extra_resource_way". The complete button runs cropAndSave,
 * which sets RESULT_OK with "extra_result_uri", while cancel finishes without setting a result,
 * which leaves the platform default RESULT_CANCELED.
 */
package com.cydedex.ui.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.util.SystemUtils;

import java.io.File;
import java.io.IOException;

public class FaceRegisterLocalCutActivity extends BaseActivity2 implements View.OnClickListener {
    private SimpleDraweeView facePhotoView;
    private View cancelButton;
    private View completeButton;
    private View rotateButton;

    private Uri photoUri = null;
    private int resourceWay = 1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_register_local_cut);
        photoUri = (Uri) getParcelableFromExtra("extra_photo_uri");
        resourceWay = getIntFromExtra("extra_resource_way", 1);
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        facePhotoView = (SimpleDraweeView) findViewById(R.id.iv_face_photo);
        cancelButton = findViewById(R.id.tv_cancel);
        rotateButton = findViewById(R.id.iv_rotate);
        completeButton = findViewById(R.id.tv_complete);
        if(photoUri != null) {
            ImageLoader.setViewImage(photoUri, facePhotoView);
        }
        cancelButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * 裁剪图片，并保存
     */
    private void cropAndSave() {
        // With no photo Uri, the click does nothing and the screen stays open.
        if (photoUri == null) {
            return;
        }
        Bitmap bitmap = SystemUtils.loadBitmap(photoUri.getPath());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: 1200x800 gives a ratio of 1.5 and is scaled to 450x300; 600x900 takes the else
        // branch and becomes 300x450; a square image also takes the else branch and becomes
        // 300x300.
        float ratio = (float)width/height;
        if(ratio > 1) {
            bitmap = SystemUtils.scaleBitmap(bitmap, 300 * width / height, 300);
        } else {
            bitmap = SystemUtils.scaleBitmap(bitmap, 300, 300 * height / width);
        }
        // With source way 1, which is the default, the input file is deleted once its bitmap is in
        // memory.
        if(resourceWay == 1) {
            CacheFileUtils.deleteFileAt(photoUri.getPath());
        }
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
            // If the output file cannot be created, the caller gets RESULT_CANCELED and no Uri.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        photoUri = Uri.fromFile(file);
        // The scaled bitmap is written to the new file as a JPEG at quality 90.
        SystemUtils.saveBitmap(file, bitmap, Bitmap.CompressFormat.JPEG, 90);
        Intent it = new Intent();
        it.putExtra("extra_result_uri", photoUri);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                cropAndSave();
                break;
        }
    }
}
