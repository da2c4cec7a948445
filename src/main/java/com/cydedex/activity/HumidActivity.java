/*
 * Shows humidity charts for one device in two tabs: a 24-hour bar chart and a one-month chart.
 * onCreate finds the device through DeviceManager or the saved state, shows a loading dialog that
 * cannot be cancelled and registers DeviceLoadCallback with ClientListener. requestCharts sends
 * two ChartApi requests, and their callbacks receive the results. onDataLoaded builds the
 * fragments and closes the dialog only after the day, week and device flags are all set.
 */
package com.cydedex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.DeviceItem2;
import com.cydedex.data.PivotDataItem;
import com.cydedex.engine.ClientListener;
import com.cydedex.engine.DeviceManager;
import com.cydedex.fragment.BarChartLayout;
import com.cydedex.fragment.WeekChartFragment;
import com.cydedex.manager.ChartApi;
import com.cydedex.support.widget.LoadingDlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 湿度activity
 */
public class HumidActivity extends ActbarTabActivity
{
	/** 按天数据显示 */
	private BarChartLayout dayFragment;
	/** 按月数据显示 */
	private WeekChartFragment weekFragment;
	
	private Fragment[] fragments;
	private FragmentManager fragmentManager;
	/**
	 * Index of the visible tab; it is -1 until switchTo first succeeds.
	 */
	private int currentIndex = -1;

	private DeviceItem2 device = null;

	ArrayList<PivotDataItem> dayItems = new ArrayList<PivotDataItem>();
	ArrayList<PivotDataItem> weekItems = new ArrayList<PivotDataItem>();
	
	//缩放比例
	public static float scale;
	/**
	 * Passed unchanged to both chart fragments; nothing in this class changes it from 0.
	 */
	int timeOffset = 0;
	
	/**
	 * 时间label与hour对应map
	 */
	public static Map<String, Integer> hourByLabel;

	/**
	 * hour与时间label对应map
	 */
	public static Map<Integer, String> labelByHour;

	public static boolean ready = false;

	/**
	 * onDataLoaded goes ahead only when all three of these flags are true.
	 */
	boolean dayDataLoaded = false;
	boolean weekDataLoaded = false;
	boolean deviceLoaded = false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_humid );
		setTabTexts( R.string.device_humidity_graph_24hours, R.string.device_humidity_graph_one_month );
		
		// load device
		device = (DeviceItem2) DeviceManager.getDevice( getIntentExtraId() );
		// Falls back to the copy stored by onSaveInstanceState when DeviceManager no longer
		// returns the device.
		if( null == device && null != savedInstanceState ) {
			device = (DeviceItem2) savedInstanceState.getSerializable( "savedInstanceState_deviceitem" );
		}
		
		loadingDlg = new LoadingDlg( this );
		loadingDlg.setCanceledOnTouchOutside( false );
		loadingDlg.show();
		// Touches outside the dialog are ignored, and key presses go to LoadingCancelListener.
		loadingDlg.setOnKeyListener( new LoadingCancelListener( this ) );
		fragmentManager = getSupportFragmentManager();
		
		// Reads device.serial, so a device must have been found by this point.
		ClientListener.registerListener( device.serial, new DeviceLoadCallback( this ) );
		initLabelMap();
		initHourMap();
	}

	LoadingDlg loadingDlg;

	final void onDataLoaded() {
		// Each finished load calls this. Only the call that completes the last of the three flags
		// refreshes the tabs, in whatever order the loads finish.
		if( dayDataLoaded && weekDataLoaded && deviceLoaded ) {
			refreshTabs();
			if( loadingDlg != null )
				loadingDlg.cancel();
		}
	}

	final void exitActivity() {
		if( loadingDlg != null )
			loadingDlg.cancel();
		finish();
	}
	
	/**
	 * Sends the 24-hour request starting at dayAgoSeconds and the one-month request starting at
	 * monthAgoSeconds. Both end at nowSeconds, and each has its own callback.
	 */
	final void requestCharts() {
		// day charts
		ChartApi.requestChart( device.deviceId, 2, 0, 50, 2, 0, dayAgoSeconds(), nowSeconds(), new DayChartCallback( this ) ); 
		// week charts
		ChartApi.requestChart( device.deviceId, 1, 0, 50, 2, 0, monthAgoSeconds(), nowSeconds(), new WeekChartCallback( this ) );
	}
	
	/**
	 * 返回当前事件的秒级时间戳
	 */
	private int nowSeconds()
	{
		// Divides milliseconds by 1000 to get seconds, so 1,700,000,000,000 ms gives
		// 1,700,000,000.
		return (int) ( System.currentTimeMillis() / 1000 );
	}
	/**
	 * 返回一天前的时间戳
	 */
	private int dayAgoSeconds()
	{
		// 86400 = 24 × 60 × 60 seconds.
		return nowSeconds() - 86400;
	}
	/**
	 * 返回一月前的时间戳
	 */
	private int monthAgoSeconds()
	{
		// 2592000 = 30 × 86400, a 30-day window.
		return nowSeconds() - 2592000;
	}
	@SuppressLint("UseSparseArrays")
	public void initLabelMap() {
		// Each call replaces the static map. Hours 0–11 get AM labels and 12–23 get PM labels,
		// with 13–23 zero-padded but 1–9 not, so lookups must use these exact strings.
		labelByHour = new HashMap<Integer, String>();
		labelByHour.put( 0, "12:00AM" );
		labelByHour.put( 1, "1:00AM" );
		labelByHour.put( 2, "2:00AM" );
		labelByHour.put( 3, "3:00AM" );
		labelByHour.put( 4, "4:00AM" );
		labelByHour.put( 5, "5:00AM" );
		labelByHour.put( 6, "6:00AM" );
		labelByHour.put( 7, "7:00AM" );
		labelByHour.put( 8, "8:00AM" );
		labelByHour.put( 9, "9:00AM" );
		labelByHour.put( 10, "10:00AM" );
		labelByHour.put( 11, "11:00AM" );
		labelByHour.put( 12, "12:00PM" );
		labelByHour.put( 13, "01:00PM" );
		labelByHour.put( 14, "02:00PM" );
		labelByHour.put( 15, "03:00PM" );
		labelByHour.put( 16, "04:00PM" );
		labelByHour.put( 17, "05:00PM" );
		labelByHour.put( 18, "06:00PM" );
		labelByHour.put( 19, "07:00PM" );
		labelByHour.put( 20, "08:00PM" );
		labelByHour.put( 21, "09:00PM" );
		labelByHour.put( 22, "10:00PM" );
		labelByHour.put( 23, "11:00PM" );
	}
	
	/**
	 * 刷新
	 */
	private void refreshTabs()
	{
		// initFragments' own switchTo(currentIndex) does nothing because the index is unchanged.
		// On the first load, the switchTo(0) below shows the day tab.
		initFragments();

		if ( currentIndex == -1 ) {
			switchTo( 0 );
		} else {
			switchTo( currentIndex );
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onTabClick( View v, int index )
	{
		switchTo( index );
	}

	/**
	 * 初始化Fragments
	 */
	private void initFragments()
	{
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		// The scale is the smaller of the width and height ratios to a 720×1080 reference. For
		// example, a 1080×1920 screen gives min(1.5, 1.78) = 1.5.
		float width = dm.widthPixels / 720f;
		float height = dm.heightPixels / 1080f;
		scale = Math.min( width, height );
		
		// 按天的fragment
		dayFragment = BarChartLayout.create( device, dayItems, nowSeconds() * 1000L, timeOffset );
		// 按月的fragment
		weekFragment = WeekChartFragment.create( device, weekItems, nowSeconds() * 1000L, timeOffset );
		
		// Array order fixes the tab indexes: 0 is the day chart and 1 the month chart, matching
		// the tab texts set in onCreate.
		fragments = new Fragment[]{ dayFragment, weekFragment };
		switchTo( currentIndex );
	}
	
	/**
	 * 回制定的tab界面
	 */
	public void switchTo( int index )
	{
		// Does nothing before the fragments exist, for an index at or past the end, or for the tab
		// already shown.
		if ( fragments != null && index < fragments.length && currentIndex != index ) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			if ( currentIndex != -1 ) {
				transaction.hide( fragments[ currentIndex ] );
			}
			Fragment targetFragment = fragments[ index ];
			// On first display the fragment is added to the container. Later switches only show
			// it, so hidden fragments keep their state.
			if ( !targetFragment.isAdded() ) {
				transaction.add( R.id.id_humid_output, targetFragment ).commit();
			} else {
				transaction.show( targetFragment ).commit();
			}
			currentIndex = index;
			setTabSelected( currentIndex );
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putSerializable( "savedInstanceState_deviceitem", device );
	}

	@Override
	public void onBackPressed()
	{
		exitActivity();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back is consumed while the loading dialog is showing.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			if( loadingDlg.isShowing() )
				return true;
		}
		return super.onKeyDown( keyCode, event );
	}
	
	public void initHourMap()
	{
		// Inverse of labelByHour, using the same label strings.
		hourByLabel = new HashMap<String, Integer>();
		hourByLabel.put( "12:00AM", 0 );
		hourByLabel.put( "1:00AM", 1 );
		hourByLabel.put( "2:00AM", 2 );
		hourByLabel.put( "3:00AM", 3 );
		hourByLabel.put( "4:00AM", 4 );
		hourByLabel.put( "5:00AM", 5 );
		hourByLabel.put( "6:00AM", 6 );
		hourByLabel.put( "7:00AM", 7 );
		hourByLabel.put( "8:00AM", 8 );
		hourByLabel.put( "9:00AM", 9 );
		hourByLabel.put( "10:00AM", 10 );
		hourByLabel.put( "11:00AM", 11 );
		hourByLabel.put( "12:00PM", 12 );
		hourByLabel.put( "01:00PM", 13 );
		hourByLabel.put( "02:00PM", 14 );
		hourByLabel.put( "03:00PM", 15 );
		hourByLabel.put( "04:00PM", 16 );
		hourByLabel.put( "05:00PM", 17 );
		hourByLabel.put( "06:00PM", 18 );
		hourByLabel.put( "07:00PM", 19 );
		hourByLabel.put( "08:00PM", 20 );
		hourByLabel.put( "09:00PM", 21 );
		hourByLabel.put( "10:00PM", 22 );
		hourByLabel.put( "11:00PM", 23 );
	}
}
