/*
 * Changes the account password from three inputs: current, new and confirm. Each edit goes through
 * the shared watcher, which re-reads all three into fields and enables the right button only when
 * none is empty. Both the button and the Done key on the confirm input check strength, that new
 * equals confirm and that new differs from current before calling resetPassword. The button also
 * compares the MD5 of the typed current password with the stored one. On success, resetPassword
 * stores the returned id as the token, saves login info, stores the new password's MD5 and closes.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;

/**
 * description :  重置密码
 */
public class ResetPasswordFragment extends ToolbarFragment {


    /**
     * Flags that showError switches on to pick the toast message.
     */
    private final int errCurrentEmpty = 0x1001, errNewEmpty         = 0x1002, errConfirmEmpty     = 0x1003;
    private final int errCurrentMismatch  = 0x1004, errConfirmMismatch = 0x1005, errPwdFormat        = 0x1006;
    private final int errSameAsOld  = 0x1007;

    private InputEditTextView currentPwdInput;
    private InputEditTextView newPwdInput;
    private InputEditTextView confirmPwdInput;


    private String            currentPwd;
    private String            newPwd;
    private String            confirmPwd;

    private Dialog loadingDialog = null;
    /**
     * hasEmptyInput also refreshes currentPwd, newPwd and confirmPwd, which onRightClick reads
     * without loading them again.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (hasEmptyInput()) {
                setRightEnabled(false);
            } else {
                setRightEnabled(true);
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
            if (action == EditorInfo.IME_ACTION_DONE) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                currentPwd = currentPwdInput.getText().toString();
                newPwd = newPwdInput.getText().toString();
                confirmPwd = confirmPwdInput.getText().toString();
                // With all three fields filled, the checks run in order (strength, match,
                // same-as-old) and stop at the first failure with a toast, returning false. If any
                // field is empty, the button is turned off instead.
                if (!TextUtils.isEmpty(currentPwd) && !TextUtils.isEmpty(newPwd)
                        && !TextUtils.isEmpty(confirmPwd)) {

                    setRightEnabled(true);

                    if (!SystemUtils.isStrongPassword(newPwd) ||
                            !SystemUtils.isStrongPassword(confirmPwd)) {
                        showError(errPwdFormat);
                        return false;
                    }

                    if (!newPwd.equals(confirmPwd)) {
                        showError(errConfirmMismatch);
                        return false;
                    }

                    // Compares current with the confirm copy, which already equals the new
                    // password once the check above has passed.
                    if (currentPwd.equals(confirmPwd)) {
                        showError(errSameAsOld);
                        return false;
                    }

                    resetPassword(currentPwd, newPwd);
                    return true;
                } else {
                    setRightEnabled(false);
                }
            }
            return false;
        }
    };

    private boolean hasEmptyInput() {
        currentPwd = currentPwdInput.getText().toString();
        newPwd = newPwdInput.getText().toString();
        confirmPwd = confirmPwdInput.getText().toString();

        return TextUtils.isEmpty(currentPwd) || TextUtils.isEmpty(newPwd)
                || TextUtils.isEmpty(confirmPwd);
    }

    /**
     * 修改密码，点击确认后
     *
     * @param encryptCurrentPwd 当前密码
     * @param newPwd            新密码
     */
    private void resetPassword(final String encryptCurrentPwd, final String newPwd) {

        // A further validity check beyond the callers' strength checks; failing it shows a toast
        // and sends nothing.
        if (!SystemUtils.isValidPassword(newPwd)) {
            AppUtils.showShortToastRes(R.string.txt_account_error_psd);
            return;
        }

        // Set to true before the request and back to false in the failure branch, so it stays true
        // only after a successful change or while a request is pending.
        UserPrefs.putBoolean("key_app_reset_pwd", true);

        if (LoginManager.changePassword(encryptCurrentPwd, newPwd, new LoginManager.VerifyIdListener() {
            @Override
            public void onVerifyId(int result, String verifyId) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Success needs both a success code and a non-empty verifyId; a success code with
                // an empty id takes the failure path.
                if (ResponseUtils.isSuccess(result) && !TextUtils.isEmpty(verifyId)) {

                    AppUtils.showShortToastRes(R.string.tip_more_modify_pwd_success);
                    //保存新的密码
                    LoginManager.getLoginInfoLazy().mTokenID = verifyId;
                    // The returned id is written into the cached login info just before that info
                    // is saved asynchronously with no callback.
                    LoginManager.saveLoginInfoAsync(null);
                    // Stores the new password as an MD5 hash, the same hashing onRightClick
                    // applies to the typed current password.
                    CommonPrefs.putString("key_user_pwd", CryptoUtil.md5(newPwd));
                    finishPage();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                    UserPrefs.putBoolean("key_app_reset_pwd", false);
                }
            }
        })) {
            // The loading dialog is shown only when changePassword returns true. It is created on
            // first use and reused.
            if (loadingDialog == null) {
                loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
            }
            loadingDialog.show();
        }
    }


    private void showError(int errorFlag) {
        String errorHint = "";

        switch (errorFlag){
            case errCurrentEmpty:
                errorHint = getResources().getString(R.string.txt_more_modify_pwd_current_pwd_empty);
                break;
            case errNewEmpty:
                errorHint = getResources().getString(R.string.txt_more_modify_pwd_new_pwd_empty);
                break;
            case errConfirmEmpty:
                errorHint = getResources().getString(R.string.txt_more_modify_pwd_confirm_pwd_empty);
                break;
            case errCurrentMismatch:
                errorHint = getResources().getString(R.string.txt_more_modify_pwd_current_pwd_not_match);
                break;
            case errConfirmMismatch:
                errorHint = getResources().getString(R.string.txt_more_modify_pwd_confirm_pwd_not_match);
                break;
            case errPwdFormat:
                errorHint = getResources().getString(R.string.txt_more_modify_pwd_pwd_error);
                break;
            case errSameAsOld:
                errorHint = getResources().getString(R.string.errcode_100000030);
                break;
            default:
                break;
        }

        AppUtils.showShortToast(errorHint);
    }

    @Override
    protected void onLeftClick() {
        finishPage();
    }

    @Override
    protected void onRightClick() {
        // Relies on the fields cached by the watcher or the Done handler. The button is enabled
        // only after one of them found all three non-empty, so none is null here.
        String current = LoginManager.getPassword();
        String encry_pwd = CryptoUtil.md5(currentPwd);

        if (!SystemUtils.isStrongPassword(newPwd) ||
                !SystemUtils.isStrongPassword(confirmPwd)) {
            showError(errPwdFormat);
        } else if (!newPwd.equals(confirmPwd)) {
            showError(errConfirmMismatch);
        } else if (!encry_pwd.equalsIgnoreCase(current)) {
            showError(errCurrentMismatch);
        } else if (currentPwd.equals(confirmPwd)) {
            showError(errSameAsOld);
        } else {
            resetPassword(currentPwd, newPwd);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_editpwd_reset);

        // The button starts disabled; only the watcher or the Done handler turns it on.
        setRightEnabled(false);
    }

    @Override
    protected void initViews() {
        currentPwdInput = (InputEditTextView) findViewById(R.id.edit_current_pwd);
        newPwdInput = (InputEditTextView) findViewById(R.id.edit_new_pwd);
        confirmPwdInput = (InputEditTextView) findViewById(R.id.edit_confirm_pwd);

        currentPwdInput.addTextChangedListener(textWatcher);
        newPwdInput.addTextChangedListener(textWatcher);
        confirmPwdInput.addTextChangedListener(textWatcher);
        // Only the confirm field has the Done handler, so Done in the other two fields does not
        // submit.
        confirmPwdInput.setOnEditorActionListener(editorActionListener);
        currentPwdInput.setTypeface(Typeface.SANS_SERIF);
        newPwdInput.setTypeface(Typeface.SANS_SERIF);
        confirmPwdInput.setTypeface(Typeface.SANS_SERIF);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_reset_account_pwd, null);
    }
}
