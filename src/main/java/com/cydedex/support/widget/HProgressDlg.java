/*
 * Shows an upgrade progress dialog that fills the window's width and can switch between a progress
 * state and a failure state. Callers choose the content through the constructor, either as a
 * layout resource or as a prebuilt view. onCreate sets that content and then looks up the child
 * views, so setProgress and switchView need the dialog to have been created first.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;

public class HProgressDlg extends Dialog
{
	private TextView mTvTitle;				// Title_View
	private ProgressBar mProgressBar;		// Progress_Bar
	private ImageView mIvFailed;			// 失败时显示
	private View mVLine;
	private TextView mVCancel;				// 取消_View
	private TextView mVOk;					// 确定_View
	
	/**
	 * -1 marks that no resource was given; onCreate uses the resource only when it is positive and
	 * otherwise falls back to mLayoutView.
	 */
	private int mLayoutResID = -1;
	private View mLayoutView = null;
	
	
	public HProgressDlg( Context context ) {
		super( context );
	}
	
	public HProgressDlg( Context context, int resID )
	{
		super( context );
		mLayoutResID = resID;
	}
	
	public HProgressDlg( Context context, View view )
	{
		super( context );
		mLayoutView = view;
	}
	
	protected void initView()
	{
		mTvTitle = (TextView)findViewById( R.id.id_title );
		mProgressBar = (ProgressBar)findViewById( R.id.idProgress );
		mIvFailed = (ImageView)findViewById( R.id.idIvFailed );
		mVLine = findViewById( R.id.idLine);
		mVCancel = (TextView) findViewById( R.id.id_cancel );
		mVOk = (TextView) findViewById( R.id.id_ok );
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState ); 
		
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		if ( mLayoutResID > 0 ) {
			setContentView( mLayoutResID );
		}
		else if ( mLayoutView != null ){
			setContentView( mLayoutView );
		}
		
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
	    attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.horizontalMargin = 0f;
		getWindow().setAttributes( attr );
		
		// Views are looked up only after the content is set, because findViewById searches that
		// content.
		initView();
	}
	
	public void setProgress( int progress )
	{
		mProgressBar.setProgress( progress );
	}
	
	public void switchView( boolean bFailed )
	{
		if ( bFailed )
		{
			mTvTitle.setText( R.string.title_upgrade_failed );
		}
		else
		{
			mTvTitle.setText( R.string.title_upgrade );
		}
		
		// In the failure state the bar is hidden and the failed icon, the line and the OK button
		// are shown. The cancel text turns red100 on failure and blue300 otherwise.
		mProgressBar.setVisibility( bFailed ? View.GONE : View.VISIBLE );
		mIvFailed.setVisibility( bFailed ? View.VISIBLE : View.INVISIBLE );
		mVLine.setVisibility( bFailed ? View.VISIBLE : View.GONE );
		
		int normal_color = CydedexApp.getInstance().getResources().getColor( R.color.blue300 );
		int failed_color = bFailed ? CydedexApp.getInstance().getResources().getColor( R.color.red100 ) : normal_color;
		mVCancel.setTextColor( failed_color );
		mVOk.setVisibility( bFailed ? View.VISIBLE : View.GONE );
	}
}
