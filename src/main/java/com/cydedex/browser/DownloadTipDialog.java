/*
 * Shows a short notice at the bottom of the screen, with nothing dimmed behind it, telling the
 * user how many items will be downloaded, then closes itself. The count passed to the constructor
 * is read in onCreate to pick the message. onCreate also sizes and places the window and schedules
 * the dismissal three seconds later.
 */
package com.cydedex.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.R;

public class DownloadTipDialog extends Dialog {
    private TextView tipText;
    private int itemCount;

    public DownloadTipDialog(Context context,int i) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        itemCount = i;
    }

    private void autoDismiss() {
        this.dismiss();
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_tip_disk);
        tipText = (TextView) this.findViewById(R.id.mTv_Content);
        // A count of exactly one gets its own fixed message, and any other value, including zero,
        // is put into the general one.
        if (itemCount == 1) tipText.setText("1 items will be downloaded. Check notification for detail");
        else tipText.setText("" + itemCount + " " + "items will be downloaded. Check notification for detail");
        Window window = getWindow();
        // With BOTTOM gravity, lp.y is measured upward from the bottom edge, so the 320 offset
        // raises the full-width dialog above the screen's bottom.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;    //新位置X坐标
        lp.y = 320;    //新位置Y坐标
        lp.dimAmount=0f;
        window.setAttributes(lp);
        // new Handler() binds to the looper of the thread running onCreate, so autoDismiss runs on
        // that thread 3000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(this::autoDismiss, 3000);
    }
}
