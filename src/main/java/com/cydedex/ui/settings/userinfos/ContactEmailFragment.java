/*
 * Lets the user attach a contact email by requesting a verification code for a typed address and
 * then submitting that code. Typing a valid address enables the send button. Sending starts an
 * asynchronous request that returns a verifyId, and also starts a 60-second resend countdown.
 * Submitting sends that id with the typed code, and on success posts event 421 carrying the
 * address before closing the page. The fields countingDown, verifyId and requestedEmail are shared
 * between the text watchers, the click handler and the network callbacks. An agreement dialog
 * appears whenever the checkbox is unchecked.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class ContactEmailFragment extends BaseFragment2 implements View.OnClickListener {

	private static final String TAG = "ContactEmailFragment";

	private InputEditTextView emailInput;
	private InputEditTextView codeInput;
	private TextView sendCodeButton;
	private LoadingBtn submitButton;
	/**
	 * Set only by a successful request callback that returns a non-empty id; until then a submit
	 * click does nothing.
	 */
	private String verifyId;
	private CountDownTimer resendTimer;
	private LinearLayout agreeLayout;
	private CheckBox  agreeCheckBox;
	private TextView agreeText;
	private TextView expireText;
	private AlertDialog  agreementDialog=null;
	/**
	 * True from a send click until the timer finishes or the request fails; while true, the email
	 * watcher keeps the send button disabled.
	 */
	private boolean countingDown;
	/**
	 * The trimmed address captured when the code was requested and stored together with verifyId,
	 * so later edits to the input do not change the address that is posted.
	 */
	private String requestedEmail;

	@Override
	protected void onPageCreate(Bundle savedInstanceState) {
		setTitle(R.string.contactemail);
	}

	@Override
	protected void initViews() {

		agreeCheckBox= (CheckBox) findView(R.id.cb);
		emailInput = (InputEditTextView) findView(R.id.iet_email);
		codeInput = (InputEditTextView) findView(R.id.iet_code);
		sendCodeButton = (TextView) findView(R.id.tv_sendcode);
		sendCodeButton.setOnClickListener(this);
		sendCodeButton.setEnabled(false);

		submitButton = (LoadingBtn) findView(R.id.lb_submit);
		submitButton.setOnClickListener(this);
		submitButton.setEnabled(false);

		agreeLayout=(LinearLayout)findView(R.id.ll_agree);
		agreeText=(TextView)findView(R.id.tv_agree);
		expireText=(TextView)findView(R.id.tv_expire);

		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			@Override
			public void afterTextChanged(Editable s) {
	   Logger.logInfoWithTag(TAG,emailInput.getEditText().getText().toString().trim());

				// The button is enabled only when the trimmed text passes isValidEmail and no
				// countdown is running.
				sendCodeButton.setEnabled(!countingDown && SystemUtils.isValidEmail(emailInput.getEditText().getText().toString().trim()));
			}
		});

		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Submit is enabled whenever the trimmed code is non-empty, whether or not a
				// verifyId has arrived yet.
				String password=codeInput.getEditText().getText().toString().trim();
				if(!TextUtils.isEmpty(password)){
					submitButton.setEnabled(true);
				}else{
					submitButton.setEnabled(false);
				}

			}
		});

		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Only unchecking opens the dialog; re-checking, including the re-check done by
				// the dialog's cancel button, triggers nothing.
				if(!isChecked){

					showAgreementDialog();

				}

			}
		});

		// 60 s total with a tick each second; the label shows whole seconds left by integer
		// division, so 59,400 ms remaining reads "59s".
		resendTimer = new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				sendCodeButton.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
			}

			@Override
			public void onFinish() {
				sendCodeButton.setText(getString(R.string.txt_edit_verification_resend));
				// Clears the flag so the email watcher can enable the button again, and enables it
				// directly whatever the input currently holds.
				countingDown = false;
				sendCodeButton.setEnabled(true);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_sendcode:

				// Puts the button into its counting state first; the request is asynchronous, so
				// the agreement text and timer start without waiting for its result.
				requestVerifyCode();
				agreeLayout.setVisibility(View.VISIBLE);

				agreeText.setText(getString(R.string.contactemail1,emailInput.getEditText().getText().toString().trim()));
				resendTimer.start();
				break;
			case R.id.lb_submit:
				String verityCode = codeInput.getEditText().getText().toString().trim();
				Logger.logInfoWithTag(TAG, "veryid:" + verifyId);
				// Needs both a verifyId from a successful request and a non-empty code; otherwise
				// the click is ignored silently.
				if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(verityCode)) {
					verifyEmail(verifyId, verityCode);
				}
				break;
		}
	}

	private void verifyEmail(String verifyId, String verityCode) {
		LoginManager.verifyPhoneCode(verifyId, verityCode, new LoginManager.ResultListener() {
			@Override
			public void onResult(int retCode) {
				if (ResponseUtils.isSuccess(retCode)) {
					Logger.logInfoWithTag(TAG, "verifyEmail---ok");
					AppUtils.showCenteredToast(getResources().getString(R.string.tip_success));
					// The address posted is the one the current verifyId was requested for.
					String email=requestedEmail;
					// ProfileFragment handles 421 by showing this address in its contact email
					// row.
					PermissionResultPoster.postResult(new EventMessage(421, email));

					closePage();

				} else {
					AppUtils.showCenteredToast(getResources().getString(R.string.txt_email_vertify_error_tip));
					Logger.logInfoWithTag(TAG, "verifyEmail---fail");
				}
			}
		});
	}

	private void requestVerifyCode() {

		// The counting state is set before the network call so a second tap cannot send another
		// request meanwhile.
		expireText.setVisibility(View.VISIBLE);
		countingDown = true;
		sendCodeButton.setEnabled(false);
		sendCodeButton.setText("Resend");

		final String email = emailInput.getEditText().getText().toString().trim();
		LoginManager.requestContactEmailVerify(email, new LoginManager.PhoneVerifyIdListener() {
			@Override
			public void onPhoneVerifyId(int retCode, String aVerifyId) {
				if (ResponseUtils.isSuccess(retCode)) {
					Logger.logInfo("verify_id:" + aVerifyId);
					// A success with an empty id leaves any earlier verifyId and requestedEmail in
					// place.
					if(!TextUtils.isEmpty(aVerifyId)) {
					verifyId = aVerifyId;
					requestedEmail = email;
					}
				} else {
					// On failure, shows the server's error message and restores the send button so
					// the user can retry at once.
					String  message=ResponseUtils. getErrorMessage(retCode);
					showToast(message);
					expireText.setVisibility(View.GONE);
					countingDown = false;
					sendCodeButton.setEnabled(true);
					sendCodeButton.setText("Resend");
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled so timer callbacks stop updating this page's views after it is destroyed.
		if (resendTimer != null) {
			resendTimer.cancel();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_contact_email, null);
	}




	private void showAgreementDialog(){



		getLayoutInflater();

		View dialogView= LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_contact_email_updata, null);

		// The dialog is built once and reused; show() runs before the window is set up, and the
		// transparent background, wrap-content size and content view are then applied to the shown
		// window.
		if(agreementDialog==null){

		agreementDialog = new AlertDialog.Builder(getContext()).create();
			agreementDialog.show();
			agreementDialog.setCancelable(true);
			Window window = agreementDialog.getWindow();
			window.setBackgroundDrawable(new BitmapDrawable());

			WindowManager.LayoutParams params = agreementDialog.getWindow().getAttributes();

			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;

			agreementDialog.getWindow().setAttributes(params);

			agreementDialog.getWindow().setContentView(dialogView);

		}else{
			agreementDialog.show();
		}

		TextView tv_ok=(TextView)dialogView.findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				agreementDialog.dismiss();
			}
		});

		// Cancel re-checks the box, which fires the checkbox listener with true and so opens no
		// new dialog; OK only dismisses and leaves the box unchecked.
		TextView tv_cancel=(TextView)dialogView.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				agreeCheckBox.setChecked(true);
				agreementDialog.dismiss();


			}
		});

	}
}
