/*
 * Lists pending friend requests, passed in the launching intent as a serialized List<ContactInfo>,
 * through FriendRequestAdapter in a SwipeListView.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.dlv.SwipeListView;

import java.util.List;

/**
 * 新的好友请求
 */
public class FriendRequestActivity extends ActbarActivity
{
	SwipeListView listView;
	List<ContactInfo> requests;
	FriendRequestAdapter adapter;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_notification_friendlist );
		setTitle( R.string.layout_title_gethelp );
		Intent intent = getIntent();
		if ( intent != null && intent.hasExtra( "friend_request_list" ) ) {
			// If the extra is missing, requests stays null and is handed to the adapter as is.
			requests = (List<ContactInfo>) intent.getSerializableExtra( "friend_request_list" );
		}
		initViews();
	}
	
	/** 
	 * 初始化view 
	 */
	private void initViews()
	{
		listView = (SwipeListView) findViewById( R.id.id_friend_listView );
		adapter = new FriendRequestAdapter( this, this, requests );
		listView.setAdapter( adapter );
		// The left offset is the screen width minus a dimension resource, in pixels. For example,
		// a 1080 px screen minus 60 px gives 1020.
		listView.setOffsetLeft( getResources().getDisplayMetrics().widthPixels - getResources().getDimension( R.dimen.add_texpadding_top ) );
	}
}
