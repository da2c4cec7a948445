/*
 * Shows a tip bar pinned near the bottom of the screen, with text and link taken from the main
 * bottom banner, and opens that link when tapped. The banner is fetched once when the dialog is
 * constructed, and onCreate then reads its content and link.
 */
package com.cydedex.ui.homedevice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.PopInfo;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

public class SubscribeTipDialog extends Dialog {


    /**
     * Fetched once per dialog instance, when it is constructed and before onCreate reads it.
     */
    PopInfo.MainBotad banner = PopInfo.getMainBotad();

    public SubscribeTipDialog(Context context) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip_subscrib);
        final TextView mTvTitle = (TextView) findViewById(R.id.mTv_Title);
        mTvTitle.setText(banner.content);
        Window dialogWindow = getWindow();
        // With bottom gravity, y lifts the window 58 dp above the bottom edge; full width, wrapped
        // height and a dim amount of 0 leave the content behind it visible and not darkened.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;
        lp.y = DisplayUtils.dpToPx(getContext(), 58);
        lp.dimAmount = 0;
        dialogWindow.setAttributes(lp);
        findViewById(R.id.mRl_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When payment methods are enabled and the link exactly equals the store's
                // payment-methods address, BrowserLauncher opens it and the method returns before
                // dismiss, so the dialog stays shown.
                if (AppConfig.isPaymentMethodsEnabled()) {
                    if (!TextUtils.isEmpty(banner.link)) {
                        if (banner.link.contentEquals("https://play.google.com/store/paymentmethods")) {
                            BrowserLauncher.openPaymentMethods(getContext());
                            return;
                        }
                    }
                }

                // Any other link, including an empty one, loads in BrowserFragment inside
                // StandardActivity with a blank title, and then the dialog closes.
                Intent intent = new Intent(getContext(), StandardActivity.class);
                intent.putExtra("extra_fragment", BrowserFragment.class);
                intent.putExtra("load_title", "");
                intent.putExtra("load_url", banner.link);
                getContext().startActivity(intent);
                SubscribeTipDialog.this.dismiss();
            }
        });
    }


}
