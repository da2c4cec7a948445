/*
 * Builds a cancelable wait dialog from the shared loading layout, with its message set to the
 * please-wait text, and forwards a cancel to the optional callback.
 */
package com.cydedex.disk.ui.album;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;

/**
 * The wait dialog shown while the cloud disk fetches the files to share; cancelling it tells the
 * caller through CancelCallback.
 */
public class ShareLoadingDialog extends Dialog {

    public interface CancelCallback {
        void onCancel();
    }

    public ShareLoadingDialog(Context context, final CancelCallback callback) {
        super(context, R.style.loadingDialogStyle);
        // Inflated without a parent, so any layout params on the layout's root are dropped before
        // setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_loading, null);
        ((TextView) view.findViewById(R.id.tv_message)).setText(R.string.txt_wait_please);
        setContentView(view);
        setCancelable(true);
        // Only a cancel reaches the callback, not a plain dismiss(); with a null callback,
        // cancelling just closes the dialog.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }
}
