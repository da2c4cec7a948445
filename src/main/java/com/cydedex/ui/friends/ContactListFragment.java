/*
 * Shows contacts as a pull-to-refresh list sorted by the first pinyin letter of each display name,
 * with a letter sidebar for jumping and two header rows: one opens the live chat helper page and
 * one opens pending friend requests. Contacts and friend requests are fetched through ContactDao
 * callbacks, which are ignored once the fragment is detached; results replace the adapter items or
 * the newFriends list. Reloads come from setup, onStart, pull-to-refresh, two broadcast actions
 * and events 203/204. Event 309, posted here and by FriendRequestFragment, toggles the new-friend
 * count. The receiver registered in setup is unregistered in onDestroy.
 */
package com.cydedex.ui.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.ContactDao;
import com.cydedex.social.SocialType;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.BadgeViewEx;
import com.cydedex.support.widget.CircleNum;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.adapter.LayoutListAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own SectionIndexer: a section is the char code of a contact's sort letter ('A' to
 * 'Z' or '#'), and lookups go through getPositionForSection rather than a section array.
 */
@SuppressLint("ValidFragment")
public class ContactListFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, SectionIndexer, View.OnClickListener {

    /** 好友管理类 */
    private ContactDao friendManager;

    private PullToRefreshListView contactList;

    private SideBar sideBar;

    private TextView letterDialog;

    /** 汉字转换成拼音的类 */
    private CharacterParser characterParser;

    /** 根据拼音来排列ListView里面的数据类 */
    private PinyinComparator pinyinComparator;

    /** 根视图 */
    private View rootView;

    /** 适配器 */
    private ContactAdapter adapter;

    /**
     * Both headers are added to the ListView in setup, helper first, so sidebar jumps add the
     * header count to adapter positions; taps on them reach onClick, not onItemClick.
     */
    private View newFriendHeader;
    private View helperHeader;

    /** 新朋友数量 */
    private CircleNum newFriendCount;

    private View helperIcon;
    /**
     * Drawn over the helper icon and shown only while the "has_unread_message" preference is true
     * (see refreshUnreadBadge).
     */
    private BadgeViewEx helperBadge;
    /**
     * Pending requests from the latest successful fetch; it is cleared and refilled in place, and
     * its size is the number newFriendCount displays.
     */
    private List<ContactInfo> newFriends = new ArrayList<ContactInfo>();

    /**
     * A list-change broadcast reloads both contacts and requests without forcing; a
     * new-chat-message broadcast only re-evaluates the helper badge.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(AppConfig.friendsListChangedAction)) {
                loadContacts(false);
                loadNewFriends(false);
            }
            if (action.equals(AppConfig.chatNewMsgAction)) {
                refreshUnreadBadge();
            }
        }
    };

    /**
     * 加载联系人列表
     */
    private boolean loadContacts(final boolean force) {
        // Returns false when no ContactDao is available; otherwise returns what fetchContacts
        // reports, which onRefresh uses to decide whether to end the pull indicator itself.
        if (getFriendManager() == null) {
            return false;
        }
        // force is passed through so setup can request a forced fetch while every other caller
        // passes false.
        return getFriendManager().fetchContacts(true, force, new ContactDao.ContactsResultCallback() {
            @Override
            public void onResult(int errorCode, List<ContactInfo> items) {
                // Results arriving after the fragment is detached are dropped without touching any
                // view. A result with no list only ends the pull indicator.
                if (!isAttached()) return;

                contactList.onRefreshComplete();
                if (items == null) return;
                // On success the support account is removed before sorting, so it gets no row and
                // no letter section; the list is sorted in place and handed to the adapter.
                if (ResponseUtils.isSuccess(errorCode)) {
                    removeSupportAccount(items);
                    adapter.setItems(sortContacts(items));
                    adapter.notifyDataSetChanged();
                    // The helper badge is re-checked only for unforced loads and only when a live
                    // chat support id is stored.
                    if(UserPrefs.getString("livechat_support_id",null)!=null && !force)
                    {
                        refreshUnreadBadge();
                    }
                }
            }
        });
    }

    private ContactDao getFriendManager() {
        if (friendManager == null) {
            // ContactDao is looked up lazily on first use and then cached.
            friendManager = ContactDao.getInstance();
        }
        return friendManager;
    }

    /**
     * 加载好友请求消息列表
     */
    private boolean loadNewFriends(final boolean force) {
        if (getFriendManager() == null) {
            return false;
        }
        return getFriendManager().fetchFriendRequests(force, new ContactDao.ContactListCallback() {
            @Override
            public void onResult(int errorCode, List<ContactInfo> items) {
                Logger.logInfo("newfriends=============" + items + ",size=" + (items != null ? items.size() : 0));
                if (!isAttached()) return;

                if (ResponseUtils.isSuccess(errorCode)) {
                    // Cleared and refilled rather than replaced, so the count reflects exactly the
                    // latest successful result; a failed fetch leaves the previous requests and
                    // count untouched.
                    if (!newFriends.isEmpty()) {
                        newFriends.clear();
                    }
                    if (!SystemUtils.isListEmpty(items)) {
                        for (ContactInfo info : items) {
                            newFriends.add(info);
                        }
                    }

                    newFriendCount.setVisibility((newFriends.size() > 0) ? View.VISIBLE : View.GONE);
                    newFriendCount.setText(String.valueOf(newFriends.size()));

                    // The same flag is persisted and posted as event 309, which this fragment's
                    // onEventComming also receives to toggle the count view.
                    UserPrefs.putBoolean("has_new_friend", newFriends.size() > 0);
                    PermissionResultPoster.postResult(new EventMessage(309, newFriends.size() > 0));
                }
                newFriendCount.invalidate();
            }
        });
    }

    private void openNewFriendsPage() {
        Intent intent = new Intent(context, StandardActivity2.class);
        intent.putExtra("extra_fragment", FriendRequestFragment.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so the
        // flag keeps the launch working whatever context holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openCydedexHelper() {
        BrowserLauncher.openLiveChatPage(context);
    }

    private void refreshUnreadBadge() {
        // Hidden first so the badge clears when the preference is false; the adapter is refreshed
        // only when the badge becomes visible.
        helperBadge.setVisibility(View.GONE);
        if(UserPrefs.getBoolean("has_unread_message",false))
        {
            helperBadge.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 设置首字母并按拼音排序
     */
    private List<ContactInfo> sortContacts(List<ContactInfo> date) {
        for (int i = 0; i < date.size(); i++) {
            String name = date.get(i).showName();
            // The sort letter is the upper-cased first character of the pinyin of the display
            // name, and anything outside A to Z becomes "#". Example: pinyin "zhang" gives "Z",
            // pinyin "1abc" gives "#".
            String pinyin = characterParser.getSelling(name);
            String sortString = pinyin.substring(0, 1).toUpperCase();

            /** 使用正则表达式来过滤非法的字符 */
            if (sortString.matches("[A-Z]")) {
                date.get(i).setSortLetters(sortString.toUpperCase());
            } else {
                date.get(i).setSortLetters("#");
            }
        }
        // 根据a-z进行排序源数据
        Collections.sort(date, pinyinComparator);
        // The same list instance that was passed in is returned, sorted in place.
        return date;
    }

    public void removeSupportAccount(List<ContactInfo> contacts)
    {
        // Only the first contact whose id equals the stored "support_list_id" is removed; without
        // that preference the list is left as is.
        String supportId = UserPrefs.getString("support_list_id",null);
        if(supportId!=null)
        {
            for(ContactInfo info:contacts)
            {
                if(info.id.equals(supportId))
                {
                    contacts.remove(info);
                    // Leaving the for-each loop right after remove keeps it from advancing over a
                    // list it just changed, which for java.util lists such as ArrayList normally
                    // throws ConcurrentModificationException.
                    break;
                }
            }
        }

    }
    /**
     * 根据ContactInfo中的name首字母的Char ascii值获取其第一次出现该首字母的位置
     * @param section 字母
     */
    @Override
    public int getPositionForSection(int section) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            // Scans from the top because items are sorted by sort letter, so the first hit is
            // where the section starts. Example: letters A, A, B give 2 for 'B' and
            // INVALID_POSITION (-1) for 'C'.
            for (int i = 0; i < adapter.getItems().size(); i++) {
                char first = adapter.getItems().get(i).getSortLetters().toUpperCase().charAt(0);
                if (first == section) {
                    return i;
                }
            }
        }
        return ListView.INVALID_POSITION;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     *
     * @param position 位置
     */
    @Override
    public int getSectionForPosition(int position) {
        List<ContactInfo> items = adapter.getItems();
        if (items == null || items.size() == 0) {
            // An empty list maps every position to section 0, which matches no sort letter.
            return 0;
        }
        ContactInfo friend = items.get(position);
        String name = friend.getSortLetters();
        // The char is widened to its int code, so 'B' yields 66, the value getPositionForSection
        // compares against.
        return name.charAt(0);
    }

    public int getLastPositionForSection(int section) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            // Mirror of getPositionForSection scanning from the end; with letters A, A, B it
            // returns 1 for 'A'. bindView uses it to hide the divider under the last row of each
            // letter.
            for (int i = adapter.getItems().size() - 1; i >= 0; --i) {
                char first = adapter.getItems().get(i).getSortLetters().toUpperCase().charAt(0);
                if (first == section) {
                    return i;
                }
            }
        }
        return ListView.INVALID_POSITION;
    }

    /**
     * contacts Views
     */
    @Override
    protected void setup() {
        setTitle(R.string.txt_contacts);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.friendsListChangedAction);
        filter.addAction(AppConfig.chatNewMsgAction);
        // Registered on getContext(); onDestroy unregisters on the same context, so the two calls
        // must stay paired.
        getContext().registerReceiver(receiver, filter);

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        contactList = (PullToRefreshListView) rootView.findViewById(R.id.contact_listview);

        newFriendHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_people_header, null);

        sideBar = (SideBar) rootView.findViewById(R.id.contact_list_sidebar);
        letterDialog = (TextView) rootView.findViewById(R.id.contact_list_dialog);
        // The sidebar is given the overlay TextView used for the touched letter.
        sideBar.setTextView(letterDialog);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Indexer positions are adapter indexes while the ListView also counts header
                // views, so the header count is added. Example: first 'B' contact at index 3 with
                // two headers selects row 5. Letters with no contact return -1 and are ignored.
                int position = getPositionForSection(s.charAt(0));
                if (position != -1) {
                    ListView lv = (ListView) contactList.getRefreshableView();
                    lv.setSelection(position + lv.getHeaderViewsCount());
                }
            }
        });
        helperHeader = LayoutInflater.from(getActivity()).inflate(R.layout.lv_header_cydedex_helper, null);
        helperIcon = helperHeader.findViewById(R.id.civ_icon_cydedex_helper);
        // The badge is attached to the helper icon and starts hidden until refreshUnreadBadge
        // finds unread messages.
        helperBadge = new BadgeViewEx(getActivity());
        helperBadge.setTargetView(helperIcon);
        helperBadge.setBadgeMargin(20, 0, 0, 0);
        helperBadge.setVisibility(View.GONE);

        newFriendCount = (CircleNum) newFriendHeader.findViewById(R.id.newfriend_num);
        ListView listView = contactList.getRefreshableView();
        // Headers are added before the adapter is set, which older Android versions require for
        // addHeaderView.
        listView.addHeaderView(helperHeader);
        listView.addHeaderView(newFriendHeader);

        // Created with no items; getPositionForSection and getSectionForPosition handle that until
        // the first successful fetch fills it.
        adapter = new ContactAdapter(context, null);
        contactList.setAdapter(adapter);
        contactList.setOnRefreshListener(this);
        contactList.setOnItemClickListener(this);

        // The first contacts load is forced, the request load is not, and a second unforced
        // contacts load runs two seconds later through the list view's message queue.
        loadContacts(true);
        loadNewFriends(false);
        contactList.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadContacts(false);
            }
        }, 2000);

        newFriendHeader.setOnClickListener(this);
        helperHeader.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Only the two header rows are matched here; contact rows go to onItemClick.
        if (view == helperHeader) {
            openCydedexHelper();
        } else if (view == newFriendHeader) {
            openNewFriendsPage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 7 is what onOptionsItemSelected matches to open SearchNewFriendActivity.
        menu.add(0, 7, 0, getString(R.string.txt_people_add_friend)).setIcon(R.drawable.menu_icon_addfreind).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent's adapter wraps the headers, so position counts them and header rows return a
        // null item; the null check makes header taps a no-op here.
        Object object = parent.getAdapter().getItem(position);
        if (object != null) {
            ContactInfo info = (ContactInfo) object;
            Intent intent = new Intent(getActivity(), FriendProfileActivity.class);
            intent.putExtra("extra_contact_info", info);
            getActivity().startActivity(intent);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 7) {
            startActivity(new Intent(getActivity(), SearchNewFriendActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        loadNewFriends(false);
        // When loadContacts reports false the pull indicator is ended here, since the contacts
        // callback is what normally ends it.
        if (!loadContacts(false)) {
            contactList.onRefreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the unread preference each time the fragment comes back to the foreground.
        refreshUnreadBadge();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both lists reload unforced on every start, in addition to the loads in setup.
        loadContacts(false);
        loadNewFriends(false);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // rootView is kept because setup looks up the list, sidebar and letter overlay in it.
        return rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
    }

    @Override
    protected void onEventComming(EventMessage msg) {
        super.onEventComming(msg);
        Logger.logInfoMessage("ContactFragment -- onEventComming() -- what = " + msg.what);
        // 203 and 204 trigger an unforced contacts reload. For 309 the posted Boolean sets the
        // count's visibility, while the number shown comes from this fragment's own newFriends
        // list.
        switch (msg.what) {
            case 203:   // fall through
            case 204:
                loadContacts(false);
                break;

            case 309:
                Boolean isChanged = (Boolean) msg.obj;
                newFriendCount.setVisibility(isChanged?View.VISIBLE:View.GONE);
                newFriendCount.setText(String.valueOf(newFriends.size()));
                break;
        }
    }

    @Override
    protected void onPageCreated(Bundle savedInstanceState) {
    }

    @Override
    public Object[] getSections() {
        // An empty array is returned; letter jumps use char codes through getPositionForSection
        // instead.
        return new Object[0];
    }

    /**
     * Rows use a layout with an inline letter header and a bottom divider; the enclosing
     * fragment's indexer methods decide which of the two each row shows.
     */
    class ContactAdapter extends LayoutListAdapter<ContactInfo> {
        public ContactAdapter(Context context, List<ContactInfo> items) {
            super(context, items, R.layout.item_contact_info_with_sidebar);
        }

        @Override
        public void bindView(ViewHolder view, ContactInfo ci, ContactInfo oldItem) {
            view.setText(R.id.tv_friend_name, ci.showName());
            view.setText(R.id.tv_friend_whatsup, ci.about);

            SimpleDraweeView iv = (SimpleDraweeView) view.findView(R.id.iv_user_photo);

            // The placeholder is set only when the row is bound to a different item than before,
            // so rebinding the same contact does not flash the default photo.
            if (ci != oldItem) {
                iv.setActualImageResource(R.drawable.default_user_photo);
            }
            // MESAHRE accounts always request a photo URL, even with an empty photoid; other types
            // only when photoid is non-empty, otherwise the row keeps its current image.
            if(ci.getAccountType() == SocialType.MESAHRE)
            {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ci.photoid), iv);
            }
            else if(!TextUtils.isEmpty(ci.photoid))
            {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ci.photoid), iv);
            }

            // A row shows its letter only if it is the first of its section and hides its divider
            // only if it is the last. Example with letters A, A, B: row 0 shows "A" and a divider,
            // row 1 shows neither, row 2 shows "B" and no divider.
            int position = indexOf(ci);
            int section = getSectionForPosition(position);
            if(position == getPositionForSection(section))
            {
                view.findView(R.id.item_alphabet).setVisibility(View.VISIBLE);
                view.setText(R.id.item_alphabet,ci.getSortLetters());
            }
            else
            {
                view.findView(R.id.item_alphabet).setVisibility(View.GONE);
            }
            if(position == getLastPositionForSection(section))
            {
               view.findView(R.id.bottom_line).setVisibility(View.GONE);
            }
            else
            {
                view.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean isHomeEnabled() {
        return true;
    }
}
