/*
 * Runs LAN scans through ServerEngine and delivers a filtered device list to a ListResultListener.
 * Each search creates a SearchCallback whose flag bits decide retries and filters. A non-empty
 * scan is matched against DeviceManager records and filtered into the shared devices list. Under
 * 0x10 that list is then refreshed with server bind statuses by syncBindStatus before delivery.
 * The searching and bindSyncing flags let through only the first response of each round, and
 * resetState clears both.
 */
package com.cydedex.support.util;

import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.ServerEngine;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.DeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索标志位：0x01 重复搜索，0x02 仅IPC，0x04 仅NVR，0x08 仅DVR，
 * 0x10 同步绑定状态，0x20 结果中有空项时跳过，0x40 跳过已有记录的设备
 */
public class DeviceSearcher {
	class SearchCallback implements ServerEngine.ScanCallback {
		private int flags = 0; 
		private ListResultListener callback = null;
		private DeviceManager deviceEngine = null;
		
		public SearchCallback(ListResultListener callback) {
			this.callback = callback;
		}
		
		public void setFlags(int flags) {
			this.flags = flags;
		}

		/**
		 * Collects the scanned ids and asks DeviceManager for records with those physical ids.
		 * Filtering and the listener call happen in the async result, so nothing is delivered if
		 * no DeviceManager instance is available.
		 */
		private void queryDeviceItems(List<AddDevInfo> devices) {
			List<String> physicalIds = null;
			for (int index = 0; index < devices.size(); index++) {
				if (physicalIds == null) {
					physicalIds = new ArrayList<>();
				}
				physicalIds.add(devices.get(index).device_id);
			}
			
			if (deviceEngine == null) {
				deviceEngine = DeviceManager.getInstance();
			}
			if (deviceEngine != null) {
				deviceEngine.selectByPhysicalIds(physicalIds, new DeviceManager.DeviceItemsCallback() {
					
					@Override
					public void onResult(List<DeviceItem> list) {
						for (Iterator<AddDevInfo> iterator = devices.iterator(); iterator.hasNext();) {
							AddDevInfo lanDevInfo = iterator.next();
							// && binds tighter than ||, so each type flag is its own test. With
							// 0x02 set, only IPC devices pass. Setting two type flags keeps only
							// devices that are both types.
							if (((flags & 0x02) != 0 && !lanDevInfo.isIpc()) ||
									(flags & 0x04) != 0 && !lanDevInfo.isNvr() ||
										(flags & 0x08) != 0 && !lanDevInfo.isDvr()) {
								continue;
							}
							
							if ((flags & 0x20) != 0 || (flags & 0x40) != 0) {
								if (list != null) {
									boolean bFound = false;
									for (int idx = 0; idx < list.size(); idx++) {
										DeviceItem tempItem = list.get(idx);
										// With 0x20, a single null entry anywhere in the lookup
										// result drops every scanned device, not just one.
										if ((flags & 0x20) != 0 && tempItem == null) {
											bFound = true;
											break;
										}
										
										// With 0x40, a device is dropped when a returned record
										// has the same physical id, compared case-insensitively.
										if ((flags & 0x40) != 0 && tempItem != null && lanDevInfo.device_id.equalsIgnoreCase(tempItem.physical_id)) {
											bFound = true;
											break;
										}
									}
									if (bFound) {
										continue;
									}
								}else if ((flags & 0x20) != 0) {
									continue;
								}
							}
							
							DeviceSearcher.this.devices.add(lanDevInfo);
						}

						// With 0x10 and at least one device left, the listener is called later
						// from syncBindStatus instead of here.
						if ((flags & 0x10) != 0) {
							if (!SystemUtils.isListEmpty(DeviceSearcher.this.devices)) {
								syncBindStatus(callback);
								return;
							} 
						}

						if (callback != null) {
							callback.onResult(DeviceSearcher.this.devices);
						}
					}
				});
			}
		}
		
		@Override
		public void onScanResult(List<AddDevInfo> lists, String server) {
			// Drops results that arrive after this round was already handled or after resetState.
			if (!searching) {
				return;
			}
			searching = false;
			
			if (SystemUtils.isListEmpty(lists)) {
				devices = lists;
				// startSearch raises requestCount, so with 0x01 an empty scan is retried until
				// three scans have run. After that, the empty or null list is delivered.
				if (((flags & 0x01) != 0) && requestCount < 3) {
					startSearch(this);
				}else if (callback != null) {
					callback.onResult(devices);
				}
			}else {
				requestCount = 0;
				devices = new ArrayList<>();
				
				queryDeviceItems(lists);
			}
		}
	}
		
	private int requestCount = 0;
	private boolean searching = false;

	/**
	 * True while a bind-status request is pending; its response is ignored once this is cleared.
	 */
	private boolean bindSyncing = false;
	
	protected List<AddDevInfo> devices = null;
	private DeviceLanSetEngine lanSetEngine = null;
	private LanSetCallback lanSetCallback = null;
	
	public void startSearch(ServerEngine.ScanCallback callback) {
		requestCount++;
		searching = true;
		ServerEngine.getInstance().startLanScan(callback);
	}
	
	/**
	 * Makes pending scan and bind-status responses be ignored; it does not stop a scan already
	 * running.
	 */
	public void resetState() {
		bindSyncing = false;
		searching = false;
	}
	
	public void searchLocalDevices(ListResultListener callback) {
		requestCount = 0;
		SearchCallback scanCallback = new SearchCallback(callback);
		scanCallback.setFlags(0x01 | 0x02 | 0x40);
		startSearch(scanCallback);
	}
	
	public void searchOnlineDevices(ListResultListener callback) {
		requestCount = 0;
		SearchCallback scanCallback = new SearchCallback(callback);
		scanCallback.setFlags(0x01 | 0x04 | 0x10);
		startSearch(scanCallback);
	}
	
	public void searchFilteredDevices(ListResultListener callback) {
		requestCount = 0;
		SearchCallback scanCallback = new SearchCallback(callback);
		// Runs a single scan with no retry and no type filter. It drops devices that already have
		// a record, then refreshes bind status.
		scanCallback.setFlags(0x10 | 0x40);
		startSearch(scanCallback);
	}
	
	public void configureDeviceLan(String snCode, JsonResultListener callback) {
		lanSetEngine = new DeviceLanSetEngine(snCode);
		lanSetCallback = new LanSetCallback();
		lanSetEngine.createOperation(lanSetCallback);
		lanSetCallback.setListener(callback);
		
		lanSetEngine.startBluetoothPairing();
	}
	
	protected void updateBindStatus(String deviceId, int bindStatus) {
		if (!SystemUtils.isListEmpty(devices) && deviceId != null) {
			for (Iterator<AddDevInfo> iterator = devices.iterator(); iterator.hasNext();) {
				AddDevInfo tempDev = iterator.next();
				if (deviceId.equalsIgnoreCase(tempDev.device_id)) {
					tempDev.bindStatus = bindStatus;
					break;
				}
			}
		}
	}
	
	public void syncBindStatus(ListResultListener callback) {
		JSONArray array = new JSONArray();
		for (LanDevInfo device : devices) {
			array.put(device.device_id);
		}
		
		bindSyncing = true;
		DeviceApi.getPhysicalDeviceList(array.toString(), new RequestManager.HttpResultListener() {
			
			@Override
			public void onHttpResult(int responseCode, JSONObject responseData) {
				if (!bindSyncing) {
					return;
				}
				
				bindSyncing = false;
				try {
					if (ResponseUtils.isSuccess(responseCode)) {
						// Each entry supplies physical_id and bind_status; a JSON error mid-array
						// stops the loop, and earlier updates are kept.
						JSONArray dataArray = responseData.getJSONArray("data");
						JSONObject jObject = null;
						for (int index = 0; index < dataArray.length(); index++) {
							jObject = dataArray.getJSONObject(index);
							updateBindStatus(jObject.getString("physical_id"), jObject.getInt("bind_status"));
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}finally {
					// Because this runs in finally, the listener also gets the list after a failed
					// request or a JSON error, with bind statuses then unchanged or only partly
					// updated.
					if (callback != null) {
						callback.onResult(devices);
					}
				}
			}
		});
	}
	
	// 是否扫描到指定设备
	public void checkDeviceExists(final String deviceId, final StatusListener callback) {
		requestCount = 0;
		SearchCallback scanCallback = new SearchCallback(new ListResultListener() {
			
			@Override
			public void onResult(List<AddDevInfo> list) {
				boolean bResult = false;
				if (list != null) {
					for (Iterator<AddDevInfo> iterator = list.iterator(); iterator.hasNext();) {
						// The cast holds because AddDevInfo is assignable to LanDevInfo, which the
						// loop in syncBindStatus also relies on.
						LanDevInfo tempDev = (LanDevInfo) iterator.next();
						if (deviceId.equalsIgnoreCase(tempDev.device_id)) {
							bResult = true;
							break;
						}
					}
				}
				
				if (callback != null) {
					// The result code is always 0; the boolean says whether the id was among the
					// scanned devices, compared case-insensitively.
					callback.onExistResult(0, bResult);
				}
			}
		});
		scanCallback.setFlags(0x01);
		startSearch(scanCallback);
	}
	

	static class LanSetCallback implements DeviceLanSetEngine.LanOperateCallback {
		private JsonResultListener listener = null;
		
		public void setListener(JsonResultListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void onResult(int addr, boolean success, String result) {
			if (addr == 24) {
				JsonResultListener listener = this.listener;
				if (listener != null) {
					// Cleared before the call so that one configureDeviceLan reports at most once.
					this.listener = null;
					JSONObject jason = null;
					try {
						jason = new JSONObject(result);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Reports 0 on success or -1 on failure, with null data when the result is
						// not valid JSON.
						listener.onLanConfig(success ? 0 : -1, jason);
					}
				}
			}
		}
	}
	
	public interface ListResultListener {
		void onResult(List<AddDevInfo> list);
	}
	
	public interface StatusListener {
		void onExistResult(int result, boolean succeeded);
	}
	
	public interface JsonResultListener {
		void onLanConfig(int result, JSONObject data);
	}
}
