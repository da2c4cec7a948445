/*
 * Lets the user edit the nickname. initViews pre-fills the field from AccountManager's stored user
 * info, attaches a watcher, a length filter built with the limit 32 and an editor action listener,
 * and starts with the save button disabled. updateSaveButton enables the button only for non-blank
 * text. Pressing the right button runs saveNickname, which sends a UserInfo holding only the
 * trimmed nickname and shows one loading dialog if the update call returns true.
 */
package com.cydedex.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.manager.AccountManager;
import com.cydedex.support.util.DialogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改昵称页面
 * 
 */
public class ModifyNicknameActivity extends SaveCancelActivity{
	private EditText nicknameInput;
	private TextView errorLabel;

	private TextWatcher textWatcher = new NicknameTextWatcher(this);

	/**
	 * 汉字计数方法
	 */
	final int countChineseChars(String inputStr) {

		int count = 0;
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(inputStr);
		while (m.find()) {
			for (int k = 0; k <= m.groupCount(); k++) {
				count++;
			}
		}
		return count;
	};

	/**
	 * 输入是否为空
	 */
	private boolean isInputEmpty(EditText input) {

		return TextUtils.isEmpty(input.getText().toString().trim());
	}

	private void initViews() {
		errorLabel = (TextView) findViewById(R.id.nickname_error_label);
		nicknameInput = (EditText) findViewById(R.id.nickname_input);

		UserInfo info = AccountManager.getUserInfo();
		if (info != null
				&& !TextUtils.isEmpty(info.nickname)) {
			// The nickname is set before the watcher and filter are attached, so pre-filling
			// neither triggers the watcher nor goes through the length filter. The button
			// therefore stays disabled until the user edits.
			nicknameInput.setText(info.nickname);
			nicknameInput.setSelection(info.nickname.length());
		}

		nicknameInput.addTextChangedListener(textWatcher);

		InputFilter[] filters = { new NicknameLengthFilter(this, 32) };
		nicknameInput.setFilters(filters);
		nicknameInput
				.setOnEditorActionListener(new NicknameEditorActionListener(this));
		setRBtnEnabled(false);
	}

	public boolean updateSaveButton() {
		boolean enabled = false;
		errorLabel.setVisibility(View.INVISIBLE);
		// Whitespace-only input counts as empty, so "   " keeps the save button disabled.
		if (isInputEmpty(nicknameInput)) {
			setRBtnEnabled(false);
		} else {
			setRBtnEnabled(true);
			enabled = true;
		}
		return enabled;
	}

	Dialog progressDialog = null;

	protected void saveNickname() {
		final String nicknameStr = nicknameInput.getText().toString().trim();

		UserInfo accountInfo = new UserInfo();
		accountInfo.nickname = nicknameStr;
		// The dialog is shown only if updateUserInfo returns true, and it is not shown again while
		// progressDialog is still set.
		if(AccountManager.updateUserInfo(accountInfo, new NicknameSaveListener(this, nicknameStr))){
			if (progressDialog == null) {
				progressDialog = DialogUtils.showLoadingDialog(this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nickname);
		setTitle(R.string.set_user_top_name);
		setRBtnEnabled(false);
		initViews();
	}

	@Override
	protected void onRBtnPressed(View v) {
		saveNickname();
	}
}
