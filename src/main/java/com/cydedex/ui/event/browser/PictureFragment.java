/*
 * Shows one picture in a zoomable Fresco view. newInstance stores the MediaItem in the arguments
 * under "device_item", and onCreate reads it back through setMediaItem. loadImage does nothing
 * while imageView is null, so the load done from onCreate is a no-op until initViews binds the
 * view and loads again. setMediaItem reloads only when given a different item reference.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.UrlUtils;

@SuppressLint("ValidFragment")
public class PictureFragment extends BaseFragment2 {

    protected MediaItem bean;

    protected ZoomableDraweeView imageView = null;
    protected ViewGroup rootView = null;

    /**
     * @param item
     * @return PictureFragment
     * create a new fragment instance from given media item
     */
    public static PictureFragment newInstance(MediaItem item) {
        PictureFragment fragment = new PictureFragment();

        Bundle bundle = new Bundle();
        // The key has to match the one onCreate reads back.
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void loadImage() {
        if (imageView != null) {

            // Clears the previous image first, so a stale picture is not left showing; with a null
            // bean the view is just left empty.
            imageView.setImageBitmap(null);
            if (bean != null) {
                // Lets the parent, here the ViewPager, still intercept touches while zoomed, and a
                // double tap triggers the zoom gesture.
                imageView.setAllowTouchInterceptionWhileZoomed(true);
                imageView.setIsLongpressEnabled(false);
                imageView.setTapListener(new DoubleTapGestureListener(imageView));
                // The URI comes from UrlUtils.toFileUrl on mPicture, the same conversion the
                // activity uses when saving the picture.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(UrlUtils.toFileUrl(bean.mPicture))
                        .build();

                imageView.setController(controller);
            }
        }
    }

    /**
     * @param bean
     * set media bean for given fragment instance
     * this function will reset this fragment's content, including some reset to UI
     */
    public void setMediaItem(MediaItem bean) {
        // Compared by reference, so passing the same item again does not reload the image.
        if (bean != this.bean) {
            this.bean = bean;
            loadImage();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Not attached here; the caller adds the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browse_picture, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        // Needs rootView from createView, so it has to run after createView.
        imageView = (ZoomableDraweeView) rootView.findViewById(R.id.imageview_picture);
        loadImage();
    }

    @Override
    protected void loadRecordInfo(Bundle savedInstanceState) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the item stored by newInstance. Its loadImage call has no effect until
        // initViews has set imageView.
        setMediaItem((MediaItem) serializeFromArguments("device_item"));
    }
}
