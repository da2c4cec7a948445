/*
 * Keeps the signed-in user's contact list in a local table and in step with the server.
 * fetchContacts answers from the table when cached data is asked for and rows exist; otherwise it
 * calls FriendApi.syncContacts. ContactSyncHandler then merges the signed-in user into the server
 * list, queues a task with the new contacts and deleted ids, stores the sync key when that task
 * succeeds, and reads the table back for the caller. onAfterTask rebuilds the whole table from an
 * array of contacts and deleted ids. The remaining methods each queue one task and relay its
 * outcome through a small callback interface.
 */
package com.cydedex.session;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.http.ResponseUtils;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.support.util.SystemUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class ContactDao extends BaseDaoManager<ContactInfo> {
    /**
     * Single shared instance, created lazily by getInstance with double-checked locking.
     */
    private static ContactDao instance = null;

    private ContactDao() {

    }

    public static ContactDao getInstance() {
        if (instance == null) {
            synchronized (ContactDao.class) {
                if (instance == null) {
                    instance = new ContactDao();
                }
            }
        }
        return instance;
    }

    /**
     * For a schema at version 27 or older, the table is dropped and recreated empty, and no rows
     * are carried over.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer <= 27) {
            AbstractDao dao = getDao();

            if (null != dao) {
                dao.dropTable(db);

                dao.createTable(db);
            }
        }
    }

    @Override
    protected BaseDao<ContactInfo> getDao() {
        // Uses the inherited dao field when it is set. Otherwise it asks Ndao for one bound to
        // DatabaseHelper's instance on every call, without storing it.
        return (null != dao) ? dao :
                Ndao.getBaseDao(ContactInfo.class, DatabaseHelper.getInstance());
    }

    /**
     * autoSelect becomes ContactSyncHandler's includeSelf, so it only affects lists that come from
     * the server path; cached rows are passed on unchanged. The method returns true once the
     * cached read is queued, and on the direct path it returns what syncContacts reports.
     */
    public boolean fetchContacts(boolean autoSelect, boolean cached, final ContactsResultCallback callback) {
        if (cached && null != getDao()) {
            executeTask(1, null, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    List<ContactInfo> contacts = (List<ContactInfo>) obj;

                    // A null or empty result from the table falls through to a server sync, so an
                    // empty table always triggers a network request.
                    if (contacts != null && contacts.size() > 0) {
                        if (callback != null) {
                            callback.onResult(0, contacts);
                        }
                    } else {
                        // get from server
                        ContactSyncHandler contactCallback = new ContactSyncHandler(autoSelect, callback);
                        FriendApi.syncContacts("0", contactCallback);
                    }
                }
            });
            return true;
        } else {
            ContactSyncHandler contactCallback = new ContactSyncHandler(autoSelect, callback);
            return FriendApi.syncContacts("0", contactCallback);
        }
    }

    public boolean fetchFriendRequests(boolean refresh, ContactListCallback listener) {
        // Returns false without sending a request when LoginManager reports the token as invalid.
        if (!LoginManager.isTokenValid()) {
            return false;
        }

        ContactFetchCallback callback = new ContactFetchCallback(listener);
        return FriendApi.getFriendRequests("0", callback);
    }

    /**
     * Forwards the fetched contact list to a ContactListCallback
     */
    class ContactFetchCallback implements FriendApi.FriendRequestCallback {
        ContactListCallback listener = null;

        public ContactFetchCallback(ContactListCallback l) {
            listener = l;
        }

        @Override
        public void onFriendRequests(int result, String desc, List<ContactInfo> list, List<ContactInfo> others) {
            // On failure the listener gets the result code and a null list. The others list is not
            // passed on in either case.
            if (!ResponseUtils.isSuccess(result)) {
                if (null != listener) {
                    listener.onResult(result, null);
                }
                return;
            }

            if (listener != null) {
                listener.onResult(result, list);
            }
        }
    }

    /**
     * Receives the friend-request result code and list from ContactFetchCallback; the list is null
     * when the code is not a success.
     */
    public interface ContactListCallback {
        void onResult(int result, List<ContactInfo> list);
    }

    /**
     * Receives the contact sync or cache result; result is 0 for rows served from the table,
     * otherwise the server's code.
     */
    public interface ContactsResultCallback {
        void onResult(int result, List<ContactInfo> list);
    }

    /**
     * Encapsulation of call backs for contact synchronization
     */
    class ContactSyncHandler implements FriendApi.ContactSyncCallback {
        ContactsResultCallback callback = null;
        /**
         * When false, the first row matching the signed-in user is removed from the list read back
         * from the table before it reaches the caller.
         */
        private boolean includeSelf;

        public ContactSyncHandler(boolean autoSelect, ContactsResultCallback cb) {
            includeSelf = autoSelect;
            callback = cb;
        }

        @Override
        public void onContactSync(int result, final String syncKey, List<ContactInfo> items, List<String> deletes) {
            // A failed sync reports once with a null list, and nothing is written or read.
            if (!ResponseUtils.isSuccess(result)) {
                if (null != callback) {
                    callback.onResult(result, null);
                    callback = null;   // don't reference the caller anymore.
                }
                return;
            }

            // A null server list is replaced with an empty one, so the self-merge below still has
            // a list to scan and extend.
            if (items == null) {
                items = new ArrayList<>();
            }

            // add self information to contacts
            final UserInfo info = LoginManager.getUserInfo();
            boolean hasSelf = false;
            for (ContactInfo contact : items) {
                // Ids are compared ignoring case. On the first match the contact takes the user's
                // email, and takes the username only when its own is empty, and then the loop
                // stops.
                if (contact.id.equalsIgnoreCase(info.userId())) {
                    contact.email = info.email;

                    if (TextUtils.isEmpty(contact.username)) {
                        contact.username = info.username;
                    }

                    hasSelf = true;
                    break;
                }
            }

            if (!hasSelf) {
                // Appends a contact built from the current user info when the server list lacked
                // the user, so the queued list always contains the signed-in user.
                items.add(new ContactInfo(LoginManager.getUserInfo()));
            }

            // save changes in device db
            Object obj[] = new Object[]{items, deletes};
            // Queued before the read-back. The sync key reaches UserPrefs only when this task
            // succeeds, so a failed write leaves the stored key unchanged.
            executeTask(15, obj, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    if (success) {
                        UserPrefs.putString("contact_synckey", syncKey);
                    }
                }
            });

            // query the stored contacts
            executeTask(1, null, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    // The caller gets the rows read back from the table rather than the server
                    // list, together with the server's original result code; a null read gives a
                    // null list.
                    if (null != obj) {
                        List<ContactInfo> contacts = (List<ContactInfo>) obj;

                        if (!includeSelf) {
                            // no self
                            for (int i = 0; i < contacts.size(); ++i) {
                                if (contacts.get(i).id.equalsIgnoreCase(LoginManager.getUserId())) {
                                    contacts.remove(i);
                                    break;
                                }
                            }
                        }

                        if (null != callback) {
                            callback.onResult(result, contacts);
                        }
                    } else {
                        if (null != callback) {
                            callback.onResult(result, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * success and the task's result object, cast to ContactInfo, as updateContact passes them.
     */
    public interface ContactUpdateCallback {
        public void onUpdated(boolean success, ContactInfo contact);
    }

    /**
     * When getDao returns null nothing is queued and callback is never called. Otherwise callback
     * is invoked without a null check.
     */
    public void updateContact(ContactInfo contact, final ContactUpdateCallback callback) {
        if (getDao() != null) {
            executeTask(3, contact, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    callback.onUpdated(success, (ContactInfo) obj);
                }
            });
        }
    }

    /**
     * Carries only the task's success flag from removeContact.
     */
    public interface BooleanResultCallback {
        void onResult(boolean result);
    }

    /**
     * Same shape as updateContact, but here the callback may be null and gets only the success
     * flag.
     */
    public void removeContact(ContactInfo contact, final BooleanResultCallback callback) {
        if (getDao() != null) {
            executeTask(4, contact, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        }
    }

    /**
     * Expects an array whose first element is a contact list and whose second is a list of deleted
     * ids. Contacts whose id is in the delete list are skipped, then the table is emptied and the
     * rest inserted. For example, adds [a, b, c] with deletes [b] leaves the table holding [a, c].
     * A null delete list keeps every contact, and a null or empty add list leaves the table empty.
     */
    @Override
    public void onAfterTask(BaseDao<ContactInfo> dao, Object obj) {
        Object[] items = (Object[]) obj;

        List<ContactInfo> addList = (List<ContactInfo>) items[0];
        List<String> deletedLists = (List<String>) items[1];

        List<ContactInfo> orignList = new ArrayList<ContactInfo>();
        if (!SystemUtils.isListEmpty(addList)) {
            for (ContactInfo user : addList) {
                if (null == deletedLists || !deletedLists.contains(user.id)) {
                    orignList.add(user);
                }
            }
        }

        dao.deleteAllItems();
        dao.insertAllItems(orignList);
    }

    /**
     * Receives the contact found by lookupContact; it is never called with null.
     */
    public interface ContactLookupCallback {
        void onResult(ContactInfo contact);
    }

    public void lookupContact(String id, final ContactLookupCallback callback) {
        // A null or empty id returns at once without a callback.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        AbstractDao dao = getDao();

        if (dao != null) {
            executeTask(8, id, new OnTokenResultListener() {
                @Override
                public void onTokenResult(boolean success, Object obj) {
                    // The callback fires only when a contact was found; a miss or a failed task
                    // produces no call at all.
                    if (obj != null) {
                        callback.onResult((ContactInfo) obj);
                    }
                }
            });
        }
    }

}
