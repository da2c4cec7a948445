/*
 * Voice message entry filled from JSON by Nson, with a use flag and an id that sets its sort
 * order.
 */
package com.cydedex.data;

import com.cydedex.data.base.SerializableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * 语音留言消息item项
 */
public class VoiceMessage extends SerializableItem implements Comparable<VoiceMessage>
{
	private static final long serialVersionUID = 1L;

	/**选中状态*/
	public static final int STATE_ON = 1;
	/**未选中状态*/
	public static final int STATE_OFF = 0;
	/**状态为空未初始化时赋值的状态*/
	public static final int STATE_NULL = -1;

	/**语音文件*/
	public static final int MEDIA_TYPE = 0;

	public String id = null;
	public String name = null;
	public String url = null;

	/**是否使用,0:未使用；其他：使用中*/
	public int use = STATE_OFF;

	public static VoiceMessage createFromJson(JSONObject json){
		return SerializableItem.createFromJson(VoiceMessage.class, json);
	}

	@Override
	public boolean fromJsonObj(JSONObject json)
	{
		try
		{
			Nson.fromJson(this, json);
			return true;
		} catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 语音留言是否使用。
	 * @return true 使用中
	 * 			false 未使用
	 */
	public boolean isUsed(){
		// Any nonzero value counts as in use, including STATE_NULL (-1).
		return use != STATE_OFF;
	}

	@Override
	public int compareTo(VoiceMessage voiceMessage){
		// The arguments are swapped, so sorting orders ids descending, ignoring case, e.g. "b"
		// before "A"; both ids must be non-null.
		return voiceMessage.id.compareToIgnoreCase(this.id);
	}
}
