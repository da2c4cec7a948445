/*
 * Non-dimming tip dialog anchored at the bottom-left, spanning the screen width. Its enter button
 * first runs the listener given to the constructor and then dismisses the dialog.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydedex.R;

public class TipFullDialog extends Dialog {


    /**
     * Must be non-null, because the enter button calls it without a check.
     */
    View.OnClickListener confirmListener;

    public TipFullDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.confirmListener =listener;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_tip_full);

        Window window = getWindow();
        window.setGravity(Gravity.LEFT|Gravity.BOTTOM);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x=0;
        // With bottom gravity, y shifts the window up by 320 pixels from the bottom edge.
        lp.y=320;
        // A dim amount of 0 leaves the content behind the dialog undimmed.
        lp.dimAmount=0;
        window.setAttributes(lp);
        findViewById(R.id.mTv_Enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmListener.onClick(v);
                dismiss();
            }
        });


    }
}
