/*
 * Singleton that manages moments and their comments by pairing MomentApi network calls with a
 * local table reached through the inherited executeTask and getDao. Each successful network
 * callback first queues a local write, then calls the caller's callback, and only then broadcasts
 * to the registered MomentObservers. The switches map keeps, per user id or list key, the id of
 * the last moment handed out, which bounds the next local page query. lastServerTime is taken from
 * paged network results and sent along when a new moment is posted, whose pictures are uploaded
 * one by one beforehand.
 */
package com.cydedex.session;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.api.MomentApi;
import com.cydedex.data.CommentItem;
import com.cydedex.data.EssayItem;
import com.cydedex.data.MomentItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.http.ResponseUtils;
import com.cydedex.support.util.SystemUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MomentCache extends BaseDaoManager<MomentItem> {
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile MomentCache instance = null;
    /**
     * Guarded by synchronizing on the set itself. The notify methods copy it under that lock and
     * call observers outside it, so an observer may add or remove listeners from inside its
     * callback.
     */
    protected Set<MomentObserver> listeners = new HashSet<MomentObserver>();

    /**
     * 存放各列表最后加载的动态ID
     */
    private Map<String, String> switches = new HashMap<String, String>();

    /**
     * Stays 0 until a non-refresh page result arrives; it is then passed to sendMoment on the next
     * post.
     */
    private long lastServerTime = 0;

    private MomentCache() {
    }

    /**
     * Sends the comment through MomentApi.sendComment, with the current time in milliseconds as
     * the request id and the refresh flag and both ids passed through unchanged.
     */
    private void fetchComments(final String momentid, String comment_id,
            String reply_id, final boolean refresh, final CommentCallback callback) {

        MomentApi.CommentCallback listener = new MomentApi.CommentCallback() {
            @Override
            public void onResult(int result, CommentItem comment) {
                if (ResponseUtils.isSuccess(result) && comment != null) {
                    // Layout matches what onBeforeWrite unpacks: action 1 selects its addComment
                    // branch.
                    Object[] args = new Object[] { 1, momentid, comment };
                    executeTask(14, args, null);
                }
                // The caller hears about every result, failures included. Observers hear only
                // about successes, with action 0.
                if (null != callback) {
                    callback.onCommentChanged(result, momentid, comment);
                }

                if (ResponseUtils.isSuccess(result) && comment != null) {
                    notifyCommentChanged(0, momentid, comment);
                }
            }
        };

        MomentApi.sendComment(String.valueOf(System.currentTimeMillis()),
                0, momentid, refresh, reply_id, comment_id,
                listener);
    }

    /**
     * Builds raw SQL with escaped, quoted values, sorted ascending by momentid. Example: user
     * "u1", limit "42", count 0 gives "select * from T where momentid<'42' and userid='u1'  ORDER
     * BY momentid limit 20 ;". It returns null when there is no DAO.
     */
    private String buildMomentQuery(String userid, String momentLimitId, int count) {

        AbstractDao dao = getDao();
        if (null != dao) {

            String select = String.format("select * from %s", dao.getTableName());

            String selection = "";

            if (!TextUtils.isEmpty(userid)) {
                if (!TextUtils.isEmpty(momentLimitId)) {
                    selection = String.format("where %s<%s and %s=%s",
                            "momentid", DatabaseUtils.sqlEscapeString(momentLimitId),
                            "userid", DatabaseUtils.sqlEscapeString(userid));
                } else {
                    selection = String.format("where %s=%s",
                            "userid", DatabaseUtils.sqlEscapeString(userid));
                }
            } else {
                if (!TextUtils.isEmpty(momentLimitId)) {
                    selection = String.format("where %s<%s",
                            "momentid", DatabaseUtils.sqlEscapeString(momentLimitId));
                }
            }
            String sortOrder = String.format("ORDER BY %s", "momentid");
            if (count <= 0)
                count = 20;

            String limit = String.format("limit %d ;", count);

            String sql = select + " " + selection + "  " + sortOrder + " "
                    + limit;

            return sql;
        }
        return null;
    }

    /**
     * Posts a moment carrying the uploaded picture file ids (null when there are none) and the
     * last known server time.
     */
    private void fetchMomentsByIds(String userid, List<String> picturelist,
            final MomentCallback listener) {
        MomentApi.MomentCreateCallback callback = new MomentApi.MomentCreateCallback() {

            @Override
            public void onResult(int result, long server_time, MomentItem moment) {

                if (ResponseUtils.isSuccess(result) && moment != null) {
                    executeTask(5, moment, null);

                    // getSwitch never returns null, so equals is safe. The "all_moments" key is
                    // set from the new moment only while it is still unset.
                    String momentmax = getSwitch("all_moments");
                    if (momentmax.equals("0")) {
                        putSwitch("all_moments", moment.momentid);
                    }
                }
                if (null != listener) {
                    listener.onMomentResult(result, moment);
                }

                if (ResponseUtils.isSuccess(result) && moment != null) {
                    notifyMomentChanged(0, moment);
                }
            }
        };

        MomentApi.sendMoment(String.valueOf(System.currentTimeMillis()),
                0, lastServerTime, userid, picturelist,
                callback);
    }

    /**
     * Records the id of the last element of the list as the user's paging bound. Null or empty
     * lists leave the stored value untouched.
     */
    private void saveLastMomentId(String userid, List<MomentItem> moments) {
        if (moments != null && moments.size() > 0) {
            String high_moment_id = moments.get(moments.size() - 1).momentid;
            putSwitch(userid, high_moment_id);
        }
    }

    // Singleton
    public static MomentCache getInstance() {
        // Double-checked locking: the unsynchronized check avoids locking once the instance
        // exists, and the inner check stops two threads from both constructing it.
        if (null == instance) {
            synchronized (MomentCache.class) {
                if (null == instance) {
                    instance = new MomentCache();
                }
            }
        }
        return instance;
    }

    /**
     * 根据条件，在数据库中查找动态
     */
    private void queryMomentsFromDb(final int result, final String userid,
            final MomentPageCallback callback) {
        // For a user with no stored switch this is "0", which is used as-is for the momentid<
        // bound.
        String momentmax = getSwitch(userid);

        String sql = buildMomentQuery(userid, momentmax,
                20);
        // 执行查询动态数据
        executeTask(2, sql,
                new OnTokenResultListener() {
                    @Override
                    public void onTokenResult(boolean success, Object data) {

                        if (null != callback) {
                            @SuppressWarnings("unchecked")
                            List<MomentItem> moments = (List<MomentItem>) data;
                            // The bound advances only on a non-empty page. An empty result is
                            // reported as null, and refresh is always false here.
                            if (moments != null && moments.size() > 0) {
                                saveLastMomentId(userid, moments);
                                callback.onMomentsPage(result, false, moments);
                            } else {
                                callback.onMomentsPage(result, false, null);
                            }
                        }
                    }
                });
    }

    /**
     * Unknown keys read as "0".
     */
    private String getSwitch(String userid) {
        String version = switches.get(userid);
        if (version == null) {
            version = "0";
        }
        return version;

    }

    private void putSwitch(String userid, String momentid) {
        switches.put(userid, momentid);
    }

    public static void dispatchRequest(String reqid,
            MomentApi.PicturesCallback callback) {

        MomentApi.queryFriendPictures(reqid, callback);
    }

    public void refreshComments(String moment_id, String comment_id,
            String reply_id, CommentCallback callback) {
        fetchComments(moment_id, comment_id, reply_id, true, callback);
    }

    public void addListener(MomentObserver listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void notifyMomentChanged(final int action, final MomentItem moment) {

        // The size check outside the lock is only a fast path: a listener added at the same moment
        // may miss this notification.
        if (listeners.size() > 0) {

            Set<MomentObserver> actives = new HashSet<MomentObserver>();

            synchronized (listeners) {

                Iterator<MomentObserver> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    actives.add(iterator.next());
                }
            }

            Iterator<MomentObserver> active_iterator = actives.iterator();
            while (active_iterator.hasNext()) {
                active_iterator.next().onMomentChanged(action, moment);
            }
        }
    }

    /**
     * Expects objToWrite to be an Object[] of {Integer action, String momentid, CommentItem}, as
     * built by fetchComments (action 1, add) and deleteComment (action 2, remove). Another shape
     * throws ClassCastException. A moment that is not stored locally is silently skipped, and any
     * other action value rewrites the moment unchanged.
     */
    @Override
    public void onBeforeWrite(BaseDao<MomentItem> dao, Object objToWrite) {
        Object[] args = (Object[]) objToWrite;
        int action = (Integer) args[0];
        String momentid = (String) args[1];
        CommentItem item = (CommentItem) args[2];

        String query = dao.getSelectionOfUniqueFields();

        MomentItem moment = dao.queryItem(query, new String[] { momentid }, null);
        if (null == moment) {
            return;
        }
        if (action == 1) {
            moment.addComment(item);
        } else if (action == 2) {
            moment.delComment(item);
        }

        dao.updateItem(moment);
    }

    public void loadCommentsPage(MomentItem moment,
            final MomentApi.CommentListCallback callback) {
        String comment_id = null;
        // The id of the last loaded comment is the cursor for the next page; with no comments
        // loaded, null requests the first page.
        if (!SystemUtils.isListEmpty(moment.comment)) {
            comment_id = moment.comment
                    .get(moment.comment.size() - 1).commentid;
        }

        MomentApi.getCommentList(moment.momentid, comment_id,
                20,
                new MomentApi.CommentListCallback() {

                    // Forwards the server result as-is; callback must be non-null because it is
                    // called without a check.
                    @Override
                    public void onResult(int result,
                            List<CommentItem> comments, List<CommentItem> sums) {
                        callback.onResult(result, comments, sums);
                    }
                });
    }

    /**
     * Always asks for the newest page (cursor "0"), with a listener flagged as a refresh, so a
     * failure is not answered from the local table.
     */
    public void fetchLatestMoments(final String userid,
            final MomentPageCallback callback) {
        String last_moment_id = "0";
        MomentApi.MomentListCallback pageListener = new MomentPageListener(true,
                userid, callback);

        MomentApi.getMomentList(userid, 0L, 0L, "0", last_moment_id,
                20, pageListener);
    }

    public void notifyCommentChanged(int action, String momentid,
            CommentItem comment) {
        if (listeners.size() > 0) {

            Set<MomentObserver> actives = new HashSet<MomentObserver>();

            synchronized (listeners) {

                Iterator<MomentObserver> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    actives.add(iterator.next());
                }
            }

            Iterator<MomentObserver> active_iterator = actives.iterator();
            while (active_iterator.hasNext()) {
                active_iterator.next().onCommentNotified(action, momentid,
                        comment);
            }
        }
    }

    /**
     * Upgrading from database version 26 or older drops and recreates the table, discarding every
     * cached moment. newVersion is not consulted.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 26) {
            AbstractDao dao = getDao();
            if (null != dao) {
                dao.dropTable(db);
                dao.createTable(db);
            }
        }
    }

    /**
     * Action codes used in this class: onMomentChanged gets 0 after a post and 1 after a deletion,
     * the latter with an item holding only the id; onCommentNotified gets 0 after a comment is
     * sent and 1 after a deletion.
     */
    public static interface MomentObserver {

        public void onCommentNotified(int action, String momentid,
                CommentItem comment);

        public void onMomentChanged(int action, MomentItem moment);
    }

    public static interface CommentCallback {
        public void onCommentChanged(int result, String momentid,
                CommentItem comment);
    }

    public static interface ResultCallback {
        public void onResult(int response);
    }

    public static interface MomentCallback {
        public void onMomentResult(int result, MomentItem item);
    }
    
    public interface MomentListCallback{
        public void onResult(List<MomentItem> list);
    }
    /**
     * refresh reports the server's refresh flag, or false for pages served from the local table.
     */
    public static interface MomentPageCallback {
        public void onMomentsPage(int result, boolean refresh,
                List<MomentItem> list);
    }

    public void removeListener(MomentObserver listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Requests the page after last_moment_id with a non-refresh listener, so a failed request
     * falls back to the locally stored page.
     */
    public void fetchMoreMoments(final String userid,
            final String last_moment_id, final MomentPageCallback callback) {

        MomentApi.MomentListCallback pageListener = new MomentPageListener(false,
                userid, callback);
        // 发送请求
        MomentApi.getMomentList(userid, 0L, 0L, "0", last_moment_id,
                20, pageListener);
    }
    
    public void reloadMoments(final String userid,
            final MomentListCallback callback) {
        
        // Resetting the bound first makes the query start from the beginning of the user's stored
        // moments.
        putSwitch(userid, "0");
        
        String sql = buildMomentQuery(userid,
                null, 20);

        // 执行查询动态数据
        executeTask(2,
                sql,
                new OnTokenResultListener() {

                    @Override
                    public void onTokenResult(boolean result,
                            Object data) {

                        // The list passed on may be null or empty; saveLastMomentId ignores both.
                        if (null != callback) {
                            @SuppressWarnings("unchecked")
                            List<MomentItem> moments = (List<MomentItem>) data;
                            saveLastMomentId(userid, moments);
                            callback.onResult(moments);
                        }
                    }
                });
    }

    public void fetchCommentsAppend(String moment_id, CommentCallback callback) {
        fetchComments(moment_id, null, null, false, callback);
    }

    /**
     * comment must be non-null, since its commentid is read when the request is built. Action 2 in
     * the write args selects the delComment branch of onBeforeWrite.
     */
    public void deleteComment(final String momentid, final CommentItem comment,
            final ResultCallback callback) {

        MomentApi.DeleteCallback deleteCallback = new MomentApi.DeleteCallback() {

            @Override
            public void onResult(int response) {

                if (ResponseUtils.isSuccess(response)) {
                    Object[] args = new Object[] { 2,
                            momentid, comment };
                    executeTask(14, args, null);
                }
                if (null != callback) {
                    callback.onResult(response);
                }

                if (ResponseUtils.isSuccess(response)) {
                    notifyCommentChanged(1, momentid,
                            comment);
                }
            }
        };

        MomentApi.deleteComment(momentid, comment.commentid, deleteCallback);
    }

    public void deleteMoment(final String momentid,
            final MomentApi.DeleteCallback callback) {

        MomentApi.DeleteCallback deleteCallback = new MomentApi.DeleteCallback() {

            @Override
            public void onResult(int response) {

                if (ResponseUtils.isSuccess(response)) {

                    // String.valueOf turns a null momentid into the text "null" before it is
                    // escaped.
                    String selection = String.format("delete from %s where momentid=%s",
                            getDao().getTableName(),
                            DatabaseUtils.sqlEscapeString(String.valueOf(momentid)));
                    executeTask(7, selection, null);
                }
                if (null != callback) {
                    callback.onResult(response);
                }

                if (ResponseUtils.isSuccess(response)) {
                    // Observers receive a fresh MomentItem built only from the id, not the stored
                    // row.
                    MomentItem momentitem = new MomentItem(momentid);
                    notifyMomentChanged(1, momentitem);
                }
            }
        };

        MomentApi.deleteComment(momentid, null, deleteCallback);
    }

    public void fetchMomentDetail(String momentid, MomentApi.MomentCallback callback) {

        MomentApi.getMomentDetail(momentid, callback);
    }

    /**
     * Returns the inherited field when set; otherwise it asks Ndao for a DAO on every call without
     * storing it.
     */
    @Override
    protected BaseDao<MomentItem> getDao() {
        if (null != dao) {
            return dao;
        }

        return Ndao.getBaseDao(MomentItem.class,
                DatabaseHelper.getInstance());
    }

    /**
     * Without pictures the moment is posted at once. Otherwise only the first picture is uploaded
     * here, and MomentIdLoader chains the remaining uploads and the final post.
     */
    public void fetchMomentsByIdList(String userid, List<String> picturelist,
            final MomentCallback listener) {
        if (SystemUtils.isListEmpty(picturelist)) {
            fetchMomentsByIds(userid, null, listener);
        } else {
            MomentIdLoader callback = new MomentIdLoader(picturelist, userid,
                    listener);
            MomentApi.uploadFile(picturelist.get(0), callback);
        }
    }

    /**
     * Keeps two refresh flags: the caller's own (refresh) decides the failure fallback, while the
     * server's (refresh2) drives cache clearing and what the callback is told.
     */
    class MomentPageListener implements MomentApi.MomentListCallback {
        boolean refresh;
        String userid;
        MomentPageCallback callback;

        public MomentPageListener(boolean refresh, String userid,
                MomentPageCallback callback) {
            this.refresh = refresh;
            this.userid = userid;
            this.callback = callback;
        }

        @Override
        public void onResult(int response, boolean refresh2, long server_time,
                boolean supported, List<MomentItem> moments,
                List<String> pictures) {

            // When the server flags a refresh, the user's cached rows are deleted whatever the
            // response code, and even when no callback is registered.
            if (refresh2) {
                AbstractDao dao = getDao();
                if (null != dao) {

                    String selection = "delete from " + dao.getTableName()
                            + " where " + "userid" + "="
                            + (null == userid ? "null" : DatabaseUtils.sqlEscapeString(userid));

                    executeTask(7, selection,
                            null);
                }
            }

            if (null == callback) {
                return;
            }

            // A failed "load more" request is answered from the local table. A failed refresh
            // still takes the else branch and reports the response code with whatever list came
            // back.
            if (!ResponseUtils.isSuccess(response)
                    && (!refresh)) {

                queryMomentsFromDb(response, userid, callback);

            } else {
                saveLastMomentId(userid, moments);

                // Server time is recorded only from non-refresh pages, both here and in EssayItem.
                if (!refresh2) {
                    lastServerTime = server_time;
                    EssayItem.setServerTime(server_time);
                }

                callback.onMomentsPage(response, refresh2, moments);

            }
        }
    }

    /**
     * Uploads the pictures strictly in sequence, reusing this object as the callback each time.
     * File ids accumulate in picture order, and the first empty file id aborts the post by
     * reporting a null moment.
     */
    class MomentIdLoader implements MomentApi.UploadCallback {

        MomentItem moment = new MomentItem();
        List<String> loadedPics = new ArrayList<String>();
        MomentCallback listener;
        List<String> picturelist;
        String userid;

        public MomentIdLoader(List<String> picturelist, String userid,
                MomentCallback listener) {
            this.listener = listener;
            this.picturelist = picturelist;
            this.userid = userid;
        }

        @Override
        public void onResult(int result, String fileid) {

            if (TextUtils.isEmpty(fileid)) {
                if (null != listener) {
                    listener.onMomentResult(result, null);
                }
                return;
            }

            // 发送请求
            loadedPics.add(fileid);
            // Example with three pictures: after the first result the size is 1 < 3, so index 1 is
            // uploaded; after the second, index 2 is uploaded; after the third the size is 3, so
            // the moment is posted with all three ids.
            if (loadedPics.size() < picturelist.size()) {
                MomentApi.uploadFile(picturelist.get(loadedPics.size()), this);
            } else {
                fetchMomentsByIds(userid, loadedPics, listener);
            }
        }
    }
}
