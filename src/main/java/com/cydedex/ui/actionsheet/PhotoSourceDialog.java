/*
 * Shows a bottom action sheet with take-photo, select-picture and cancel items, and reports the
 * choice to a registered listener as an int tag. initView binds the three items and the
 * surrounding container to one click handler, which routes by view id, and every route ends in
 * dismiss. When the view is torn down, the listener also receives tag 2, even if tag 0 or 1 was
 * already sent. A pick therefore reaches the caller as two calls, and a cancel as one.
 */
package com.cydedex.ui.actionsheet;

import android.view.Gravity;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment;

public class PhotoSourceDialog extends BaseFragment implements View.OnClickListener {

    /**
     * Area around the items; a tap that lands here dismisses the sheet the same way cancel does.
     */
    private View containerView;
    private View takePhotoView;
    private View selectPictureView;
    private View cancelView;

    /**
     * Optional; while it is null, picks still dismiss the sheet but are not reported.
     */
    private PhotoSourceListener listener;

    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_face_action_sheet_select;
    }

    @Override
    protected void initView() {
        super.initView();

        containerView = mRootView.findViewById(R.id.item_container);
        takePhotoView = mRootView.findViewById(R.id.item_take_photo);
        selectPictureView = mRootView.findViewById(R.id.item_select_picture);
        cancelView = mRootView.findViewById(R.id.item_cancel);

        // 绑定监听器
        containerView.setOnClickListener(this);
        takePhotoView.setOnClickListener(this);
        selectPictureView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * Must be called before the user taps an item, or that pick goes unreported.
     */
    public void setListener(PhotoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_take_photo:
                if (listener != null) {
                    // The listener runs before dismiss is requested, so the caller gets the pick
                    // ahead of the teardown notice in onDestroyView.
                    listener.onSourceSelected(0);
                }
                dismiss();
                break;
            case R.id.item_select_picture:
                if (listener != null) {
                    listener.onSourceSelected(1);
                }
                dismiss();
                break;
            case R.id.item_cancel:
                dismiss();
                break;
            case R.id.item_container:
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 通知调用者 Dialog 关闭了
        if (listener != null) {
            // Runs on every view teardown, so it follows a pick as well as a cancel.
            listener.onSourceSelected(2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 居底显示
        mWindow.setGravity(Gravity.BOTTOM);
        // 动画效果
        mWindow.setWindowAnimations(R.style.BottomDialog);
    }


    /**************************** 接口定义 ****************************/

    public interface PhotoSourceListener {
        /**
         * 用户选择了相机、相册（0-相机、1-相册、2-Dialog 的视图已销毁）
         *
         * @param tag 标识
         */
        void onSourceSelected(int tag);
    }

}
