/*
 * Edits the user's profile description under a weighted length cap in which ideographs count
 * twice. initView prefills the saved text, shows the remaining count and attaches the watcher,
 * filter and Done handler. Each edit refreshes the count and enables the right toolbar button only
 * for non-blank text. Submitting sends a UserInfo with just the trimmed text, shows a shared
 * loading dialog while waiting, and on success returns the text under "result" with RESULT_OK and
 * closes.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * description : 个人简介
 */
public class ResetDescFragment extends ToolbarFragment {
    private TextView successText;
    private EditText  descEdit;
    private TextView  charCountText;

    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateCharCount();
            checkInput();
        }
    };


    /**
     * Rejects a whole insertion when the kept text plus the new text would weigh more than
     * maxLength; it never truncates. With 58 kept, typing one ideograph (weight 2) gives 60 and is
     * accepted, while pasting an ideograph plus "a" gives 61 and drops both.
     */
    class DescLengthFilter implements InputFilter {
        int maxLength;

        public DescLengthFilter(int length) {
            maxLength = length;

        }

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
            // The current text is weighed without the range being replaced.
            String kept = spanned.subSequence(0, dstart).toString() + spanned.subSequence(dend, spanned.length()).toString();
            // Weight is the plain length plus one extra per ideograph, so "ab中" weighs 3 + 1 = 4.
            int spAll  = kept.length() + countChineseChars(kept);
            int srcAll = charSequence.toString().length() + countChineseChars(charSequence.toString());
            if ((spAll + srcAll) > maxLength) {
                return "";
            }
            return charSequence;
        }
    }

    /**
     * Counts characters in U+4E00 to U+9FA5. The pattern has no groups, so groupCount is 0 and the
     * inner loop adds exactly one per match.
     */
    private int countChineseChars(String text) {

        String pattern = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        int count = 0;
        while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * 计算已输入字符数
     */
    private void updateCharCount() {
        int length  = descEdit.getText().length();
        int spcount = countChineseChars(descEdit.getText().toString());

        length += spcount;

        // Shows what remains of the 60 weight using the same weighting as the filter, so "ab中"
        // shows 56.
        charCountText.setText("" + (60 - length));
    }

    @Override
    protected void onLeftClick() {
        finishPage();
    }

    @Override
    protected void onRightClick() {
        submitDesc();
    }

    private boolean isInputEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    public boolean checkInput() {
        successText.setVisibility(View.INVISIBLE);

        if (isInputEmpty(descEdit)) {
            setRightEnabled(false);

            return false;
        } else {
            setRightEnabled(true);
            return true;
        }
    }

    Dialog loadingDialog = null;

    protected void submitDesc() {
        final String content = descEdit.getText().toString().trim();

        UserInfo info = new UserInfo();
        info.about = content;

        // The loading dialog is shown only when updateUserInfo returns true. It is created once
        // and reused, and the listener dismisses it before checking the result.
        if (LoginManager.updateUserInfo(info, new LoginManager.ResultListener() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ResponseUtils.isSuccess(result)) {

                    AppUtils.showShortToastRes(R.string.usererr_desceription_success);

                    Intent intent = new Intent();
                    intent.putExtra("result", content);
                    setResult(Activity.RESULT_OK, intent);

                    finishPage();
                } else {
                    AppUtils.showShortToastRes(R.string.usererr_desceription_failed);

                }
            }
        })) {
            if (loadingDialog == null) {
                loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
            }
            loadingDialog.show();
        }
    }

    protected void initView() {
        successText = (TextView) findViewById(R.id.description_success_text);
        descEdit = (EditText) findViewById(R.id.description_username);
		charCountText = (TextView) findViewById(R.id.enable_input_desc_char_num);

        UserInfo userInfo = LoginManager.getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.about)) {
            descEdit.setText(userInfo.about);
            descEdit.setSelection(userInfo.about.length());
        }

        // The watcher is added after the prefill, so loading saved text runs neither the count
        // refresh nor checkInput. That is why the count is set by hand here and the button stays
        // off until the user edits.
        updateCharCount();
        descEdit.addTextChangedListener(textWatcher);

        // The filter is set after the prefill, so saved text is not held to the 60 limit.
        InputFilter[] inputFilter = {new DescLengthFilter(60)};
        descEdit.setFilters(inputFilter);

        descEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done submits only when checkInput finds non-blank text, and then returns true to
                // consume the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = checkInput();
                    if (handled) {
                        submitDesc();
                    }
                }
                return handled;
            }
        });

        setRightEnabled(false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_user_desceription);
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
        return inflater.inflate(R.layout.fragment_reset_desc, null);
    }
}
