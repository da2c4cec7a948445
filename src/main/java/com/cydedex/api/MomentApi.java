/*
 * Wraps the moments service calls: posting a moment, paging a friend's moments, listing a friend's
 * album pictures, uploading an image file, sending a comment or like, listing and deleting
 * comments, and fetching one moment. Each public static method first requires a valid login token,
 * then normalises or rejects its arguments, builds an HttpRequest (a FileRequest for uploads) and
 * hands it to RequestManager or RequestLoader with a per-call listener. Every listener except the
 * delete one parses the JSON reply only when ResponseUtils reports success and catches parse
 * exceptions. It then passes the raw result code to the caller's callback with whatever it parsed,
 * or null and default values.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.FileRequest;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestLoader.JsonCallback;
import com.cydedex.http.RequestManager;
import com.cydedex.http.RequestManager.HttpResultListener;
import com.cydedex.http.ResponseUtils;
import com.cydedex.session.ImageCache2;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentApi {

	public interface MomentCreateCallback{
		void onResult(int nResult, long since_time, MomentItem item);
	}
	
	public interface PicturesCallback{
		void onResult(int nResult, boolean user_deleted, List<String> picture_list);
	}
	
	/**
	 * more is true only when the server sends 1, and either list is null when its key is absent or
	 * parsing stopped early.
	 */
	public interface MomentListCallback{
		void onResult(int nResult, boolean user_deleted, long since_time, boolean more, List<MomentItem> add_moment_list, List<String> del_moment_list);
	}

	public interface UploadCallback{
		void onResult(int nResult, String url);
	}
	
	public interface MomentCallback{
		void onResult(int nResult, MomentItem item);
	}
	
	public interface CommentCallback{
		void onResult(int nResult, CommentItem item);
	}
	
	public interface CommentListCallback{
		void onResult(int nResult, List<CommentItem> comment_list, List<CommentItem> like_list);
	}
	
	public interface DeleteCallback{
		void onResult(int nResult);
	}
	
	/**
	 * Returns false without sending when the token is invalid; otherwise returns the result of
	 * RequestManager.sendRequest. c_time is sent as since_time, and the listener keeps describe
	 * and resource_list so the created MomentItem can be filled in locally.
	 */
	public static boolean sendMoment(String client_msgid, int repost, long c_time, String describe, List<String> resource_list, MomentCreateCallback callback)
	{
		if (LoginManager.isTokenValid()) 
		{
			// A missing client message id is sent as the string "0" rather than left out.
			if (TextUtils.isEmpty(client_msgid)) {
				client_msgid = "0";
			}
			// only 0 and 1 are accepted, anything else falls back to 0
			if (repost != 0 && repost != 1) {
				repost = 0;
			}
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsPostPath);
			
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("client_msgid", client_msgid);
			apiRequest.addIntParam("repost", repost);
			apiRequest.addLongParam("since_time", c_time);
			// Empty text is left out of the request entirely, so a picture-only post carries no
			// content parameter.
			if (!TextUtils.isEmpty(describe)) {
				apiRequest.addParam("content", describe);
			}
			// Each resource id becomes its own repeated pictureid_list[] parameter in list order;
			// for example ["a","b"] adds two entries, and a null or empty list adds none.
			if (!SystemUtils.isListEmpty(resource_list)){
				for(String res_id: resource_list){
					apiRequest.addParam("pictureid_list[]", res_id);
				}
			}
			
			return RequestManager.sendRequest(apiRequest, new MomentCreateListener(describe, resource_list, callback));	
		}
		return false;
	}

	/**
	 * Holds the posted text and resource ids so the success reply, which is read only for ids and
	 * times, can be turned into a complete MomentItem.
	 */
	static class MomentCreateListener implements HttpResultListener
	{

		String describe = null;
		List<String> resourceIds = null;
		MomentCreateCallback callback = null;
		
		public MomentCreateListener(String describe, List<String> resourceIds, MomentCreateCallback callback)  
		{
			this.describe = describe;
			this.resourceIds = resourceIds;
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{	
			// These defaults reach the callback on failure or on a parse error: since_time -1 and
			// a null item.
			long since_time = -1;
			MomentItem item = null;
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					JSONObject data = jResult.getJSONObject("data");
					item = new MomentItem();
					since_time = data.getLong("since_time");
					item.momentid = data.getString("momentid");
					item.timestamp = data.getLong("timestamp");
					item.describe = describe;
					// The caller's list is stored by reference in the item.
					item.resourceid = resourceIds;
					// No author is read from the reply; the current logged-in user is recorded as
					// the poster.
					item.userid = LoginManager.getUserId();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
			// The callback runs after the try block, so it fires whether parsing succeeded or
			// threw; a null callback just drops the result.
			if (callback != null) 
			{
				callback.onResult(nResult, since_time, item);
			}
		}
	}
	
	/**
	 * Negative times are clamped to 0 and empty ids become "0" before the friend id check; for
	 * example since_time -5 and min_id null are sent as 0 and "0". An empty friend_id or an
	 * invalid token returns false without sending.
	 */
	public static boolean getMomentList(String friend_id, long since_time, long max_time, String min_id, String max_id, int count, MomentListCallback callback)
	{
		if (LoginManager.isTokenValid()) 
		{
			if (since_time < 0)  since_time = 0;
			if (max_time < 0) max_time = 0;
			if (TextUtils.isEmpty(min_id)) min_id = "0";
			if (TextUtils.isEmpty(max_id)) max_id = "0";
				
			if (TextUtils.isEmpty(friend_id)) {
				return false;
			}
			
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsUserPagePath);
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("friend_id", friend_id);
			apiRequest.addLongParam("since_time", since_time);
			apiRequest.addLongParam("max_time", max_time);
			apiRequest.addParam("min_id", min_id);
			apiRequest.addParam("max_id", max_id);
			apiRequest.addIntParam("count", count);
			
			return RequestManager.sendRequest(apiRequest, new MomentListListener(callback));	
		}
		return false;
	}

	static class MomentListListener implements HttpResultListener
	{
		MomentListCallback callback = null;
		
		public MomentListListener(MomentListCallback callback)  
		{
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{	
			// Defaults returned when the request failed, a key was missing, or the user is
			// deleted: not deleted, since_time -1, no more pages and null lists.
			boolean user_deleted = false;
			long since_time = -1;
			boolean more = false;
			
			List<MomentItem> add_moment_list = null;
			List<String> del_moment_list = null;
				
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					JSONObject data = jResult.getJSONObject("data");
					// Parsing goes on only when user_deleted is present; if it is missing, the
					// callback gets the defaults even with a success code.
					if (data.has("user_deleted")) 
					{
						user_deleted = data.getInt("user_deleted") == 1;
						// For a deleted user nothing else is read, so both lists stay null.
						if (!user_deleted) 
						{
							if (data.has("since_time")) 
							{
								since_time = data.getLong("since_time");
								// more is true only for the value 1. A missing more key throws,
								// which skips both lists while since_time keeps its parsed value.
								if (data.getInt("more") == 1) more = true;
								
								if (data.has("add_moment_list")) 
								{
									JSONArray picture_array = data.getJSONArray("add_moment_list");
									add_moment_list = new ArrayList<MomentItem>();

									for (int i = 0; i < picture_array.length(); i++) 
									{
										// Entries for which MomentItem.createFromJson returns null
										// are dropped, so the list can be shorter than the array.
										MomentItem pi = MomentItem.createFromJson(picture_array.getJSONObject(i));
										if (pi != null) {
											add_moment_list.add(pi);
										}
									}
								}
								
								if (data.has("del_moment_list")) 
								{
									JSONArray picture_array = data.getJSONArray("del_moment_list");
									del_moment_list = new ArrayList<String>();

									for (int i = 0; i < picture_array.length(); i++) 
									{
										// Deleted moments arrive as plain id strings, not objects.
										del_moment_list.add(picture_array.getString(i));
									}
								}
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// Because this is in finally, the callback runs even when parsing threw, with
				// whatever values were set before the exception.
				if (callback != null) 
				{
					callback.onResult(nResult, user_deleted, since_time, more, add_moment_list, del_moment_list);
				}			
			}
		}
	}
	
	/**
	 * Returns false without sending when the token is invalid or friend_id is empty.
	 */
	public static boolean queryFriendPictures(String friend_id, PicturesCallback callback)
	{
		if (LoginManager.isTokenValid()) 
		{
			if ( TextUtils.isEmpty(friend_id)) {
				return false;
			}
			
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsAlbumPath);
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("friend_id", friend_id);
			return RequestManager.sendRequest(apiRequest, new PicturesListener(callback));	
		}
		return false;
	}
	
	static class PicturesListener implements HttpResultListener
	{
		PicturesCallback callback = null;
		
		public PicturesListener(PicturesCallback callback)  
		{
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{	
			boolean user_deleted = false;
			List<String> picture_list = null;
				
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					JSONObject data = jResult.getJSONObject("data");
					if (data.has("user_deleted")) 
					{
						user_deleted = data.getInt("user_deleted") == 1;
						if (!user_deleted) 
						{
							// picture_list is required once the user is not deleted; if it is
							// missing, the exception leaves the list null while user_deleted stays
							// false.
							JSONArray array = data.getJSONArray("picture_list");
							picture_list = new ArrayList<String>();
							
							for (int i = 0; i < array.length(); i++) {
								picture_list.add(array.getString(i));
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			if (callback != null) 
			{
				callback.onResult(nResult, user_deleted, picture_list);
			}
		}
	}

	/**
	 * Returns null instead of a task when the token is invalid or the path is empty, so callers
	 * must null-check before cancelling. File type 3 is sent both as a parameter and on the file
	 * part, and the file's own name goes again in the file_name parameter.
	 */
	public static CancellableTask uploadFile(String path, UploadCallback callback)
	{
		if (LoginManager.isTokenValid()) 
		{
			if (TextUtils.isEmpty(path)) {
				return null;
			}
			
			FileRequest apiRequest = new FileRequest(HostType.HOST_TYPE_FILE_SERVER, ApiUrls.appUploadFilePath);
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("physical_id", "");
			apiRequest.addIntParam("file_type", 3);
			apiRequest.setFileAndType("file_name", path, 3);
			// Reads the name back from the request's file, so it must come after setFileAndType.
			apiRequest.addParam("file_name", apiRequest.getFile().getName());
			
			return RequestLoader.upload(apiRequest, new UploadListener(callback, path));
		}
		return null;
	}

	static class UploadListener implements JsonCallback
	{
		/**
		 * Holds the full local path passed to uploadFile, used to seed the image cache.
		 */
		String fileName = null;
		UploadCallback callback = null;
		
		public UploadListener(UploadCallback callback, String fileName) 
		{
			this.callback = callback;
			this.fileName = fileName;
		}
		
		@Override
		public void onJsonResult(int nResult, JSONObject jResult) 
		{
			String url = null;
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					url = jResult.getString("url");
					// The local file is handed to ImageCache2 keyed by the url the server
					// returned; if url is missing, getString throws and the callback gets a null
					// url.
					ImageCache2.cacheImageFromFile(url, fileName);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
			if (callback != null) 
			{
				callback.onResult(nResult, url);
			}
		}
	}
	
	/**
	 * Handles both comments and likes: with is_comment false only the moment id and flags are
	 * sent, while true also requires non-empty text and sends to_user and text. Returns false
	 * without sending for an invalid token, an empty moment_id, or a comment with empty text.
	 * client_msgid and repost are sent as given, with no defaulting.
	 */
	public static boolean sendComment(String client_msgid, int repost, String moment_id, boolean is_comment, String to_user, String text, CommentCallback callback)
	{
		if (LoginManager.isTokenValid() && !TextUtils.isEmpty(moment_id)) 
		{
			if (is_comment && TextUtils.isEmpty(text)) {
				return false;
			}
			
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsCommentPath);
			
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("client_msgid", client_msgid);
			apiRequest.addIntParam("repost", repost);
			apiRequest.addParam("moment_id", moment_id);
			apiRequest.addIntParam("is_comment", is_comment ? 1 : 0);
			if (is_comment) {
				// An empty reply target is sent as "0", and this replaced value is also what the
				// listener stores as replyid.
				if (TextUtils.isEmpty(to_user)) to_user = "0";
				apiRequest.addParam("to_user", to_user);
				apiRequest.addParam("text", text);
			}
			
			// For comments to_user is the possibly defaulted value; for likes it is the caller's
			// value, which was never sent.
			return RequestManager.sendRequest(apiRequest, new SendCommentListener(is_comment, to_user, text, callback));	
		}
		return false;
	}
	
	static class SendCommentListener implements HttpResultListener
	{
		CommentCallback callback = null;
		boolean isComment;
		String replyId;
		String text;
		
		public SendCommentListener(boolean isComment, String replyId, String text, CommentCallback callback)  
		{
			this.isComment = isComment;
			this.replyId = replyId;
			this.text = text;
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{	
			CommentItem item = null;
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					JSONObject data = jResult.getJSONObject("data");
					// The constructor gets the negation of isComment, so a like passes true and a
					// comment false.
					item = new CommentItem(!isComment);
					item.userid = LoginManager.getUserId();
					// Text and reply id come from the request, not the reply; for a like, text is
					// whatever the caller passed even though it was not sent.
					item.text = text;
					item.replyid = replyId;
					item.commentid = data.getString("commentid");
					item.timestamp = data.getLong("timestamp");
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
			if (callback != null) 
			{
				callback.onResult(nResult, item);
			}
		}
	}
	
	/**
	 * An empty comment_id is sent as "0"; an invalid token or empty moment_id returns false
	 * without sending.
	 */
	public static boolean getCommentList(String moment_id, String comment_id, int count, CommentListCallback callback)
	{
		if (LoginManager.isTokenValid() && !TextUtils.isEmpty(moment_id)) 
		{
			if (TextUtils.isEmpty(comment_id)) comment_id = "0";
				
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsNewCommentPath);
			
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("moment_id", moment_id);
			apiRequest.addParam("comment_id", comment_id);
			apiRequest.addIntParam("count", count);
			
			return RequestManager.sendRequest(apiRequest, new CommentListListener(callback));	
		}
		return false;
	}
	
	static class CommentListListener implements HttpResultListener
	{
		CommentListCallback callback = null;
		
		public CommentListListener(CommentListCallback callback)  
		{
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{	
			List<CommentItem> comment_list = null;
			List<CommentItem> like_list = null;
				
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					JSONObject data = jResult.getJSONObject("data");
					// Both arrays are required: if comment is missing, comment_list is empty and
					// like_list stays null; if only like is missing, like_list is empty.
					comment_list = new ArrayList<CommentItem>();
					
					JSONArray array = data.getJSONArray("comment");
					for (int i = 0; i < array.length(); i++) 
					{
						CommentItem item = CommentItem.createFromJson(array.getJSONObject(i));
						// Items that createFromJson returns as null are skipped.
						if (item != null) comment_list.add(item);
					}
					
					like_list = new ArrayList<CommentItem>();
					
					array = data.getJSONArray("like");
					for (int i = 0; i < array.length(); i++) 
					{
						CommentItem item = CommentItem.createFromJson(array.getJSONObject(i));
						if (item != null) like_list.add(item);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
			if (callback != null) 
			{
				callback.onResult(nResult, comment_list, like_list);
			}
		}
	}
	
	/**
	 * An empty comment_id is left out of the request entirely, not sent as "0" as in
	 * getCommentList; an invalid token or empty moment_id returns false.
	 */
	public static boolean deleteComment(String moment_id, String comment_id, DeleteCallback callback)
	{
		if (LoginManager.isTokenValid() && !TextUtils.isEmpty(moment_id)) 
		{
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsDeletePath);
			
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("moment_id", moment_id);
			if (!TextUtils.isEmpty(comment_id)) {
				apiRequest.addParam("comment_id", comment_id);
			}
			
			return RequestManager.sendRequest(apiRequest, new DeleteCommentListener(callback));	
		}
		return false;
	}
	
	static class DeleteCommentListener implements HttpResultListener
	{
		DeleteCallback callback = null;
		
		public DeleteCommentListener(DeleteCallback callback)  
		{
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{
			// No body is parsed; only the result code reaches the callback.
			if (callback != null) 
			{
				callback.onResult(nResult);
			}
		}
	}
	
	/**
	 * Returns false without sending when the token is invalid or moment_id is empty.
	 */
	public static boolean getMomentDetail(String moment_id, MomentCallback callback)
	{
		if (LoginManager.isTokenValid() && !TextUtils.isEmpty(moment_id)) 
		{
			HttpRequest apiRequest = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.snsGetMomentPath);
			
			apiRequest.addParam("tokenid", LoginManager.getToken());
			apiRequest.addParam("moment_id", moment_id);
			
			return RequestManager.sendRequest(apiRequest, new MomentDetailListener(callback));	
		}
		return false;
	}
	
	static class MomentDetailListener implements HttpResultListener
	{
		MomentCallback callback = null;
		
		public MomentDetailListener(MomentCallback callback)  
		{
			this.callback = callback;
		}
		
		@Override
		public void onHttpResult(int nResult, JSONObject jResult)
		{	
			MomentItem item = null;
			try 
			{
				if (ResponseUtils.isSuccess(nResult)) 
				{
					JSONObject data = jResult.getJSONObject("data");
					// The whole data object is parsed as one moment; if createFromJson returns
					// null, the callback gets a null item with a success code.
					item = MomentItem.createFromJson(data);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
			if (callback != null) 
			{
				callback.onResult(nResult, item);
			}
		}
	}
}
