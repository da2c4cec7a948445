/*
 * Shows a full-width dialog pinned to the bottom of the screen that lets the user pick a cruise
 * interval of 10, 15, 30 or 60 seconds. onCreate binds the views, sizes the window, wires clicks
 * and preselects the option matching the seconds passed in. Each option tap goes through
 * selectOption, which keeps the checkmark and selectedSeconds in step. Confirm closes the dialog
 * and hands selectedSeconds to the listener; cancel only closes it.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;

public class CruiseIntervalDialog extends Dialog implements View.OnClickListener {

    public interface OnIntervalConfirmListener {
        void onIntervalConfirmed(int intervalSeconds);
    }

    private OnIntervalConfirmListener listener;
    private ImageView icon0;
    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private RelativeLayout option0Layout;
    private RelativeLayout option1Layout;
    private RelativeLayout option2Layout;
    private RelativeLayout option3Layout;
    private int selectedSeconds = 0; // 当前选择的秒数，未选择时为0
    private int initialSeconds; // 初始化时的秒数值

    public CruiseIntervalDialog(Context context, int currentSeconds, OnIntervalConfirmListener listener) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.initialSeconds = currentSeconds;
        this.listener = listener;
    }

    /**
     * Must run only after onCreate has looked up the option layouts, since they are null until
     * then and the calls would throw.
     */
    public void setClickListeners() {
        option0Layout.setOnClickListener(this);
        option1Layout.setOnClickListener(this);
        option2Layout.setOnClickListener(this);
        option3Layout.setOnClickListener(this);
        findViewById(R.id.mTvCancel).setOnClickListener(this);
        findViewById(R.id.mTvConfirm).setOnClickListener(this);
    }

    /**
     * Hiding every icon first leaves at most one checkmark showing. For example, option 2 sets 30
     * seconds and shows icon2. A value outside 0–3 hides all icons but keeps the previous
     * selectedSeconds.
     */
    public void selectOption(int option) {
        // 隐藏所有选择图标
        icon0.setVisibility(View.INVISIBLE);
        icon1.setVisibility(View.INVISIBLE);
        icon2.setVisibility(View.INVISIBLE);
        icon3.setVisibility(View.INVISIBLE);
        
        // 根据选择设置对应的秒数并显示图标
        if (option == 0) {
            selectedSeconds = 10;
            icon0.setVisibility(View.VISIBLE);
        } else if (option == 1) {
            selectedSeconds = 15;
            icon1.setVisibility(View.VISIBLE);
        } else if (option == 2) {
            selectedSeconds = 30;
            icon2.setVisibility(View.VISIBLE);
        } else if (option == 3) {
            selectedSeconds = 60;
            icon3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRl0: selectOption(0); break;
            case R.id.mRl1: selectOption(1); break;
            case R.id.mRl2: selectOption(2); break;
            case R.id.mRl3: selectOption(3); break;
            case R.id.mTvCancel: dismiss(); break;
            case R.id.mTvConfirm:
                // The listener receives whatever is selected at this moment, which is 0 if no
                // option was ever chosen or preselected.
                dismiss();
                listener.onIntervalConfirmed(selectedSeconds);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cruise_interval);

        icon0 = (ImageView) findViewById(R.id.mIv0);
        icon1 = (ImageView) findViewById(R.id.mIv1);
        icon2 = (ImageView) findViewById(R.id.mIv2);
        icon3 = (ImageView) findViewById(R.id.mIv3);
        option0Layout = (RelativeLayout) findViewById(R.id.mRl0);
        option1Layout = (RelativeLayout) findViewById(R.id.mRl1);
        option2Layout = (RelativeLayout) findViewById(R.id.mRl2);
        option3Layout = (RelativeLayout) findViewById(R.id.mRl3);

        // 设置对话框宽度和位置
        Window window = getWindow();
        // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges instead of
        // being inset by the theme's window padding.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        
        setClickListeners();
        
        // 根据传入的秒数值选择对应的选项
        if (initialSeconds == 10) {
            selectOption(0);
        } else if (initialSeconds == 15) {
            selectOption(1);
        } else if (initialSeconds == 30) {
            selectOption(2);
        } else if (initialSeconds == 60) {
            selectOption(3);
        }
    }
}
