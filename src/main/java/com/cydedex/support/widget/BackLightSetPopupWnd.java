/*
 * Wraps a brightness slider in a popup window anchored to the bottom of the parent view. The
 * constructor inflates the layout once, sets the container height and forwards slider changes to
 * an optional listener. show builds a PopupWindow around that same view only when none exists, and
 * the dismiss listener clears the reference so a later show builds a new window. The value setters
 * pass straight through to the slider.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cydedex.R;

/**
 * 亮度设置弹窗口类
 *
 */
public class BackLightSetPopupWnd {
    private Context                 mContext;
    private PopupWindow             mPopupWnd;
    private View                    mParentView;
    private View                    mCurrentView;
    private SeekBarView             mSeekBarBright;
    private OnValueChangedListener  mOnValueChangedListener;

    private int                     windowHeight;

    /**
     * 亮度设置弹窗口
     *
     * @param context 组件上下文（必须是Activity）
     * @param parent 父视图
     * @param windowHeight 弹窗显示高度
     */
    public BackLightSetPopupWnd(Context context, View parent, int windowHeight) {
        this.mContext = context;
        this.mParentView = parent;
        this.windowHeight = windowHeight;

        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mCurrentView = inflater.inflate(R.layout.media_popup_back_light_set, null);

        RelativeLayout mRlytWindowContainer = mCurrentView.findViewById(R.id.window_container);
        // The cast requires the container's parent in the layout to be a LinearLayout; otherwise
        // it throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRlytWindowContainer.getLayoutParams();
        layoutParams.height = windowHeight;
        mRlytWindowContainer.setLayoutParams(layoutParams);

        mSeekBarBright = mCurrentView.findViewById(R.id.seekbar_bright);
        mSeekBarBright.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                // Slider changes made before a listener is set are dropped.
                if (mOnValueChangedListener != null) {
                    mOnValueChangedListener.onValueChanged(newValue);
                }
            }
        });
    }

    /**
     * @ui
     * 消毁对话框
     */
    public void dismiss() {
        if (mPopupWnd != null && mPopupWnd.isShowing()) {
            mPopupWnd.dismiss();
        }
    }

    /**
     * @ui
     * 是否显示对话框
     */
    public boolean isShowing() {
        return (mPopupWnd != null && mPopupWnd.isShowing());
    }

    /**
     * @ui
     * 设置最大值
     */
    public void setMaxValue(int value) {
        if (mSeekBarBright != null)
            mSeekBarBright.setMaxValue(value);
    }

    /**
     * @ui
     * 设置最小值
     */
    public void setMinValue(int value) {
        if (mSeekBarBright != null)
            mSeekBarBright.setMinValue(value);
    }

    /**
     * @ui
     * 设置值变化监听
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.mOnValueChangedListener = listener;
    }

    /**
     * @ui
     * 设置值
     */
    public void setValue(int value) {
        if (mSeekBarBright != null)
            mSeekBarBright.setValue(value);
    }

    /**
     * @ui
     * 显示对话框
     */
    public void show() {
        // Calling show while the window is up does nothing, and so does calling it without a
        // parent view.
        if (mPopupWnd == null && mParentView != null) {
            mPopupWnd = new PopupWindow(mCurrentView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup receives key events, so for example the back key dismisses it.
            mPopupWnd.setFocusable(true);
            mPopupWnd.setBackgroundDrawable(new BitmapDrawable());
            mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupWnd = null;
                }
            });
            try {
                // showAtLocation can throw, for instance when the parent is not attached to a
                // window. Clearing the reference lets a later show try again.
                mPopupWnd.showAtLocation(mParentView, Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
                mPopupWnd = null;
            }
        }
    }

    public interface OnValueChangedListener {
        void onValueChanged(int newValue);
    }

}
