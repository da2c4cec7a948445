/*
 * Routes a push alarm. It takes the AlarmInfo from the intent and forwards it to MainActivity when
 * logged in, or to StartActivity when there is no network or setup is incomplete, finishing itself
 * in those cases. The window flags let it show over the lock screen and turn the display on. Login
 * check results arriving through LoginCallback are routed the same way, by success or failure.
 */
package com.cydedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.AlarmInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.manager.AccountManager;
import com.cydedex.manager.LoginCallback;
import com.cydedex.support.util.NetworkUtils;

/**
 * 推送信息处理中转界面
 */
public class InformationActivity extends BaseActivity implements LoginCallback
{
	private AlarmInfo alarmInfo;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
		setContentView( R.layout.activity_information );
		handleIntent( getIntent() );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// A new push delivered to the running instance goes through the same routing.
		handleIntent( intent );
	}

	/**
	 * 推送信息处理
	 * @param intent
	 */
	private void handleIntent( Intent intent )
	{
		if ( intent != null ) {
			// Without the extra, the previous alarmInfo is kept and forwarded.
			if ( intent.hasExtra( "alarm_info" ) ) {
				alarmInfo = (AlarmInfo) intent.getSerializableExtra( "alarm_info" );
			}
		}
		// The first matching check decides the route. When not logged in but a network is
		// available and setup is complete, no branch runs and this activity stays open.
		if ( AccountManager.isLoggedIn() ) {
			launchMain();
		} else if ( !NetworkUtils.isNetworkAvailable( InformationActivity.this ) ) {
			launchStart();
		} else if ( !AccountManager.isSetupComplete( InformationActivity.this ) ) {
			launchStart();
		}
	}
	
	/**
	 * 开启登陆界面
	 */
	private void launchStart()
	{
		Intent intent = new Intent( this, StartActivity.class );
		intent.putExtra( "alarm_info", alarmInfo );
		// CLEAR_TOP with SINGLE_TOP reuses an existing StartActivity in the task and delivers this
		// intent to its onNewIntent instead of stacking a new copy.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		startActivity( intent );
		finish();
	}
	
	/**
	 * 开启主界面
	 */
	private void launchMain()
	{
		Intent intent = new Intent( this, MainActivity.class );
		intent.putExtra( "alarm_info", alarmInfo );
		// Uses the same flags as launchStart, so a running MainActivity receives the alarm through
		// onNewIntent.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		startActivity( intent );
		finish();
	}
	
	@Override
	public void onCheckResult( int nResult )
	{
		// A successful login check goes to the main screen; every other result goes to the start
		// screen.
		if ( ResponseUtils.isSuccess( nResult ) ) {
			launchMain();
		} else {
			launchStart();
		}
	}
}
