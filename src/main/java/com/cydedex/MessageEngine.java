/*
 * Process-wide holder for the native message core's server connection. acquire creates the
 * instance, registers it with the core as the event observer and connects. A later acquire
 * disconnects and reconnects the same instance. release disconnects, uninitializes the core and
 * drops the instance. connectionState keeps connect and disconnect from issuing duplicate native
 * calls. Native events reach OnGlobalEvent and are posted to a Handler as message 3 carrying the
 * code and content.
 */
package com.cydedex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draralia.ClientMsgCore;
import com.draralia.GlobalObserver;
import com.cydedex.data.ConnectionInfo;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MessageEngine implements GlobalObserver
{
	/**
	 * Non-null only between acquire and release.
	 */
	private static MessageEngine instance = null;
	private Handler handler;
	
	// 0: disconnected, 1: connecting, 2: connected
	int connectionState = 0;
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	HashSet<EngineListener> listeners = new HashSet<EngineListener>();

	// message handler
	private MessageEngine()
	{
		this.handler = new MessageHandler(this);
	}

	public static MessageEngine getInstance()
	{
		return instance;
	}
	
	public static MessageEngine acquire(ConnectionInfo connInfo)
	{
		if(instance == null){
			instance = new MessageEngine();
			ClientMsgCore.Initialize(instance);
			instance.connect(connInfo);
		}else {
			instance.disconnect();
			instance.connect(connInfo);
		}
		return instance;
	}
	
	public static void release()
	{
		if(instance != null) {
			instance.disconnect();
			ClientMsgCore.UnInitialize();
			instance = null;
		}
	}
	
	/**
	 * Returns null if a JSON put fails. A non-numeric port makes Integer.valueOf throw
	 * NumberFormatException out of this method.
	 */
	private String buildConnectJson(ConnectionInfo info)
	{
		String accIp = info.accServerIp;
		int accPort = Integer.valueOf(info.port);
		String stunIp = info.stunServerIp;
		int stunPort = Integer.valueOf(info.port);
		String strJsonInfo = null;

		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("acc_srv_ip", accIp);
			jsonObj.put("acc_srv_port", accPort);
			jsonObj.put("stun_srv_ip", stunIp);
			jsonObj.put("stun_srv_port", stunPort);
			jsonObj.put("token_id", info.tokenId);
			jsonObj.put("client_id",info.getClientId());
			
			jsonObj.put("encrypt_key", info.encryptInfo.key);
			jsonObj.put("encrypt_key_id", info.encryptInfo.keyId);
			
			jsonObj.put("client_version", ClientMsgCore.GetVersion());
			jsonObj.put("client_type", 3);
			jsonObj.put("data_type", 0);
			strJsonInfo = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return strJsonInfo;
	}
	
	public void connect(ConnectionInfo connInfo)
	{
		// Connects only from state 0; for example, a second connect while state is 1 (connecting)
		// is ignored.
		if(connectionState != 1 && connectionState != 2) {
			ClientMsgCore.ConnectServer(buildConnectJson(connInfo));
			connectionState = 1;
		}
	}
	
	public void disconnect()
	{
		// The native disconnect runs only when connecting or connected, but the state is reset to
		// 0 in every case.
		if(connectionState == 1 || connectionState == 2) {
			ClientMsgCore.DisConnectServer();
		}
		
		connectionState = 0;
	}
	
	public void addListener(EngineListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(EngineListener listener)
	{
		listeners.remove(listener);
	}
	
	@Override
	public void OnGlobalEvent(int msgCode, String szContent)
	{
		// Code and content are copied into a Bundle and posted, so handling moves off the native
		// callback onto the handler's thread.
		Bundle data = new Bundle();
		data.putInt("code", msgCode);
		data.putString("content", szContent);
		
		Message msg = handler.obtainMessage(3);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
