/*
 * Wraps friend and contact endpoints on the moments, access and alert hosts. Every public method
 * first checks LoginManager.isTokenValid. When the login is invalid it returns false, or null for
 * the upload, without sending anything. Otherwise it builds a request carrying the token and hands
 * it to RequestManager or RequestLoader. Nested adapter classes parse each JSON reply into
 * ContactInfo or ContactInfoEx objects and invoke the caller's callback. Most do so in a finally
 * block, so the callback still runs when parsing throws. updateContact is the one method that
 * touches local storage: it looks the contact up in ContactDao, sends only the fields the caller
 * set, and writes the edited record back after a successful reply.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.session.ContactDao;
import com.cydedex.session.LoginManager;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ApiUrls.HostType;
import com.cydedex.http.CancellableTask;
import com.cydedex.http.FileRequest;
import com.cydedex.http.HttpRequest;
import com.cydedex.http.RequestLoader;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friend-related APIs: search, delete, accept requests, contact sync.
 */
public class FriendApi {

    /**
     * On success newSyncKey is the server's next key, and contacts holds modified entries plus
     * support entries. deletedIds stays null unless the reply had a deletion list. On failure
     * everything after result is null.
     */
    public interface ContactSyncCallback {
        void onContactSync(int result, String newSyncKey, List<ContactInfo> contacts, List<String> deletedIds);
    }
    /**
     * requests receives entries whose add flag is 0 and accepted receives all others. Both lists
     * are non-null even on failure.
     */
    public interface FriendRequestCallback {
        void onFriendRequests(int result, String newSyncKey, List<ContactInfo> requests, List<ContactInfo> accepted);
    }
    public interface ContactInfoExCallback {
        void onContactInfo(int result, ContactInfoEx info);
    }
    /**
     * list is null on failure. addition comes straight from the reply's addition field and is 0
     * when it was not read.
     */
    public interface ContactInfoExListCallback {
        void onContactInfoList(int result, List<ContactInfoEx> list, int addition);
    }
    public interface ResultCallback {
        void onResult(int result);
    }
    /**
     * url is null on failure, or when a success reply has no url field.
     */
    public interface UrlCallback {
        void onUrlResult(int result, String url);
    }

    /**
     * Page size is fixed at 10 through count, and start is passed through as the offset. A caller
     * paging forward would send 0, 10, 20 and so on.
     */
    public static boolean searchUsers(String keyword, int start, ContactInfoExListCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.friendSearchPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("user_name", keyword);
        request.addIntParam("multiple", 1);
        request.addIntParam("start", start);
        request.addIntParam("count", 10);
        return RequestManager.sendRequest(request, new ContactInfoExListAdapter(callback));
    }

    public static boolean respondFriendRequest(String requestId, boolean accept, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.friendAcceptPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("request_id", requestId);
        // The boolean goes out as an integer flag: accept true sends 1, false sends 0.
        request.addIntParam("accept", accept ? 1 : 0);
        return RequestManager.sendRequest(request, new ResultCallbackAdapter(callback));
    }

    public static boolean syncContacts(String syncKey, ContactSyncCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        // A null or empty key is sent as "0". This endpoint sits on the access host and names its
        // token parameter token, not tokenid as on the moments host.
        String key = TextUtils.isEmpty(syncKey) ? "0" : syncKey;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_ACCESS, ApiUrls.friendListPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("sync_key", key);
        return RequestManager.sendRequest(request, new ContactSyncAdapter(callback));
    }

    public static boolean deleteFriend(String friendId, ResultCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.friendDeletePath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("friend_id", friendId);
        return RequestManager.sendRequest(request, new ResultCallbackAdapter(callback));
    }

    /**
     * Returns null without sending when the login is invalid or the path is empty. Otherwise it
     * returns the RequestLoader task, which the caller can cancel.
     */
    public static CancellableTask uploadFile(String filePath, UrlCallback callback){
        if (!LoginManager.isTokenValid() || TextUtils.isEmpty(filePath)) return null;

        FileRequest request = new FileRequest(HostType.HOST_TYPE_ALERT, ApiUrls.appUploadFilePath);
        request.addParam("token", LoginManager.getToken());
        request.addIntParam("file_type", 3);
        // The same type value 3 goes both to file_type and to setFileAndType. setFileAndType must
        // run first, because the next line reads the attached file's name.
        request.setFileAndType("file_name", filePath, 3);
        request.addParam("name", request.getFile().getName());

        RequestLoader.JsonCallback cb = new UrlCallbackAdapter(callback, filePath);
        return RequestLoader.upload(request, cb);
    }
    /**
     * Turns an upload reply into a URL callback. The file path is kept alongside the callback.
     */
    static class UrlCallbackAdapter implements RequestLoader.JsonCallback {
        UrlCallback callback = null;
        String fileName = null;

        public UrlCallbackAdapter(UrlCallback callback, String file) {
            this.callback = callback;
            this.fileName = file;
        }
        @Override
        public void onJsonResult(int result, JSONObject object) {
            String url = null;
            try {
                if (ResponseUtils.isSuccess(result)) {
                    // A success reply without url throws here. The exception is caught, so the
                    // callback still fires with a success result and a null url.
                    url = object.getString("url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) callback.onUrlResult(result, url);
        }
    }

    public static boolean getFriendInfo(String friendId, ContactInfoExCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.friendAddPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("friend_id", friendId);
        return RequestManager.sendRequest(request, new ContactInfoExAdapter(callback));
    }

    public static boolean updateContact(final String friendId, final String label,
                                        final String note, final int shareMoment, final int hideMoment,
                                        final ResultCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        // Without a ContactDao instance nothing is sent and the method returns false.
        final ContactDao dao = ContactDao.getInstance();
        if (dao != null) {
            // The request is built only inside the lookup callback. If the contact is not found
            // locally, nothing is sent and the caller's callback never fires, though the method
            // has already returned true.
            dao.lookupContact(friendId, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo info) {
                    if (info == null) return;
                    HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.friendModifyPath);
                    request.addParam("tokenid", LoginManager.getToken());
                    request.addParam("friend_id", friendId);
                    // A null string or a negative int means the field is left unchanged. For
                    // example, shareMoment -1 omits share_moment. Each field that is sent is also
                    // copied into the local info object.
                    if (label != null) {
                        request.addParam("label", label);
                        info.label = label;
                    }
                    if (note != null) {
                        request.addParam("note_name", note);
                        info.note = note;
                    }
                    if (shareMoment >= 0) {
                        request.addIntParam("share_moment", shareMoment);
                        info.sharemoment = shareMoment;
                    }
                    if (hideMoment >= 0) {
                        request.addIntParam("hide_moment", hideMoment);
                        info.hidemoment = hideMoment;
                    }
                    RequestManager.sendRequest(request,
                            new RequestManager.HttpResultListener() {
                                @Override
                                public void onHttpResult(int result, JSONObject object) {
                                    if (ResponseUtils.isSuccess(result)) {
                                        // The edited info is written to the local store only after
                                        // the server accepts the change. The caller's callback
                                        // fires on success or failure.
                                        dao.updateContact(info, null);
                                    }
                                    if (callback != null) callback.onResult(result);
                                }
                            });
                }
            });
            return true;
        }
        return false;
    }

    public static boolean getFriendRequests(String syncKey, FriendRequestCallback callback) {
        if (!LoginManager.isTokenValid()) return false;

        // As in syncContacts, a missing key is sent as "0", here under friend_synckey on the
        // moments host.
        String key = TextUtils.isEmpty(syncKey) ? "0" : syncKey;
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_MOMENTS, ApiUrls.friendRequestPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("friend_synckey", key);
        return RequestManager.sendRequest(request, new FriendRequestAdapter(callback));
    }

    /**
     * Parses a contact-sync reply into the next sync key, added or changed contacts, and deleted
     * ids.
     */
    static class ContactSyncAdapter implements RequestManager.HttpResultListener {
        ContactSyncCallback callback = null;

        public ContactSyncAdapter(ContactSyncCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onHttpResult(int result, JSONObject object) {
            String syncKey = null;
            List<ContactInfo> contactList = null;
            List<String> deletedList = null;
            try {
                if (ResponseUtils.isSuccess(result)) {
                    // data and contact_synckey are required. If either is missing the exception is
                    // caught and the finally block reports the result with null lists. A failure
                    // later in parsing delivers the sync key with whatever contacts were added
                    // before the error.
                    JSONObject data = object.getJSONObject("data");
                    syncKey = data.getString("contact_synckey");
                    contactList = new ArrayList<ContactInfo>();

                    if(data.has("mod_contact_list")) {
                        JSONArray contactsJson = data.getJSONArray("mod_contact_list");
                        for (int i = 0; i < contactsJson.length(); i++) {
                            ContactInfo info = ContactInfo.createFromJson(contactsJson.getJSONObject(i));
                            if (info != null) contactList.add(info);
                        }
                    }

                    if(data.has("del_contact_list")) {
                        JSONArray deletedJson = data.getJSONArray("del_contact_list");
                        deletedList = new ArrayList<String>();
                        for (int i = 0; i < deletedJson.length(); i++) {
                            deletedList.add(deletedJson.getString(i));
                        }
                    }

                    // Support entries get both names replaced with the localized public-name
                    // string. Each entry's non-empty id is saved under support_list_id, so with
                    // several entries the last non-empty id wins. A missing id throws and stops
                    // parsing.
                    if(data.has("support_contact_list")){
                        JSONArray contactsJson = data.getJSONArray("support_contact_list");
                        for (int i = 0; i < contactsJson.length(); i++) {
                            JSONObject supportObject = contactsJson.getJSONObject(i);
                            ContactInfo info = ContactInfo.createFromJson(supportObject);
                            if (info != null) {
                                info.username = AppUtils.getStringById(R.string.txt_public_name);
                                info.nickname = AppUtils.getStringById(R.string.txt_public_name);
                                contactList.add(info);
                            }
                            String id = supportObject.getString("id");
                            if(!TextUtils.isEmpty(id))
                                UserPrefs.putString("support_list_id", id);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) callback.onContactSync(result, syncKey, contactList, deletedList);
            }
        }
    }

    /**
     * Parses a friend-request reply into the next sync key and two lists split by each entry's add
     * flag.
     */
    static class FriendRequestAdapter implements RequestManager.HttpResultListener {
        FriendRequestCallback callback = null;

        public FriendRequestAdapter(FriendRequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject object) {
            String syncKey = null;
            List<ContactInfo> addList = new ArrayList<ContactInfo>();
            List<ContactInfo> deleteList = new ArrayList<ContactInfo>();
            try {
                if (ResponseUtils.isSuccess(result)) {
                    JSONObject data = object.getJSONObject("data");
                    syncKey = data.getString("friend_synckey");

                    if(data.has("friend_request_list")) {
                        JSONArray requestsJson = data.getJSONArray("friend_request_list");
                        for (int i = 0; i < requestsJson.length(); i++) {
                            JSONObject requestJson = requestsJson.getJSONObject(i);
                            ContactInfo info = ContactInfo.createFromJson(requestJson);
                            if (info != null) {
                                // The add field is required on every parsed entry. If it is
                                // absent, the exception ends the loop and the lists keep only the
                                // earlier entries.
                                int addOrDelete = requestJson.getInt("add");
                                if (addOrDelete == 0) {
                                    addList.add(info);
                                } else {
                                    deleteList.add(info);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) callback.onFriendRequests(result, syncKey, addList, deleteList);
            }
        }
    }

    /**
     * Parses a search reply whose data is an array of users, plus an integer addition field.
     */
    static class ContactInfoExListAdapter implements RequestManager.HttpResultListener {
        ContactInfoExListCallback callback = null;

        public ContactInfoExListAdapter(ContactInfoExListCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onHttpResult(int result, JSONObject object) {
            List<ContactInfoEx> list = null;
            int addition = 0;
            try {
                if (ResponseUtils.isSuccess(result)) {
                    // The list is created before parsing, so a success reply that fails midway
                    // yields an empty or partial list rather than null. addition is read before
                    // the loop.
                    list = new ArrayList<>();
                    JSONArray array = object.getJSONArray("data");
                    addition = object.getInt("addition");
                    for (int i = 0; i < array.length(); i++) {
                        list.add(ContactInfoEx.createFromJson(array.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) callback.onContactInfoList(result, list, addition);
            }
        }
    }

    /**
     * Parses a single user from the reply's data object. info stays null on failure or when data
     * is absent.
     */
    static class ContactInfoExAdapter implements RequestManager.HttpResultListener {
        ContactInfoExCallback callback = null;

        public ContactInfoExAdapter(ContactInfoExCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject object) {
            ContactInfoEx info = null;
            try {
                if (ResponseUtils.isSuccess(result) && object.has("data")) {
                    info = ContactInfoEx.createFromJson(object.getJSONObject("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) callback.onContactInfo(result, info);
            }
        }
    }

    /**
     * Passes only the result code on; the reply body is ignored.
     */
    static class ResultCallbackAdapter implements RequestManager.HttpResultListener {
        ResultCallback callback = null;

        public ResultCallbackAdapter(ResultCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onHttpResult(int result, JSONObject object) {
            if (callback != null) callback.onResult(result);
        }
    }
}
