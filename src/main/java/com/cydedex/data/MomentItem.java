/*
 * Models a moment post with its text, author, resource ids, comments and likes, stored in a
 * "moment" table where the list fields are excluded from columns. addComment and delComment keep
 * the like and comment lists in step with like_count and comment_count. The like checks compare
 * each like's userid with LoginManager.getUserId(). createFromJson, named in ParserAnnotation,
 * returns an item even if parsing fails.
 */
package com.cydedex.data;

import com.cydedex.session.LoginManager;
import com.cydedex.support.util.SystemUtils;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 时刻(日志)对象信息封装
 */
@ParserAnnotation(method = "createFromJson")
@DBTableAnnotation(tableName = "moment")
public class MomentItem extends EssayItem {
    private static final long serialVersionUID = 1L;
    @DBFieldAnnotation(isUnique = true)
    public String momentid;
    @DBFieldAnnotation(notNull = false)
    public String describe;
    @DBFieldAnnotation(notNull = false)
    public String userid;
    @DBFieldExcluderAnnotation
    public List<String> resourceid;
    @DBFieldAnnotation(notNull = false)
    public int comment_count = 0;
    @DBFieldAnnotation(notNull = false)
    public int like_count = 0;
    @DBFieldExcluderAnnotation
    public List<CommentItem> comment = new ArrayList<CommentItem>();
    @DBFieldExcluderAnnotation
    public List<CommentItem> like = new ArrayList<CommentItem>();
    @DBFieldAnnotation(notNull = false)
    public long timestamp = 0;
    @DBFieldAnnotation(notNull = false)
    public int flag = 0;

    public MomentItem() {
    }

    public MomentItem(String momentid) {
        this.momentid = momentid;
    }

    public static MomentItem createFromJson(JSONObject json) {
        MomentItem item = new MomentItem();
        // The parse result is ignored, so a failed parse still yields an item.
        item.fromJsonObj(json);
        return item;
    }

    public void addComment(CommentItem item) {
        // Likes and comments go to separate lists, each created on demand if null, and each add
        // raises its own count.
        if (item.isLike()) { //点赞
            if (like == null) {
                like = new ArrayList<CommentItem>();
            }

            // A second like from the current user is dropped while one is already present, so
            // like_count is not raised twice; likes from other users are always added.
            if (isLiked() && item.userid.equals(LoginManager.getUserId())) {
                return;
            }

            like.add(item);
            like_count++;
        } else { //评论
            if (comment == null) {
                comment = new ArrayList<CommentItem>();
            }

            comment.add(item);
            comment_count++;
        }
    }

    public boolean delComment(CommentItem item) {
        boolean result = false;
        if (item.isLike() && !SystemUtils.isListEmpty(like)) {//删除点赞
            for (CommentItem cmm : like) {
                // Matches on commentid and removes only the first match; the break right after
                // remove stops iterating a list that has just changed.
                if (item.commentid.equals(cmm.commentid)) {
                    like.remove(cmm);
                    like_count--;
                    result = true;
                    break;
                }
            }
        }

        if (!item.isLike() && !SystemUtils.isListEmpty(comment)) {//删除评论
            for (CommentItem cmm : comment) {
                if (item.commentid.equals(cmm.commentid)) {
                    comment.remove(cmm);
                    comment_count--;
                    result = true;
                    break;
                }
            }
        }
        // False when nothing matched, or when the matching list was empty or null.
        return result;
    }

    public CommentItem myLikeComment() {
        if (!SystemUtils.isListEmpty(like)) {
            for (CommentItem item : like) {
                // Linear search; returns the first like whose userid is the current user's id,
                // else null.
                if (item.userid.equals(LoginManager.getUserId())) {
                    return item;
                }
            }
        }

        return null;
    }

    public boolean isLiked() {
        return myLikeComment() != null;
    }

    @Override
    public String getUserid() {
        return userid;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
