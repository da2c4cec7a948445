/*
 * Edits the user's nickname. initView prefills the saved nickname, then attaches a watcher that
 * enables the right toolbar button only for non-blank text, plus a Done handler. Both the button
 * and Done call submitNickname, which sends a UserInfo holding only the trimmed nickname and shows
 * a reused loading dialog while the request runs. On success it toasts, returns the name under
 * "result" with RESULT_OK and closes; on failure it toasts and stays open.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.InputEditTextView;

/**
 * description : 昵称
 */
public class ResetNicknameFragment extends ToolbarFragment {
    private InputEditTextView nicknameInput;

    private TextWatcher       textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkInput();
        }
    };

    @Override
    protected void onLeftClick() {
        finishPage();
    }

    @Override
    protected void onRightClick() {
        submitNickname();
    }

    private boolean isInputEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private void initView() {
        nicknameInput = (InputEditTextView) findViewById(R.id.nicename_username);

        UserInfo userInfo = LoginManager.getUserInfo();
        // A null user info or an empty nickname leaves the field blank.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.nickname)) {
            nicknameInput.setText(userInfo.nickname);
        }
        // The watcher is added after the prefill, so setting the saved name does not run
        // checkInput, and the button stays disabled until the user edits.
        nicknameInput.addTextChangedListener(textWatcher);

        nicknameInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done submits only for non-blank input, and then returns true to consume the
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = checkInput();
                    if (handled) {
                        submitNickname();
                    }
                }
                return handled;
            }
        });

        setRightEnabled(false);
    }

    public boolean checkInput() {
        // Reads the inner EditText and trims it, so input of only spaces counts as empty.
        if (isInputEmpty(nicknameInput.getEditText())) {
            setRightEnabled(false);

            return false;
        } else {
            setRightEnabled(true);
            return true;
        }
    }

    Dialog loadingDialog = null;

    protected void submitNickname() {
        // The text is trimmed before sending, so surrounding spaces are not saved, and the same
        // trimmed value is returned to the caller.
        final String content = nicknameInput.getText().toString().trim();

        UserInfo info = new UserInfo();
        info.nickname = content;

        // The dialog appears only when updateUserInfo returns true. It is built on first use and
        // kept for later submits.
        if (LoginManager.updateUserInfo(info, new LoginManager.ResultListener() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ResponseUtils.isSuccess(result)) {

                    AppUtils.showShortToastRes(R.string.usererr_nice_success);

                    Intent intent = new Intent();
                    intent.putExtra("result", content);
                    setResult(Activity.RESULT_OK, intent);

                    finishPage();
                } else {
                    AppUtils.showShortToastRes(R.string.usererr_nice_filed);

                }
            }
        })) {
            if (loadingDialog == null) {
                loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
            }
            loadingDialog.show();
        }
    }

    @Override
    protected void initViews() {
        setTitle(R.string.nickname);
        setRightEnabled(false);
        initView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public boolean onBackPressed() {
        finishPage();
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_reset_nickname, null);
    }
}
