/*
 * Binds each comment row of a list, filling the author name and photo from contacts that
 * ContactDao looks up asynchronously. Each bind first resets the reused row, then stores the bound
 * item under the R.id.tv_user_name tag so that callbacks arriving after the row has been rebound
 * are ignored. The author is looked up twice: the first lookup only handles the public-name
 * account, and the second sets the photo, the name and the contact tags. When the comment is a
 * reply, a nested lookup appends the reply target's name. Tapping the photo or the name opens
 * FriendProfileActivity with the contact stored in the tag.
 */
package com.cydedex.ui.friends.comment;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.session.ContactDao;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.friends.FriendProfileActivity;

import java.util.List;

public class CommentListAdapter extends LayoutListAdapter<CommentItem> implements View.OnClickListener {

    private ContactDao contactManager;

    public CommentListAdapter(Context context, List<CommentItem> items) {
        super(context, items, R.layout.item_moment_comment);
    }

    /**
     * The DAO is fetched lazily and cached in the field; if getInstance returns null, it is asked
     * again on the next call.
     */
    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    @Override
    public void bindView(ViewHolder holder, final CommentItem item, CommentItem item_1) {
        // The flag shows only for the item at index 0, and INVISIBLE keeps its space so the rows
        // stay aligned.
        int i = indexOf(item);
        holder.findView(R.id.iv_comment_flag).
                setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);

        final SimpleDraweeView userPhoto = (SimpleDraweeView)holder.findView(R.id.user_photo);
        final TextView userName = (TextView)holder.findView(R.id.tv_user_name);

        // The row may be reused, so the previous item's photo, name and contact tags are cleared
        // before the lookups fill them in again.
        userPhoto.setActualImageResource(R.drawable.default_user_photo);
        userPhoto.setTag(null);
        userName.setTag(null);
        userName.setText("");
        // This key tag is compared by reference in every callback, and a callback returns early
        // when the row now shows another item.
        userName.setTag(R.id.tv_user_name, item);
        // This first lookup only swaps in the helper icon when the display name equals the
        // public-name string, and it sets no tag or text.
        if(getContactManager() != null && item!= null){
            getContactManager().lookupContact(item.userid, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo contact) {
                    if (userName.getTag(R.id.tv_user_name) != item) {
                        return;
                    }
                    if (contact != null) {
                        if (contact.showName().equals(AppUtils.getStringById(R.string.txt_public_name))) {
                            userPhoto.setActualImageResource(R.drawable.icon_cydedex_helper);
                        }
                    }
                }
            });
        }

        holder.setText(R.id.tv_time_stamp, item.showTime(context));
        // Newlines become <br/> so Html.fromHtml keeps the line breaks, and toString then keeps
        // only the plain text. For example, "hi\nthere" shows on two lines.
        holder.setText(R.id.tv_comment_content, Html.fromHtml(item.text.replace("\n", "<br/>")).toString());

        if(getContactManager() != null) {
            getContactManager().lookupContact(item.userid, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo contact) {
                    if (userName.getTag(R.id.tv_user_name) != item) {
                        return;
                    }
                    if (contact != null) {
                        if (contact.showName().equals(AppUtils.getStringById(R.string.txt_public_name))) {
                            userPhoto.setActualImageResource(R.drawable.icon_cydedex_helper);
                        } else {
                            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), userPhoto);
                        }
                        // The contact travels in the view tags to onClick. Until this callback
                        // runs, the tags are null.
                        userPhoto.setTag(contact);
                        userName.setTag(contact);

                        // A one-element array lets the nested anonymous callback append to the
                        // name, because captured locals must be effectively final. For example,
                        // "Ann" replying to "Bob" becomes "Ann to Bob:".
                        final String[] userNames = {contact.showName()};
                        userName.setText(userNames[0]);

                        // An empty replyid, or the value "0", means there is no reply target, so
                        // the author name is shown alone.
                        if(!TextUtils.isEmpty(item.replyid) && !item.replyid.equals("0")) {
                            getContactManager().lookupContact(item.replyid, new ContactDao.ContactLookupCallback() {
                                @Override
                                public void onResult(ContactInfo contact) {
                                    if (userName.getTag(R.id.tv_user_name) != item) {
                                        return;
                                    }
                                    if (contact != null) {
                                        userNames[0] += " to " + contact.showName() + ":";
                                        userName.setText(userNames[0]);
                                    }
                                }
                            });
                        } else {
                            userName.setText(userNames[0]);
                        }
                    }
                }
            });
        }

        // The adapter itself is the listener for both views, and onClick tells them apart by view
        // id.
        userPhoto.setOnClickListener(this);
        userName.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both views carry the same contact tag.
        if((id == R.id.tv_user_name || id== R.id.user_photo) && v.getTag() != null){
            Intent intent = new Intent(context, FriendProfileActivity.class);
            // This reads the contact stored by the lookup callback. If no lookup has returned yet,
            // nothing opens.
            intent.putExtra("extra_contact_info", (ContactInfo) v.getTag());
            context.startActivity(intent);
        }
    }
}
