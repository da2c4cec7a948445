/*
 * Friend settings screen that edits the remark name, toggles two per-friend flags and deletes the
 * friend, working on the ContactInfo passed under mContact. Name edits go through
 * FriendSettingNameActivity with request code 9207 and are written into the contact. Each toggle
 * flips muteState or secondState and sends both values through FriendApi.updateFriendSettings,
 * showing a spinner in place of the icon while the request is pending. Back sends the contact back
 * under friendsetcon with RESULT_OK, where FriendProfileActivity reads it.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.AccountManager;
import com.cydedex.manager.FriendApi;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.LoadingBtn;

/**
 * 好友设置页面
 */
public class FriendSettingActivity extends ActbarActivity implements View.OnClickListener
{
	// 修改名字
	private View nameRow;
	private TextView nameText;
	// mute状态
	public int muteState = 1;
	// mute状态
	public int secondState = 0;
	
	ImageView muteIconA;
	ImageView muteIconB;
	ProgressBar muteProgressA;
	ProgressBar muteProgressB;
	
	public static int UNSET_VALUE = -1;
	// 删除好友按钮
	LoadingBtn deleteButton;
	
	ContactInfo contact;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_friend_setting );
		contact = (ContactInfo) getIntent().getSerializableExtra( "mContact" );
		if ( contact != null ) {
			muteState = contact.muteState;
			secondState = contact.secondState;
		}
		setTitle( R.string.friendsetting_title );
		initViews();
	}
	
	/** 
	 * 初始化view 
	 */
	private void initViews()
	{
		nameRow = findViewById( R.id.id_friend_name_row );
		nameText = (TextView) findViewById( R.id.id_friend_name_nick );
		if ( contact != null ) {
			nameText.setText( contact.getDisplayName() );
		}
		muteIconA = (ImageView) findViewById( R.id.id_friend_set_check );
		// Values other than 0 or 1 only enable the icon and leave its selection as the layout sets
		// it.
		if ( muteState == 1 ) {
			muteIconA.setSelected( false );
		} else if ( muteState == 0 ) {
			muteIconA.setSelected( true );
		} else {
			muteIconA.setEnabled( true );
		}
		muteIconB = (ImageView) findViewById( R.id.id_friend_set_check_2 );
		if( secondState == 1 ){
			muteIconB.setSelected( true );
		}else if( secondState == 0 ) {
			muteIconB.setSelected( false );
		}else {
			muteIconB.setEnabled( true );
		}
		muteProgressA = (ProgressBar) findViewById( R.id.id_friend_set_loading );
		muteProgressB = (ProgressBar) findViewById( R.id.id_friend_set_loading_2 );
		deleteButton = (LoadingBtn) findViewById( R.id.id_friend_delete_button );
		// Hides the delete button when the contact is the signed-in user, comparing ids
		// case-insensitively.
		if ( AccountManager.getUserId().equalsIgnoreCase( contact.getUserId() ) ) {
			deleteButton.setVisibility( View.INVISIBLE );
		}
		nameRow.setOnClickListener( this );
		muteIconA.setOnClickListener( this );
		muteIconB.setOnClickListener( this );
		deleteButton.setOnClickListener( this );
	}
	
	protected void deleteFriend()
	{
		// Starts the button spinner and then calls FriendApi.requestFriendInfo for this contact;
		// LoadFriendsCallback receives the reply.
		deleteButton.startLoading();// 启动loading
		FriendApi.requestFriendInfo( contact.getUserId(), new LoadFriendsCallback( this ) );
	}
	private void returnResult()
	{
		// Reuses the launching intent as the result, so its extras, including mContact, go back
		// along with friendsetcon.
		Intent intent = getIntent();
		intent.putExtra( "friendsetcon", contact );
		setResult( RESULT_OK, intent );
		finish();
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		switch ( requestCode ) {
		case 9207:
			if ( data != null ) {
				String modifyName = data.getStringExtra( "friendnamemodify" );
				// A blank name is ignored, so the contact keeps its previous remark name.
				if ( !NetworkUtils.isBlank( modifyName ) ) {
					contact.remarkName = modifyName;
					nameText.setText( contact.getDisplayName() );
				}
			}
			break;
		}
	}
	@Override
	public void onBackPressed()
	{
		returnResult();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() ) {
		case R.id.id_friend_name_row:
			Intent intent = new Intent( this, FriendSettingNameActivity.class );
			intent.putExtra( "mContact", contact );
			startActivityForResult( intent, 9207 );
			break;
		case R.id.id_friend_set_check: // 免打扰设置
			// Only 0 and 1 flip; any other value is sent unchanged.
			if ( muteState == 1 ) {
				muteState = 0;
			} else if ( muteState == 0 ) {
				muteState = 1;
			}
			// The icon becomes a spinner only when updateFriendSettings returns true, and
			// ToggleFirstCallback handles the reply. The local state has already flipped whether
			// or not the request was sent.
			if ( FriendApi.updateFriendSettings( contact.getUserId(), null, null, muteState, secondState, new ToggleFirstCallback( this ) ) ) {
				muteIconA.setVisibility( View.GONE );
				muteProgressA.setVisibility( View.VISIBLE );
			}
			break;
		case R.id.id_friend_set_check_2:
			if ( secondState == 1 ) {
				secondState = 0;
			} else if ( secondState == 0 ) {
				secondState = 1;
			}
			if ( FriendApi.updateFriendSettings( contact.getUserId(), null, null, muteState, secondState, new ToggleSecondCallback( this ) ) ) {
				muteIconB.setVisibility( View.GONE );
				muteProgressB.setVisibility( View.VISIBLE );
			}
			break;
		case R.id.id_friend_delete_button: // 删除好友
			// Deletion waits for the user's choice in the confirm dialog, which is passed to
			// DeleteFriendConfirmCallback.
			DialogUtils.showConfirmDialog( this, R.string.friend_set_alert, R.string.exit_dialog_cancel, R.string.exit_dialog_ok, new DeleteFriendConfirmCallback( this ) );
			break;
		}
	}
}
