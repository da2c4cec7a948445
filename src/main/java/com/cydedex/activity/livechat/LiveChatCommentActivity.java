/*
 * Collects a text comment on a live-chat conversation and submits it through ChatApi.sendComment,
 * with the stored conversation token and a comment type taken from the launch intent. Tapping the
 * title's left or right view sends the same data; the two differ only in which callback class
 * handles the response.
 */
package com.cydedex.activity.livechat;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.activity.BaseActivity;
import com.cydedex.request.ChatApi;
import com.cydedex.support.preference.AppSettings;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.titleview.TextTextTextTitleView;

public class LiveChatCommentActivity extends BaseActivity implements View.OnClickListener
{
	private TextTextTextTitleView titleView;
	private EditText inputEdit;
	/**
	 * Read from the "key" intent extra in onCreate, defaulting to 0.
	 */
	private int commentType = 0;
	private String conversationToken;

	Dialog progressDialog = null;

	private void setListeners()
	{
		titleView.setOnTitleClickListener(this);
	}
	
	private void initViews()
	{
		titleView = (TextTextTextTitleView) findViewById(R.id.alc_title);
		inputEdit = (EditText) findViewById(R.id.alc_ed);
	}

	@Override
	public void onClick(View v)
	{
		// Leading and trailing spaces are trimmed; empty text is still sent.
		String commentText = inputEdit.getText().toString().trim();
		// A loading dialog is shown and the token read on every title click, before checking which
		// view was tapped.
		progressDialog = DialogUtils.showLoading(this);
		conversationToken = AppSettings.getString("conversation_token", null);
		
		if(v == titleView.getLeftView())
		{
			ChatApi.sendComment(conversationToken, commentType, commentText, new CommentLeftCallback(this));
		}
		
		if(v == titleView.getRightView())
		{
			ChatApi.sendComment(conversationToken, commentType, commentText, new CommentRightCallback(this));
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_livechat_comment);

		commentType = getIntent().getIntExtra("key", 0);
		initViews();
		setListeners();
	}


}
