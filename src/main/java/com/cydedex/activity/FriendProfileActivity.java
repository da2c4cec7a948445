/*
 * Shows one friend's profile from a ContactInfo passed in the launching intent. initViews fills
 * the name, phone, alias and gender, loadAvatar picks an avatar source, and loadContact asks
 * MomentManager for a fresh profile. onCreate must run initViews before the two loads because they
 * use the views it binds. Tapping the avatar opens ImageBrowserActivity and tapping the moments
 * row opens UserMomentsActivity. The action-bar right button opens FriendSettingActivity, whose
 * returned contact replaces the held one and can finish this screen when the friend was deleted.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.engine.ImageHelper;
import com.cydedex.engine.MomentManager;
import com.cydedex.manager.AccountManager;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.widget.CircleImgView;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友资料界面
 */
public class FriendProfileActivity extends ActbarActivity implements View.OnClickListener
{
	// 头像
	private CircleImgView avatarView;
	// 昵称
	private TextView nameView;
	// 别名
	private TextView aliasView;
	// 性别
	private ImageView genderIcon;
	// 好友电话
	private TextView phoneView;
	// 朋友圈layout
	private RelativeLayout momentsLayout;
	
	ImageView moreIconA;
	ImageView moreIconB;
	ImageView moreIconC;
	
	/**
	 * Sentinel gender value; initViews skips the gender switch when contact.gender equals it.
	 */
	public static int UNSET_VALUE = -1;
	
	private ContactInfo contact;
	/**
	 * Filled lazily with the contact's photo id the first time the avatar is tapped; every later
	 * tap reuses index 0.
	 */
	private List<String> imageIds = new ArrayList<String>();
	/**
	 * Used only for URL avatars in loadAvatar, so it must be created in onCreate before loadAvatar
	 * runs.
	 */
	private ImageLoader avatarParams = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setActbarStyle( 16 );
		setContentView( R.layout.activity_friendprofile );
		initActbar( R.string.layout_title_friends, R.drawable.btn_set_selector );
		avatarParams = new ImageLoader( -1, -1 );
		Intent intent = getIntent();
		// When the extra is absent, contact stays null.
		if ( intent != null && intent.hasExtra( "friend_request_profiles" ) ) {
			contact = (ContactInfo) intent.getSerializableExtra( "friend_request_profiles" );
		}
		initViews();
		loadAvatar();
		loadContact();
	}
	
	/** 
	 * 初始化view 
	 */
	private void initViews()
	{
		avatarView = (CircleImgView) findViewById( R.id.id_friendset_avatar );
		nameView = (TextView) findViewById( R.id.id_friend_name );
		aliasView = (TextView) findViewById( R.id.id_friend_nick );
		genderIcon = (ImageView) findViewById( R.id.id_friend_gender );
		phoneView = (TextView) findViewById( R.id.id_friend_phone );
		momentsLayout = (RelativeLayout) findViewById( R.id.id_friend_moments_layout );
		moreIconA = (ImageView) findViewById( R.id.id_friend_arrow );
		moreIconB = (ImageView) findViewById( R.id.id_friend_arrow_2 );
		moreIconC = (ImageView) findViewById( R.id.id_friend_arrow_3 );
		
		avatarView.setOnClickListener( this );
		momentsLayout.setOnClickListener( this );
		
		// Hides the settings button when this profile is the signed-in user's own, comparing ids
		// case-insensitively.
		if ( AccountManager.getUserId().equalsIgnoreCase( contact.getUserId() ) ) {
			setRBtnVisibility( View.GONE );
		}
		
		if ( contact != null ) {
			nameView.setText( contact.getDisplayName() );
			// An empty phone leaves the view with its layout text.
			if ( !TextUtils.isEmpty( contact.phone ) ) { 
				phoneView.setText( contact.phone );
			}
			// The alias falls back in order: alias, then secondAlias, then thirdAlias. The first
			// non-empty one wins; if all are empty the view keeps its layout text.
			if ( !TextUtils.isEmpty( contact.alias ) ) {
				aliasView.setText( contact.alias );
			} else if ( !TextUtils.isEmpty( contact.secondAlias ) ) {
				aliasView.setText( contact.secondAlias );
			} else if ( !TextUtils.isEmpty( contact.thirdAlias ) ) {
				aliasView.setText( contact.thirdAlias );
			}
			if ( contact.gender != UNSET_VALUE ) {
				// 0 hides the icon, and 1 and 2 load the male and female drawables. Any other
				// value keeps the layout's image.
				switch ( contact.gender ) {
					case 0:
						genderIcon.setVisibility( View.GONE );
						break;
					case 1:
						genderIcon.setImageDrawable( getResources().getDrawable( R.drawable.personal_male ) );
						break;
					case 2:
						genderIcon.setImageDrawable( getResources().getDrawable( R.drawable.personal_female ) );
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * 加载头像
	 */
	private void loadAvatar()
	{
		// A photo id takes priority over a photo URL. In both branches a contact whose display
		// name equals the administrator string gets the bundled admin image instead. With neither,
		// the view keeps its layout image.
		if ( contact.hasPhotoId() ) {
			if ( contact.getDisplayName().equals( CydedexApp.getResString( R.string.mobe_administrator ) ) ) {
				avatarView.setImageResource( R.drawable.img_admin_head );
			} else {
				ImageHelper.displayImage( contact.photoId, 2, avatarView );
			}
		} else if ( !TextUtils.isEmpty( contact.photoUrl ) ) {
			if ( contact.getDisplayName().equals( CydedexApp.getResString( R.string.mobe_administrator ) ) ) {
				avatarView.setImageResource( R.drawable.img_admin_head );
			} else {
				avatarParams.displayImage( contact.photoUrl, avatarView );
			}
		}
	}
	
	/**
	 * 从服务器获取联系人资料
	 */
	private void loadContact()
	{
		// The reply arrives asynchronously through ProfileCallback, which is given this activity.
		MomentManager.fetchProfile( contact.getUserId(), new ProfileCallback( this ) );
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() ) {
		case R.id.id_friendset_avatar:
			// Without a photo id there is nothing to browse, so a URL-only avatar also ends here
			// with a toast.
			if ( TextUtils.isEmpty( contact.photoId ) ) {
				ToastUtils.showToast( this, R.string.personal_picture_error );
				return;
			}
			if ( imageIds.size() <= 0 ) {
				imageIds.add( contact.photoId );
			}
			Intent intent = new Intent( this, ImageBrowserActivity.class );
			// ImageBrowserActivity finishes at once if this extra is empty.
			intent.putExtra( "image_id", imageIds.get( 0 ) );
			startActivity( intent );
			break;
		case R.id.id_friend_moments_layout: // 朋友动态
			intent = new Intent( this, UserMomentsActivity.class );
			intent.putExtra( "user_id", contact.getUserId() );
			startActivity( intent );
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onRBtnPressed( View v )
	{
		Intent intent = new Intent( FriendProfileActivity.this, FriendSettingActivity.class );
		// The settings screen sends the possibly edited contact back under friendsetcon; request
		// code 9210 matches the case in onActivityResult.
		intent.putExtra( "mContact", contact );// 改变之后需要回传
		startActivityForResult( intent, 9210 );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		switch ( requestCode ) {
		case 9210:
			if ( data != null ) {
				// The returned contact always replaces the held one, but the name view is
				// refreshed only when a remark name is set.
				if ( data.getSerializableExtra( "friendsetcon" ) != null ) {
					contact = (ContactInfo) data.getSerializableExtra( "friendsetcon" );
					if ( !TextUtils.isEmpty( contact.remarkName ) ) {
						nameView.setText( contact.getDisplayName() );
					}
				}
				// A deletion reported by the settings screen also closes this profile.
				if ( data.hasExtra( "friend_deleted" ) && true == data.getBooleanExtra( "friend_deleted", false ) ) {
					finish();
				}
			}
			break;

		default:
			break;
		}
	}
}
