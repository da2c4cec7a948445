/*
 * Holds one comment or like on a feed entry, filled from JSON by the Nson mapper and written back
 * to JSON field by field. createFromJson is the path that sets the like flag, from the parsed type
 * value. toJsonObj drops the text and reply keys for likes, and toString returns that same JSON
 * text.
 */
package com.cydedex.data;

import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * 评论条目
 * 
 */
public class CommentItem extends EssayItem  {
	private static final long serialVersionUID = 1L;
	public static final String KEY_ID = "commentid";
	public static final String KEY_USER_ID = "userid";
	public static final String KEY_TIME_STAMP = "timestamp";
	public static final String KEY_TEXT = "text";
	public static final String KEY_REPLY_ID = "replyid";
	
	public String commentid;
	public String userid;
	public long timestamp;
	public String text;
	public String replyid;
	public int type;
	
	//是否喜欢
	private boolean isLike;
	/**
	 * 构造函数
	 */
	public CommentItem() {
		super();
	}
	
	/**
	 * 构造函数
	 * @param isLike 是否喜欢(true:喜欢，false:评论)
	 */
	public CommentItem(boolean isLike){
		super();
		this.isLike = isLike;
	}
	
	/**
	 * 构造函数
	 * @param isLike 是否喜欢
	 * @param commentId 评论ID
	 */
	public CommentItem(boolean isLike, String commentId) {
		super();
		this.isLike = isLike;
		this.commentid = commentId;
	}
	
	/**
	 * 构造函数
	 * @param commentId 评论ID
	 */
	public CommentItem(String commentId) {
		super();
		this.commentid = commentId;
		this.isLike = false;
	}
	
	/**
	 * 解析JSON对象
	 * @param jo json对象
	 * @return 生成的评论对象实例
	 */
	public static CommentItem createFromJson(JSONObject jo) {
		CommentItem obj = new CommentItem();
		obj.fromJsonObj(jo);
		// A parsed type of 2 marks the entry as a like; any other type leaves isLike false, the
		// default constructor's value.
		if (obj.type == 2) {
			obj.isLike = true;
		}
		return obj;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean fromJsonObj(JSONObject jo) {
		try{
			// Any mapping exception is printed and reported as false rather than thrown to the
			// caller.
			Nson.fromJson(this, jo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public JSONObject toJsonObj() {
		JSONObject jo = new JSONObject();
		try{
			jo.put(KEY_ID, commentid);
			jo.put(KEY_USER_ID, userid);
			jo.put(KEY_TIME_STAMP, timestamp);
			// A like carries no text or reply target, so only comments write the text and replyid
			// keys.
			if (!isLike()) {
				jo.put(KEY_TEXT, text);
				jo.put(KEY_REPLY_ID, replyid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * 获取用户ID
	 */
	@Override
	public String getUserid() {
		return userid;
	}
	
	/**
	 * 是否喜欢
	 */
	public boolean isLike() {
		return isLike;
	}

	/**
	 * 设置喜欢
	 */
	public void setLiked(boolean isLike) {
		this.isLike = isLike;
	}

	/**
	 * 转换为字符串
	 */
	public String toString() {
		return toJsonObj().toString();
	}
}
