/*
 * Per-contact settings page with an alias row, two moment-sharing switches and a delete button.
 * setup copies sharemoment and hidemoment from the argument contact into fields, and initView maps
 * them to switch states and attaches the listeners. Both the row clicks in onClick and the switch
 * listener change these fields and send the pair together through FriendApi.updateContact; on
 * success they copy the new value into contactInfo and broadcast friendsListChangedAction. Delete
 * asks for confirmation, calls the API, removes the contact from ContactDao and posts event 204.
 * onMessage picks up event 203 from FriendAliasFragment to refresh the alias text.
 */
package com.cydedex.ui.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.session.ContactDao;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class FriendSettingFragment extends BaseFragment2 implements View.OnClickListener
{
    private TextTextItemView    aliasItem;
    private TextTextItemView    shareMomentItem;
    private TextTextItemView    hideMomentItem;

    private LoadingSwitch       shareMomentSwitch;
    private LoadingSwitch       hideMomentSwitch;

    private TextView              aliasView;
    private LoadingBtn          deleteButton;
    
    private ContactInfo         contactInfo;
    private ContactDao      friendManager;

    /**
     * Defaults used when there is no argument contact. Every update request sends both fields, so
     * they must always hold the last values sent.
     */
    public int                  shareMoment = 1;
    public int                  hideMoment = 0;

    @Override
    protected void setup()
    {
        contactInfo = (ContactInfo) serializeFromArguments("extra_contact_info");
        // With no contact the fields keep the defaults 1 and 0, but initView and every request
        // still read contactInfo.id.
        if (contactInfo != null)
        {
            shareMoment = contactInfo.sharemoment;
            hideMoment = contactInfo.hidemoment;
        }

        setTitleRes(R.string.txt_setting_set_title);
        initView();
    }

    @Override
    protected void onPageCreated(Bundle savedInstanceState)
    {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_friend_setting, null);
    }

    @Override
    protected boolean isEventEnabled()
    {
        // Turns on event delivery, which onMessage needs to receive the 203 alias update.
        return true;
    }

    private ContactDao getFriendManager()
    {
        if (friendManager == null)
        {
            friendManager = ContactDao.getInstance();
        }
        return friendManager;
    }

    private void initView()
    {
        aliasItem = (TextTextItemView) findViewById(R.id.item_alias);
        shareMomentItem = (TextTextItemView) findViewById(R.id.item_shareme_friend);
        hideMomentItem = (TextTextItemView) findViewById(R.id.item_noshare_friend);
        // Kept in a field so that onMessage can rewrite the shown name after an alias change.
        aliasView = aliasItem.getValueView();
        if (contactInfo != null)
        {
            aliasView.setText(contactInfo.showName());
        }

        // the share switch is shown inverted: sharemoment 1 means switch state 0
        shareMomentSwitch = shareMomentItem.getLoadingSwitchView();
        if (shareMoment == 1)
        {
            shareMomentSwitch.setSwitchState(0);
        }
        else if (shareMoment == 0)
        {
            shareMomentSwitch.setSwitchState(1);
        }
        else
        {
            // A value other than 0 or 1 leaves the switch state unset and only enables the switch.
            shareMomentSwitch.setEnabled(true);
        }

        hideMomentSwitch = hideMomentItem.getLoadingSwitchView();
        // The hide switch is not inverted: hidemoment 1 gives switch state 1.
        if (hideMoment == 1)
        {
            hideMomentSwitch.setSwitchState(1);
        }
        else if (hideMoment == 0)
        {
            hideMomentSwitch.setSwitchState(0);
        }
        else
        {
            hideMomentSwitch.setEnabled(true);
        }

        deleteButton = (LoadingBtn) findViewById(R.id.deletefriend_sumbit);
        // Hides the delete button when the contact is the logged-in user; INVISIBLE keeps its
        // space in the layout.
        if (LoginManager.getUserId().equalsIgnoreCase(contactInfo.id))
        {
            deleteButton.setVisibility(View.INVISIBLE);
        }

        aliasItem.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // One listener serves both switches and tells them apart by view id.
        shareMomentItem.setOnCheckedChangedListener(checkedChangedListener);
        hideMomentItem.setOnCheckedChangedListener(checkedChangedListener);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.item_alias:
            openFragment(FriendAliasFragment.newInstance(contactInfo));
            break;
        case R.id.item_shareme_friend:
            // Only the values 0 and 1 are flipped; any other value is sent unchanged.
            if (shareMoment == 1)
            {
                shareMoment = 0;
            }
            else if (shareMoment == 0)
            {
                shareMoment = 1;
            }
            // State 2 is shown while the request runs; on success the callback sets 0 or 1 to
            // match the new value.
            shareMomentSwitch.setState(2);
            // Name and alias are sent as null, and the current hideMoment is sent along with the
            // changed share flag.
            FriendApi.updateContact(contactInfo.id, null, null, shareMoment, hideMoment, new FriendApi.ResultCallback()
            {
                @Override
                public void onResult(int result)
                {
                    if (ResponseUtils.isSuccess(result))
                    {
                        // Example: shareMoment 1 is flipped to 0, so on success the switch shows 1
                        // and contactInfo.sharemoment becomes 0.
                        if (shareMoment == 1)
                        {
                            shareMomentSwitch.setState(0);
                            contactInfo.sharemoment = 1;
                        }
                        else if (shareMoment == 0)
                        {
                            shareMomentSwitch.setState(1);
                            contactInfo.sharemoment = 0;
                        }

                        AppUtils.showShortToastRes(R.string.tip_operation_success);
                        // Broadcast so that other screens listening for friend-list changes can
                        // reload.
                        Intent intent = new Intent(AppConfig.friendsListChangedAction);
                        getContext().sendBroadcast(intent);
                    }
                    else
                    {
                        AppUtils.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });
            break;
        case R.id.item_noshare_friend:
            if (hideMoment == 1)
            {
                hideMoment = 0;
            }
            else if (hideMoment == 0)
            {
                hideMoment = 1;
            }
            // Same sequence as the share row, but without the inversion: hideMoment 1 ends in
            // switch state 1.
            hideMomentSwitch.setState(2);
            FriendApi.updateContact(contactInfo.id, null, null, shareMoment, hideMoment, new FriendApi.ResultCallback()
            {
                @Override
                public void onResult(int result)
                {
                    if (ResponseUtils.isSuccess(result))
                    {
                        if (hideMoment == 1)
                        {
                            hideMomentSwitch.setState(1);
                            contactInfo.hidemoment = 1;
                        }
                        else if (hideMoment == 0)
                        {
                            hideMomentSwitch.setState(0);
                            contactInfo.hidemoment = 0;
                        }
                        AppUtils.showShortToastRes(R.string.tip_operation_success);
                        Intent intent = new Intent(AppConfig.friendsListChangedAction);
                        getContext().sendBroadcast(intent);
                    }
                    else
                    {
                        AppUtils.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });
            break;
        case R.id.deletefriend_sumbit:
            // Only the positive button, labelled delete, goes on to deleteFriend; cancel just
            // closes the dialog.
            DialogHelper.createResourceDialogWithButtons(getContext(), R.string.dlg_sure_delete_friend, R.string.cancel,
                    R.string.delete, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                deleteFriend();
                            }
                        }
                    });
            break;
        default:
            break;
        }
    }

    /**
     * Handles the switches being toggled directly; switchState is the state the switch was moved
     * to, and it is turned into a flag value before the request is sent.
     */
    LoadingSwitch.OnCheckedChangedListener checkedChangedListener = new LoadingSwitch.OnCheckedChangedListener()
    {
        @Override
        public void onCheckedChanged(View view, final int switchState)
        {
            switch (view.getId())
            {
            case R.id.item_noshare_friend:
                // For the hide switch the flag equals the state: 0 gives hideMoment 0 and 1 gives
                // 1.
                if (switchState == 0)
                {
                    hideMoment = 0;
                }
                else if (switchState == 1)
                {
                    hideMoment = 1;
                }
                // Loading is cleared in the callback whether the request succeeds or fails.
                hideMomentSwitch.setLoading(true);

                FriendApi.updateContact(contactInfo.id, null, null, shareMoment, hideMoment, new FriendApi.ResultCallback()
                {
                    @Override
                    public void onResult(int result)
                    {
                        hideMomentSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(result))
                        {
                            // Uses the final switchState captured at toggle time rather than
                            // re-reading hideMoment, which a later toggle could change before this
                            // reply arrives.
                            if (switchState == 1)
                            {
                                contactInfo.hidemoment = 1;
                            }
                            else if (switchState == 0)
                            {
                                contactInfo.hidemoment = 0;
                            }
                            AppUtils.showShortToastRes(R.string.tip_operation_success);
                            Intent intent = new Intent(AppConfig.friendsListChangedAction);
                            getContext().sendBroadcast(intent);
                        }
                        else
                        {
                            AppUtils.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }
                });
                break;
            case R.id.item_shareme_friend:
                // Inverted mapping: switch state 1 sends shareMoment 0, and state 0 sends 1.
                if (switchState == 1)
                {
                    shareMoment = 0;
                }
                else if (switchState == 0)
                {
                    shareMoment = 1;
                }
                shareMomentSwitch.setLoading(true);

                FriendApi.updateContact(contactInfo.id, null, null, shareMoment, hideMoment, new FriendApi.ResultCallback()
                {
                    @Override
                    public void onResult(int result)
                    {
                        shareMomentSwitch.setLoading(false);
                        if (ResponseUtils.isSuccess(result))
                        {
                            // Same inversion when storing: state 1 writes sharemoment 0.
                            if (switchState == 1)
                            {
                                contactInfo.sharemoment = 0;
                            }
                            else if (switchState == 0)
                            {
                                contactInfo.sharemoment = 1;
                            }

                            AppUtils.showShortToastRes(R.string.tip_operation_success);
                            Intent intent = new Intent(AppConfig.friendsListChangedAction);
                            getContext().sendBroadcast(intent);
                        }
                        else
                        {
                            AppUtils.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }
                });
                break;
            default:
                break;
            }
        }
    };

    protected void deleteFriend()
    {
        // The spinner runs until the delete reply arrives; the callback stops it first thing.
        deleteButton.startLoading();

        FriendApi.deleteFriend(contactInfo.id, new FriendApi.ResultCallback()
        {
            @Override
            public void onResult(int result)
            {
                deleteButton.stopLoading();

                if (ResponseUtils.isSuccess(result))
                {
                    // After the server confirms, the contact is removed from the local ContactDao,
                    // and the toast, event 204 and page close run inside that callback whatever
                    // boolean it reports.
                    if (getFriendManager() != null)
                    {
                        getFriendManager().removeContact(contactInfo, new ContactDao.BooleanResultCallback()
                        {
                            @Override
                            public void onResult(boolean result)
                            {
                                AppUtils.showShortToastRes(R.string.tip_operation_success);
                                PermissionResultPoster.postResult(new EventMessage(204, contactInfo));
                                finishPage();
                            }
                        });
                    }
                }
                else
                {
                    AppUtils.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });

    }

    @Override
    protected void onMessage(EventMessage eventMessage)
    {
        // Only event 203 is handled here; other events go no further than the superclass.
        super.onMessage(eventMessage);
        // 203 is posted by FriendAliasFragment after the alias was saved
        if (eventMessage.what == 203)
        {
            ContactInfo contact = (ContactInfo) eventMessage.obj;
            // Only the note is copied from the event's contact, and showName() is then recomputed
            // for the alias row.
            contactInfo.note = contact.note;
            aliasView.setText(contactInfo.showName());
        }
    }
}
