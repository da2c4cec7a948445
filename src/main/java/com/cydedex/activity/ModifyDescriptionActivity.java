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
 * 修改描述页面
 * 
 */
public class ModifyDescriptionActivity extends SaveCancelActivity{
	private TextView errorLabel;
	private EditText descriptionInput;
	private TextView counterView;

	final TextWatcher textWatcher = new DescriptionTextWatcher(this);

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

	final void updateCounter() {
		// Each character in the matched range is counted once here and again in length(), so "ab中"
		// gives 1 + 3 = 4 and the counter shows 56; the limit 60 is the same one handed to the
		// length filter.
		int currentWords = countChineseChars(descriptionInput.getText()
				.toString())
				+ descriptionInput.getText().length();
		counterView.setText("" + (60 - currentWords));
	}

	protected void initViews() {
		errorLabel = (TextView) findViewById(R.id.error_label);
		descriptionInput = (EditText) findViewById(R.id.description_input);
		counterView = (TextView) findViewById(R.id.counter_view);

		UserInfo info = AccountManager.getUserInfo();
		if (info != null
				&& !TextUtils.isEmpty(info.description)) {
			// The text is set before the watcher and filters are attached, so pre-filling neither
			// reaches the watcher nor passes through the length filter.
			descriptionInput.setText(info.description);
			// Moves the cursor to the end of the pre-filled text.
			descriptionInput.setSelection(info.description.length());
		}
		updateCounter();

		descriptionInput.addTextChangedListener(textWatcher);

		InputFilter[] filters = { new DescriptionLengthFilter(this, 60) };
		descriptionInput.setFilters(filters);
		descriptionInput
				.setOnEditorActionListener(new DescriptionEditorActionListener(this));
		setRBtnEnabled(false);
	}

	protected void saveDescription() {
		// Trimmed, so leading and trailing spaces are never sent.
		final String descriptionStr = descriptionInput.getText().toString()
				.trim();

		UserInfo accountInfo = new UserInfo();
		accountInfo.description = descriptionStr;
		// The loading dialog appears only when updateUserInfo returns true, and the null check
		// stops a second press from opening another dialog while the field is still set.
		if (AccountManager.updateUserInfo(accountInfo,
				new DescriptionSaveListener(this, descriptionStr))) {
			if (progressDialog == null) {
				progressDialog = DialogUtils.showLoadingDialog(this);
			}
		}
	}

	public boolean updateSaveButton() {
		boolean enabled = false;
		errorLabel.setVisibility(View.INVISIBLE);
		// Whitespace-only text such as "  " counts as empty and keeps the button disabled; the
		// error label is hidden on every call.
		if (isInputEmpty(descriptionInput)) {
			setRBtnEnabled(false);
		} else {
			setRBtnEnabled(true);
			enabled = true;
		}
		return enabled;
	}

	Dialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_description);
		setTitle(R.string.text_description);
		setRBtnEnabled(false);
		initViews();
	}

	@Override
	protected void onRBtnPressed(View v) {
		saveDescription();
	}
}
