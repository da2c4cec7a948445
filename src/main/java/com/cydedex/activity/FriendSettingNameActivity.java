/*
 * Edits a friend's remark name. The field starts with the contact's display name, the save button
 * sends it through FriendApi.updateFriendSettings, and back returns it to FriendSettingActivity
 * under friendnamemodify. A SaveNameClickListener and a NameTextWatcher, each given this activity,
 * drive saving and the hint and error labels.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.FriendApi;
import com.cydedex.support.widget.LoadingBtn;

/**
 * 好友修改好友备注
 */
public class FriendSettingNameActivity extends ActbarActivity 
{
	private ContactInfo contact;
	
	/**
	 * saveName passes this value for both flag arguments of updateFriendSettings.
	 */
	public static int MODE_NAME = -1;
	public static int MODE_ALIAS = -1;
	
	EditText nameInput; // 好友修改别名
	
	LoadingBtn saveButton; // 保存 
	
	TextView hintText; //  提示文本
	
	TextView errorText; // 错误提示
	
	/**
	 * Stays empty until saveName runs, so backing out without saving returns no name extra.
	 */
	String newName = ""; // 新的修改名字
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_friend_setting_name );
		contact = (ContactInfo) getIntent().getSerializableExtra( "mContact" );
		setTitle( R.string.friendsetting_name_title );
		initViews();
	}
	
	/**
	 * 初始化Views
	 */
	private void initViews()
	{
		errorText = (TextView) findViewById( R.id.id_mame_length_error );
		hintText = (TextView) findViewById( R.id.id_name_hint );
		nameInput = (EditText) findViewById( R.id.id_friend_modify_edit );
		saveButton =  (LoadingBtn) findViewById(R.id.btn_commit); 
		nameInput.setText( contact.getDisplayName() );
		// Puts the cursor after the last character of the prefilled name.
		nameInput.setSelection( contact.getDisplayName().length() );// 将光标移动到文本的尾部
		saveButton.setOnClickListener( new SaveNameClickListener( this ) );
		nameInput.addTextChangedListener( textWatcher );
		// 重置提示文本
		resetHint();
	}

	/**
	 * 请求新的名字
	 */
	protected void saveName()
	{
		newName = nameInput.getText().toString();
		// The spinner starts only when the request is sent; SaveNameCallback handles the reply.
		if ( FriendApi.updateFriendSettings( contact.getUserId(), null, newName == null ? "" : newName, MODE_NAME, MODE_NAME, new SaveNameCallback( this ) ) ) {
			saveButton.startLoading();
		}
	}

	/**
	 * 结果返回
	 */
	private void returnNewName()
	{
		Intent intent = getIntent();
		// An empty name adds no extra, and FriendSettingActivity then keeps the old name.
		if ( !TextUtils.isEmpty( newName ) ) {
			intent.putExtra( "friendnamemodify", newName );
		}
		setResult( RESULT_OK, intent );
	}
	
	
	@Override
	public void onBackPressed()
	{
		returnNewName();
		super.onBackPressed();
	}
	/**
	 * 输入文本框改变监听
	 */
	private TextWatcher textWatcher = new NameTextWatcher( this );

	/**
	 * 重置提示文本
	 */
	public boolean resetHint()
	{
		// Shows the hint, hides the error and always returns true.
		hintText.setVisibility( View.VISIBLE );
		errorText.setVisibility( View.INVISIBLE );
		return true;
	}
}
