/*
 * Compose screen for posting a moment with text and optional photos taken from the "photo" extra.
 * The first photo is previewed. A text watcher keeps the remaining-count label current against a
 * limit of 100, and each Chinese ideograph counts twice. submitMoment passes the text and photos
 * to MomentManager.postMoment. startUpload runs UploadRunnable on a new thread, and initHandler
 * creates an UploadHandler once. Back opens a discard dialog whose first button finishes the
 * screen.
 */
package com.cydedex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dialog.fragment.DialogListener;
import com.dialog.fragment.ListDialog;
import com.cydedex.R;
import com.cydedex.device.MomentManager;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.photo.PhotoLoader;
import com.cydedex.support.widget.photo.PhotoLoader.AlignType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostMomentActivity extends ActbarActivity implements DialogListener {
	LoadingBtn submitButton;
	private TextView countText;
	EditText contentEdit;
	String content;
	List<String> photoPaths = null;
	List<String> selectedPaths = null;
	private MomentManager momentService = null;
	Handler handler = null;
	private ImageView photoPreview;
	private ListDialog confirmDialog;
	View.OnClickListener submitClickListener = new SubmitClickListener(this);
	
	/**
	 * The pattern has no groups, so groupCount() is 0 and each match adds exactly one. Example:
	 * "ab你好" gives 2.
	 */
	final int countChineseChars(String string) 
	{
		int count = 0;
		Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
		Matcher m = p.matcher(string);
		while (m.find()) {
			for (int i = 0; i <= m.groupCount(); i++) 
				count++;  
		}
		return count;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_moment);
		setTitle(R.string.public_moment);
		
		Intent intent = getIntent();
		// Unchecked cast: the extra is expected to be a serializable list of path strings.
		if (intent != null && intent.hasExtra("photo"))
			photoPaths = (List<String>) intent.getSerializableExtra("photo");
		
		momentService = MomentManager.getInstance();
		initViews();
	}
	
	private void initViews() 
	{
		photoPreview = (ImageView) findViewById(R.id.post_moment_photo_preview);
		contentEdit = (EditText) findViewById(R.id.post_moment_content_edit);
		submitButton = (LoadingBtn) findViewById(R.id.post_moment_submit);
		countText = (TextView) findViewById(R.id.post_moment_result_count);
		if (NetworkUtils.isEmpty(photoPaths)) {// 如果没有相片则隐藏相片预览控件
			photoPreview.setVisibility(View.GONE);
		}
		else {
			photoPreview.setVisibility(View.VISIBLE);
			// Only the first path is previewed.
			PhotoLoader.getInstance(3, AlignType.LIFO)
			.loadImage(photoPaths.get(0), photoPreview);
		}
		submitButton.setOnClickListener(submitClickListener);
		// The label is set before the watcher is attached, so it is correct even before the first
		// edit.
		updateCount();
		contentEdit.addTextChangedListener(textWatcher);
		// Uses the same limit of 100 as updateCount.
		InputFilter[] filters = {new MaxLengthFilter(this, 100)};
		contentEdit.setFilters(filters);
	}
	
	final TextWatcher textWatcher = new ContentTextWatcher(this);
	
	final void submitMoment(String string, List<String> photos) 
	{
		momentService.postMoment(string, photos, new SubmitCallback(this));
	}
	
	final void startUpload()
	{
		new Thread(new UploadRunnable(this)).start();
	}
	
	@SuppressLint("HandlerLeak")
	final void initHandler() {
		// The handler is built only once and reused on later calls.
		if (handler == null) 
			handler = new UploadHandler(this);
	}
	
	private void showDiscardDialog()
	{
		// onDismiss clears confirmDialog, so a dismissed dialog is built again. Otherwise the
		// existing one is shown again.
		if (confirmDialog == null) {
			confirmDialog = ListDialog.createBuilder(this, getSupportFragmentManager())
					.setButtonText(2131165242).setTitle(getString(R.string.discard_dialog_title))
					.setCancelable(true).setListener(this).show();
		}
		else {
			confirmDialog.show();
		}
	}
	
	final void updateCount() {
		// Ideographs count twice because they are added to the full length. Example: "ab你好" gives
		// 2 + 4 = 6, so the label reads "94".
		int count = countChineseChars(contentEdit.getText().toString()) + contentEdit.getText().length();
		countText.setText(String.valueOf(100 - count));
	}
	//====================================================================
	// implement the interfaces
	//
	@Override
	public void onButtonClick(ListDialog dialog, int item) {
		// Only button 0 of the discard dialog closes the screen.
		if (dialog == confirmDialog && item == 0) {
			finish();
		}
	}

	@Override
	public void onDismiss(ListDialog dialog, boolean isCancel) {
		confirmDialog = null;
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called, so back always opens the dialog instead of leaving.
		showDiscardDialog();
	}
	
}
