/*
 * Runs on a worker thread and merges a batch upgrade reply into the stored devices. Each device
 * whose physical_id is a key of the reply's "data" object gets the upgrade fields copied onto it,
 * is added to the outer callback's list and is posted for saving. A final message then delivers
 * the list. Devices missing from the reply are left out.
 */
package com.cydedex.session;

import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DeviceUpgradeItem;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class UpgradeQueryRunnable implements Runnable
{
	final UpgradeQueryCallback owner;
	final List list;
	
	UpgradeQueryRunnable(UpgradeQueryCallback callback, List list)
	{
		this.owner = callback;
		this.list = list;
	}
	
	@Override
	public void run() 
	{
		try 
		{
		    // If "data" is missing, the exception skips every device and only the final list
		    // message is sent, so the list stays empty.
		    JSONObject jsonList = owner.response.getJSONObject("data");
		    if(jsonList != null) 
		    {
		        for (Iterator it = this.list.iterator(); it.hasNext();) 
		        {
		            DeviceItem item = (DeviceItem) it.next();
		            if(jsonList.has(item.physical_id)) 
		            {
		                try 
		                {
		                    JSONObject itemObj = jsonList
		                            .getJSONObject(item.physical_id);
		                    if(itemObj != null)
		                    {
		                        DeviceUpgradeItem upgrade = DeviceUpgradeItem.createFromJson(itemObj);
		                        item.last_version = upgrade.last_version;
		                        item.update_url = upgrade.url;
		                        item.update_urls = upgrade.urls;
		                        item.force_upgrade = upgrade.force;
		                        item.silence_upgrade = upgrade.silence;
		                        item.update_description = upgrade.desc;
		                        item.update_state = upgrade.state;
		                    }
		                } 
		                catch (JSONException e) 
		                {
		                    e.printStackTrace();
		                }
		                finally
		                {
		                	// Runs in finally, so a device whose entry failed to parse is still
		                	// added and saved, with its upgrade fields unchanged.
		                	owner.outer.devices.add(item);
		                                    
		                    Message msg = Message.obtain();
		                    msg.what = DeviceManager.HANDLE_RETURN_ITEM;
		                    msg.arg1 = owner.result;
		                    msg.obj = item;
		                    owner.outer.handler.sendMessage(msg);
		                }
		            }
		        }
		    }
		} 
		catch (JSONException e) 
		{
		    e.printStackTrace();
		}
		
		// Sent after every item message on the same handler, so all the saves are handled before
		// the list callback runs.
		Message msg = Message.obtain();
		msg.what = DeviceManager.HANDLE_RETURN_LIST;
		msg.arg1 = owner.result;
		owner.outer.handler.sendMessage(msg);
	}
}
