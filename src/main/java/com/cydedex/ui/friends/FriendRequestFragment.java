/*
 * Lists pending friend requests and lets the user accept one with its add button, reject one after
 * a confirmed long press, or open its profile with a tap. Requests are fetched through ContactDao
 * into a list the adapter holds directly, and accept or reject goes through FriendApi. A
 * successful response posts event 201 or 202 with the contact, and this fragment's own
 * onEventComming removes that contact by id. Each change ends in updateBadge, which toggles the
 * empty state, stores "has_new_friend" and posts event 309.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.n.preference.UserPrefs;
import com.cydedex.session.ContactDao;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestFragment extends BaseFragment2 {

    private ListView listView;
    private FriendRequestAdapter adapter;
    /**
     * Created once in initView and shared with the adapter; it is only cleared, filled or trimmed
     * in place, never reassigned, so the adapter keeps seeing it.
     */
    private List<ContactInfo> requests;
    private ContactDao friendManager;

    private void updateBadge()
    {
        // A null or empty list shows the empty view and clears the flag; the same Boolean goes
        // into the preference and the 309 event.
        if(requests!=null && requests.size()>0)
        {
            setEmptyVisible(false);
            UserPrefs.putBoolean("has_new_friend",true);
            PermissionResultPoster.postResult(new EventMessage(309,true));
        }
        else
        {
            setEmptyVisible(true);
            UserPrefs.putBoolean("has_new_friend",false);
            PermissionResultPoster.postResult(new EventMessage(309,false));
        }
    }

    private void handleFriendRequest(final ContactInfo info, final boolean accept) {
        final Dialog dialog = DialogHelper.createDefaultLoadingDialog(getContext());
        FriendApi.respondFriendRequest(info.id, accept, new FriendApi.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                // The loading dialog is dismissed on every response, before success is checked.
                dialog.dismiss();
                if (ResponseUtils.isSuccess(errorCode)) {
                    AppUtils.showShortToastRes(R.string.tip_operation_success);

                    // Success does not touch the list here; the posted event reaches
                    // onEventComming, which removes the row. Failure only shows the response's
                    // error message.
                    PermissionResultPoster.postResult(new EventMessage(accept ? 201 : 202, info));
                    return;
                }

                AppUtils.showShortToast(ResponseUtils.getErrorMessage(errorCode));
            }
        });
    }

    private ContactDao getFriendManager() {
        if (friendManager == null) {
            friendManager = ContactDao.getInstance();
        }

        return friendManager;
    }

    private boolean loadRequests(boolean force)
    {
        showLoading();
        return getFriendManager() != null && getFriendManager().fetchFriendRequests(force, new ContactDao.ContactListCallback() {
            @Override
            public void onResult(int errorCode, List<ContactInfo> items) {
                hideLoading();
                // A successful result replaces the list contents; a failed one keeps the previous
                // rows, yet the adapter and badge are refreshed either way.
                if (ResponseUtils.isSuccess(errorCode)) {
                    if (!requests.isEmpty()) {
                        requests.clear();
                    }
                    if (!SystemUtils.isListEmpty(items)) {
                        requests.addAll(items);
                    }
                }
                adapter.notifyDataSetChanged();
                updateBadge();
            }
        });
    }

    private void openProfile(ContactInfo info)
    {
        if(info!=null)
        {
            Intent intent = new Intent(getContext(), FriendProfileActivity.class);
            intent.putExtra("extra_contact_info", info);
            // Unlike the launch from the contact list, this one also passes
            // "extra_show_add_action" as true.
            intent.putExtra("extra_show_add_action", true);
            startActivity(intent);
        }
    }

    private void confirmDelete(final ContactInfo contact)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive button rejects the request, through handleFriendRequest with
                // accept set to false.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    handleFriendRequest(contact, false);
                }
            }
        };
        DialogHelper.createTitledResourceDialog(getContext(), R.string.confirm_delee, R.string.cancel, R.string.delete, true, listener);
    }

    private void initView() {
        listView = (ListView) findView(R.id.friend_request_list);
        setListView(listView);

        requests = new ArrayList<>();
        // The list must exist first, since the adapter is built on that same instance.
        adapter = new FriendRequestAdapter(getContext(), requests);
        listView.setAdapter(adapter);
        listView.setFooterDividersEnabled(false);

        // Runs on the still-empty list, showing the empty state and posting 309 with false until
        // the first fetch returns.
        updateBadge();
        loadRequests(false);
    }

    @Override
    protected void setup() {
        setTitle(R.string.title_people_friend_requests);
        initView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friend_add_request, null);
    }

    @Override
    protected void onEventComming(EventMessage msg) {
        super.onEventComming(msg);
        switch (msg.what) {
            case 201:
                // fall through
            case 202:
                // Matches by id rather than by reference and removes only the first match, then
                // stops so shifted indexes are not read. Example: ids x, y, z with an event for y
                // leaves x, z.
                ContactInfo info = (ContactInfo) msg.obj;
                if(requests!=null)
                {
                    for (int i=0; i< requests.size(); i++)
                    {
                        if (requests.get(i).id.equals(info.id)) {
                            requests.remove(i);
                            break;
                        }
                    }
                    updateBadge();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onPageCreated(Bundle savedInstanceState) {
    }

    public class FriendRequestAdapter extends ArrayAdapter<ContactInfo>
    {
        private LayoutInflater inflater;

        public FriendRequestAdapter(Context context, List<ContactInfo> options) {
            super(context, R.layout.item_new_people, options);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows with no item are left unbound; each bind sets fresh listeners that capture this
         * row's contact.
         */
        public void bindView(View view, int position) {
            final ContactInfo contact = getItem(position);
            if (contact == null)
                return;

            TextView tvName = (TextView) view.findViewById(R.id.tv_friend_name);
            tvName.setText(contact.showName());

            SimpleDraweeView iv = (SimpleDraweeView) view.findViewById(R.id.civ_friend_screen);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), iv);

            view.findViewById(R.id.add_friend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleFriendRequest(contact,true);
                }
            });

            view.findViewById(R.id.item_new_friend_container).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    confirmDelete(contact);
                    return true;
                }
            });
            view.findViewById(R.id.item_new_friend_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProfile(contact);
                }
            });
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no row carries
            // over views or listeners from another contact.
            View view = inflater.inflate(R.layout.item_new_people, parent, false);
            bindView(view, position);
            return view;
        }
    }

    @Override
    protected boolean isHomeEnabled() {
        return true;
    }
}
