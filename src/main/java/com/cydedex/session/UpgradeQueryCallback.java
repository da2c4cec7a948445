package com.cydedex.session;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.DeviceManager.DeviceItemsCallback;
import com.cydedex.session.DeviceManager.DeviceListHttpCallback;
import com.cydedex.support.util.SystemUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Hands the stored devices to a new thread for matching. With no stored devices no thread starts
 * and the list message is sent at once, so the list callback gets the empty list.
 */
class UpgradeQueryCallback implements DeviceItemsCallback {

	final JSONObject response;
	final int result;
	final DeviceListHttpCallback outer;
	
	UpgradeQueryCallback(DeviceListHttpCallback outer, JSONObject response, int result)
	{
		this.outer = outer;
		this.response = response;
		this.result = result;
	}
	
    @Override
    public void onResult(final List<DeviceItem> list) 
    {
        if(!SystemUtils.isListEmpty(list))
        {
        	Runnable run = new UpgradeQueryRunnable(this, list);
            new Thread(run).start();
        }
        else
        {
            outer.handler.obtainMessage(DeviceManager.HANDLE_RETURN_LIST, result, 0).sendToTarget();
        }
    }
    
}
