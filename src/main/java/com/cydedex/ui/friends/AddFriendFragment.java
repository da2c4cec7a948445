/*
 * Shows a read-only profile of the contact passed in the fragment arguments and lets the user send
 * a friend request or view the avatar full size. onCreate reads the ContactInfo, and setup binds
 * the views in initView before initData fills them, because initData writes into fields that
 * initView assigns. initData also asks the ContactDao singleton whether the id is already a stored
 * contact, and uses the answer to show or hide the add button. onClick sends the add button to
 * FriendApi.getFriendInfo and the avatar row to ImageBrowserActivity.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.ContactDao;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.ImageBrowserActivity;

public class AddFriendFragment extends BaseFragment2 implements View.OnClickListener
{
    private TextTextItemView usernameItem;
    private TextTextItemView nicknameItem;
    private TextTextItemView genderItem;
    private TextTextItemView descriptionItem;
    private LoadingBtn       addButton;
    
    private SimpleDraweeView  avatarView;
    private LinearLayout avatarLayout;

    /**
     * The profile on screen; read from the arguments in onCreate and replaced by the server's copy
     * after a successful request.
     */
    private ContactInfo      contactInfo;
    private ContactDao  friendManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads the contact stored in the arguments under extra_contact_info; initData and onClick
        // both read this field.
        contactInfo = (ContactInfo) serializeFromArguments("extra_contact_info");
    }

    @Override
    protected void setup()
    {
        setTitleRes(R.string.txt_people_add_friend);
        // initView has to run before initData, which calls setValueText on the item views that
        // initView looks up.
        initView();
        initData();
    }

    @Override
    protected void onPageCreated(Bundle savedInstanceState)
    {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated with no parent, so the root view gets no layout params from a container.
        return inflater.inflate(R.layout.activity_sendfriend_layout, null);
    }

    /**
     * Fetches the ContactDao singleton on the first call and returns the cached instance after
     * that.
     */
    private ContactDao getFriendManager()
    {
        if (friendManager == null)
        {
            friendManager = ContactDao.getInstance();
        }
        return friendManager;
    }

    private void initData()
    {
        // Username and description are written here without a null check on contactInfo; the block
        // below writes the description again only when it is non-empty.
        usernameItem.setValueText(contactInfo.username);
        descriptionItem.setValueText(contactInfo.about);

        if (contactInfo != null)
        {
            // The photo id goes through UrlUtils.buildUrlWithToken to produce the URL that the
            // Fresco helper loads into the drawee view.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid), avatarView);

            // Nickname falls back to the username; when both are empty the item keeps whatever
            // text the layout gave it.
            if (!TextUtils.isEmpty(contactInfo.nickname))
            {
                nicknameItem.setValueText(contactInfo.nickname);
            }
            else if (!TextUtils.isEmpty(contactInfo.username))
            {
                nicknameItem.setValueText(contactInfo.username);
            }

            if (!TextUtils.isEmpty(contactInfo.about))
            {
                descriptionItem.setValueText(contactInfo.about);
            }

            // Gender 1 shows male, 2 female and 0 hard-to-say; -1 and any other value leave the
            // item unchanged.
            if (contactInfo.gender != -1)
            {
                switch (contactInfo.gender)
                {
                case 1:
                    genderItem.setValueText(R.string.male);
                    break;
                case 2:
                    genderItem.setValueText(R.string.female);
                    break;
                case 0:
                    genderItem.setValueText(R.string.txt_more_account_gender_hardtosay);
                    break;
                }
            }
        }
        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.photoid))
        {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid), avatarView);
        }

        if (getFriendManager() != null)
        {
            // the add button is only shown when the user is not yet a contact
            getFriendManager().lookupContact(contactInfo.id, new ContactDao.ContactLookupCallback()
            {
                @Override
                public void onResult(ContactInfo contactInfo)
                {
                    // This parameter shadows the field: it is the stored match for the id, not the
                    // profile on screen.
                    addButton.setVisibility(contactInfo==null ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
    private void initView()
    {
        avatarLayout = (LinearLayout) findViewById(R.id.item_user_photo);
        avatarView = (SimpleDraweeView) findViewById(R.id.circleimageaddfriend);
        nicknameItem = (TextTextItemView) findViewById(R.id.item_nickname);
        usernameItem = (TextTextItemView) findViewById(R.id.item_user_name);
        genderItem = (TextTextItemView) findViewById(R.id.item_gender);
        descriptionItem = (TextTextItemView) findViewById(R.id.item_friend_description);
        addButton = (LoadingBtn) findViewById(R.id.addfriend_sumbit);
        addButton.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.addfriend_sumbit:
            // getFriendInfo returns whether the request went out; the spinner starts only in that
            // case, and the callback stops it.
            if (FriendApi.getFriendInfo(contactInfo.id, new FriendApi.ContactInfoExCallback()
            {
                
                @Override
                public void onContactInfo(int result, ContactInfoEx contact)
                {
                    addButton.stopLoading();
                    
                    // On success the server's contact replaces the field and the page closes. The
                    // request-posted toast appears only when the reply says the two are not
                    // friends yet.
                    if (ResponseUtils.isSuccess(result))
                    {
                        if (contact != null)
                            contactInfo = contact.contact;

                        if (contact != null && !contact.isFriend())
                            AppUtils.showShortToastRes(R.string.tip_people_add_friend_has_post);

                        finishPage();
                    }
                    else
                    {
                        // On failure the page stays open with the button usable, so the user can
                        // try again.
                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                    }
                }
            }))
            {
                addButton.startLoading();
            }
            break;
        case R.id.item_user_photo:
            String photoid = contactInfo.photoid;

            // The image browser opens only when there is a photo id, which it receives under the
            // image_id extra.
            if (!TextUtils.isEmpty(photoid))
            {
                Intent intent = new Intent(context, ImageBrowserActivity.class);
                intent.putExtra("image_id", photoid);
                startActivity(intent);
            }
            break;
        default:
            break;
        }
    }
}
