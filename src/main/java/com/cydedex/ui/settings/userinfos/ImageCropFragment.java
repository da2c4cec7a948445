/*
 * Shows the image at a file path passed in its arguments and lets the user crop it. The right
 * toolbar action saves the crop as a PNG in the cache, posts event 24 with that file path, and
 * closes the page. onCreate reads the path before initViews decodes it into the crop view.
 */
package com.cydedex.ui.settings.userinfos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.CacheFileUtils;
import com.cydedex.support.widget.cropper.CropImageView;

public class ImageCropFragment extends ToolbarFragment {

    private static final String EXTRA_IMAGE_URL = "extra_image_url";

    private String imagePath;

    private CropImageView cropView;

    /**
     * The path is stored in the arguments under EXTRA_IMAGE_URL and read back in onCreate, so the
     * page gets its image only when built through this factory.
     */
    public static ImageCropFragment newInstance(String path) {
        ImageCropFragment fragment = new ImageCropFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_IMAGE_URL, path);
        fragment.setArguments(arguments);
        return fragment;
    }

    private String saveCroppedImage() {
        Bitmap croppedImage = cropView.getCroppedImage();
        // The output path is derived from the source path with a png extension.
        String croppedImagePath = CacheFileUtils.buildImagePathWithExt(imagePath, "png");
        CacheFileUtils.saveBitmap(croppedImage, croppedImagePath);
        return croppedImagePath;
    }

    @Override
    protected void onLeftClick() {
        closePage();
    }

    @Override
    protected void onRightClick() {
        EventMessage eventMessage = new EventMessage();
        // ProfileFragment handles 24 by uploading the file at this path as the new profile photo.
        eventMessage.what = 24;
        eventMessage.obj = saveCroppedImage();
        PermissionResultPoster.postResult(eventMessage);

        closePage();
    }

    @Override
    protected void onPageCreate(Bundle savedInstanceState) {
        setTitle(R.string.image_crop_title);
    }

    @Override
    protected void initViews() {
        cropView = (CropImageView) findView(R.id.civ_1);
        // decodeFile returns null when the file is missing or cannot be decoded.
        Bitmap croppedImage = BitmapFactory.decodeFile(imagePath);
        cropView.setImageBitmap(croppedImage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = stringFromArguments(EXTRA_IMAGE_URL);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_image_copper, null);
    }
}
