/*
 * Shows a device's temperature report in two tabs, a day view and a longer-range view, with a
 * modal loading dialog up until the data is ready. onCreate resolves the device from the intent
 * id, falling back to saved state, asks ClientListener for the device's client, and builds two
 * static lookup tables between hour indexes 0 to 23 and localized time labels. requestChartData
 * sends one day-range request and one thirty-day request, each handled by its own listener.
 * onAllDataLoaded builds the fragments and shows a tab only after all three ready flags are true.
 * Back always finishes with RESULT_OK.
 */
package com.cydedex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.cydedex.fragment.DayReportFragment;
import com.cydedex.fragment.Refreshable;
import com.cydedex.fragment.ReportFragment;
import com.cydedex.fragment.WeekReportFragment;
import com.cydedex.manager.ClientListener;
import com.cydedex.manager.DeviceManager;
import com.cydedex.request.ChartApi;
import com.cydedex.support.widget.LoadingDlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemperatureActivity extends ActbarTabActivity implements Refreshable {
	/** 缩放系数 */
	public static float	scaleFactor;

	/**
	 * 小时序号转时间文本
	 * */
	public static Map<Integer, String>	sHourIndex	= null;
	/**
	 * 时间文本转小时序号
	 * */
	public static Map<String, Integer>	sIndexHour	= null;
	
	/**
	 * Holds the day and week fragments in tab order; null until initFragment runs, and
	 * showFragment does nothing until then.
	 */
	private Fragment[] fragments;
	
	/**
	 * Index of the fragment on screen; -1 means none has been shown yet.
	 */
	private int selectedIndex = -1;
	
	ArrayList<PivotDataItem> dayItems = new ArrayList<PivotDataItem>();
	ArrayList<PivotDataItem> weekItems = new ArrayList<PivotDataItem>();
	ArrayList<PivotDataItem> monthItems = new ArrayList<PivotDataItem>();

	/** Fragment管理器 */
	private FragmentManager fManager;
	
	private DayReportFragment dayFragment;
	private WeekReportFragment weekFragment;

	/** 设备信息管理 */
	private DeviceItem2 deviceInfo = null;
	
	public static boolean dataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chart);
		setTabTexts(R.string.chart_day, R.string.chart_month);

		// If the device is missing from the intent lookup and there is no saved state, deviceInfo
		// stays null when requestClient reads its clientId.
		deviceInfo = (DeviceItem2) DeviceManager.getDevice(getIntentExtraId());
		if (deviceInfo == null && savedInstanceState != null) {
			deviceInfo = (DeviceItem2) savedInstanceState.getSerializable("savedInstanceState_deviceitem");
		}

		loadingDialog = new LoadingDlg(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		// The custom key listener replaces the default back handling while the dialog is up, and
		// touches outside it are ignored.
		loadingDialog.setOnKeyListener(new LoadingCancelListener2(this));

		fManager = getSupportFragmentManager();
		
		ClientListener.requestClient(deviceInfo.clientId, new DeviceLoadListener(this));
		initChartFile();
		initSIndexMap();
	}
	
	LoadingDlg loadingDialog;
	/**
	 * Each flag is set by the matching data listener; onAllDataLoaded waits until all three are
	 * true.
	 */
	boolean dayDataReady = false, weekDataReady = false, monthDataReady = false;
	
	int pageSize = 0;
	
	final void onAllDataLoaded(){
		if (dayDataReady&&weekDataReady&&monthDataReady)
		{
			initVPager();
			
			if (null!=loadingDialog)loadingDialog.cancel();
		}
	}
	
	final void finishWithResult(){
		if (loadingDialog!=null)loadingDialog.cancel();
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	final void requestChartData(){

		// Chart type 2 covers the last 24 hours and type 4 the last thirty days; both end at the
		// current time in seconds.
		ChartApi.getChartData(deviceInfo.deviceId, 2, 0, 50, 1, 0, getYesterdayTimestamp(), getNowTimestamp(), new DayDataListener(this));
		
		ChartApi.getChartData(deviceInfo.deviceId, 4, 0, 50, 1, 0, getThirtyDaysAgo(), getNowTimestamp(), new MonthDataListener(this));

		
	}
	
	/** 获取24小时前时间戳 */
	private int getYesterdayTimestamp() {
		// Seconds since the epoch, truncated to int; with now = 1,000,000 this returns 1,000,000 -
		// 86,400 = 913,600.
		return (int) (System.currentTimeMillis() / 1000) - (24 * 3600);
	}
	
	/** 获取30天前时间戳 */
	private int getThirtyDaysAgo() {
		// Thirty days is 30 * 24 * 3600 = 2,592,000 seconds before now.
		return (int) (System.currentTimeMillis() / 1000) - (30 * 24 * 3600);
	}
	
	/** 获取当前时间戳 */
	private int getNowTimestamp() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * 初始化小时序号与时间文本的对应表
	 */
	@SuppressLint("UseSparseArrays")
	public void initChartFile() {
		String string = getString(R.string.hour_pm);
		String sam = getString(R.string.hour_am);
		sHourIndex = new HashMap<Integer, String>();
		// Morning labels 1 to 9 have no leading zero, while afternoon labels 13 to 23 do;
		// initSIndexMap must use exactly the same strings for the reverse lookup to work.
		sHourIndex.put(0, "12:00" + sam);
		sHourIndex.put(1, "1:00" + sam);
		sHourIndex.put(2, "2:00" + sam);
		sHourIndex.put(3, "3:00" + sam);
		sHourIndex.put(4, "4:00" + sam);
		sHourIndex.put(5, "5:00" + sam);
		sHourIndex.put(6, "6:00" + sam);
		sHourIndex.put(7, "7:00" + sam);
		sHourIndex.put(8, "8:00" + sam);
		sHourIndex.put(9, "9:00" + sam);
		sHourIndex.put(10, "10:00" + sam);
		sHourIndex.put(11, "11:00" + sam);
		sHourIndex.put(12, "12:00" + string);
		sHourIndex.put(13, "01:00" + string);
		sHourIndex.put(14, "02:00" + string);
		sHourIndex.put(15, "03:00" + string);
		sHourIndex.put(16, "04:00" + string);
		sHourIndex.put(17, "05:00" + string);
		sHourIndex.put(18, "06:00" + string);
		sHourIndex.put(19, "07:00" + string);
		sHourIndex.put(20, "08:00" + string);
		sHourIndex.put(21, "09:00" + string);
		sHourIndex.put(22, "10:00" + string);
		sHourIndex.put(23, "11:00" + string);
	}
	@Override
	protected void onTabClick(View tab, int gravity) {
		showFragment(gravity);
	}
	@Override
	public void refreshFragments() {

		// Only fragments already attached are refreshed, and each is cast to ReportFragment.
		for (Fragment fragment : fragments) {
			if(fragment.isAdded()){
				((ReportFragment)fragment).refresh();
			}
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();


    }
	
	/**
	 * 初始化indexwithhour表
	 */
	public void initSIndexMap() {
		String string = getString(R.string.hour_pm);
		String sam = getString(R.string.hour_am);
		// Exact inverse of sHourIndex, e.g. "01:00" plus the pm text maps back to 13; both maps
		// are static and rebuilt on every onCreate.
		sIndexHour = new HashMap<String, Integer>();
		sIndexHour.put("12:00" + sam, 0);
		sIndexHour.put("1:00" + sam, 1);
		sIndexHour.put("2:00" + sam, 2);
		sIndexHour.put("3:00" + sam, 3);
		sIndexHour.put("4:00" + sam, 4);
		sIndexHour.put("5:00" + sam, 5);
		sIndexHour.put("6:00" + sam, 6);
		sIndexHour.put("7:00" + sam, 7);
		sIndexHour.put("8:00" + sam, 8);
		sIndexHour.put("9:00" + sam, 9);
		sIndexHour.put("10:00" + sam, 10);
		sIndexHour.put("11:00" + sam, 11);
		sIndexHour.put("12:00" + string, 12);
		sIndexHour.put("01:00" + string, 13);
		sIndexHour.put("02:00" + string, 14);
		sIndexHour.put("03:00" + string, 15);
		sIndexHour.put("04:00" + string, 16);
		sIndexHour.put("05:00" + string, 17);
		sIndexHour.put("06:00" + string, 18);
		sIndexHour.put("07:00" + string, 19);
		sIndexHour.put("08:00" + string, 20);
		sIndexHour.put("09:00" + string, 21);
		sIndexHour.put("10:00" + string, 22);
		sIndexHour.put("11:00" + string, 23);
	}
	
	private void initVPager(){

		initFragment();
		// On a first load initFragment's own showFragment call returns early because selectedIndex
		// and the argument are both -1, so tab 0 is shown here.
		if (selectedIndex == -1) {
			showFragment(0);
		}
		else {
			showFragment(selectedIndex);
		}
	}
	private void initFragment() {
		DisplayMetrics metrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metrics);  
		scaleFactor = Math.min((float) (metrics.widthPixels / 720f), (float) (metrics.heightPixels / 1080f));

		// Seconds are multiplied by 1000 to give the fragments a millisecond timestamp, so any
		// sub-second part is dropped.
		dayFragment = DayReportFragment.newInstance(deviceInfo, dayItems, getNowTimestamp()*1000l, pageSize);
		weekFragment = WeekReportFragment.newInstance(deviceInfo, weekItems, monthItems, getNowTimestamp()*1000l, pageSize);
		fragments = new Fragment[]{
				dayFragment,
				weekFragment
			};
		
		showFragment(selectedIndex);
		
	}

	/**
	 * 展示碎片
	 */
	public void showFragment(int index) {
		// Asking for the tab already on screen returns without starting a transaction.
		if(fragments != null && index < fragments.length){
			if(selectedIndex == index) return;

			FragmentTransaction transaction = fManager.beginTransaction();
			if (selectedIndex != -1) {
				transaction.hide(fragments[selectedIndex]);
			}
			
			Fragment frg = fragments[index];
			// A fragment is added the first time it is shown and only hidden or shown afterwards,
			// so its views are kept when switching tabs.
			if(!frg.isAdded()){
				transaction.add(R.id.realContent, frg).commit();
			}else{
				transaction.show(frg).commit();
			}
			
			selectedIndex = index;
			// The tab highlight is updated only after the transaction has been committed.
			setTabSelected(selectedIndex);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back always finishes with RESULT_OK, whether or not the data has loaded.
		finishWithResult();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Restored in onCreate when the device cannot be found by the intent id.
		outState.putSerializable("savedInstanceState_deviceitem", deviceInfo);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is swallowed while the loading dialog is showing; repeated key
		// events and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (loadingDialog.isShowing()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
