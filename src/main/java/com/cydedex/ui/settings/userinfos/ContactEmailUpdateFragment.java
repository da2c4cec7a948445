/*
 * Fragment screen that shows the stored contact email in an input, pairs it with a code field and
 * a submit button that starts disabled, and guards an agreement checkbox with a confirm dialog.
 * The base class drives setup through initTitle, createContentView and bindViews. A click on the
 * send-code text opens ContactEmailFragment. An event whose what is 421 runs bindViews again, so
 * the email field is refilled from LoginManager. The dialog is built on first use and kept in
 * tipDialog, so its window settings are applied once and later calls only show it again.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class ContactEmailUpdateFragment extends BaseFragment2 implements View.OnClickListener{

    private InputEditTextView emailInput;
    private TextView sendCodeText;
    private InputEditTextView codeInput;
    private TextView expireText;
    private LoadingBtn submitButton;
    private LinearLayout agreeLayout;
    private CheckBox agreeCheckBox;
    /**
     * Null until the checkbox is first unchecked; after that the same dialog instance is reused.
     */
    private AlertDialog tipDialog = null;

    @Override
    protected void initTitle(Bundle bundle) {
        setTitle(R.string.contactemail);
    }

    @Override
    protected void bindViews() {
        agreeCheckBox = (CheckBox)findViewById(R.id.cb);
        emailInput = (InputEditTextView)findViewById(R.id.iet_email);
        codeInput = (InputEditTextView)findViewById(R.id.iet_code);
        sendCodeText = (TextView)findViewById(R.id.tv_sendcode);
        sendCodeText.setOnClickListener(this);
        submitButton = (LoadingBtn)findViewById(R.id.lb_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        agreeLayout =(LinearLayout)findViewById(R.id.ll_agree);
        expireText = (TextView)findViewById(R.id.tv_expire);
        agreeCheckBox = (CheckBox)findViewById(R.id.cb);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only unchecking opens the dialog, so the setChecked(true) done by the dialog's
                // cancel button passes through without reopening it.
                if(!b){
                    showTipDialog();
                }
            }
        });
        // Prefilled from LoginManager; a rerun of bindViews after event 421 repeats this so a
        // changed contact email shows up.
        emailInput.setText(LoginManager.getContactEmail());
    }

    private void showTipDialog() {
        getLayoutInflater();
        View llDialog = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_contact_email_updata, null);

        if (tipDialog == null) {
            tipDialog = new AlertDialog.Builder(getContext()).create();
            // show() comes before the window is styled and given its content, because an
            // AlertDialog sets up its own window content when first shown and the setContentView
            // call below must replace it.
            tipDialog.show();
            tipDialog.setCancelable(true);
            Window window = tipDialog.getWindow();
            // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is
            // visible instead of the default dialog frame.
            window.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams mParams = tipDialog.getWindow().getAttributes();
            // WRAP_CONTENT in both directions sizes the dialog to the inflated layout rather than
            // the platform's default dialog width.
            mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes((android.view.WindowManager.LayoutParams) mParams);
            window.setContentView(llDialog);
        } else {
            tipDialog.show();
        }

        TextView ok = (TextView)llDialog.findViewById(R.id.tv_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipDialog.dismiss();
            }
        });
        TextView cancel = (TextView)llDialog.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel puts the checkbox back to checked before closing, undoing the uncheck
                // that opened the dialog.
                agreeCheckBox.setChecked(true);
                tipDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_sendcode:
                startPage(ContactEmailFragment.class);
                break;
            case R.id.lb_submit:
                String code = codeInput.getEditText().getText().toString().trim();
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the root's layout params in
        // fragment_updata_contact_email are not resolved against a container here.
        return inflater.inflate(R.layout.fragment_updata_contact_email,null);
    }

    @Override
    protected boolean isTitleBarShown() {
        return true;
    }

    @Override
    protected void onEventReceived(EventMessage event) {
        // Only events whose what equals 421 are handled; rebinding looks the views up again,
        // reattaches the listeners and reloads the email text.
        if(event.what == 421){
            bindViews();
        }
    }
}
