/*
 * Shows a bitmap in a full-width, non-dimming dialog placed at the bottom-left and raised 320
 * pixels from the bottom, with the same window settings as TipFullDialog.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cydedex.R;

public class TipImageDialog extends Dialog {


    Bitmap tipBitmap;

    public TipImageDialog(Context context, Bitmap tipBitmap) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.tipBitmap=tipBitmap;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_tip);

        Window window = getWindow();
        window.setGravity(Gravity.LEFT|Gravity.BOTTOM);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x=0;
        lp.y=320;
        lp.dimAmount=0;
        window.setAttributes(lp);


        ImageView imageView = (ImageView) findViewById(R.id.mIv);

        // With a null bitmap, the image view keeps whatever the dialog_tip layout gives it.
        if(this.tipBitmap !=null){
            imageView.setImageBitmap(tipBitmap);
        }
    }
}
