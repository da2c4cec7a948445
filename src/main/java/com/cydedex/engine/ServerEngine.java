/*
 * Process-wide singleton that initializes the native client core, connects it to the account
 * server with login credentials, and turns native global events into calls on registered observers
 * and on scan and EZ-link callbacks. Native events arrive in OnGlobalEvent, are packed into a
 * Bundle and posted as message 1 to a handler on the app's main looper, where connectionState is
 * updated before observers are notified. connect and disconnect move connectionState between
 * ready, connecting, connected and failed, and a message 2 calls connect again with the saved
 * login info. getInstance or initInstance creates the engine, and release tears it down.
 */
package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.http.ApiUrls;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.ClientConfig;
import com.cydedex.support.util.FeatureSwitch;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak"})
public class ServerEngine implements GlobalObserver
{
	// Set by initInstance and reset to null by release, after which getInstance builds a new one.
	private static ServerEngine instance = null;
	private LoginInfo loginInfo;
	// A set, so adding the same observer twice registers it once.
	private HashSet<OnServerObserver> observers = new HashSet();
	// One-shot: cleared just before onScanResult runs, so each startLanScan gets at most one
	// result.
	private ScanCallback scanCallback = null;
	// Kept across EZ-link results; cleared only by stopEzLinkListen or a Z_EZ_LINK_LISTEN_STOP
	// event.
	private OnEzLinkListener ezLinkListener = null;
	private static final int STATE_READY = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_FAILED = 3;
	// Only Z_CONN_ACC_SRV_OK sets STATE_CONNECTED; failures, broken links and invalid tokens set
	// STATE_FAILED, which lets connect try again.
	private int connectionState = STATE_READY;
	// Bound to the main looper, so event handling and observer calls run on the main thread.
	private Handler handler = new EngineHandler(CydedexApp.getInstance().getMainLooper());

	private ServerEngine()
	{
	}

	// Expects the host URL as "host:port"; without a colon host[1] throws
	// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException, neither
	// caught here. A JSONException is caught and the partly filled object is still returned.
	private String buildConnectJson(LoginInfo info)
	{
		ApiUrls.refreshHost(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION);
		String[] host = ApiUrls.getHostUrl(ApiUrls.HostType.HOST_TYPE_USER_CONNECTION).split(":");
		JSONObject jObject = new JSONObject();
		try
		{
			jObject.put("acc_srv_ip", host[0]);
			jObject.put("acc_srv_port", Integer.valueOf(host[1]));
			jObject.put("token_id", info.mTokenID);
			jObject.put("client_id", info.userId());
			jObject.put("encrypt_key", info.user.encrypt_key);
			jObject.put("encrypt_key_id", info.user.encrypt_key_id);
			jObject.put("client_version", ClientCore.GetVersion());
			jObject.put("client_type", 3);
			jObject.put("data_type", 0);
			// cid and paramDic both carry the platform code as a string.
			jObject.put("cid", AppConfig.platformCode + "");
			jObject.put("paramDic", AppConfig.platformCode + "");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jObject.toString();
	}

	public static ServerEngine getInstance()
	{
		// With no instance yet, the lazily loaded login info is used, so the first call may also
		// start a connection.
		return instance == null ? initInstance(LoginManager.getLoginInfoLazy()) : instance;
	}

	public static void release()
	{
		Logger.logInfoWithCaller();
		// Disconnects before uninitializing the native core.
		if (instance != null)
		{
			instance.disconnect();
			ClientCore.UnInitialize(0);
			instance = null;
		}
	}

	public static ServerEngine initInstance(LoginInfo info)
	{
		// Native setup runs once per instance; decode mode is 0 when the feature switch is on,
		// otherwise 2. A non-null info always forces a disconnect and a fresh connect, even when
		// already connected.
		if (instance == null)
		{
			instance = new ServerEngine();
			ClientCore.Initialize(0, instance, InstallationId.getInstallationId(CydedexApp.getContext()), ClientConfig.getConfig());
			ClientCore.SetDecodeMode(0, FeatureSwitch.isEnabled() ? 0 : 2);
		}
		if (info != null)
		{
			instance.disconnect();
			instance.connect(info);
		}
		return instance;
	}

	@Override
	public void OnGlobalEvent(int code, String json)
	{
		// Posting message 1 moves handling onto the handler's looper instead of the caller's
		// thread.
		Bundle bundle = new Bundle();
		bundle.putInt("code", code);
		bundle.putString("content", json);
		Logger.logInfo("code = " + code + " -- content = " + json);
		Message msg = this.handler.obtainMessage(1);
		msg.setData(bundle);
		this.handler.sendMessage(msg);
	}

	public void connect(LoginInfo info)
	{
		Logger.logInfo("mServerState = " + this.connectionState);
		// With no network, nothing changes and the info is not saved.
		if (!SystemUtils.isNetworkAvailable(CydedexApp.getContext()))
		{
			return;
		}
		// Drops any queued message 2 so a pending retry does not repeat this connect.
		this.handler.removeMessages(2);
		// Ignored while connecting or connected; only ready or failed proceed, and loginInfo is
		// saved for message 2.
		if ((this.connectionState == STATE_CONNECTING) || (this.connectionState == STATE_CONNECTED))
		{
			return;
		}
		this.loginInfo = info;
		ClientCore.ConnectServer(0, buildConnectJson(info));
		// The outcome arrives later as Z_CONN_ACC_SRV_OK or a failure event, handled in
		// EngineHandler.
		this.connectionState = STATE_CONNECTING;
	}

	public void disconnect()
	{
		Logger.logInfoWithCaller();
		// The native disconnect is sent only for a pending or active link, but the state returns
		// to ready in every case.
		if ((this.connectionState == STATE_CONNECTING) || (this.connectionState == STATE_CONNECTED))
		{
			ClientCore.DisConnectServer(0);
		}
		this.connectionState = STATE_READY;
	}

	public boolean isConnected()
	{
		return this.connectionState == STATE_CONNECTED;
	}

	public void addObserver(OnServerObserver observer)
	{
		this.observers.add(observer);
	}

	public void startLanScan(ScanCallback callback)
	{
		this.scanCallback = callback;
		ClientCore.ScanLanDevices();
	}

	public void startEzLinkListen(OnEzLinkListener callback, int time)
	{
		this.ezLinkListener = callback;
		ClientCore.StartEzLinkListen(time);
	}

	public void stopEzLinkListen()
	{
		ClientCore.StopEzLinkListen();
		// Cleared after stopping, so a Z_EZ_LINK_LISTEN_STOP event arriving afterwards calls no
		// listener.
		this.ezLinkListener = null;
	}

	public void clearObservers()
	{
		this.observers.clear();
	}

	public void onNetworkChanged()
	{
		Logger.logInfoWithCaller();
		ClientCore.NetworkChanged(0);
	}

	public void removeObserver(OnServerObserver observer)
	{
		this.observers.remove(observer);
	}

	public static interface ScanCallback
	{
		public abstract void onScanResult(List<AddDevInfo> devices, String json);
	}

	public static interface OnEzLinkListener
	{
		public abstract void onCallback(int resultCode, List<AddDevInfo> devices);
	}

	private class EngineHandler extends Handler
	{
		public EngineHandler(Looper looper)
		{
			super(looper);
		}

		/**
		 * Parses the "devices" array, skipping entries createFromJson rejects; list stays null
		 * when none is accepted or parsing fails, so callbacks must handle null. The finally block
		 * delivers even after a JSONException. EZ-link results go to ezLinkListener with code 0
		 * and keep it for further results.
		 */
		private void handleScanResult(ZEventCode code, String json)
		{
			ArrayList<AddDevInfo> list = null;
			try
			{
				JSONArray array = new JSONObject(json).getJSONArray("devices");
				for (int i = 0; i < array.length(); ++i)
				{
					JSONObject obj = array.getJSONObject(i);
					AddDevInfo info = AddDevInfo.createFromJson(obj);
					if (info == null) continue;
					if ( list == null )
					{
						list = new ArrayList();
					}
					list.add(info);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			finally
			{
				switch (code)
				{
					case Z_SCAN_LAN_DEVICES_OK:
						if (ServerEngine.this.scanCallback != null)
						{
							ScanCallback callback = ServerEngine.this.scanCallback;
							ServerEngine.this.scanCallback = null;
							callback.onScanResult(list, json);
						}
						break;
					default:
						if (ServerEngine.this.ezLinkListener != null)
						{
							ServerEngine.this.ezLinkListener.onCallback(0, list);
						}
						break;
				}
			}
		}

		/**
		 * Observers are copied into a new set before being called, so onEvent may add or remove
		 * observers safely; an exception from any observer is caught and skips the rest.
		 */
		private void notifyObservers(ZEventCode code, String content)
		{
			try
			{
				if (ServerEngine.this.observers.isEmpty()) return;
				HashSet<OnServerObserver> set = new HashSet();
				for (Iterator iterator = ServerEngine.this.observers.iterator(); iterator.hasNext();)
				{
					OnServerObserver observer = (OnServerObserver) iterator.next();

					set.add(observer);
				}

				for (OnServerObserver observer : set)
				{
					observer.onEvent(code, content);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			ZEventCode type;
			String content;
			if (msg.what == 2)
			{
				ServerEngine.this.connect(ServerEngine.this.loginInfo);
			}
			else if (msg.what == 1)
			{
				Bundle bundle = msg.getData();
				int code = bundle.getInt("code");
				content = bundle.getString("content");
				// The code is an ordinal into ZEventCode.values(); a code out of range throws
				// ArrayIndexOutOfBoundsException.
				type = ZEventCode.values()[code];
				switch (type)
				{
					case Z_CONN_ACC_SRV_OK:
						ServerEngine.this.connectionState = STATE_CONNECTED;
						break;
					case Z_CONN_ACC_SRV_FAILED:
					case Z_CONN_ACC_SRV_BROKEN:
						ServerEngine.this.connectionState = STATE_FAILED;
						break;
					case Z_CONN_ACC_TOKEN_INVALID:
						ServerEngine.this.connectionState = STATE_FAILED;

						break;
					case Z_DISCONN_ACC_SRV_OK:
						ServerEngine.this.connectionState = STATE_READY;

						break;
					case Z_SCAN_LAN_DEVICES_OK:
					case Z_EZ_LINK_LISTEN_OK:
						handleScanResult(type, content);
						break;
					// Failure reports -2 with a null list and keeps the listener.
					case Z_EZ_LINK_LISTEN_FAILED:
						if (ServerEngine.this.ezLinkListener != null)
						{
							ServerEngine.this.ezLinkListener.onCallback(-2, null);
						}
						break;
					case Z_EZ_LINK_LISTEN_STOP: {
						if (ServerEngine.this.ezLinkListener != null)
						{
							// The field is cleared before the -5 callback, so the listener may
							// register a new one from inside it.
							OnEzLinkListener listener = ServerEngine.this.ezLinkListener;
							ServerEngine.this.ezLinkListener = null;

							listener.onCallback(-5, null);
						}
						break;
					}
					default:
						break;
				}

				// Every event, including those handled above, reaches observers after the state
				// updates.
				notifyObservers(type, content);
			}
		}
	}
}
