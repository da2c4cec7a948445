/*
 * Shows one avatar for each like, looking up each liker's contact asynchronously through
 * ContactDao. The bound item is kept under the R.id.user_photo tag so that a lookup finishing
 * after the view was rebound is dropped. The plain tag holds the resolved contact, and a tap on a
 * photo with a contact opens FriendProfileActivity.
 */
package com.cydedex.ui.friends.comment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.session.ContactDao;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.friends.FriendProfileActivity;

import java.util.List;

public class LikeListAdapter extends LayoutListAdapter<CommentItem> implements View.OnClickListener {

    private ContactDao contactManager;

    public LikeListAdapter(Context context, List<CommentItem> items) {
        super(context, items, R.layout.item_comments_like);
    }

    /**
     * The DAO is fetched lazily and cached; a null from getInstance is retried on the next call.
     */
    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    @Override
    public void bindView(ViewHolder holder, CommentItem item, CommentItem item_1) {

        final SimpleDraweeView userPhoto = (SimpleDraweeView)holder.findView(R.id.user_photo);
        final CommentItem boundItem = item;
        // The key tag records the item this view now shows, and the plain tag is cleared so a
        // reused view carries no earlier contact.
        userPhoto.setTag(R.id.user_photo, boundItem);
        userPhoto.setTag(null);
        if(getContactManager() != null) {
            getContactManager().lookupContact(item.userid, new ContactDao.ContactLookupCallback() {
                @Override
                public void onResult(ContactInfo contact) {
                    // The photo and the contact are applied only when the contact exists and the
                    // view still shows the item this lookup was made for.
                    if (contact != null && userPhoto.getTag(R.id.user_photo) == boundItem) {
                        userPhoto.setTag(contact);
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), userPhoto);

                    }
                }
            });
        }

        userPhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The tag stays null until a lookup succeeds, so taps before that do nothing.
        if(id == R.id.user_photo && v.getTag() != null){
            Intent intent = new Intent(context, FriendProfileActivity.class);
            intent.putExtra("extra_contact_info", (ContactInfo) v.getTag());
            context.startActivity(intent);
        }
    }
}
