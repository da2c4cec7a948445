/*
 * Shows one image full screen in a Fresco ZoomableDraweeView. newInstance stores the image id in
 * the arguments and onCreate reads it back. onStart turns the id into a URL through
 * UrlUtils.buildUrlWithToken and gives it to a new drawee controller. Taps go to a
 * DoubleTapGestureListener, and a click finishes the host activity.
 */
package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.UrlUtils;

public class ImagePreviewFragment extends BaseFragment2 {

    private ZoomableDraweeView imageView;
    private ProgressBar loadingBar;
    private String imageId;

    public static ImagePreviewFragment newInstance(String imageId) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString("imageId", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_image_content, container, false);
        imageView = (ZoomableDraweeView) view.findViewById(R.id.iv_content);
        loadingBar = (ProgressBar) view.findViewById(R.id.pbar_loading);
        // A click closes the whole host activity, not only this fragment.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();

            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments imageId stays null, and that null is still passed to buildUrlWithToken
        // in onStart.
        imageId = getArguments() != null ? getArguments().getString("imageId") : null;
    }

    @Override
    protected void initViews() {}

    @Override
    protected void applyBusinessMode(Bundle businessMode) {}

    @Override
    public void onStart() {
        super.onStart();
        loadingBar.setVisibility(View.GONE);
        imageView.setAllowTouchInterceptionWhileZoomed(true);
        imageView.setIsLongpressEnabled(false);
        imageView.setTapListener(new DoubleTapGestureListener(imageView));
        // A new controller is set each time the fragment starts, not only on the first start.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
            .setUri(UrlUtils.buildUrlWithToken(imageId))
            .build();
        imageView.setController(controller);
    }
}
