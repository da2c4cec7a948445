/*
 * Shows one image id, taken from the launching intent or from saved state, in a ViewPager through
 * ImagePagerAdapter, starting at page 0. The activity closes at once when no id is available.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.cydedex.R;

/**
 * 图片查看界面
 */
public class ImageBrowserActivity extends BaseActivity
{
	private ViewPager pager;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_imagebrowser );

		Intent intent = getIntent();
		if ( null != intent ) {
			imageId = intent.getStringExtra( "image_id" );
		} else if ( null != savedInstanceState ) {
			imageId = savedInstanceState.getString( "image_id" );
		}
		if ( TextUtils.isEmpty( imageId ) ) {
			finish();
			return;
		}

		initPager();
	}

	private void initPager()
	{
		pager = (ViewPager) findViewById( R.id.id_image_pager );
		pager.setAdapter( new ImagePagerAdapter( this, getSupportFragmentManager() ) );
		pager.setCurrentItem( 0 );
	}
	/**
	 * Declared after initPager, but onCreate sets it before initPager runs.
	 */
	String imageId = null;
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// onCreate reads this back when no intent is present.
		outState.putString( "image_id", imageId );
	}
}
