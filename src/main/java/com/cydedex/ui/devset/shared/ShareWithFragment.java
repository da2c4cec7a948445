/*
 * Shows the user's contacts, without the user's own entry and sorted by a letter key, under a
 * header row that offers sharing by contact or by email. Tapping a contact row toggles it in the
 * adapter's selection and updates the Next label and enabled state. Next opens ShareOptionFragment
 * with the devices and the selected contacts, while the email row opens it in typed-recipient
 * mode. Contacts load asynchronously from ContactDao, started in initData, into the adapter that
 * initViews creates empty.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.ContactDao;
import com.cydedex.social.SocialType;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ValidFragment")
public class ShareWithFragment extends BaseFragment2
{

    private TextView     nextButton;
    private ListView    friendList;
    private ContactAdapter adapter;

    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private ContactDao  mContactDao;
    private Dialog loadingDialog;

    private List<DeviceItem>    devices;


    public ShareWithFragment(List<DeviceItem> devices)
    {
        this.devices = devices;
    }

    final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_next:
                    // Next shares with the contacts selected at the moment of the tap.
                    startFragment(new ShareOptionFragment(devices, adapter.getSelectedContacts()));
                    break;
                case R.id.ll_email:
                    startFragment(new ShareOptionFragment(devices));
                    break;
            }
        }
    };

    /**
     * Requests contacts with both flags false. The loading dialog is dismissed on any result, but
     * only a successful one replaces the adapter's items, after removing the user's own entry and
     * sorting. A failed result leaves the list as it was.
     */
    private void loadFriends(){

        loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
        if (getFriendManager() != null){
            getFriendManager().fetchContacts(false, false, new ContactDao.ContactsResultCallback(){
                @Override
                public void onResult(int errCode, List<ContactInfo> infos) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    if (ResponseUtils.isSuccess(errCode)) {

                        //排除自身
                        removeSelf(infos);
                        //排序
                        infos = sortContacts(infos);

                        adapter.setItems(infos);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Caches ContactDao.getInstance() on first use and returns that instance afterwards.
     */
    private ContactDao getFriendManager(){
        if (mContactDao == null) {
            mContactDao = ContactDao.getInstance();
        }
        return mContactDao;
    }

    /**
     * 排序
     */
    private List<ContactInfo> sortContacts(List<ContactInfo> contacts){

        // Each contact gets a sort letter from the first character of getSelling applied to its
        // display name, uppercased: A to Z are kept, anything else becomes "#". substring(0, 1)
        // needs getSelling to return at least one character. The list is then sorted in place with
        // pinyinComparator, and the same list is returned.
        int index = 0;
        while(index < contacts.size()){
            //根据用户昵称设置sortKey，以便排序
            String key = characterParser.getSelling(contacts.get(index).showName()).substring(0, 1).toUpperCase();
            //通过正则表达式来匹配第一个字符
            if (key.matches("[A-Z]"))
            {
                //设置用户字母key
                contacts.get(index).setSortLetters(key.toUpperCase());
            }
            else
            {
                //不能识别出一个英文字母key，规划到#号
                contacts.get(index).setSortLetters("#");
            }
            index++;
        }

        Collections.sort(contacts,pinyinComparator);
        return contacts;
    }

    /**
     * 排除自身
     * @param contacts
     */
    public void removeSelf(List<ContactInfo> contacts)
    {
        // With no stored id under support_list_id, nothing is removed.
        String selfUserId = UserPrefs.getString("support_list_id", null);

        if (selfUserId != null)
        {
            for (ContactInfo contact : contacts)
            {
                // Removes only the first contact whose photoid equals the stored id. The break
                // right after remove stops the for-each before its iterator would step over the
                // changed list.
                if (contact.photoid.equals(selfUserId))
                {
                    contacts.remove(contact);
                    break;
                }
            }
        }
    }

    @Override
    protected void initData(Bundle argv)
    {
        setTitle(R.string.title_adddev_share_with);

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        //Load friends
        loadFriends();
    }

    @Override
    protected void initViews()
    {
        // The header takes list position 0, so contact rows start at position 1.
        View headerView = LayoutInflater.from(context).inflate(R.layout.item_select_share_account, null);

        View shareByContact = headerView.findViewById(R.id.ll_contact);
        View shareByEmail   = headerView.findViewById(R.id.ll_email);

        shareByContact.setOnClickListener(clickListener);
        shareByEmail  .setOnClickListener(clickListener);

        nextButton = (TextView) findViewById(R.id.btn_next);
        // The count in brackets tracks the number of selected contacts.
        nextButton.setText(getString(R.string.next) + "(0)");
        nextButton.setOnClickListener(clickListener);

        friendList = (ListView) findViewById(R.id.lv_friends);


        friendList.addHeaderView(headerView);
        adapter = new ContactAdapter(context, null);
        friendList.setAdapter(adapter);

        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> outerParent, View clickView, int position, long id)
            {
                // position - 1 turns a list position into an adapter index past the header. With
                // two contacts selected, the button reads the next label followed by "(2)" and is
                // enabled.
                if (clickView != headerView && position > 0)
                {
                    adapter.toggleSelection(outerParent, clickView, position - 1, id);

                    int selectedNum  = adapter.getSelectedContacts().size();
                    nextButton.setText(getString(R.string.next) + "(" + selectedNum + ")");
                    nextButton.setEnabled(selectedNum >= 1);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.fragment_share_with, null);

    }

    /**
     * Keeps selected contacts in its own list, separate from the row views, so rebinding a row
     * restores its selected mark from that list.
     */
    class ContactAdapter extends LayoutListAdapter<ContactInfo>
    {
        List<ContactInfo> selectedContacts = new ArrayList<ContactInfo>();

        public ContactAdapter(Context ctx, List<ContactInfo> contacts)
        {
            super(ctx, contacts, R.layout.item_contact_info);
        }

        @Override
		public void bindView(ViewHolder viewHolder, ContactInfo contact, ContactInfo priorContact)
		{
            viewHolder.setText(R.id.tv_friend_name, contact.showName());
            viewHolder.setVisibility(R.id.iv_item_select, View.VISIBLE);
            viewHolder.setSelected(R.id.iv_item_select, selectedContacts.contains(contact));

            SimpleDraweeView photoView = (SimpleDraweeView) viewHolder.findView(R.id.iv_user_photo);

            // When priorContact differs from contact, the photo is first reset to the default
            // drawable, so the row shows the default until an image is set.
            if (priorContact != contact)
                photoView.setActualImageResource(R.drawable.default_user_photo);

            // MESAHRE accounts always request the photo URL built from photoid; other accounts
            // request it only when photoid is not empty.
            if (contact.getAccountType() == SocialType.MESAHRE)
            {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), photoView);
            }
            else if (!TextUtils.isEmpty(contact.photoid))
            {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), photoView);
            }
        }


        public List<ContactInfo> getSelectedContacts()
        {
            return selectedContacts;
        }

        /**
         * The row's current selected state decides whether the contact is removed or added, and
         * the row mark is flipped to match. Any exception is printed, and the selection stays as
         * it stood at that point.
         */
        public void toggleSelection(AdapterView<?> parent, View clickedView, int position, long id)
        {
            try
            {
                ContactInfo inviteInfo = getItem(position);
                View stateView = clickedView.findViewById(R.id.iv_item_select);

                if (stateView.isSelected())
                {
                    selectedContacts.remove(inviteInfo);
                    stateView.setSelected(false);
                }
                else
                {
                    selectedContacts.add(inviteInfo);
                    stateView.setSelected(true);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
